/*
 * Exposes a FrameLayout as the binding root through ViewBinding; getRoot hands back whatever was
 * last assigned to rootView.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PreferenceBlockBinding implements ViewBinding {
  @NonNull
  public FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
