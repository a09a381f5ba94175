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

/** Binding for layout/recycle_item_directive_result.xml: the views that its callers read. */
public final class RecycleItemDirectiveResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout appIconContainer;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView categoryTag;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final ImageView skillIcon;

  @NonNull
  public final TextView tagLabel;

  private RecycleItemDirectiveResultBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout appIconContainer, @NonNull TextView subtitle, @NonNull TextView title, @NonNull TextView categoryTag, @NonNull ImageView rightIcon, @NonNull ImageView skillIcon, @NonNull TextView tagLabel) {
    this.rootView = rootView;
    this.appIconContainer = appIconContainer;
    this.subtitle = subtitle;
    this.title = title;
    this.categoryTag = categoryTag;
    this.rightIcon = rightIcon;
    this.skillIcon = skillIcon;
    this.tagLabel = tagLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemDirectiveResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemDirectiveResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_directive_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemDirectiveResultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.appIconContainer;
      LinearLayout appIconContainer = ViewBindings.findChildViewById(rootView, id);
      if (appIconContainer == null) {
        break missingId;
      }

      id = ResourceIds.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = ResourceIds.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.categoryTag;
      TextView categoryTag = ViewBindings.findChildViewById(rootView, id);
      if (categoryTag == null) {
        break missingId;
      }

      id = ResourceIds.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = ResourceIds.skillIcon;
      ImageView skillIcon = ViewBindings.findChildViewById(rootView, id);
      if (skillIcon == null) {
        break missingId;
      }

      id = ResourceIds.tagLabel;
      TextView tagLabel = ViewBindings.findChildViewById(rootView, id);
      if (tagLabel == null) {
        break missingId;
      }

      return new RecycleItemDirectiveResultBinding((ConstraintLayout) rootView, appIconContainer, subtitle, title, categoryTag, rightIcon, skillIcon, tagLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
