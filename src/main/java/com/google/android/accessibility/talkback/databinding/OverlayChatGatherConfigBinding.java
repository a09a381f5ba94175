/*
 * Binds the overlay chat gather config layout, a RelativeLayout root with seven required children,
 * to final fields. The inflate methods inflate the layout and hand the root to bind. bind checks
 * input, top_layout, bottom_layout, fr, tips, tv and tv1 in that order and throws naming the first
 * one that is absent. Otherwise it builds the binding with the views in the same order.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayChatGatherConfigBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final EditText endTextEdit;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout editButton;

  @NonNull
  public final FrameLayout outsideView;

  @NonNull
  public final TextView typeText;

  @NonNull
  public final TextView cancelButton;

  @NonNull
  public final TextView startButton;

  /**
   * Field names follow neither the ids nor the parameter names: endTextEdit holds input,
   * contentLayout holds top_layout, editButton holds bottom_layout and outsideView holds fr.
   * Likewise typeText holds tips, cancelButton holds tv and startButton holds tv1.
   */
  public OverlayChatGatherConfigBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText input, @NonNull LinearLayout topLayout, @NonNull LinearLayout bottomLayout,
      @NonNull FrameLayout fr, @NonNull TextView tips, @NonNull TextView tv,
      @NonNull TextView tv1) {
    this.rootView = rootView;
    this.endTextEdit = input;
    this.contentLayout = topLayout;
    this.editButton = bottomLayout;
    this.outsideView = fr;
    this.typeText = tips;
    this.cancelButton = tv;
    this.startButton = tv1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatGatherConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatGatherConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only feeds layout params to the inflater. When attachToParent is true, the root is
    // added afterwards with addView, which requires a non-null parent.
    View root = inflater.inflate(LayoutRes2.overlay_chat_gather_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatGatherConfigBinding bind(@NonNull View rootView) {
    // Leaves the block at the first view that is missing.
    int id;
    // For example, if tips is the first missing view, the lookups of input, top_layout,
    // bottom_layout and fr succeed, id holds tips at the break and the message names it.
    missingId: {
      id = ResourceIds.input;
      EditText input = ViewBindings.findChildViewById(rootView, id);
      if (input == null) {
        break missingId;
      }

      id = ResourceIds.top_layout;
      LinearLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }

      id = ResourceIds.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = ResourceIds.fr;
      FrameLayout fr = ViewBindings.findChildViewById(rootView, id);
      if (fr == null) {
        break missingId;
      }

      id = ResourceIds.tips;
      TextView tips = ViewBindings.findChildViewById(rootView, id);
      if (tips == null) {
        break missingId;
      }

      id = ResourceIds.tv;
      TextView tv = ViewBindings.findChildViewById(rootView, id);
      if (tv == null) {
        break missingId;
      }

      id = ResourceIds.tv1;
      TextView tv1 = ViewBindings.findChildViewById(rootView, id);
      if (tv1 == null) {
        break missingId;
      }

      // Reached only when all seven views exist; the cast requires the root to be a
      // RelativeLayout.
      return new OverlayChatGatherConfigBinding((RelativeLayout) rootView, input, topLayout,
          bottomLayout, fr, tips, tv, tv1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
