/*
 * Wraps a caller-assigned FrameLayout as a ViewBinding root; nothing in the class sets it, so
 * getRoot returns whatever is stored.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentDisplayCodeAppBinding implements ViewBinding {
  @NonNull
  public FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
