/*
 * Wraps a ConstraintLayout as a ViewBinding; getRoot hands back whatever view is currently stored
 * in the public rootView field.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityPrivacyPolicyBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;


  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
