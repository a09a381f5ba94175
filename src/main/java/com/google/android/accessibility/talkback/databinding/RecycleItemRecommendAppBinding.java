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

/** Binding for layout/recycle_item_recommend_app.xml: the views that its callers read. */
public final class RecycleItemRecommendAppBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView shortcutTag;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView title;

  private RecycleItemRecommendAppBinding(@NonNull ConstraintLayout rootView, @NonNull TextView shortcutTag, @NonNull ImageView icon, @NonNull TextView title) {
    this.rootView = rootView;
    this.shortcutTag = shortcutTag;
    this.icon = icon;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemRecommendAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemRecommendAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_recommend_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemRecommendAppBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.shortcutTag;
      TextView shortcutTag = ViewBindings.findChildViewById(rootView, id);
      if (shortcutTag == null) {
        break missingId;
      }

      id = ResourceIds.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = ResourceIds.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new RecycleItemRecommendAppBinding((ConstraintLayout) rootView, shortcutTag, icon, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
