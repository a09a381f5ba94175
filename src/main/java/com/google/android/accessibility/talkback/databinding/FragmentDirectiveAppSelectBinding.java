/*
 * Exposes a FrameLayout as a ViewBinding root; getRoot returns the public rootView field exactly
 * as code outside this class set it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentDirectiveAppSelectBinding implements ViewBinding {
  @NonNull
  public FrameLayout rootView;

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }
}
