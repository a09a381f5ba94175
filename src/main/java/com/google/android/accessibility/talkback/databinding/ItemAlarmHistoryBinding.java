/*
 * Gives typed access to a ConstraintLayout root holding one Guideline and seven TextViews.
 * Instances come from bind, given an already inflated root, or from the public constructor. bind
 * looks up each child by id in a fixed order and either returns the constructed binding or throws
 * with the name of the first id it could not find.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class ItemAlarmHistoryBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * A Guideline is an invisible ConstraintLayout helper, but bind still requires it to be present
   * below the root.
   */
  @NonNull
  public final Guideline btnContentImageGuide;

  @NonNull
  public final TextView btnContentSiteBody;

  @NonNull
  public final TextView btnContentSiteHeader;

  @NonNull
  public final TextView btnContentText1;

  @NonNull
  public final TextView btnContentText2;

  @NonNull
  public final TextView btnContentTimeBody;

  @NonNull
  public final TextView btnContentTimeHeader;

  /**
   * Filled from ResourceIds.btnAlarmTitle, not from an id named btnTitle.
   */
  @NonNull
  public final TextView btnTitle;

  /**
   * Stores the references unchecked; bind calls it only after all eight lookups have returned
   * non-null views.
   */
  public ItemAlarmHistoryBinding(@NonNull ConstraintLayout rootView,
      @NonNull Guideline btnContentImageGuide, @NonNull TextView btnContentSiteBody,
      @NonNull TextView btnContentSiteHeader, @NonNull TextView btnContentText1,
      @NonNull TextView btnContentText2, @NonNull TextView btnContentTimeBody,
      @NonNull TextView btnContentTimeHeader, @NonNull TextView btnTitle) {
    this.rootView = rootView;
    this.btnContentImageGuide = btnContentImageGuide;
    this.btnContentSiteBody = btnContentSiteBody;
    this.btnContentSiteHeader = btnContentSiteHeader;
    this.btnContentText1 = btnContentText1;
    this.btnContentText2 = btnContentText2;
    this.btnContentTimeBody = btnContentTimeBody;
    this.btnContentTimeHeader = btnContentTimeHeader;
    this.btnTitle = btnTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must be a ConstraintLayout, or the cast in the return throws ClassCastException.
   * Children are searched below rootView, not on rootView itself.
   */
  @NonNull
  public static ItemAlarmHistoryBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Lookups stop at the first null. For example, if both btnContentText1 and btnContentText2 are
    // absent, only btnContentText1 is reported: id is set to it, and the break happens before the
    // next id is assigned.
    missingId: {
      id = ResourceIds.btnContentImageGuide;
      Guideline btnContentImageGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnContentImageGuide == null) {
        break missingId;
      }

      id = ResourceIds.btnContentSiteBody;
      TextView btnContentSiteBody = ViewBindings.findChildViewById(rootView, id);
      if (btnContentSiteBody == null) {
        break missingId;
      }

      id = ResourceIds.btnContentSiteHeader;
      TextView btnContentSiteHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnContentSiteHeader == null) {
        break missingId;
      }

      id = ResourceIds.btnContentText1;
      TextView btnContentText1 = ViewBindings.findChildViewById(rootView, id);
      if (btnContentText1 == null) {
        break missingId;
      }

      id = ResourceIds.btnContentText2;
      TextView btnContentText2 = ViewBindings.findChildViewById(rootView, id);
      if (btnContentText2 == null) {
        break missingId;
      }

      id = ResourceIds.btnContentTimeBody;
      TextView btnContentTimeBody = ViewBindings.findChildViewById(rootView, id);
      if (btnContentTimeBody == null) {
        break missingId;
      }

      id = ResourceIds.btnContentTimeHeader;
      TextView btnContentTimeHeader = ViewBindings.findChildViewById(rootView, id);
      if (btnContentTimeHeader == null) {
        break missingId;
      }

      id = ResourceIds.btnAlarmTitle;
      TextView btnTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnTitle == null) {
        break missingId;
      }

      return new ItemAlarmHistoryBinding((ConstraintLayout) rootView, btnContentImageGuide,
          btnContentSiteBody, btnContentSiteHeader, btnContentText1, btnContentText2,
          btnContentTimeBody, btnContentTimeHeader, btnTitle);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message; it
    // throws Resources.NotFoundException itself if the id is unknown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
