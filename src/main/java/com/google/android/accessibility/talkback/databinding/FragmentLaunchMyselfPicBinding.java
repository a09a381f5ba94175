/*
 * Wraps a caller-assigned LinearLayout as a ViewBinding root; nothing in the class sets it, so
 * getRoot returns whatever is stored.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentLaunchMyselfPicBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
