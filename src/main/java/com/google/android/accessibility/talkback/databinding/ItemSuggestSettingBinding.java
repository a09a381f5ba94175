/*
 * The binding root here is a single TextView, held in a public, non-final field that getRoot
 * returns.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ItemSuggestSettingBinding implements ViewBinding {
  @NonNull
  public TextView root;

  @Override
  @NonNull
  public TextView getRoot() {
    return root;
  }
}
