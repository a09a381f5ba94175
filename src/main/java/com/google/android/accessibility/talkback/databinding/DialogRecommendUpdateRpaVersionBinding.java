/*
 * Wraps an inflated dialog layout so callers reach its root LinearLayout and two TextViews as
 * typed fields instead of repeated lookups. Both inflate overloads end in bind, which looks up
 * each required view by id and either returns a filled binding or throws, naming the first missing
 * id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class DialogRecommendUpdateRpaVersionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  /**
   * Only stores the given views; bind is the path that finds them in an inflated tree.
   */
  public DialogRecommendUpdateRpaVersionBinding(@NonNull LinearLayout root,
      @NonNull TextView firstText, @NonNull TextView secondText) {
    this.root = root;
    this.firstText = firstText;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the inflater never adds the view itself; it is attached once
    // below, and only when requested.
    View root = inflater.inflate(LayoutRes2.dialog_recommend_update_rpa_version, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = ResourceIds.dialog_first_text;
      TextView firstText = rootView.findViewById(id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.dialog_second_text;
      TextView secondText = rootView.findViewById(id);
      if (secondText == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new DialogRecommendUpdateRpaVersionBinding((LinearLayout) rootView, firstText,
          secondText);
    }
    // id still holds the lookup that failed, e.g. dialog_second_text when only the first view was
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
