/*
 * Exposes a ScrollView root through a public, mutable field that getRoot returns unchanged; no
 * inflate or bind is offered.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityFingerprintSettingBinding implements ViewBinding {
  @NonNull
  public ScrollView rootView;

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }
}
