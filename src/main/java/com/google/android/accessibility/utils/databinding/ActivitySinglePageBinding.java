/*
 * Holds a plain View in the public, mutable rootView field and returns it from getRoot; it stays
 * null until assigned.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class ActivitySinglePageBinding implements ViewBinding {
  @NonNull
  public View rootView;

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }
}
