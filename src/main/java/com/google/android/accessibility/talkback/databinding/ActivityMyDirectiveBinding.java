/*
 * Holds typed references to the views of one inflated screen: a LinearLayout root with a title, a
 * RecyclerView list, a description and an EditText. inflate builds the view tree from a layout
 * resource and passes it to bind. bind looks up each child by id in a fixed order and builds the
 * holder only when all four are found. Otherwise it throws and names the first id that could not
 * be found.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class ActivityMyDirectiveBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final RecyclerView directiveList;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final EditText inputEdit;

  /**
   * Stores the views as given, with no checks; bind is the path that first confirms each one is
   * non-null.
   */
  public ActivityMyDirectiveBinding(@NonNull LinearLayout rootView, @NonNull TextView titleText,
      @NonNull RecyclerView directiveList, @NonNull TextView descriptionText,
      @NonNull EditText inputEdit) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.directiveList = directiveList;
    this.descriptionText = descriptionText;
    this.inputEdit = inputEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyDirectiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params suited to it, and false makes the call
    // return the new root rather than parent, so the root can be attached explicitly below.
    View root = inflater.inflate(StringRes.activityMyDirective, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyDirectiveBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so the error can name it.
    int id;
    missingId: {
      id = ResourceIds.myDirectiveTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.myDirectiveList;
      RecyclerView directiveList = ViewBindings.findChildViewById(rootView, id);
      if (directiveList == null) {
        break missingId;
      }

      id = ResourceIds.myDirectiveDescriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ResourceIds.myDirectiveInputEdit;
      EditText inputEdit = ViewBindings.findChildViewById(rootView, id);
      if (inputEdit == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException even when every child was found.
      return new ActivityMyDirectiveBinding((LinearLayout) rootView, titleText, directiveList,
          descriptionText, inputEdit);
    }
    // This is reached only through a break, so id holds the last id tried: if the title is found
    // but the list is not, id is myDirectiveList and its full resource name ends up in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
