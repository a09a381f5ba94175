/*
 * Binds the child views of a shortcut step form row that holds a title, a seek bar and a value
 * text to typed fields. Both inflate overloads end in bind. bind looks up each child by id and
 * either builds the binding or throws a NullPointerException naming the first id it could not
 * find. contentLayout is the root itself cast to LinearLayout, so it and rootView refer to the
 * same view.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class CustomShortcutStepFormItemProgressBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView valueText;

  public CustomShortcutStepFormItemProgressBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull TextView titleText, @NonNull SeekBar seekBar,
      @NonNull TextView valueText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.titleText = titleText;
    this.seekBar = seekBar;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomShortcutStepFormItemProgressBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomShortcutStepFormItemProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the layout's own root, which bind needs;
    // a non-null parent still supplies layout params. parent must be non-null when attachToParent
    // is true, because addView is called on it.
    View root = inflater.inflate(StringRes.customShortcutStepFormItemProgress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomShortcutStepFormItemProgressBinding bind(@NonNull View rootView) {
    // The id of the last lookup names the missing view in the exception below.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a LinearLayout fails with
      // ClassCastException rather than the missing-view message.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = ResourceIds.titleText;
      // Lookups run in field order, and the first absent id ends the block. For example, if both
      // the seek bar and the value text are missing, id still holds ResourceIds.seekBar and only
      // that name is reported.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = ResourceIds.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new CustomShortcutStepFormItemProgressBinding((LinearLayout) rootView, contentLayout,
          titleText, seekBar, valueText);
    }
    // Reached only through a break; getResourceName turns the numeric id into its full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
