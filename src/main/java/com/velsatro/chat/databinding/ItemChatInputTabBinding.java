/*
 * Exposes a ChatInputTypeTabPanel as the binding root by returning the public root field through
 * getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatInputTypeTabPanel;

public final class ItemChatInputTabBinding implements ViewBinding {
  @NonNull
  public ChatInputTypeTabPanel root;

  @NonNull
  @Override
  public ChatInputTypeTabPanel getRoot() {
    return root;
  }
}
