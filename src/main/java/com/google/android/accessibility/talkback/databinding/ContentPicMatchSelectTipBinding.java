/*
 * Holds a ConstraintLayout root that getRoot returns; no inflate or bind exists here, so the
 * public field is null until assigned.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

/**
 * View binding for content_pic_match_select_tip.xml.
 */
public final class ContentPicMatchSelectTipBinding implements ViewBinding {
  @NonNull public ConstraintLayout root;

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }
}
