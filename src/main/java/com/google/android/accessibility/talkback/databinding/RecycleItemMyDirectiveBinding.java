package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

/** Binding for layout/recycle_item_my_directive.xml: the views that its callers read. */
public final class RecycleItemMyDirectiveBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView directiveText;

  @NonNull
  public final TextView serviceTypeText;

  @NonNull
  public final TextView serviceNameText;

  @NonNull
  public final ImageView messageIcon;

  @NonNull
  public final LinearLayout tipLayout;

  @NonNull
  public final View deleteButton;

  private RecycleItemMyDirectiveBinding(@NonNull ConstraintLayout rootView, @NonNull TextView directiveText, @NonNull TextView serviceTypeText, @NonNull TextView serviceNameText, @NonNull ImageView messageIcon, @NonNull LinearLayout tipLayout, @NonNull View deleteButton) {
    this.rootView = rootView;
    this.directiveText = directiveText;
    this.serviceTypeText = serviceTypeText;
    this.serviceNameText = serviceNameText;
    this.messageIcon = messageIcon;
    this.tipLayout = tipLayout;
    this.deleteButton = deleteButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemMyDirectiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemMyDirectiveBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_my_directive, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemMyDirectiveBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.directiveText;
      TextView directiveText = ViewBindings.findChildViewById(rootView, id);
      if (directiveText == null) {
        break missingId;
      }

      id = ResourceIds.serviceTypeText;
      TextView serviceTypeText = ViewBindings.findChildViewById(rootView, id);
      if (serviceTypeText == null) {
        break missingId;
      }

      id = ResourceIds.serviceNameText;
      TextView serviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (serviceNameText == null) {
        break missingId;
      }

      id = ResourceIds.messageIcon;
      ImageView messageIcon = ViewBindings.findChildViewById(rootView, id);
      if (messageIcon == null) {
        break missingId;
      }

      id = ResourceIds.tipLayout;
      LinearLayout tipLayout = ViewBindings.findChildViewById(rootView, id);
      if (tipLayout == null) {
        break missingId;
      }

      id = ResourceIds.deleteButton;
      View deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      return new RecycleItemMyDirectiveBinding((ConstraintLayout) rootView, directiveText, serviceTypeText, serviceNameText, messageIcon, tipLayout, deleteButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
