/*
 * Binds the views of one inflated layout to typed, final fields, so callers reach its five setting
 * rows and its label without looking them up again. inflate builds the view tree from the layout
 * resource and passes its root to bind. bind finds each required child by id, wraps each row view
 * in a RecycleItemSettingNoImageBinding, and builds the holder. If any child is missing, binding
 * stops with an exception that names it.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;

public final class ActivityDirectiveLaunchSettingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Rows are kept as nested bindings rather than raw views, so a row's own children are reached
   * through that row's binding.
   */
  @NonNull
  public final RecycleItemSettingNoImageBinding itemOne;

  @NonNull
  public final RecycleItemSettingNoImageBinding itemThree;

  @NonNull
  public final RecycleItemSettingNoImageBinding itemTwo;

  @NonNull
  public final TextView label;

  @NonNull
  public final RecycleItemSettingNoImageBinding itemFour;

  @NonNull
  public final RecycleItemSettingNoImageBinding itemFive;

  /**
   * Arguments are positional and run itemOne, itemThree, itemTwo, itemFour, label, itemFive, which
   * differs from the field order; bind passes them in this order, so any other caller must match
   * it.
   */
  public ActivityDirectiveLaunchSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecycleItemSettingNoImageBinding itemOne,
      @NonNull RecycleItemSettingNoImageBinding itemThree,
      @NonNull RecycleItemSettingNoImageBinding itemTwo,
      @NonNull RecycleItemSettingNoImageBinding itemFour, @NonNull TextView label,
      @NonNull RecycleItemSettingNoImageBinding itemFive) {
    this.rootView = rootView;
    this.itemOne = itemOne;
    this.itemThree = itemThree;
    this.itemTwo = itemTwo;
    this.label = label;
    this.itemFour = itemFour;
    this.itemFive = itemFive;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDirectiveLaunchSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDirectiveLaunchSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root itself rather than parent,
    // and bind needs that root. parent must be non-null when attachToParent is true, or addView
    // fails.
    View root = inflater.inflate(StringRes.activity_directive_launch_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDirectiveLaunchSettingBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its id.
    int id;
    missingId: {
      id = ResourceIds.item_one;
      // Lookups run in a fixed order, so the id reported is the first one missing in that order.
      // For example, if item_one exists but item_three does not, id still holds item_three at the
      // break, and item_two is never checked.
      View itemOne = ViewBindings.findChildViewById(rootView, id);
      if (itemOne == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_itemOne = RecycleItemSettingNoImageBinding.bind(itemOne);

      id = ResourceIds.item_three;
      View itemThree = ViewBindings.findChildViewById(rootView, id);
      if (itemThree == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_itemThree = RecycleItemSettingNoImageBinding.bind(itemThree);

      id = ResourceIds.item_two;
      View itemTwo = ViewBindings.findChildViewById(rootView, id);
      if (itemTwo == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_itemTwo = RecycleItemSettingNoImageBinding.bind(itemTwo);

      id = ResourceIds.item_four;
      View itemFour = ViewBindings.findChildViewById(rootView, id);
      if (itemFour == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_itemFour = RecycleItemSettingNoImageBinding.bind(itemFour);

      id = ResourceIds.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = ResourceIds.item_five;
      View itemFive = ViewBindings.findChildViewById(rootView, id);
      if (itemFive == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_itemFive = RecycleItemSettingNoImageBinding.bind(itemFive);

      // The cast requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ActivityDirectiveLaunchSettingBinding((ConstraintLayout) rootView, binding_itemOne,
          binding_itemThree, binding_itemTwo, binding_itemFour, label, binding_itemFive);
    }
    // Reached only through a break, with id left at the view that was not found; getResourceName
    // turns that id into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
