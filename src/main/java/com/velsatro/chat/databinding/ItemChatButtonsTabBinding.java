/*
 * Exposes a ChatButtonsTypeTabPanel as the binding root by returning the public root field through
 * getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatButtonsTypeTabPanel;

public final class ItemChatButtonsTabBinding implements ViewBinding {
  @NonNull
  public ChatButtonsTypeTabPanel root;

  @NonNull
  @Override
  public ChatButtonsTypeTabPanel getRoot() {
    return root;
  }
}
