/*
 * ViewBinding holder exposing a public ConstraintLayout root that getRoot returns unchanged, null
 * until it is assigned.
 */
package com.velsatro.app.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityRemoteMarkConfigBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
