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

/** Binding for layout/recycle_item_directive_ovlerlay_my_robot.xml: the views that its callers read. */
public final class RecycleItemDirectiveOvlerlayMyRobotBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView robotName;

  @NonNull
  public final ImageView robotIcon;

  @NonNull
  public final ImageView stickyIcon;

  private RecycleItemDirectiveOvlerlayMyRobotBinding(@NonNull ConstraintLayout rootView, @NonNull TextView robotName, @NonNull ImageView robotIcon, @NonNull ImageView stickyIcon) {
    this.rootView = rootView;
    this.robotName = robotName;
    this.robotIcon = robotIcon;
    this.stickyIcon = stickyIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemDirectiveOvlerlayMyRobotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemDirectiveOvlerlayMyRobotBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_directive_ovlerlay_my_robot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemDirectiveOvlerlayMyRobotBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.robotName;
      TextView robotName = ViewBindings.findChildViewById(rootView, id);
      if (robotName == null) {
        break missingId;
      }

      id = ResourceIds.robotIcon;
      ImageView robotIcon = ViewBindings.findChildViewById(rootView, id);
      if (robotIcon == null) {
        break missingId;
      }

      id = ResourceIds.stickyIcon;
      ImageView stickyIcon = ViewBindings.findChildViewById(rootView, id);
      if (stickyIcon == null) {
        break missingId;
      }

      return new RecycleItemDirectiveOvlerlayMyRobotBinding((ConstraintLayout) rootView, robotName, robotIcon, stickyIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
