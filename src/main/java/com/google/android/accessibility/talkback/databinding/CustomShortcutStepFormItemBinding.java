/*
 * Returns one LinearLayout from getRoot; nothing in the class sets the public root field, which
 * reads null until a caller assigns it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for custom_shortcut_step_form_item.xml.
 */
public final class CustomShortcutStepFormItemBinding implements ViewBinding {
  @NonNull public LinearLayout root;

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return root;
  }
}
