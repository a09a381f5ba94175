/*
 * Binds the overlay_variate_detail layout to eleven typed, non-null fields plus its
 * ConstraintLayout root. inflate builds the layout, may add it to a parent, and passes it to bind.
 * bind resolves the ids one after another and either builds the binding with every view or throws
 * a NullPointerException naming the first id it could not find. Several fields take a name other
 * than their id, so the mapping in bind shows which view a field really holds.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayVariateDetailBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  /**
   * topBarrier and bottomBarrier are ConstraintLayout helpers from top_barrier and bottom_barrier;
   * they position other views and carry no content of their own.
   */
  @NonNull
  public final Barrier topBarrier;

  /**
   * A Group from content_group; in ConstraintLayout, changing a Group's visibility applies to
   * every view it references, so this field shows or hides those views together.
   */
  @NonNull
  public final Group contentGroup;

  @NonNull
  public final ConstraintLayout detailLayout;

  @NonNull
  public final FrameLayout iconFrame;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final ScrollView scrollContainer;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final Barrier bottomBarrier;

  /**
   * Parameters follow the lookup order in bind; rowLayout is stored as headerRow, content as
   * contentGroup and tvSendNotify as footerText.
   */
  public OverlayVariateDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout rowLayout, @NonNull TextView titleText,
      @NonNull TextView subtitleText, @NonNull Barrier topBarrier, @NonNull Group content,
      @NonNull ConstraintLayout detailLayout, @NonNull FrameLayout iconFrame,
      @NonNull TextView bodyText, @NonNull ScrollView scrollContainer,
      @NonNull TextView tvSendNotify, @NonNull Barrier bottomBarrier) {
    this.rootView = rootView;
    this.headerRow = rowLayout;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.topBarrier = topBarrier;
    this.contentGroup = content;
    this.detailLayout = detailLayout;
    this.iconFrame = iconFrame;
    this.bodyText = bodyText;
    this.scrollContainer = scrollContainer;
    this.footerText = tvSendNotify;
    this.bottomBarrier = bottomBarrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayVariateDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayVariateDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only shapes the LayoutParams here; adding to it happens on the next line, so
    // bind always receives the inflated root itself.
    View root = inflater.inflate(LayoutRes2.overlay_variate_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Needs a ConstraintLayout root holding all eleven ids; the root's class is checked only by the
   * cast after every lookup succeeds, and a wrong class fails as a ClassCastException.
   */
  @NonNull
  public static OverlayVariateDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For instance, if row_layout and header_text resolve but secondary is missing, id still holds
    // secondary at the break and the message names it, while top_barrier and the rest are never
    // looked up.
    missingId: {
      id = ResourceIds.row_layout;
      LinearLayout rowLayout = ViewBindings.findChildViewById(rootView, id);
      if (rowLayout == null) {
        break missingId;
      }

      // header_text fills the titleText field.
      id = ResourceIds.header_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Here secondary is read as a TextView, while the shortcut record binding reads the same id
      // as an ImageView.
      id = ResourceIds.secondary;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.top_barrier;
      Barrier topBarrier = ViewBindings.findChildViewById(rootView, id);
      if (topBarrier == null) {
        break missingId;
      }

      id = ResourceIds.content_group;
      Group content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = ResourceIds.panel_layout;
      ConstraintLayout detailLayout = ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      // content_frame fills iconFrame.
      id = ResourceIds.content_frame;
      FrameLayout iconFrame = ViewBindings.findChildViewById(rootView, id);
      if (iconFrame == null) {
        break missingId;
      }

      id = ResourceIds.body_text;
      TextView bodyText = ViewBindings.findChildViewById(rootView, id);
      if (bodyText == null) {
        break missingId;
      }

      id = ResourceIds.scroll_container;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      // tv_send_notify is stored as footerText.
      id = ResourceIds.tv_send_notify;
      TextView tvSendNotify = ViewBindings.findChildViewById(rootView, id);
      if (tvSendNotify == null) {
        break missingId;
      }

      id = ResourceIds.bottom_barrier;
      Barrier bottomBarrier = ViewBindings.findChildViewById(rootView, id);
      if (bottomBarrier == null) {
        break missingId;
      }

      return new OverlayVariateDetailBinding((ConstraintLayout) rootView, rowLayout, titleText,
          subtitleText, topBarrier, content, detailLayout, iconFrame, bodyText, scrollContainer,
          tvSendNotify, bottomBarrier);
    }
    // The message carries the full resource name, so the missing id can be found without mapping
    // numbers back to names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
