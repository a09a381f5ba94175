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

/** Binding for layout/recycle_item_directive_collect_result.xml: the views that its callers read. */
public final class RecycleItemDirectiveCollectResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView directives;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView categoryTag;

  private RecycleItemDirectiveCollectResultBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView rightIcon, @NonNull TextView directives, @NonNull TextView title, @NonNull TextView categoryTag) {
    this.rootView = rootView;
    this.rightIcon = rightIcon;
    this.directives = directives;
    this.title = title;
    this.categoryTag = categoryTag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemDirectiveCollectResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemDirectiveCollectResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_directive_collect_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemDirectiveCollectResultBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.rightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = ResourceIds.directives;
      TextView directives = ViewBindings.findChildViewById(rootView, id);
      if (directives == null) {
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

      return new RecycleItemDirectiveCollectResultBinding((ConstraintLayout) rootView, rightIcon, directives, title, categoryTag);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
