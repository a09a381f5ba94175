/*
 * Holds a ConstraintLayout in the public, mutable rootView field and returns it from getRoot; the
 * field stays null until assigned.
 */
package com.google.android.accessibility.utils.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityWebViewBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
