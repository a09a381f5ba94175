/*
 * Wraps a ConstraintLayout root and the RecyclerView found beneath it; bind finds that child by
 * ResourceIds.gridRecyclerView and builds the binding, or throws a NullPointerException naming the
 * missing id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class PreferenceGridBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerView;

  public PreferenceGridBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceGridBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block to report its resource name.
    int id;
    missingId: {
      id = ResourceIds.gridRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new PreferenceGridBinding((ConstraintLayout) rootView, recyclerView);
    }
    // getResourceName renders id as package:type/entry for the message, and itself throws
    // Resources.NotFoundException if id names no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
