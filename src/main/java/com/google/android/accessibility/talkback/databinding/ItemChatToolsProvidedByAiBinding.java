/*
 * Exposes a ChatProvidedByAiPanel as the binding root; getRoot returns the public, non-final root
 * field with no lookup.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatProvidedByAiPanel;

public final class ItemChatToolsProvidedByAiBinding implements ViewBinding {
  @NonNull
  public ChatProvidedByAiPanel root;

  @Override
  @NonNull
  public ChatProvidedByAiPanel getRoot() {
    return root;
  }
}
