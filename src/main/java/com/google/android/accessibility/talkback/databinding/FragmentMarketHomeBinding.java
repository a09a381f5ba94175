/*
 * Gives typed access to a ConstraintLayout root and its eleven required child views. inflate turns
 * the layout resource into views and hands the root to bind. bind looks up every child by resource
 * id, then either builds the binding through the constructor or throws with the name of the first
 * id it could not find. The constructor only stores references, so bind is the path that checks
 * them.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class FragmentMarketHomeBinding implements ViewBinding {
  /**
   * The layout's top view, which getRoot returns; bind gets it by casting the view it is given, so
   * that view must be a ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnDataCollect;

  @NonNull
  public final RadioButton btnDataCollectTab;

  @NonNull
  public final ImageView btnIcon;

  @NonNull
  public final RadioGroup btnScenarioGroup;

  @NonNull
  public final RadioButton btnScenarioTab;

  @NonNull
  public final RecyclerView btnServiceList;

  @NonNull
  public final LinearLayout btnServiceResolve;

  @NonNull
  public final TextView btnSubtitle;

  @NonNull
  public final LinearLayout btnSwitchDataCollect;

  @NonNull
  public final LinearLayout btnSwitchService;

  @NonNull
  public final LinearLayout btnSwitchServiceResolve;

  /**
   * Stores each reference as given, with no null or type check; bind calls it only after all
   * eleven lookups have returned views.
   */
  public FragmentMarketHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnDataCollect, @NonNull RadioButton btnDataCollectTab,
      @NonNull ImageView btnIcon, @NonNull RadioGroup btnScenarioGroup,
      @NonNull RadioButton btnScenarioTab, @NonNull RecyclerView btnServiceList,
      @NonNull LinearLayout btnServiceResolve, @NonNull TextView btnSubtitle,
      @NonNull LinearLayout btnSwitchDataCollect, @NonNull LinearLayout btnSwitchService,
      @NonNull LinearLayout btnSwitchServiceResolve) {
    this.rootView = rootView;
    this.btnDataCollect = btnDataCollect;
    this.btnDataCollectTab = btnDataCollectTab;
    this.btnIcon = btnIcon;
    this.btnScenarioGroup = btnScenarioGroup;
    this.btnScenarioTab = btnScenarioTab;
    this.btnServiceList = btnServiceList;
    this.btnServiceResolve = btnServiceResolve;
    this.btnSubtitle = btnSubtitle;
    this.btnSwitchDataCollect = btnSwitchDataCollect;
    this.btnSwitchService = btnSwitchService;
    this.btnSwitchServiceResolve = btnSwitchServiceResolve;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must be non-null because addView is called on it.
   * Inflating with attach false makes inflate return the layout's own root rather than the parent,
   * which is what bind needs. A non-null parent still supplies layout parameters to that root
   * before it is added.
   */
  @NonNull
  public static FragmentMarketHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(StringRes.fragmentMarketHome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If rootView is not a ConstraintLayout, the cast in the return throws ClassCastException.
   * ViewBindings.findChildViewById searches below rootView rather than rootView itself, and yields
   * null when the id is absent.
   */
  @NonNull
  public static FragmentMarketHomeBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // The labeled block gives every failure one exit: a break skips the return and falls through
    // to the exception, and id still holds the lookup that failed. For example, if btnIcon is
    // absent, the first two lookups succeed, id is set to ResourceIds.btnIcon, and the check
    // breaks out, so the message names that resource.
    missingId: {
      id = ResourceIds.btnDataCollect;
      LinearLayout btnDataCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnDataCollect == null) {
        break missingId;
      }

      id = ResourceIds.btnDataCollectTab;
      RadioButton btnDataCollectTab = ViewBindings.findChildViewById(rootView, id);
      if (btnDataCollectTab == null) {
        break missingId;
      }

      id = ResourceIds.btnIcon;
      ImageView btnIcon = ViewBindings.findChildViewById(rootView, id);
      if (btnIcon == null) {
        break missingId;
      }

      id = ResourceIds.btnScenarioGroup;
      RadioGroup btnScenarioGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnScenarioGroup == null) {
        break missingId;
      }

      id = ResourceIds.btnScenarioTab;
      RadioButton btnScenarioTab = ViewBindings.findChildViewById(rootView, id);
      if (btnScenarioTab == null) {
        break missingId;
      }

      id = ResourceIds.btnServiceList;
      RecyclerView btnServiceList = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceList == null) {
        break missingId;
      }

      id = ResourceIds.btnServiceResolve;
      LinearLayout btnServiceResolve = ViewBindings.findChildViewById(rootView, id);
      if (btnServiceResolve == null) {
        break missingId;
      }

      id = ResourceIds.btnSubtitle;
      TextView btnSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitle == null) {
        break missingId;
      }

      id = ResourceIds.btnSwitchDataCollect;
      LinearLayout btnSwitchDataCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchDataCollect == null) {
        break missingId;
      }

      id = ResourceIds.btnSwitchService;
      LinearLayout btnSwitchService = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchService == null) {
        break missingId;
      }

      id = ResourceIds.btnSwitchServiceResolve;
      LinearLayout btnSwitchServiceResolve = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchServiceResolve == null) {
        break missingId;
      }

      return new FragmentMarketHomeBinding((ConstraintLayout) rootView, btnDataCollect,
          btnDataCollectTab, btnIcon, btnScenarioGroup, btnScenarioTab, btnServiceList,
          btnServiceResolve, btnSubtitle, btnSwitchDataCollect, btnSwitchService,
          btnSwitchServiceResolve);
    }
    // getResourceName turns the failed id into its package:type/entry name for the message; it
    // throws Resources.NotFoundException instead if the id is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
