/*
 * Wraps a RelativeLayout root for view binding; getRoot returns the public, non-final root field
 * unchanged.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class MarketAlarmPopBinding implements ViewBinding {
  @NonNull
  public RelativeLayout root;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }
}
