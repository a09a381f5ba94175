/*
 * Exposes a LinearLayout as a ViewBinding root; getRoot returns the public rootView field exactly
 * as code outside this class set it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentChatMoreTypeTabBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
