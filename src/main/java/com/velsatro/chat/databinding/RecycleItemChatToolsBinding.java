/*
 * Binds a list item with a ConstraintLayout root to eleven children: two ImageViews, three
 * LinearLayouts, two RelativeLayouts, a RecyclerView, a StreamPrinterView and two TextViews. There
 * is no inflate here, so the caller inflates the item and passes its root to bind, which resolves
 * the children one by one in field order. Any lookup that finds nothing ends binding with an
 * exception naming that id, so a returned binding holds every view. Each bind call resolves its
 * views again by id under the root it is given.
 */
package com.velsatro.chat.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsatro.widget.StreamPrinterView;
import app.resources.ResourceIds;

public final class RecycleItemChatToolsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final LinearLayout thirdLayout;

  @NonNull
  public final RelativeLayout firstRelativeLayout;

  @NonNull
  public final RelativeLayout secondRelativeLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final StreamPrinterView streamPrinterView;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  public RecycleItemChatToolsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage,
      @NonNull LinearLayout firstLayout, @NonNull LinearLayout secondLayout,
      @NonNull LinearLayout thirdLayout, @NonNull RelativeLayout firstRelativeLayout,
      @NonNull RelativeLayout secondRelativeLayout, @NonNull RecyclerView recyclerView,
      @NonNull StreamPrinterView streamPrinterView, @NonNull TextView firstText,
      @NonNull TextView secondText) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.thirdLayout = thirdLayout;
    this.firstRelativeLayout = firstRelativeLayout;
    this.secondRelativeLayout = secondRelativeLayout;
    this.recyclerView = recyclerView;
    this.streamPrinterView = streamPrinterView;
    this.firstText = firstText;
    this.secondText = secondText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemChatToolsBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // All eleven lookups share one exit, and id is set before each one. For example, with both
    // images present and tools_item_first_layout missing, the message names
    // tools_item_first_layout, and the eight later lookups are skipped.
    missingId: {
      id = ResourceIds.tools_item_first_image;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_second_image;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_first_layout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_second_layout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_third_layout;
      LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_first_relative_layout;
      RelativeLayout firstRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstRelativeLayout == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_second_relative_layout;
      RelativeLayout secondRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondRelativeLayout == null) {
        break missingId;
      }

      // The nested RecyclerView is looked up like any other child. Only its presence is checked
      // here, nothing about its content.
      id = ResourceIds.tools_item_recycler;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_stream_printer;
      // The result is cast to the declared variable type. A view with this id that is not a
      // StreamPrinterView therefore throws ClassCastException rather than the missing-view
      // exception.
      StreamPrinterView streamPrinterView = ViewBindings.findChildViewById(rootView, id);
      if (streamPrinterView == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.tools_item_second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      // Reached only after all eleven views are found. The cast requires the item's top element to
      // be a ConstraintLayout.
      return new RecycleItemChatToolsBinding((ConstraintLayout) rootView, firstImage, secondImage,
          firstLayout, secondLayout, thirdLayout, firstRelativeLayout, secondRelativeLayout,
          recyclerView, streamPrinterView, firstText, secondText);
    }
    // The name comes back as package:type/entry, so the message ends with something like
    // <package>:id/tools_item_recycler.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
