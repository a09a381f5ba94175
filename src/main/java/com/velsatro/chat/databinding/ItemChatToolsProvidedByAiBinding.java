/*
 * Exposes a ChatProvidedByAiPanel as the binding root by returning the public root field unchanged
 * through getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatProvidedByAiPanel;

public final class ItemChatToolsProvidedByAiBinding implements ViewBinding {
  @NonNull
  public ChatProvidedByAiPanel root;

  @NonNull
  @Override
  public ChatProvidedByAiPanel getRoot() {
    return root;
  }
}
