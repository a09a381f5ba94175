/*
 * Binds the overlay_variate_manage layout, whose main content is a RecyclerView, to eight typed,
 * non-null child views and its ConstraintLayout root. inflate builds the layout, may add it to a
 * parent and passes it to bind. bind resolves each id in turn and either returns a binding holding
 * all of them or throws a NullPointerException naming the first id it could not resolve.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayVariateManageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final ConstraintLayout listLayout;

  /**
   * The RecyclerView from list_container; this binding only hands it over, and any adapter or
   * layout manager must be set by the caller.
   */
  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final FrameLayout iconFrame;

  /**
   * Taken from status_text and stored as emptyText.
   */
  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView footerText;

  /**
   * Each parameter is stored under a new name, for example primaryText as firstLabel and
   * listContainer as itemList; direct callers must keep this order, since six parameters are
   * TextView or ConstraintLayout pairs that a swap would not stop from compiling.
   */
  public OverlayVariateManageBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView primaryText, @NonNull TextView subtitleText,
      @NonNull TextView extraText, @NonNull ConstraintLayout listLayout,
      @NonNull RecyclerView listContainer, @NonNull FrameLayout iconFrame,
      @NonNull TextView statusText, @NonNull TextView tvSendNotify) {
    this.rootView = rootView;
    this.firstLabel = primaryText;
    this.secondLabel = subtitleText;
    this.thirdLabel = extraText;
    this.listLayout = listLayout;
    this.itemList = listContainer;
    this.iconFrame = iconFrame;
    this.emptyText = statusText;
    this.footerText = tvSendNotify;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayVariateManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayVariateManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only sizes the LayoutParams; the next lines decide whether to attach, and
    // bind always gets the inflated root.
    View root = inflater.inflate(LayoutRes2.overlay_variate_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires a ConstraintLayout root holding all eight ids; the cast after the lookups is the only
   * check of the root's class.
   */
  @NonNull
  public static OverlayVariateManageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // For instance, if primary_text resolves but secondary does not, id holds secondary at the
    // break, and extra_text onward are never searched.
    missingId: {
      id = ResourceIds.primary_text;
      TextView primaryText = ViewBindings.findChildViewById(rootView, id);
      if (primaryText == null) {
        break missingId;
      }

      // The field secondLabel is bound to the id secondary. The field listLayout comes from
      // panel_layout, and iconFrame comes from content_frame.
      id = ResourceIds.secondary;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.extra_text;
      TextView extraText = ViewBindings.findChildViewById(rootView, id);
      if (extraText == null) {
        break missingId;
      }

      id = ResourceIds.panel_layout;
      ConstraintLayout listLayout = ViewBindings.findChildViewById(rootView, id);
      if (listLayout == null) {
        break missingId;
      }

      // list_container must be a RecyclerView, the only view class here that does not come from
      // the platform or ConstraintLayout.
      id = ResourceIds.list_container;
      RecyclerView listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = ResourceIds.content_frame;
      FrameLayout iconFrame = ViewBindings.findChildViewById(rootView, id);
      if (iconFrame == null) {
        break missingId;
      }

      // status_text fills emptyText.
      id = ResourceIds.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // tv_send_notify ends up as footerText.
      id = ResourceIds.tv_send_notify;
      TextView tvSendNotify = ViewBindings.findChildViewById(rootView, id);
      if (tvSendNotify == null) {
        break missingId;
      }

      // Reached only when all eight lookups found their view.
      return new OverlayVariateManageBinding((ConstraintLayout) rootView, primaryText,
          subtitleText, extraText, listLayout, listContainer, iconFrame, statusText,
          tvSendNotify);
    }
    // The resource name gives the full package:type/entry form, which points straight to the
    // absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
