/*
 * Wraps one ConstraintLayout that getRoot hands back; no code here assigns the public root field,
 * so it is null until set.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for calendar_form_item_select.xml.
 */
public final class CalendarFormItemSelectBinding implements ViewBinding {
  @NonNull public ConstraintLayout root;

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }
}
