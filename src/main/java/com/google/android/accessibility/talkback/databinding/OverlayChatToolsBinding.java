/*
 * Binds the overlay chat tools layout, a ConstraintLayout root with ten required children
 * including a LoadingView and a ViewPager2, to final fields. Both inflate methods inflate the
 * layout and end in bind, which looks each child up by id in a fixed order. bind throws with the
 * name of the first id it cannot find. When all ten are present, it builds the binding with the
 * views in lookup order.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.LoadingView;

public final class OverlayChatToolsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout listLayout;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final FrameLayout frameContainer;

  @NonNull
  public final RelativeLayout layoutOne;

  @NonNull
  public final RelativeLayout layoutTwo;

  @NonNull
  public final RelativeLayout layoutThree;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ViewPager2 pagerView;

  /**
   * Fields are renamed from their ids: loadingView holds tools_loading_view, frameContainer holds
   * fr, and layoutOne to layoutThree hold layout1 to layout3. Likewise titleText holds
   * tools_title, subtitleText holds tools_tip and pagerView holds pageview.
   */
  public OverlayChatToolsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icon,
      @NonNull LinearLayout listLayout, @NonNull LoadingView toolsLoadingView,
      @NonNull FrameLayout fr, @NonNull RelativeLayout layout1, @NonNull RelativeLayout layout2,
      @NonNull RelativeLayout layout3, @NonNull TextView toolsTitle, @NonNull TextView toolsTip,
      @NonNull ViewPager2 pageview) {
    this.rootView = rootView;
    this.icon = icon;
    this.listLayout = listLayout;
    this.loadingView = toolsLoadingView;
    this.frameContainer = fr;
    this.layoutOne = layout1;
    this.layoutTwo = layout2;
    this.layoutThree = layout3;
    this.titleText = toolsTitle;
    this.subtitleText = toolsTip;
    this.pagerView = pageview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // This is a detached inflate: no parent layout params and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView below rather than by the inflater, so when it is true
    // parent must be non-null.
    View root = inflater.inflate(LayoutRes2.overlay_chat_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatToolsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first view that is missing.
    int id;
    // For example, a layout lacking tools_tip passes the first eight lookups and breaks with id
    // set to tools_tip. The message then names tools_tip, and pageview is never checked.
    missingId: {
      id = ResourceIds.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = ResourceIds.listLayout;
      LinearLayout listLayout = ViewBindings.findChildViewById(rootView, id);
      if (listLayout == null) {
        break missingId;
      }

      // The loading view is looked up under tools_loading_view, not under the loadingView id that
      // the chat gather binding uses.
      id = ResourceIds.tools_loading_view;
      LoadingView toolsLoadingView = ViewBindings.findChildViewById(rootView, id);
      if (toolsLoadingView == null) {
        break missingId;
      }

      id = ResourceIds.fr;
      FrameLayout fr = ViewBindings.findChildViewById(rootView, id);
      if (fr == null) {
        break missingId;
      }

      id = ResourceIds.layout1;
      RelativeLayout layout1 = ViewBindings.findChildViewById(rootView, id);
      if (layout1 == null) {
        break missingId;
      }

      id = ResourceIds.layout2;
      RelativeLayout layout2 = ViewBindings.findChildViewById(rootView, id);
      if (layout2 == null) {
        break missingId;
      }

      id = ResourceIds.layout3;
      RelativeLayout layout3 = ViewBindings.findChildViewById(rootView, id);
      if (layout3 == null) {
        break missingId;
      }

      id = ResourceIds.tools_title;
      TextView toolsTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolsTitle == null) {
        break missingId;
      }

      id = ResourceIds.tools_tip;
      TextView toolsTip = ViewBindings.findChildViewById(rootView, id);
      if (toolsTip == null) {
        break missingId;
      }

      id = ResourceIds.pageview;
      ViewPager2 pageview = ViewBindings.findChildViewById(rootView, id);
      if (pageview == null) {
        break missingId;
      }

      // The ConstraintLayout cast fails with ClassCastException if the root is a different view
      // class.
      return new OverlayChatToolsBinding((ConstraintLayout) rootView, icon, listLayout,
          toolsLoadingView, fr, layout1, layout2, layout3, toolsTitle, toolsTip, pageview);
    }
    // The resource name replaces the bare integer id in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
