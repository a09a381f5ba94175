/*
 * Binds a ConstraintLayout screen made of three FrameLayout containers, a RecyclerView, a
 * RadioGroup with two RadioButtons and a Barrier. inflate creates the tree from a layout resource
 * and delegates to bind. bind resolves each child by id in declaration order and constructs the
 * holder only when all eight are present. If one is missing, bind throws a NullPointerException
 * whose message carries that view's resource name, so callers never see a partly filled holder.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class ActivityPublishManageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout topContainer;

  @NonNull
  public final RecyclerView recyclerList;

  @NonNull
  public final FrameLayout bottomContainer;

  @NonNull
  public final RadioGroup filterGroup;

  @NonNull
  public final FrameLayout footerContainer;

  /**
   * A Barrier is a ConstraintLayout helper that draws nothing, yet it is still a required child
   * and is looked up like the others.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final RadioButton firstRadio;

  @NonNull
  public final RadioButton secondRadio;

  public ActivityPublishManageBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout topContainer, @NonNull RecyclerView recyclerList,
      @NonNull FrameLayout bottomContainer, @NonNull RadioGroup filterGroup,
      @NonNull FrameLayout footerContainer, @NonNull Barrier barrier,
      @NonNull RadioButton firstRadio, @NonNull RadioButton secondRadio) {
    this.rootView = rootView;
    this.topContainer = topContainer;
    this.recyclerList = recyclerList;
    this.bottomContainer = bottomContainer;
    this.filterGroup = filterGroup;
    this.footerContainer = footerContainer;
    this.barrier = barrier;
    this.firstRadio = firstRadio;
    this.secondRadio = secondRadio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No-parent form: the root is neither given container layout params nor attached.
   */
  @NonNull
  public static ActivityPublishManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPublishManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false yields layout params for that parent while still
    // returning the inflated root rather than parent.
    View root = inflater.inflate(StringRes.activityPublishManage, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, since the root is added to it here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPublishManageBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so the error can name it.
    int id;
    // The order of the lookups below decides which id is reported when more than one view is
    // missing; only the first failure is ever named.
    missingId: {
      id = ResourceIds.publishManageTopContainer;
      FrameLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      id = ResourceIds.publishManageRecyclerList;
      RecyclerView recyclerList = ViewBindings.findChildViewById(rootView, id);
      if (recyclerList == null) {
        break missingId;
      }

      id = ResourceIds.publishManageBottomContainer;
      FrameLayout bottomContainer = ViewBindings.findChildViewById(rootView, id);
      if (bottomContainer == null) {
        break missingId;
      }

      id = ResourceIds.publishManageFilterGroup;
      RadioGroup filterGroup = ViewBindings.findChildViewById(rootView, id);
      if (filterGroup == null) {
        break missingId;
      }

      id = ResourceIds.publishManageFooterContainer;
      FrameLayout footerContainer = ViewBindings.findChildViewById(rootView, id);
      if (footerContainer == null) {
        break missingId;
      }

      id = ResourceIds.publishManageBarrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = ResourceIds.publishManageFirstRadio;
      RadioButton firstRadio = ViewBindings.findChildViewById(rootView, id);
      if (firstRadio == null) {
        break missingId;
      }

      id = ResourceIds.publishManageSecondRadio;
      RadioButton secondRadio = ViewBindings.findChildViewById(rootView, id);
      if (secondRadio == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException even after all children were found.
      return new ActivityPublishManageBinding((ConstraintLayout) rootView, topContainer,
          recyclerList, bottomContainer, filterGroup, footerContainer, barrier, firstRadio,
          secondRadio);
    }
    // For example, if topContainer through barrier are found but firstRadio is not, id holds
    // publishManageFirstRadio and its full resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
