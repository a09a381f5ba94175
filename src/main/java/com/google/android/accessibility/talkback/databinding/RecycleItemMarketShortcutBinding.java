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

/** Binding for layout/recycle_item_market_shortcut.xml: the views that its callers read. */
public final class RecycleItemMarketShortcutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView processIcon;

  @NonNull
  public final LinearLayout appIcons;

  @NonNull
  public final TextView priorityLabel;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView publishText;

  @NonNull
  public final TextView stepCountText;

  @NonNull
  public final TextView executeCountText;

  @NonNull
  public final ImageView favourIcon;

  @NonNull
  public final TextView favourCountText;

  @NonNull
  public final View moreButton;

  @NonNull
  public final View shareButton;

  @NonNull
  public final View favourButton;

  @NonNull
  public final View executeButton;

  @NonNull
  public final ImageView moreIcon;

  private RecycleItemMarketShortcutBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView processIcon, @NonNull LinearLayout appIcons, @NonNull TextView priorityLabel, @NonNull TextView nameText, @NonNull TextView publishText, @NonNull TextView stepCountText, @NonNull TextView executeCountText, @NonNull ImageView favourIcon, @NonNull TextView favourCountText, @NonNull View moreButton, @NonNull View shareButton, @NonNull View favourButton, @NonNull View executeButton, @NonNull ImageView moreIcon) {
    this.rootView = rootView;
    this.processIcon = processIcon;
    this.appIcons = appIcons;
    this.priorityLabel = priorityLabel;
    this.nameText = nameText;
    this.publishText = publishText;
    this.stepCountText = stepCountText;
    this.executeCountText = executeCountText;
    this.favourIcon = favourIcon;
    this.favourCountText = favourCountText;
    this.moreButton = moreButton;
    this.shareButton = shareButton;
    this.favourButton = favourButton;
    this.executeButton = executeButton;
    this.moreIcon = moreIcon;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemMarketShortcutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecycleItemMarketShortcutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(LayoutRes2.recycle_item_market_shortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecycleItemMarketShortcutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.processIcon;
      ImageView processIcon = ViewBindings.findChildViewById(rootView, id);
      if (processIcon == null) {
        break missingId;
      }

      id = ResourceIds.appIcons;
      LinearLayout appIcons = ViewBindings.findChildViewById(rootView, id);
      if (appIcons == null) {
        break missingId;
      }

      id = ResourceIds.priorityLabel;
      TextView priorityLabel = ViewBindings.findChildViewById(rootView, id);
      if (priorityLabel == null) {
        break missingId;
      }

      id = ResourceIds.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = ResourceIds.publishText;
      TextView publishText = ViewBindings.findChildViewById(rootView, id);
      if (publishText == null) {
        break missingId;
      }

      id = ResourceIds.stepCountText;
      TextView stepCountText = ViewBindings.findChildViewById(rootView, id);
      if (stepCountText == null) {
        break missingId;
      }

      id = ResourceIds.executeCountText;
      TextView executeCountText = ViewBindings.findChildViewById(rootView, id);
      if (executeCountText == null) {
        break missingId;
      }

      id = ResourceIds.favourIcon;
      ImageView favourIcon = ViewBindings.findChildViewById(rootView, id);
      if (favourIcon == null) {
        break missingId;
      }

      id = ResourceIds.favourCountText;
      TextView favourCountText = ViewBindings.findChildViewById(rootView, id);
      if (favourCountText == null) {
        break missingId;
      }

      id = ResourceIds.moreButton;
      View moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = ResourceIds.shareButton;
      View shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = ResourceIds.favourButton;
      View favourButton = ViewBindings.findChildViewById(rootView, id);
      if (favourButton == null) {
        break missingId;
      }

      id = ResourceIds.executeButton;
      View executeButton = ViewBindings.findChildViewById(rootView, id);
      if (executeButton == null) {
        break missingId;
      }

      id = ResourceIds.moreIcon;
      ImageView moreIcon = ViewBindings.findChildViewById(rootView, id);
      if (moreIcon == null) {
        break missingId;
      }

      return new RecycleItemMarketShortcutBinding((ConstraintLayout) rootView, processIcon, appIcons, priorityLabel, nameText, publishText, stepCountText, executeCountText, favourIcon, favourCountText, moreButton, shareButton, favourButton, executeButton, moreIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
