/*
 * getRoot returns the ChatAnalyzerTypeTabPanel that a caller last stored in the public rootView
 * field, or null before any is stored.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatAnalyzerTypeTabPanel;

public final class ItemChatAnalyzerTabBinding implements ViewBinding {
  @NonNull
  public ChatAnalyzerTypeTabPanel rootView;

  @Override
  @NonNull
  public ChatAnalyzerTypeTabPanel getRoot() {
    return rootView;
  }
}
