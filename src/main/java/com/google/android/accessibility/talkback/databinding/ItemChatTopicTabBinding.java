/*
 * Exposes a ChatTopicTypeTabPanel as the binding root; getRoot simply returns the public,
 * non-final root field.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatTopicTypeTabPanel;

public final class ItemChatTopicTabBinding implements ViewBinding {
  @NonNull
  public ChatTopicTypeTabPanel root;

  @Override
  @NonNull
  public ChatTopicTypeTabPanel getRoot() {
    return root;
  }
}
