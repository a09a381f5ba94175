/*
 * Exposes a ChatAnalyzerTypeTabPanel as the binding root by returning the public root field
 * unchanged through getRoot.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.velsatro.chat.panel.ChatAnalyzerTypeTabPanel;

public final class ItemChatAnalyzerTabBinding implements ViewBinding {
  @NonNull
  public ChatAnalyzerTypeTabPanel root;

  @NonNull
  @Override
  public ChatAnalyzerTypeTabPanel getRoot() {
    return root;
  }
}
