/*
 * Wraps a ConstraintLayout as its root view; getRoot returns that field's current value, typed as
 * ConstraintLayout rather than View.
 */
package com.velsatro.base.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class WidgetDialogLoadingBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
