/*
 * Exposes a LinearLayout root through getRoot; the class has no inflate or bind, so root is null
 * until someone assigns it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for alarm_lock_activity.xml.
 */
public final class AlarmLockActivityBinding implements ViewBinding {
  @NonNull public LinearLayout root;

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return root;
  }
}
