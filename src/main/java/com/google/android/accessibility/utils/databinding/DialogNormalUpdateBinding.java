/*
 * Holds a LinearLayout in the public, mutable rootView field and returns it from getRoot; it stays
 * null until assigned.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class DialogNormalUpdateBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
