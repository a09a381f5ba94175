/*
 * Holds a ConstraintLayout root in a public, mutable field that getRoot returns unchanged; no
 * inflate or bind step exists.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityDisplayCodeManagerBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
