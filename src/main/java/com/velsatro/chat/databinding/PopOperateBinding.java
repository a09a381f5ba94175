/*
 * Holds a LinearLayout root assigned externally; without inflate or bind, getRoot simply returns
 * whatever rootView currently holds.
 */
package com.velsatro.chat.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PopOperateBinding implements ViewBinding {
  @NonNull
  public LinearLayout rootView;

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }
}
