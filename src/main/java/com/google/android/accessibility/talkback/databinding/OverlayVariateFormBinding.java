/*
 * Binds the overlay_variate_form layout to seven typed, non-null child views and its
 * ConstraintLayout root. inflate creates the layout, may add it to a parent and then calls bind.
 * bind looks up the ids in order and builds the binding only when every view is present; otherwise
 * it throws a NullPointerException naming the first absent id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayVariateFormBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final TextView titleText;

  /**
   * A plain View from the id separator; bind asks for no narrower class, so any view type under
   * that id fits.
   */
  @NonNull
  public final View separatorView;

  @NonNull
  public final ConstraintLayout formLayout;

  @NonNull
  public final FrameLayout iconFrame;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final ScrollView scrollContainer;

  /**
   * Parameter order matches the lookup order in bind; rowLayout is stored as headerRow, and the
   * views from panel_layout and content_frame become formLayout and iconFrame.
   */
  public OverlayVariateFormBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout rowLayout, @NonNull TextView titleText,
      @NonNull View separatorView, @NonNull ConstraintLayout formLayout,
      @NonNull FrameLayout iconFrame, @NonNull TextView bodyText,
      @NonNull ScrollView scrollContainer) {
    this.rootView = rootView;
    this.headerRow = rowLayout;
    this.titleText = titleText;
    this.separatorView = separatorView;
    this.formLayout = formLayout;
    this.iconFrame = iconFrame;
    this.bodyText = bodyText;
    this.scrollContainer = scrollContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayVariateFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayVariateFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams; attaching is done on the next line, so
    // the root handed to bind is always the inflated view.
    View root = inflater.inflate(LayoutRes2.overlay_variate_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout holding all seven ids; its class is checked only by the
   * cast once every lookup has succeeded.
   */
  @NonNull
  public static OverlayVariateFormBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Example: with row_layout, header_text and separator present but panel_layout absent, id
    // equals panel_layout when the block is left, and the exception names panel_layout.
    missingId: {
      id = ResourceIds.row_layout;
      LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      id = ResourceIds.header_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.separator;
      View separatorView = ViewBindings.findChildViewById(rootView, id);
      if (separatorView == null) {
        break missingId;
      }

      id = ResourceIds.panel_layout;
      ConstraintLayout formLayout = ViewBindings.findChildViewById(rootView, id);
      if (formLayout == null) {
        break missingId;
      }

      id = ResourceIds.content_frame;
      FrameLayout iconFrame = ViewBindings.findChildViewById(rootView, id);
      if (iconFrame == null) {
        break missingId;
      }

      id = ResourceIds.body_text;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = ResourceIds.scroll_container;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed.
      return new OverlayVariateFormBinding((ConstraintLayout) rootView, rowLayout, titleText,
          separatorView, formLayout, iconFrame, bodyText, scrollContainer);
    }
    // getResourceName throws Resources.NotFoundException instead if the id is unknown to the
    // root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
