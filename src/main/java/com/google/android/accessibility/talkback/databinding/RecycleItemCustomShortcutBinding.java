/*
 * Wraps a ConstraintLayout root with a LinearLayout container, a constraint Barrier, three
 * ImageViews and five TextViews, all required. bind looks up the ten children in constructor
 * parameter order, abandons the labeled block at the first one not found, and reports that id in a
 * NullPointerException. Only when every lookup succeeds is the root cast to ConstraintLayout and
 * the binding built.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemCustomShortcutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView fifthText;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final TextView thirdText;

  /**
   * The constructor takes container before barrier and groups the views by class, an order unlike
   * the field declarations, so each is assigned by name. With five TextView parameters in a row, a
   * swapped argument compiles silently.
   */
  public RecycleItemCustomShortcutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout container, @NonNull Barrier barrier, @NonNull ImageView firstImage,
      @NonNull ImageView secondImage, @NonNull ImageView thirdImage, @NonNull TextView firstText,
      @NonNull TextView secondText, @NonNull TextView thirdText, @NonNull TextView fourthText,
      @NonNull TextView fifthText) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.container = container;
    this.fifthText = fifthText;
    this.firstText = firstText;
    this.firstImage = firstImage;
    this.fourthText = fourthText;
    this.secondImage = secondImage;
    this.secondText = secondText;
    this.thirdImage = thirdImage;
    this.thirdText = thirdText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemCustomShortcutBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block to report its resource name.
    int id;
    missingId: {
      id = ResourceIds.shortcutContainer;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = ResourceIds.shortcutBarrier;
      // A Barrier is a ConstraintHelper view and is found by id like any other child; a view of
      // another class under this id fails the inferred cast with ClassCastException.
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = ResourceIds.shortcutFirstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.shortcutSecondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResourceIds.shortcutThirdImage;
      ImageView thirdImage = ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      // For example, if shortcutFirstText is absent, the block is left at this sixth lookup and
      // the message names it, even if later ids are also missing.
      id = ResourceIds.shortcutFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      // secondText is bound from ResourceIds.shortcutItemText, the same id the step binding reads
      // for its index, so changing that resource affects both bindings.
      id = ResourceIds.shortcutItemText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.shortcutThirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.shortcutFourthText;
      TextView fourthText = ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResourceIds.shortcutFifthText;
      TextView fifthText = ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      // Argument order mirrors both the constructor and the lookup sequence above, and rootView is
      // cast only once all ten children have been found.
      return new RecycleItemCustomShortcutBinding((ConstraintLayout) rootView, container, barrier,
          firstImage, secondImage, thirdImage, firstText, secondText, thirdText, fourthText,
          fifthText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
