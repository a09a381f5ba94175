/*
 * Keeps one reassignable LinearLayout root, which getRoot returns as is; it is null until a caller
 * sets it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentRecyclePreferenceBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
