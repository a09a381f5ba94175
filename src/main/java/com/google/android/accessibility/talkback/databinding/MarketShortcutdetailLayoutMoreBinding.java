/*
 * Holds a LinearLayout root in a public, non-final field that callers set directly, and getRoot
 * returns it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class MarketShortcutdetailLayoutMoreBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
