/*
 * Wraps a public ChatInputTypeTabPanel field that getRoot returns unchanged; nothing here assigns
 * it, so it starts as null.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatInputTypeTabPanel;

public final class ItemChatInputTabBinding implements ViewBinding {
  @NonNull
  public ChatInputTypeTabPanel rootView;

  @Override
  @NonNull
  public ChatInputTypeTabPanel getRoot() {
    return rootView;
  }
}
