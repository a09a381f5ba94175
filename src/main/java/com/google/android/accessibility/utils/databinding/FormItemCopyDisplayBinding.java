/*
 * Binds the form_item_copy_display layout, whose ConstraintLayout root holds a label, a divider,
 * value and status texts, an icon, a footer LinearLayout and a RecyclerView. The inflate overloads
 * inflate the layout without attaching it, optionally add the root to the parent, and pass it to
 * bind. bind looks up seven children in a fixed order and returns the binding only when all seven
 * are found. The first null ends the search with a NullPointerException that names that id.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public final class FormItemCopyDisplayBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final View divider;

  /**
   * Looked up by the summary id.
   */
  @NonNull
  public final TextView valueText;

  @NonNull
  public final ImageView icon;

  /**
   * Looked up by the status id.
   */
  @NonNull
  public final TextView statusText;

  /**
   * Looked up by the footer id.
   */
  @NonNull
  public final LinearLayout container;

  @NonNull
  public final RecyclerView list;

  /**
   * Assigns the views as given, with no checks; the parameter order matches the argument order
   * that bind uses.
   */
  public FormItemCopyDisplayBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView label, @NonNull View divider, @NonNull TextView valueText,
      @NonNull ImageView icon, @NonNull TextView statusText, @NonNull LinearLayout container,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.label = label;
    this.divider = divider;
    this.valueText = valueText;
    this.icon = icon;
    this.statusText = statusText;
    this.container = container;
    this.list = list;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FormItemCopyDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FormItemCopyDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so that inflate returns the layout root itself; the parent only
    // supplies layout params.
    View root = inflater.inflate(LayoutRes2.form_item_copy_display, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FormItemCopyDisplayBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = IdRes2.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = IdRes2.summary;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = IdRes2.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = IdRes2.status;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = IdRes2.footer;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = IdRes2.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so a layout with any other root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new FormItemCopyDisplayBinding((ConstraintLayout) rootView, label, divider,
          valueText, icon, statusText, container, list);
    }
    // id names the lookup that failed. For example, if label, divider and summary are found but
    // icon is not, the message names the icon id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
