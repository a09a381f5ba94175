/*
 * Binds a layout with a ConstraintLayout root and eighteen required children. Among them are a
 * custom AutomationIndicatorView, a CheckBox, and an included step layout wrapped in its own
 * nested binding. inflate produces the view tree and passes it to bind. bind looks up each child
 * in constructor order and, for the included layout, builds the nested binding before continuing.
 * Success gives a holder of final fields; the first missing view ends the search with an exception
 * naming its id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import pcg.talkbackplus.view.AutomationIndicatorView;

public final class OverlayShortcutExecuteBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageOne;

  @NonNull
  public final ImageView imageTwo;

  @NonNull
  public final LinearLayout layoutOne;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final ImageView imageThree;

  /**
   * The single field typed to a view class of this program rather than the platform. The lookup's
   * assignment requires the view under the indicatorView id to be that class.
   */
  @NonNull
  public final AutomationIndicatorView indicatorView;

  /**
   * Found under the check_box id, not an id spelled checkBox.
   */
  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final LinearLayout layoutTwo;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView imageFour;

  @NonNull
  public final LinearLayout layoutThree;

  @NonNull
  public final LinearLayout layoutFour;

  @NonNull
  public final ImageView imageFive;

  /**
   * Not a view but a nested binding. bind builds it from the view found under the stepItem id, so
   * its children are reached through it.
   */
  @NonNull
  public final RecycleItemCustomShortcutStepForStepBinding stepItem;

  @NonNull
  public final ImageView imageSix;

  @NonNull
  public final LinearLayout layoutFive;

  @NonNull
  public final ImageView imageSeven;

  /**
   * Every argument is stored as given, with no checks. stepItem arrives already bound, unlike the
   * raw views.
   */
  public OverlayShortcutExecuteBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imageOne, @NonNull ImageView imageTwo, @NonNull LinearLayout layoutOne,
      @NonNull TextView labelText, @NonNull ImageView imageThree,
      @NonNull AutomationIndicatorView indicatorView, @NonNull CheckBox checkBox,
      @NonNull LinearLayout layoutTwo, @NonNull FrameLayout frameLayout,
      @NonNull TextView titleText, @NonNull ImageView imageFour,
      @NonNull LinearLayout layoutThree, @NonNull LinearLayout layoutFour,
      @NonNull ImageView imageFive, @NonNull RecycleItemCustomShortcutStepForStepBinding stepItem,
      @NonNull ImageView imageSix, @NonNull LinearLayout layoutFive,
      @NonNull ImageView imageSeven) {
    this.rootView = rootView;
    this.imageOne = imageOne;
    this.imageTwo = imageTwo;
    this.layoutOne = layoutOne;
    this.labelText = labelText;
    this.imageThree = imageThree;
    this.indicatorView = indicatorView;
    this.checkBox = checkBox;
    this.layoutTwo = layoutTwo;
    this.frameLayout = frameLayout;
    this.titleText = titleText;
    this.imageFour = imageFour;
    this.layoutThree = layoutThree;
    this.layoutFour = layoutFour;
    this.imageFive = imageFive;
    this.stepItem = stepItem;
    this.imageSix = imageSix;
    this.layoutFive = layoutFive;
    this.imageSeven = imageSeven;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayShortcutExecuteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayShortcutExecuteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to give the root layout params. Attaching happens by hand below, so
    // a true flag needs a non-null parent.
    View root = inflater.inflate(LayoutRes2.overlay_shortcut_execute, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayShortcutExecuteBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set.
    int id;
    // id is set before each lookup, so on a null result it still identifies the view that was
    // missing, and nothing after it is looked up. For example, if layoutThree is absent, the first
    // eleven lookups succeed and the message names layoutThree.
    missingId: {
      id = ResourceIds.imageOne;
      // The generic result is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException rather than breaking out.
      ImageView imageOne = ViewBindings.findChildViewById(rootView, id);
      if (imageOne == null) {
        break missingId;
      }

      id = ResourceIds.imageTwo;
      ImageView imageTwo = ViewBindings.findChildViewById(rootView, id);
      if (imageTwo == null) {
        break missingId;
      }

      id = ResourceIds.layoutOne;
      LinearLayout layoutOne = ViewBindings.findChildViewById(rootView, id);
      if (layoutOne == null) {
        break missingId;
      }

      id = ResourceIds.labelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ResourceIds.imageThree;
      ImageView imageThree = ViewBindings.findChildViewById(rootView, id);
      if (imageThree == null) {
        break missingId;
      }

      id = ResourceIds.indicatorView;
      AutomationIndicatorView indicatorView = ViewBindings.findChildViewById(rootView, id);
      if (indicatorView == null) {
        break missingId;
      }

      id = ResourceIds.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = ResourceIds.layoutTwo;
      LinearLayout layoutTwo = ViewBindings.findChildViewById(rootView, id);
      if (layoutTwo == null) {
        break missingId;
      }

      id = ResourceIds.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.imageFour;
      ImageView imageFour = ViewBindings.findChildViewById(rootView, id);
      if (imageFour == null) {
        break missingId;
      }

      id = ResourceIds.layoutThree;
      LinearLayout layoutThree = ViewBindings.findChildViewById(rootView, id);
      if (layoutThree == null) {
        break missingId;
      }

      id = ResourceIds.layoutFour;
      LinearLayout layoutFour = ViewBindings.findChildViewById(rootView, id);
      if (layoutFour == null) {
        break missingId;
      }

      id = ResourceIds.imageFive;
      ImageView imageFive = ViewBindings.findChildViewById(rootView, id);
      if (imageFive == null) {
        break missingId;
      }

      id = ResourceIds.stepItem;
      // Found as a plain View because its own children are read through the nested binding, not
      // through fields here.
      View stepItem = ViewBindings.findChildViewById(rootView, id);
      if (stepItem == null) {
        break missingId;
      }
      // Bound before the remaining lookups, so if the nested bind throws, it does so before
      // imageSix, layoutFive and imageSeven are checked.
      RecycleItemCustomShortcutStepForStepBinding binding_stepItem = RecycleItemCustomShortcutStepForStepBinding.bind(stepItem);

      id = ResourceIds.imageSix;
      ImageView imageSix = ViewBindings.findChildViewById(rootView, id);
      if (imageSix == null) {
        break missingId;
      }

      id = ResourceIds.layoutFive;
      LinearLayout layoutFive = ViewBindings.findChildViewById(rootView, id);
      if (layoutFive == null) {
        break missingId;
      }

      id = ResourceIds.imageSeven;
      ImageView imageSeven = ViewBindings.findChildViewById(rootView, id);
      if (imageSeven == null) {
        break missingId;
      }

      // binding_stepItem is passed in place of the raw view. The root cast throws
      // ClassCastException if the root is not a ConstraintLayout.
      return new OverlayShortcutExecuteBinding((ConstraintLayout) rootView, imageOne, imageTwo,
          layoutOne, labelText, imageThree, indicatorView, checkBox, layoutTwo, frameLayout,
          titleText, imageFour, layoutThree, layoutFour, imageFive, binding_stepItem, imageSix,
          layoutFive, imageSeven);
    }
    // id holds the failed lookup's id, and getResourceName turns it into a "package:type/entry"
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
