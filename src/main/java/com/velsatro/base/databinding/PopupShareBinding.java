/*
 * Carries one ConstraintLayout reference and satisfies ViewBinding by returning it from getRoot
 * with no extra lookup or inflation.
 */
package com.velsatro.base.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class PopupShareBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
