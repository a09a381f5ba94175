/*
 * Binds the layout LayoutRes2.widgetPublishTop, rooted at a ConstraintLayout, to eight required
 * children: four TextViews, one MyTextView, two LinearLayouts and a FrameLayout. Both inflate
 * overloads inflate the resource and route through bind. bind looks up each child in constructor
 * order, then either builds the binding or throws naming the first id it could not find.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.MyTextView;

public final class WidgetPublishTopBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout iconFrameHeader;

  @NonNull
  public final TextView footerText;

  /**
   * This LinearLayout is found by the root id; it is not the view getRoot returns, which is
   * rootView.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final LinearLayout rootBackground;

  @NonNull
  public final MyTextView screenName;

  @NonNull
  public final TextView suggestionLabel;

  @NonNull
  public final TextView leftText;

  @NonNull
  public final TextView titleText;

  /**
   * Several arguments land in fields with other names: rightClickText becomes footerText and
   * detailText becomes leftText, so a field's XML id cannot be read off its name.
   */
  public WidgetPublishTopBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView title, @NonNull LinearLayout rootBackground,
      @NonNull TextView rightClickText, @NonNull LinearLayout root,
      @NonNull MyTextView screenName, @NonNull TextView suggestionLabel,
      @NonNull FrameLayout iconFrameHeader, @NonNull TextView detailText) {
    this.rootView = rootView;
    this.titleText = title;
    this.rootBackground = rootBackground;
    this.footerText = rightClickText;
    this.root = root;
    this.screenName = screenName;
    this.suggestionLabel = suggestionLabel;
    this.iconFrameHeader = iconFrameHeader;
    this.leftText = detailText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPublishTopBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets default layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPublishTopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is true, addView attaches the root,
    // which requires parent to be non-null.
    View root = inflater.inflate(LayoutRes2.widgetPublishTop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPublishTopBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The titleText field comes from the publishTitle id, so the XML id and field name differ here.
      id = ResourceIds.publishTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.rootBackground;
      LinearLayout rootBackground = ViewBindings.findChildViewById(rootView, id);
      if (rootBackground == null) {
        break missingId;
      }

      // The footerText field is resolved from this rightClickText id.
      id = ResourceIds.rightClickText;
      TextView rightClickText = ViewBindings.findChildViewById(rootView, id);
      if (rightClickText == null) {
        break missingId;
      }

      id = ResourceIds.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = ResourceIds.screenName;
      // findChildViewById is generic, so the declared MyTextView type drives the cast; a view with
      // this id of another class fails here with ClassCastException.
      MyTextView screenName = ViewBindings.findChildViewById(rootView, id);
      if (screenName == null) {
        break missingId;
      }

      id = ResourceIds.suggestionLabel;
      TextView suggestionLabel = ViewBindings.findChildViewById(rootView, id);
      if (suggestionLabel == null) {
        break missingId;
      }

      id = ResourceIds.iconFrameHeader;
      FrameLayout iconFrameHeader = ViewBindings.findChildViewById(rootView, id);
      if (iconFrameHeader == null) {
        break missingId;
      }

      // The leftText field is resolved from this detailText id.
      id = ResourceIds.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new WidgetPublishTopBinding((ConstraintLayout) rootView, title, rootBackground,
          rightClickText, root, screenName, suggestionLabel, iconFrameHeader, detailText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
