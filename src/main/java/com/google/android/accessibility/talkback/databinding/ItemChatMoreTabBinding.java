/*
 * getRoot returns whatever ChatMoreTypeTabPanel is stored in the public rootView field, or null if
 * a caller has not set it.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatMoreTypeTabPanel;

public final class ItemChatMoreTabBinding implements ViewBinding {
  @NonNull
  public ChatMoreTypeTabPanel rootView;

  @Override
  @NonNull
  public ChatMoreTypeTabPanel getRoot() {
    return rootView;
  }
}
