/*
 * Holds a RelativeLayout root assigned from outside; with no inflate or bind, getRoot returns
 * whatever rootView holds.
 */
package com.velsatro.chat.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PopChatGatherConfigBinding implements ViewBinding {
  @NonNull
  public RelativeLayout rootView;

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }
}
