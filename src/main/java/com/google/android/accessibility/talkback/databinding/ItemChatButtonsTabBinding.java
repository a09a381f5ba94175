/*
 * Holds one reassignable ChatButtonsTypeTabPanel root and returns it from getRoot; the field is
 * null until a caller sets it.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import chat.panel.ChatButtonsTypeTabPanel;

public final class ItemChatButtonsTabBinding implements ViewBinding {
  @NonNull
  public ChatButtonsTypeTabPanel rootView;

  @Override
  @NonNull
  public ChatButtonsTypeTabPanel getRoot() {
    return rootView;
  }
}
