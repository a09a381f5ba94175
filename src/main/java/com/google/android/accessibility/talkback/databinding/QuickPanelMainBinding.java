/*
 * Exposes a RelativeLayout as the binding root through ViewBinding; getRoot hands back whatever
 * was last assigned to rootView.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class QuickPanelMainBinding implements ViewBinding {
  @NonNull
  public RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
