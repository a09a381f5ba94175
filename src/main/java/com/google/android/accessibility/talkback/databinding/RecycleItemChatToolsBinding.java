/*
 * Wraps a ConstraintLayout root and eleven required child views: images, linear and relative
 * layouts, a list, a stream printer and texts. bind looks them up one by one under the root and
 * leaves the labeled block at the first lookup that returns null, with id still naming that view.
 * When all are found, it casts the root and passes the views to the constructor. The constructor's
 * parameters are grouped by view class rather than listed in field order.
 */
package com.google.android.accessibility.talkback.databinding;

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

import app.resources.ResourceIds;

import com.velsatro.widget.StreamPrinterView;

public final class RecycleItemChatToolsBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final RelativeLayout firstRelativeLayout;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final RelativeLayout secondRelativeLayout;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final LinearLayout thirdLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final StreamPrinterView streamPrinterView;

  /**
   * Parameters come grouped by class, not in field order, and two arguments of the same class,
   * such as firstImage and secondImage, can be swapped by a caller without any compile error. The
   * assignments below therefore map each parameter to its field by name.
   */
  public RecycleItemChatToolsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView firstImage, @NonNull ImageView secondImage,
      @NonNull LinearLayout firstLayout, @NonNull LinearLayout secondLayout,
      @NonNull LinearLayout thirdLayout, @NonNull RelativeLayout firstRelativeLayout,
      @NonNull RelativeLayout secondRelativeLayout, @NonNull RecyclerView recyclerView,
      @NonNull StreamPrinterView streamPrinterView, @NonNull TextView firstText,
      @NonNull TextView secondText) {
    this.rootView = rootView;
    this.firstImage = firstImage;
    this.firstLayout = firstLayout;
    this.firstRelativeLayout = firstRelativeLayout;
    this.firstText = firstText;
    this.secondImage = secondImage;
    this.secondLayout = secondLayout;
    this.secondRelativeLayout = secondRelativeLayout;
    this.secondText = secondText;
    this.thirdLayout = thirdLayout;
    this.recyclerView = recyclerView;
    this.streamPrinterView = streamPrinterView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemChatToolsBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block to report its resource name.
    int id;
    missingId: {
      // The order of these lookups decides which id is reported. With chatToolsSecondImage and
      // chatToolsFirstText both absent, the block is left at the second lookup and only
      // chatToolsSecondImage is named.
      id = ResourceIds.chatToolsFirstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsSecondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsFirstLayout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsSecondLayout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsThirdLayout;
      LinearLayout thirdLayout = ViewBindings.findChildViewById(rootView, id);
      if (thirdLayout == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsFirstRelativeLayout;
      RelativeLayout firstRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstRelativeLayout == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsSecondRelativeLayout;
      RelativeLayout secondRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondRelativeLayout == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsRecyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // The found view is cast to StreamPrinterView through the generic return type, so a view of
      // another class under this id throws ClassCastException here.
      id = ResourceIds.chatToolsStreamPrinter;
      StreamPrinterView streamPrinterView = ViewBindings.findChildViewById(rootView, id);
      if (streamPrinterView == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.chatToolsSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, which is also the lookup order. The
      // cast of rootView runs only here, after all eleven lookups succeed, so a root that is not a
      // ConstraintLayout throws ClassCastException.
      return new RecycleItemChatToolsBinding((ConstraintLayout) rootView, firstImage, secondImage,
          firstLayout, secondLayout, thirdLayout, firstRelativeLayout, secondRelativeLayout,
          recyclerView, streamPrinterView, firstText, secondText);
    }
    // getResourceName renders the failing id as package:type/entry; an id with no resource makes
    // it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
