/*
 * Holds typed references to three required children of a ConstraintLayout item view, built only
 * through bind from a view the caller has already inflated; bind either returns a complete binding
 * or throws.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecyleItemVariateTipBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from the image id; this ImageView is distinct from rootView, which getRoot returns.
   */
  @NonNull
  public final ImageView root;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final TextView title;

  public RecyleItemVariateTipBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView root,
      @NonNull TextView title, @NonNull TextView subTitle) {
    this.rootView = rootView;
    this.root = root;
    this.title = title;
    this.subTitle = subTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyleItemVariateTipBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so leaving this labeled block via break keeps the id
    // of the first view not found; e.g. with the image present but tipTitle absent, the exception
    // names tipTitle and tipSubTitle is never searched.
    missingId: {
      id = ResourceIds.image;
      ImageView root = ViewBindings.findChildViewById(rootView, id);
      if (root == null) {
        break missingId;
      }

      id = ResourceIds.tipTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.tipSubTitle;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the passed root is a ConstraintLayout.
      return new RecyleItemVariateTipBinding((ConstraintLayout) rootView, root, title, subTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
