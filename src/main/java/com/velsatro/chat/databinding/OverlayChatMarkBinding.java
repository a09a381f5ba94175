/*
 * Binds the overlay_chat_mark layout, whose root is a ConstraintLayout, to eight named children:
 * two FrameLayouts, an ImageView, four TextViews and a nested ConstraintLayout. inflate creates
 * the views and hands the root to bind. bind finds each child under the root in field order and
 * builds the holder only when none is missing; otherwise it throws, naming the first id that is
 * absent. The fields are final, so a binding always points at the tree it was built from, and
 * another tree needs its own bind call.
 */
package com.velsatro.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayChatMarkBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout firstFrame;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextView firstText;

  /**
   * A ConstraintLayout nested inside the root and found by mark_constraint_layout; it is a child
   * of rootView, not rootView itself.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final FrameLayout secondFrame;

  public OverlayChatMarkBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout firstFrame, @NonNull ImageView imageView, @NonNull TextView firstText,
      @NonNull ConstraintLayout constraintLayout, @NonNull TextView secondText,
      @NonNull TextView thirdText, @NonNull TextView fourthText,
      @NonNull FrameLayout secondFrame) {
    this.rootView = rootView;
    this.firstFrame = firstFrame;
    this.imageView = imageView;
    this.firstText = firstText;
    this.constraintLayout = constraintLayout;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.secondFrame = secondFrame;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatMarkBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root has no parent-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create layout params for it, while attach false keeps the
    // returned view as this layout's root. addView below needs parent to be non-null when
    // attachToParent is true.
    View root = inflater.inflate(LayoutRes2.overlay_chat_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatMarkBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // Every lookup sets id first, so a break leaves the failing id behind. If mark_image and
    // mark_fourth_text are both absent, the block exits at mark_image, and only that name reaches
    // the message.
    missingId: {
      id = ResourceIds.mark_first_frame;
      FrameLayout firstFrame = ViewBindings.findChildViewById(rootView, id);
      if (firstFrame == null) {
        break missingId;
      }

      id = ResourceIds.mark_image;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.mark_first_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.mark_constraint_layout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = ResourceIds.mark_second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.mark_third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.mark_fourth_text;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResourceIds.mark_second_frame;
      FrameLayout secondFrame = ViewBindings.findChildViewById(rootView, id);
      if (secondFrame == null) {
        break missingId;
      }

      // Reached only when all eight views are found. The cast requires the layout's top element to
      // be a ConstraintLayout, or ClassCastException is thrown.
      return new OverlayChatMarkBinding((ConstraintLayout) rootView, firstFrame, imageView,
          firstText, constraintLayout, secondText, thirdText, fourthText, secondFrame);
    }
    // The resource name is in package:type/entry form, so the message ends with something like
    // <package>:id/mark_image.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
