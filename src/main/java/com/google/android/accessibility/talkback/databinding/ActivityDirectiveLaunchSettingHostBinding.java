/*
 * Holds a layout root in a public, non-final field; getRoot returns that field as it stands, and
 * no inflate or bind step is offered.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityDirectiveLaunchSettingHostBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout rootView;

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }
}
