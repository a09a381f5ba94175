/*
 * Wraps the views of the overlay_shortcut_record layout in one object with typed, non-null fields.
 * A caller gets an instance from inflate, which builds the layout and then calls bind, or from
 * bind on a view tree it already holds. bind looks up 23 child ids in a fixed order and hands the
 * views it finds to the constructor, which stores each under a field whose name often differs from
 * its id. If any lookup fails, no instance is made and a NullPointerException names the first
 * absent id.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

/**
 * Every public field is final and set once in the constructor, so a binding keeps pointing at the
 * same views for its whole life; there is no setter and no way to rebind.
 */
public final class OverlayShortcutRecordBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView addStepButton;

  @NonNull
  public final ImageView deleteStepButton;

  @NonNull
  public final LinearLayout dragRegion;

  @NonNull
  public final ImageView stopButton;

  /**
   * Filled from the view with id secondary, not from an id named like this field.
   */
  @NonNull
  public final ImageView thirdIcon;

  @NonNull
  public final CheckBox extraStepCheckBox;

  @NonNull
  public final LinearLayout gestureArea;

  @NonNull
  public final FrameLayout tapHint;

  @NonNull
  public final TextView lastStepAction;

  @NonNull
  public final ImageView lastStepIcon;

  @NonNull
  public final ImageView prevStepIcon;

  @NonNull
  public final TextView lastStepControl;

  @NonNull
  public final TextView lastStepNumber;

  @NonNull
  public final LinearLayout lastStepLayout;

  @NonNull
  public final TextView prevStepNumber;

  @NonNull
  public final ConstraintLayout recordPanel;

  @NonNull
  public final LinearLayout prevStepLayout;

  /**
   * Typed as a plain View, because bind fetches divider without asking for any narrower class.
   */
  @NonNull
  public final View recordStatusIndicator;

  /**
   * A ConstraintLayout Barrier taken from title_barrier; it positions the views it references and
   * draws nothing itself.
   */
  @NonNull
  public final Barrier titleBarrier;

  @NonNull
  public final TextView prevStepAction;

  @NonNull
  public final TextView prevStepControl;

  @NonNull
  public final ImageView recordButton;

  @NonNull
  public final LinearLayout secondaryDragRegion;

  /**
   * Parameters arrive in the order bind looks them up and are stored under other names, for
   * example firstIcon becomes addStepButton and verticalIcon becomes recordButton. A direct caller
   * must keep this exact order, because many neighbouring parameters share a type and a swap would
   * still compile.
   */
  public OverlayShortcutRecordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView firstIcon, @NonNull ImageView secondIcon,
      @NonNull LinearLayout shortcutRow, @NonNull ImageView leftIcon,
      @NonNull ImageView thirdIcon, @NonNull CheckBox selectCheckBox,
      @NonNull LinearLayout optionsRow, @NonNull FrameLayout contentFrame,
      @NonNull TextView titleText, @NonNull ImageView previewIconOne,
      @NonNull ImageView previewIconTwo, @NonNull TextView detailLabel,
      @NonNull TextView detailText, @NonNull LinearLayout detailRow, @NonNull TextView hintText,
      @NonNull ConstraintLayout recordLayout, @NonNull LinearLayout buttonRow,
      @NonNull View divider, @NonNull Barrier titleBarrier, @NonNull TextView subtitleText,
      @NonNull TextView valueText, @NonNull ImageView verticalIcon,
      @NonNull LinearLayout footerRow) {
    this.rootView = rootView;
    this.addStepButton = firstIcon;
    this.deleteStepButton = secondIcon;
    this.dragRegion = shortcutRow;
    this.stopButton = leftIcon;
    this.thirdIcon = thirdIcon;
    this.extraStepCheckBox = selectCheckBox;
    this.gestureArea = optionsRow;
    this.tapHint = contentFrame;
    this.lastStepAction = titleText;
    this.lastStepIcon = previewIconOne;
    this.prevStepIcon = previewIconTwo;
    this.lastStepControl = detailLabel;
    this.lastStepNumber = detailText;
    this.lastStepLayout = detailRow;
    this.prevStepNumber = hintText;
    this.recordPanel = recordLayout;
    this.prevStepLayout = buttonRow;
    this.recordStatusIndicator = divider;
    this.titleBarrier = titleBarrier;
    this.prevStepAction = subtitleText;
    this.prevStepControl = valueText;
    this.recordButton = verticalIcon;
    this.secondaryDragRegion = footerRow;
  }

  /**
   * Returns the root given to the constructor, typed as ConstraintLayout so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent the inflater has no ViewGroup to build LayoutParams from, so the layout_
   * attributes on the XML root are not applied until the view is added somewhere.
   */
  @NonNull
  public static OverlayShortcutRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayShortcutRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater make LayoutParams that suit parent
    // while returning the new root itself, not parent, so bind works on the inflated tree.
    View root = inflater.inflate(LayoutRes2.overlay_shortcut_record, parent, false);
    // Adding the view here, after inflation, keeps root as the value handed to bind.
    if (attachToParent) {
      parent.addView(root);
    }
    // An id absent from the layout file surfaces here as the NullPointerException thrown by bind.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a ConstraintLayout that holds all 23 ids below. A tree with
   * every id but a different root class passes every lookup and then fails at the cast with a
   * ClassCastException.
   */
  @NonNull
  public static OverlayShortcutRecordBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Worked case: if first_icon and second_icon resolve but shortcut_row does not, id was set to
    // shortcut_row just before that lookup. The break carries that value out, the exception names
    // shortcut_row, and the later ids are never searched. Setting id before each lookup is what
    // keeps the message accurate.
    missingId: {
      id = ResourceIds.first_icon;
      ImageView firstIcon = ViewBindings.findChildViewById(rootView, id);
      if (firstIcon == null) {
        break missingId;
      }

      id = ResourceIds.second_icon;
      ImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      id = ResourceIds.shortcut_row;
      LinearLayout shortcutRow = ViewBindings.findChildViewById(rootView, id);
      if (shortcutRow == null) {
        break missingId;
      }

      id = ResourceIds.left_icon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      // The id secondary fills the thirdIcon parameter as an ImageView; the detail and manage
      // bindings read the same id as a TextView, so each layout file decides which class sits
      // under it.
      id = ResourceIds.secondary;
      ImageView thirdIcon = ViewBindings.findChildViewById(rootView, id);
      if (thirdIcon == null) {
        break missingId;
      }

      id = ResourceIds.select_check_box;
      CheckBox selectCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (selectCheckBox == null) {
        break missingId;
      }

      id = ResourceIds.options_row;
      LinearLayout optionsRow = ViewBindings.findChildViewById(rootView, id);
      if (optionsRow == null) {
        break missingId;
      }

      id = ResourceIds.content_frame;
      FrameLayout contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.preview_icon_one;
      ImageView previewIconOne = ViewBindings.findChildViewById(rootView, id);
      if (previewIconOne == null) {
        break missingId;
      }

      id = ResourceIds.preview_icon_two;
      ImageView previewIconTwo = ViewBindings.findChildViewById(rootView, id);
      if (previewIconTwo == null) {
        break missingId;
      }

      id = ResourceIds.detail_label;
      TextView detailLabel = ViewBindings.findChildViewById(rootView, id);
      if (detailLabel == null) {
        break missingId;
      }

      id = ResourceIds.detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = ResourceIds.detail_row;
      LinearLayout detailRow = ViewBindings.findChildViewById(rootView, id);
      if (detailRow == null) {
        break missingId;
      }

      id = ResourceIds.hint_text;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.record_layout;
      ConstraintLayout recordLayout = ViewBindings.findChildViewById(rootView, id);
      if (recordLayout == null) {
        break missingId;
      }

      id = ResourceIds.button_row;
      LinearLayout buttonRow = ViewBindings.findChildViewById(rootView, id);
      if (buttonRow == null) {
        break missingId;
      }

      // divider is fetched as a plain View and ends up in recordStatusIndicator.
      id = ResourceIds.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = ResourceIds.title_barrier;
      Barrier titleBarrier = ViewBindings.findChildViewById(rootView, id);
      if (titleBarrier == null) {
        break missingId;
      }

      id = ResourceIds.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.value_text;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = ResourceIds.vertical_icon;
      ImageView verticalIcon = ViewBindings.findChildViewById(rootView, id);
      if (verticalIcon == null) {
        break missingId;
      }

      id = ResourceIds.footer_row;
      LinearLayout footerRow = ViewBindings.findChildViewById(rootView, id);
      if (footerRow == null) {
        break missingId;
      }

      // Reached only when all 23 lookups found a view; this cast is the first step that relies on
      // the root's class.
      return new OverlayShortcutRecordBinding((ConstraintLayout) rootView, firstIcon, secondIcon,
          shortcutRow, leftIcon, thirdIcon, selectCheckBox, optionsRow, contentFrame, titleText,
          previewIconOne, previewIconTwo, detailLabel, detailText, detailRow, hintText,
          recordLayout, buttonRow, divider, titleBarrier, subtitleText, valueText, verticalIcon,
          footerRow);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, and throws
    // Resources.NotFoundException if the root's resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException means callers need not catch it, and a layout that lacks a
    // view stops the caller as soon as it binds.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
