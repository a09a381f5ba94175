/*
 * Wraps a ConstraintLayout root and its one required TextView. inflateDefault and inflate create
 * the layout_message_mark_view layout and pass it to bind. bind looks up mark_text and either
 * returns the binding or throws a NullPointerException naming that id.
 */
package com.velsatro.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class LayoutMessageMarkViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView markText;

  public LayoutMessageMarkViewBinding(@NonNull ConstraintLayout rootView, @NonNull TextView markText) {
    this.rootView = rootView;
    this.markText = markText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMessageMarkViewBinding bind(@NonNull View rootView) {
    // Looks up the required child view; a missing id is reported.
    int id;
    // The break skips construction when mark_text is absent, leaving its id for the error path to
    // report.
    missingId: {
      id = ResourceIds.mark_text;
      TextView markText = ViewBindings.findChildViewById(rootView, id);
      if (markText == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout; any other type throws
      // ClassCastException here.
      return new LayoutMessageMarkViewBinding((ConstraintLayout) rootView, markText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static LayoutMessageMarkViewBinding inflateDefault(@NonNull LayoutInflater inflater) {
    // A null parent and false mean the view is returned unattached and without layout params from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMessageMarkViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater, so the result is the inflated root; a given parent only
    // supplies layout params.
    View root = inflater.inflate(LayoutRes2.layout_message_mark_view, parent, false);
    // Manual attach; a true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
