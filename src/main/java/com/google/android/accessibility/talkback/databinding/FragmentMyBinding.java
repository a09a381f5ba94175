/*
 * Returns whatever ScrollView a caller last stored in the public rootView field, or null if none
 * was stored.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentMyBinding implements ViewBinding {
  @NonNull
  public ScrollView rootView;

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }
}
