/*
 * Exposes a ChatMoreTypeTabPanel as the binding root by returning the public root field through
 * getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatMoreTypeTabPanel;

public final class ItemChatMoreTabBinding implements ViewBinding {
  @NonNull
  public ChatMoreTypeTabPanel root;

  @NonNull
  @Override
  public ChatMoreTypeTabPanel getRoot() {
    return root;
  }
}
