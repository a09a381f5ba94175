package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

/** Binding for layout/recycle_item_directive_tools.xml: the views that its callers read. */
public final class RecycleItemDirectiveToolsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView resultText;

  @NonNull
  public final TextView categoryTag;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final View copyButton;

  @NonNull
  public final ImageView rightIcon;

  private RecycleItemDirectiveToolsBinding(@NonNull ConstraintLayout rootView, @NonNull TextView resultText, @NonNull TextView categoryTag, @NonNull ImageView icon, @NonNull View copyButton, @NonNull ImageView rightIcon) {
    this.rootView = rootView;
    this.resultText = resultText;
    this.categoryTag = categoryTag;
    this.icon = icon;
    this.copyButton = copyButton;
    this.rightIcon = rightIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemDirectiveToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemDirectiveToolsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_directive_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemDirectiveToolsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.resultText;
      TextView resultText = ViewBindings.findChildViewById(rootView, id);
      if (resultText == null) {
        break missingId;
      }

      id = ResourceIds.categoryTag;
      TextView categoryTag = ViewBindings.findChildViewById(rootView, id);
      if (categoryTag == null) {
        break missingId;
      }

      id = ResourceIds.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = ResourceIds.copyButton;
      View copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = ResourceIds.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      return new RecycleItemDirectiveToolsBinding((ConstraintLayout) rootView, resultText, categoryTag, icon, copyButton, rightIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
