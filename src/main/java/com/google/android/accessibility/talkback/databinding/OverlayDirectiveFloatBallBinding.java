/*
 * Builds a typed holder over a layout whose root is a ConstraintLayout holding an image view and a
 * second view. The inflate overloads turn the layout resource into a view tree and pass it to
 * bind. bind looks up each required child in a fixed order and returns the filled holder, or
 * throws an exception naming the first id it could not find.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayDirectiveFloatBallBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView image;

  /**
   * Looked up by the frameLayout id but kept as a plain View, so no particular view class is
   * required under that id.
   */
  @NonNull
  public final View ballView;

  public OverlayDirectiveFloatBallBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView image, @NonNull View ballView) {
    this.rootView = rootView;
    this.image = image;
    this.ballView = ballView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayDirectiveFloatBallBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no parent-supplied layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayDirectiveFloatBallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done by hand below, so attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(LayoutRes2.overlay_directive_float_ball, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayDirectiveFloatBallBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set.
    int id;
    missingId: {
      id = ResourceIds.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = ResourceIds.frameLayout;
      View ballView = ViewBindings.findChildViewById(rootView, id);
      if (ballView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a ConstraintLayout, even when
      // both children were found.
      return new OverlayDirectiveFloatBallBinding((ConstraintLayout) rootView, image, ballView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
