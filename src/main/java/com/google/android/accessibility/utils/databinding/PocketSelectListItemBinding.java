/*
 * Holds a RelativeLayout in the public, mutable rootView field and returns it from getRoot; it
 * stays null until assigned.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PocketSelectListItemBinding implements ViewBinding {
  @NonNull
  public RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
