/*
 * Wraps one ConstraintLayout root that getRoot returns; no constructor, inflate or bind sets the
 * public field, so it stays null until a caller assigns it.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for activity_tap_guide.xml.
 */
public final class ActivityTapGuideBinding implements ViewBinding {
  @NonNull public ConstraintLayout root;

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }
}
