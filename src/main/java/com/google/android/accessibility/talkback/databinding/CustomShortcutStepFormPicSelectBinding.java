/*
 * Binds the five child views of a picture-select shortcut form (an image, two texts, a container
 * and a value text) to typed fields. Both inflate overloads end in bind. bind finds each child by
 * id in field order and constructs the binding only when all five are present; otherwise it throws
 * a NullPointerException naming the first id not found. The root is cast to LinearLayout only when
 * the binding is constructed.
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

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class CustomShortcutStepFormPicSelectBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView valueText;

  public CustomShortcutStepFormPicSelectBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageView, @NonNull TextView subtitleText,
      @NonNull TextView titleText, @NonNull LinearLayout container, @NonNull TextView valueText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.container = container;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomShortcutStepFormPicSelectBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Parentless inflation: the view is left detached and without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomShortcutStepFormPicSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the inflated layout root, not the parent, is returned to bind. A
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(StringRes.customShortcutStepFormPicSelect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomShortcutStepFormPicSelectBinding bind(@NonNull View rootView) {
    // The id of the last lookup names the missing view in the exception below.
    int id;
    missingId: {
      // Unlike the form item bindings, no cast happens before the lookups, so a root of the wrong
      // type passes every lookup and fails only at construction.
      id = ResourceIds.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.descriptionText;
      // The titleText field comes from ResourceIds.descriptionText, while subtitleText above comes
      // from ResourceIds.subtitleText.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.container;
      // The container must be a LinearLayout; the generic lookup casts on assignment, so a view of
      // another type with this id throws ClassCastException here.
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = ResourceIds.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException at this cast, after all
      // lookups succeed.
      return new CustomShortcutStepFormPicSelectBinding((LinearLayout) rootView, imageView,
          subtitleText, titleText, container, valueText);
    }
    // Only a break reaches here, so id names the first missing child; for example, if the image is
    // absent, the message names ResourceIds.imageView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
