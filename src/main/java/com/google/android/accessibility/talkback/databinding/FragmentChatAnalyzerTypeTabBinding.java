/*
 * Exposes a RelativeLayout as a ViewBinding root: getRoot returns whatever the public, non-final
 * rootView field holds, and code outside this class assigns it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class FragmentChatAnalyzerTypeTabBinding implements ViewBinding {
  @NonNull
  public RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
