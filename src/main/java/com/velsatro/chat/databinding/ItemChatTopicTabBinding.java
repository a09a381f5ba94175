/*
 * Exposes a ChatTopicTypeTabPanel as the binding root by returning the public root field through
 * getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatTopicTypeTabPanel;

public final class ItemChatTopicTabBinding implements ViewBinding {
  @NonNull
  public ChatTopicTypeTabPanel root;

  @NonNull
  @Override
  public ChatTopicTypeTabPanel getRoot() {
    return root;
  }
}
