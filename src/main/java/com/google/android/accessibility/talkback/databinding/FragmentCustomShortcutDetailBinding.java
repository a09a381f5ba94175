/*
 * Holds typed references to the views of one inflated layout, so callers reach each widget without
 * searching the tree again. An instance comes from inflate, which inflates the layout and hands
 * the root to bind, or from calling bind on a view tree that already exists. bind looks up 28
 * required children by resource id in a fixed sequence and builds the binding only if every one is
 * present; the first absence ends the search with an exception naming that id. Apart from these
 * final references the object keeps no state, and getRoot returns the root passed to the
 * constructor.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class FragmentCustomShortcutDetailBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the supplied view to ConstraintLayout, so a root of another
   * type fails with ClassCastException.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView tagText;

  @NonNull
  public final LinearLayout sourceLayout;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final LinearLayout sourceButton;

  @NonNull
  public final TextView stepCountText;

  @NonNull
  public final TextView editHint;

  /**
   * Both publishInfoLayout and updateInfoLayout are ConstraintLayout groups inside the root, and
   * each is a required lookup in bind.
   */
  @NonNull
  public final ConstraintLayout publishInfoLayout;

  /**
   * Together with secondBarrier, a ConstraintLayout helper rather than a visible widget, yet bind
   * still requires each one, so a layout without them throws.
   */
  @NonNull
  public final Barrier firstBarrier;

  @NonNull
  public final Barrier secondBarrier;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final LinearLayout publishButton;

  @NonNull
  public final LinearLayout favorUpdateButton;

  @NonNull
  public final ConstraintLayout updateInfoLayout;

  @NonNull
  public final TextView publishButtonText;

  @NonNull
  public final TextView publishStatusText;

  @NonNull
  public final TextView publishTimeText;

  /**
   * Declared as a plain View, so bind accepts whatever view class sits under its id without a
   * cast.
   */
  @NonNull
  public final View viewPublishButton;

  @NonNull
  public final LinearLayout publishCancelButton;

  @NonNull
  public final ConstraintLayout thirdConstraintLayout;

  @NonNull
  public final TextView updateStatusText;

  @NonNull
  public final RecyclerView stepList;

  @NonNull
  public final TextView updateTimeText;

  @NonNull
  public final TextView updateCancelButton;

  @NonNull
  public final LinearLayout editButton;

  /**
   * Typed as ConstraintLayout, not a Button, so bind's cast needs a ConstraintLayout (or subclass)
   * under this id.
   */
  @NonNull
  public final ConstraintLayout runButton;

  @NonNull
  public final TextView shareButton;

  @NonNull
  public final TextView debugButton;

  /**
   * Parameters map to fields by position: thirdLinearLayout becomes publishButton,
   * fourthLinearLayout favorUpdateButton, view viewPublishButton, sixthLinearLayout editButton and
   * fourthConstraintLayout runButton. bind passes its 29 arguments in this exact order, and many
   * neighbours share a type, so reordering either side still compiles but swaps views silently.
   */
  public FragmentCustomShortcutDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView firstTextView, @NonNull TextView secondTextView,
      @NonNull LinearLayout firstLinearLayout, @NonNull TextView thirdTextView,
      @NonNull LinearLayout secondLinearLayout, @NonNull TextView fourthTextView,
      @NonNull TextView fifthTextView,
      @NonNull ConstraintLayout firstConstraintLayout, @NonNull Barrier firstBarrier,
      @NonNull Barrier secondBarrier,
      @NonNull ImageView imageView, @NonNull LinearLayout thirdLinearLayout,
      @NonNull LinearLayout fourthLinearLayout,
      @NonNull ConstraintLayout secondConstraintLayout, @NonNull TextView sixthTextView,
      @NonNull TextView seventhTextView,
      @NonNull TextView eighthTextView, @NonNull View view, @NonNull LinearLayout fifthLinearLayout,
      @NonNull ConstraintLayout thirdConstraintLayout, @NonNull TextView ninthTextView,
      @NonNull RecyclerView recyclerView,
      @NonNull TextView tenthTextView, @NonNull TextView eleventhTextView,
      @NonNull LinearLayout sixthLinearLayout,
      @NonNull ConstraintLayout fourthConstraintLayout, @NonNull TextView twelfthTextView,
      @NonNull TextView thirteenthTextView) {
    this.rootView = rootView;
    this.titleText = firstTextView;
    this.tagText = secondTextView;
    this.sourceLayout = firstLinearLayout;
    this.sourceText = thirdTextView;
    this.sourceButton = secondLinearLayout;
    this.stepCountText = fourthTextView;
    this.editHint = fifthTextView;
    this.publishInfoLayout = firstConstraintLayout;
    this.firstBarrier = firstBarrier;
    this.secondBarrier = secondBarrier;
    this.iconImage = imageView;
    this.publishButton = thirdLinearLayout;
    this.favorUpdateButton = fourthLinearLayout;
    this.updateInfoLayout = secondConstraintLayout;
    this.publishButtonText = sixthTextView;
    this.publishStatusText = seventhTextView;
    this.publishTimeText = eighthTextView;
    this.viewPublishButton = view;
    this.publishCancelButton = fifthLinearLayout;
    this.thirdConstraintLayout = thirdConstraintLayout;
    this.updateStatusText = ninthTextView;
    this.stepList = recyclerView;
    this.updateTimeText = tenthTextView;
    this.updateCancelButton = eleventhTextView;
    this.editButton = sixthLinearLayout;
    this.runButton = fourthConstraintLayout;
    this.shareButton = twelfthTextView;
    this.debugButton = thirteenthTextView;
  }

  /**
   * Covariant override of the ViewBinding method, returning the constructor's root already typed
   * as ConstraintLayout.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot set to false, which still lets a non-null parent supply layout
   * params, then adds the root by hand only when attachToParent is true, so it is attached at most
   * once.
   */
  @NonNull
  public static FragmentCustomShortcutDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(StringRes.fragmentCustomShortcutDetail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Freshly inflated views get the same required lookups as a caller-supplied tree, so a layout
    // missing any expected id fails here too.
    return bind(root);
  }

  /**
   * Checks each required view in turn and stops at the first one missing. Every result except the
   * plain View is cast before its null check, so a view of the wrong class throws
   * ClassCastException instead of the missing-view exception. The order of lookups decides which
   * id is reported when several are absent.
   */
  @NonNull
  public static FragmentCustomShortcutDetailBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its value survives the break; it always holds the id
    // of the lookup that failed.
    int id;
    // The labeled block is the single exit for failures: each break skips construction and drops
    // to the error path after the block.
    missingId: {
      id = ResourceIds.shortcutDetailFirstTextView;
      // findChildViewById searches the views beneath rootView, not rootView itself, and returns
      // null when no view carries the id.
      TextView firstTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSecondTextView;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFirstLinearLayout;
      LinearLayout firstLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailThirdTextView;
      TextView thirdTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSecondLinearLayout;
      LinearLayout secondLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFourthTextView;
      TextView fourthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fourthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFifthTextView;
      TextView fifthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fifthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFirstConstraintLayout;
      ConstraintLayout firstConstraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstConstraintLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFirstBarrier;
      // Barriers are looked up by id like ordinary views, so these helpers must carry their ids in
      // the layout.
      Barrier firstBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (firstBarrier == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSecondBarrier;
      Barrier secondBarrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (secondBarrier == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailImageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailThirdLinearLayout;
      LinearLayout thirdLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (thirdLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFourthLinearLayout;
      LinearLayout fourthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fourthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSecondConstraintLayout;
      ConstraintLayout secondConstraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondConstraintLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSixthTextView;
      TextView sixthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sixthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSeventhTextView;
      TextView seventhTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seventhTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailEighthTextView;
      TextView eighthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (eighthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailView;
      // No cast here, matching the View-typed field, so the only failure this lookup can produce
      // is a missing id.
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFifthLinearLayout;
      LinearLayout fifthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fifthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailThirdConstraintLayout;
      ConstraintLayout thirdConstraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (thirdConstraintLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailNinthTextView;
      TextView ninthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ninthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailRecyclerView;
      // The step list is required as well; a layout without this RecyclerView never produces a
      // binding.
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailTenthTextView;
      TextView tenthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tenthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutMyTextView;
      TextView eleventhTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (eleventhTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailSixthLinearLayout;
      LinearLayout sixthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sixthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailFourthConstraintLayout;
      ConstraintLayout fourthConstraintLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (fourthConstraintLayout == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailTwelfthTextView;
      TextView twelfthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (twelfthTextView == null) {
        break missingId;
      }

      id = ResourceIds.shortcutDetailThirteenthTextView;
      TextView thirteenthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thirteenthTextView == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeed; the positional arguments must line up with the
      // constructor's parameter list, since a swap between same-typed views would still compile.
      return new FragmentCustomShortcutDetailBinding((ConstraintLayout) rootView, firstTextView, secondTextView, firstLinearLayout, thirdTextView, secondLinearLayout, fourthTextView, fifthTextView, firstConstraintLayout, firstBarrier, secondBarrier, imageView, thirdLinearLayout, fourthLinearLayout, secondConstraintLayout, sixthTextView, seventhTextView, eighthTextView, view, fifthLinearLayout, thirdConstraintLayout, ninthTextView, recyclerView, tenthTextView, eleventhTextView, sixthLinearLayout, fourthConstraintLayout, twelfthTextView, thirteenthTextView);
    }
    // Worked case: if the view under shortcutDetailFirstBarrier is missing, the break leaves id
    // equal to that id, getResourceName turns it into a package:type/entry string, and the message
    // names it. getResourceName throws NotFoundException if the id is unknown to the resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The resolved name is appended with concat, so the stack trace states which required view was
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
