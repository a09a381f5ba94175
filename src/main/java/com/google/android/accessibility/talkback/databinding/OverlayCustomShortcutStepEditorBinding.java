/*
 * Inflates the overlayCustomShortcutStepEditor layout and returns one object holding typed
 * references to its ConstraintLayout root and eleven views inside it. Both inflate overloads end
 * in bind. bind looks up each view by resource id and calls the constructor only after every
 * lookup has succeeded, so a binding is never built with a null view. Callers that already hold an
 * inflated view can call bind directly. Instances share no state, and every field is final and set
 * once in the constructor.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.CustomInterceptScrollView;

/**
 * Each public field points at one view of the inflated tree. Nothing here looks the hierarchy up
 * again after bind, so the references reflect the tree as it was when bind ran.
 */
public final class OverlayCustomShortcutStepEditorBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout containerLayout;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout stepLayout;

  @NonNull
  public final LinearLayout stepContainer;

  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final CustomInterceptScrollView scrollView;

  @NonNull
  public final ViewStub viewStub;

  /**
   * Stores the views exactly as passed. bind supplies them in the same order it looked them up, so
   * adding a view means adding a field, a parameter and a lookup in matching positions.
   */
  public OverlayCustomShortcutStepEditorBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout containerLayout, @NonNull Barrier barrier,
      @NonNull TextView titleText, @NonNull View divider, @NonNull ConstraintLayout stepLayout,
      @NonNull LinearLayout stepContainer, @NonNull FrameLayout frameContainer,
      @NonNull ImageView iconImage, @NonNull TextView subtitleText,
      @NonNull CustomInterceptScrollView scrollView, @NonNull ViewStub viewStub) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.barrier = barrier;
    this.titleText = titleText;
    this.divider = divider;
    this.stepLayout = stepLayout;
    this.stepContainer = stepContainer;
    this.frameContainer = frameContainer;
    this.iconImage = iconImage;
    this.subtitleText = subtitleText;
    this.scrollView = scrollView;
    this.viewStub = viewStub;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayCustomShortcutStepEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayCustomShortcutStepEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout's own root, which bind
    // expects. With true, inflate would return the parent instead. The parent is still passed so
    // that the root's layout params can be generated from it.
    View root = inflater.inflate(LayoutRes2.overlayCustomShortcutStepEditor, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayCustomShortcutStepEditorBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = ResourceIds.containerLayout;
      LinearLayout containerLayout = ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = ResourceIds.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = ResourceIds.stepLayout;
      ConstraintLayout stepLayout = ViewBindings.findChildViewById(rootView, id);
      if (stepLayout == null) {
        break missingId;
      }

      id = ResourceIds.stepContainer;
      LinearLayout stepContainer = ViewBindings.findChildViewById(rootView, id);
      if (stepContainer == null) {
        break missingId;
      }

      // The field frameContainer is filled from the view under the contentFrame id, not from an id
      // of its own name.
      id = ResourceIds.contentFrame;
      FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
      if (frameContainer == null) {
        break missingId;
      }

      id = ResourceIds.iconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.scrollView;
      CustomInterceptScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = ResourceIds.viewStub;
      ViewStub viewStub = ViewBindings.findChildViewById(rootView, id);
      if (viewStub == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed in is not a ConstraintLayout, even
      // when every child view was found.
      return new OverlayCustomShortcutStepEditorBinding((ConstraintLayout) rootView, containerLayout,
          barrier, titleText, divider, stepLayout, stepContainer, frameContainer, iconImage,
          subtitleText, scrollView, viewStub);
    }
    // Reached only through a break, so id holds the one id whose lookup returned null.
    // getResourceName turns that id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
