/*
 * Exposes a TextView as the whole binding root by returning the public field.
 */
package com.velsatro.chat.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ItemSuggestSettingBinding implements ViewBinding {
  @NonNull
  public TextView root;

  @NonNull
  @Override
  public TextView getRoot() {
    return root;
  }
}
