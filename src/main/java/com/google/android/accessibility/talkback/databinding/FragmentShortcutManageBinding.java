/*
 * getRoot returns the FrameLayout that a caller stored in the public rootView field, or null if
 * none was stored.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentShortcutManageBinding implements ViewBinding {
  @NonNull
  public FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
