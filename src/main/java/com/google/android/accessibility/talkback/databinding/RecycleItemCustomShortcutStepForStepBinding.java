package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import app.resources.LayoutRes2;

/** Binding for layout/recycle_item_custom_shortcut_step_for_step.xml: the views that its callers read. */
public final class RecycleItemCustomShortcutStepForStepBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  private RecycleItemCustomShortcutStepForStepBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemCustomShortcutStepForStepBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemCustomShortcutStepForStepBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_custom_shortcut_step_for_step, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemCustomShortcutStepForStepBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new RecycleItemCustomShortcutStepForStepBinding((ConstraintLayout) rootView);
  }
}
