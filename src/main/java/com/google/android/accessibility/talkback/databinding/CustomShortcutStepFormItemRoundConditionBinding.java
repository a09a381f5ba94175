/*
 * Binds the child views of a shortcut step form row that holds a list, a title and a value text to
 * typed fields. Both inflate overloads end in bind. bind resolves each child by id in a fixed
 * order and throws a NullPointerException for the first id it cannot find. contentLayout is the
 * root cast to LinearLayout, so it and rootView are the same view.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class CustomShortcutStepFormItemRoundConditionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView valueText;

  public CustomShortcutStepFormItemRoundConditionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull RecyclerView recyclerView,
      @NonNull TextView titleText, @NonNull TextView valueText) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomShortcutStepFormItemRoundConditionBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given a container's layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomShortcutStepFormItemRoundConditionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view the layout root that bind casts; attaching is done
    // separately below. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(StringRes.customShortcutStepFormItemRoundCondition, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomShortcutStepFormItemRoundConditionBinding bind(@NonNull View rootView) {
    // The id of the last lookup names the missing view in the exception below.
    int id;
    missingId: {
      // Cast first, so a root of another type throws ClassCastException before any id is checked.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = ResourceIds.conditionList;
      // The RecyclerView field is filled from ResourceIds.conditionList, and the lookup result is
      // null when no child carries that id.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.subtitleText;
      // The titleText field is filled from the view with ResourceIds.subtitleText, so the field
      // name and the id differ.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.valueText;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new CustomShortcutStepFormItemRoundConditionBinding((LinearLayout) rootView,
          contentLayout, recyclerView, titleText, valueText);
    }
    // Only a break reaches here; id is the first missing one in lookup order: conditionList, then
    // subtitleText, then valueText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
