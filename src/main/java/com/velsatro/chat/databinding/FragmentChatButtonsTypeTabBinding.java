/*
 * Exposes a ConstraintLayout through the ViewBinding contract by returning the public root field
 * unchanged.
 */
package com.velsatro.chat.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class FragmentChatButtonsTypeTabBinding implements ViewBinding {
  @NonNull
  public ConstraintLayout root;

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }
}
