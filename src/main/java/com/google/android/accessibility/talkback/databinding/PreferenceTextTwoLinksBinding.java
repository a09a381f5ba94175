/*
 * Wraps a ConstraintLayout root and two MyTextView children; bind finds them by
 * ResourceIds.firstLinkText and secondLinkText, in that order, and builds the binding or throws
 * naming the first id not found.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

import com.velsatro.widget.MyTextView;

public final class PreferenceTextTwoLinksBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final MyTextView firstText;

  @NonNull
  public final MyTextView secondText;

  public PreferenceTextTwoLinksBinding(@NonNull ConstraintLayout rootView,
      @NonNull MyTextView firstText, @NonNull MyTextView secondText) {
    this.rootView = rootView;
    this.firstText = firstText;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceTextTwoLinksBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block to report its resource name.
    int id;
    missingId: {
      id = ResourceIds.firstLinkText;
      // The lookup is generic, so a view under this id that is not a MyTextView fails with
      // ClassCastException at this assignment, not with the missing-view error.
      MyTextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      // Checks run in order: if both children are absent, id still holds firstLinkText when the
      // block is left, so only that name is reported.
      id = ResourceIds.secondLinkText;
      MyTextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      return new PreferenceTextTwoLinksBinding((ConstraintLayout) rootView, firstText,
          secondText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
