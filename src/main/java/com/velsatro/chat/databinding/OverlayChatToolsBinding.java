/*
 * Binds the overlay_chat_tools layout: a ConstraintLayout root holding eleven children, namely an
 * ImageView, a LinearLayout, a LoadingView, three TextViews, a FrameLayout, three RelativeLayouts
 * and a ViewPager2. Both inflate overloads lead into bind, which looks up each child by id in the
 * order the fields are declared. It builds the holder only after all eleven are found. One missing
 * child aborts with an exception that carries its resource name, so bind never returns a binding
 * with a null field. The FrameLayout is found by overlay_frame, the same id the gather config
 * overlay resolves in its own tree.
 */
package com.velsatro.chat.databinding;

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

import com.velsatro.widget.LoadingView;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayChatToolsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final RelativeLayout firstLayout;

  @NonNull
  public final RelativeLayout secondLayout;

  @NonNull
  public final RelativeLayout thirdLayout;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final ViewPager2 viewPager;

  public OverlayChatToolsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView imageView,
      @NonNull LinearLayout linearLayout, @NonNull LoadingView loadingView,
      @NonNull TextView firstText, @NonNull FrameLayout frameLayout,
      @NonNull RelativeLayout firstLayout, @NonNull RelativeLayout secondLayout,
      @NonNull RelativeLayout thirdLayout, @NonNull TextView secondText,
      @NonNull TextView thirdText, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.linearLayout = linearLayout;
    this.loadingView = loadingView;
    this.firstText = firstText;
    this.frameLayout = frameLayout;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.thirdLayout = thirdLayout;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root has no container layout params and is left detached for the
    // caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only shapes the layout params here. Attaching by hand keeps the returned view as this
    // layout's root, because inflating with attach true would return parent.
    View root = inflater.inflate(LayoutRes2.overlay_chat_tools, parent, false);
    // A true flag with a null parent cannot be satisfied, since addView is called on parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatToolsBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // Eleven lookups share one exit. id is overwritten just before each lookup, so after a break
    // it holds exactly the id that was not found.
    missingId: {
      id = ResourceIds.tools_image;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.tools_linear_layout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_loading;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = ResourceIds.tools_first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      // overlay_frame is also used by overlay_chat_gather_config, but the search stays under this
      // root, so only this layout's frame is returned.
      id = ResourceIds.overlay_frame;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_first_relative_layout;
      RelativeLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_second_relative_layout;
      RelativeLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_third_relative_layout;
      RelativeLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.tools_third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.tools_view_pager;
      // Last check: if only the ViewPager2 is absent, the ten earlier views are found and
      // discarded, and the message names tools_view_pager.
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a ConstraintLayout; another root type throws
      // ClassCastException.
      return new OverlayChatToolsBinding((ConstraintLayout) rootView, imageView, linearLayout,
          loadingView, firstText, frameLayout, firstLayout, secondLayout, thirdLayout, secondText,
          thirdText, viewPager);
    }
    // getResourceName gives package:type/entry, so the message reads like Missing required view
    // with ID: <package>:id/tools_view_pager.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
