/*
 * Binds custom_shortcut_step_form_app_select: either inflate overload creates the view tree and
 * passes it to bind, which finds four children by ID and builds the binding around the
 * LinearLayout root. Because the constructor takes every view, bind either returns a fully
 * populated binding or throws an exception naming the first missing ID.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

/**
 * View binding for custom_shortcut_step_form_app_select.xml.
 */
public final class CustomShortcutStepFormAppSelectBinding implements ViewBinding {
  @NonNull public final LinearLayout root;

  @NonNull public final ImageView appIcon;

  @NonNull public final TextView descriptionText;

  @NonNull public final TextView summaryText;

  @NonNull public final TextView titleText;

  /**
   * The parameters put descriptionText before appIcon, unlike the field order; summaryText and
   * titleText are adjacent TextViews that would compile if swapped, so match bind's call by
   * position.
   */
  public CustomShortcutStepFormAppSelectBinding(@NonNull LinearLayout root,
      @NonNull TextView descriptionText, @NonNull ImageView appIcon, @NonNull TextView summaryText,
      @NonNull TextView titleText) {
    this.root = root;
    this.appIcon = appIcon;
    this.descriptionText = descriptionText;
    this.summaryText = summaryText;
    this.titleText = titleText;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static CustomShortcutStepFormAppSelectBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root receives no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomShortcutStepFormAppSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and attaches manually below, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(LayoutRes2.custom_shortcut_step_form_app_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomShortcutStepFormAppSelectBinding bind(@NonNull View rootView) {
    // Lookups run description_text, app_icon, summary_text, title_text; the first absent one
    // leaves its ID in id and skips the rest.
    int id;
    missingId: {
      id = ResourceIds.description_text;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ResourceIds.app_icon;
      ImageView appIcon = ViewBindings.findChildViewById(rootView, id);
      if (appIcon == null) {
        break missingId;
      }

      id = ResourceIds.summary_text;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // rootView must be a LinearLayout for this cast to hold.
      return new CustomShortcutStepFormAppSelectBinding((LinearLayout) rootView, descriptionText,
          appIcon, summaryText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
