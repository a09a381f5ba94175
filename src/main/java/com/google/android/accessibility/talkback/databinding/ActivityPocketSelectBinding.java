/*
 * Wraps a LinearLayout as a ViewBinding; getRoot simply returns the current value of the public,
 * reassignable rootView field.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivityPocketSelectBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;


  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
