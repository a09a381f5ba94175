/*
 * Binds the content_node_match_info layout: inflate builds the view tree from LayoutRes2, and bind
 * looks up eight TextView children by ID and passes them to the constructor together with the root
 * cast to ConstraintLayout. Every field is final and set once in the constructor, so an instance
 * either holds all eight views or is never created. A missing child makes bind throw rather than
 * return a partial binding.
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

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

/**
 * View binding for content_node_match_info.xml.
 */
public final class ContentNodeMatchInfoBinding implements ViewBinding {
  /**
   * The same view that bind receives, cast to ConstraintLayout; a root of another type fails with
   * ClassCastException before any instance exists.
   */
  @NonNull public final ConstraintLayout root;

  @NonNull public final TextView detailText;

  @NonNull public final TextView footerText;

  @NonNull public final TextView hintText;

  @NonNull public final TextView labelText;

  @NonNull public final TextView statusText;

  @NonNull public final TextView subtitleText;

  @NonNull public final TextView titleText;

  @NonNull public final TextView valueText;

  /**
   * Stores the views as given without checking them; bind is the path that ensures none of them is
   * null.
   */
  public ContentNodeMatchInfoBinding(@NonNull ConstraintLayout root, @NonNull TextView detailText,
      @NonNull TextView footerText, @NonNull TextView hintText, @NonNull TextView labelText,
      @NonNull TextView statusText, @NonNull TextView subtitleText, @NonNull TextView titleText,
      @NonNull TextView valueText) {
    this.root = root;
    this.detailText = detailText;
    this.footerText = footerText;
    this.hintText = hintText;
    this.labelText = labelText;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.valueText = valueText;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return root;
  }

  @NonNull
  public static ContentNodeMatchInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent only supplies layout params; attaching
    // happens through the explicit addView below, and bind runs on the same root in both cases.
    View root = inflater.inflate(LayoutRes2.content_node_match_info, parent, false);
    // parent is dereferenced only here, so it may be null only when attachToParent is false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentNodeMatchInfoBinding bind(@NonNull View rootView) {
    // id always holds the ID of the most recent lookup, so after a break it names the child that
    // was not found.
    int id;
    // Each null lookup breaks out of this labeled block; only when all eight succeed does the
    // return inside it run.
    missingId: {
      id = ResourceIds.match_detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = ResourceIds.match_footer_text;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = ResourceIds.match_hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.match_label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ResourceIds.match_status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.match_subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.match_title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.match_value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      return new ContentNodeMatchInfoBinding((ConstraintLayout) rootView, detailText, footerText,
          hintText, labelText, statusText, subtitleText, titleText, valueText);
    }
    // Example: if match_detail_text and match_footer_text resolve but match_hint_text does not, id
    // still holds match_hint_text and the message ends with its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
