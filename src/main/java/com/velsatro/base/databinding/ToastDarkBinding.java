/*
 * Minimal ViewBinding whose root is a LinearLayout; getRoot reads the public rootView field and
 * returns it directly.
 */
package com.velsatro.base.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ToastDarkBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
