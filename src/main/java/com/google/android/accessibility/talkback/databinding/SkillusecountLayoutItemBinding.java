/*
 * Exposes a RelativeLayout root as a ViewBinding; rootView is public and mutable, and getRoot
 * returns it unchanged, null if unset.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SkillusecountLayoutItemBinding implements ViewBinding {
  @NonNull
  public RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
