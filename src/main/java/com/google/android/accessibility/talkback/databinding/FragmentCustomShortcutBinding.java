/*
 * Holds typed references to the views of one inflated layout, so callers reach each widget without
 * repeated lookups. A caller gets an instance either through inflate, which inflates the layout
 * and then delegates to bind, or by calling bind directly on an existing view tree. bind looks up
 * 24 required children by resource id in a fixed order and calls the constructor only if all are
 * found; the first missing one aborts with an exception that names its id. Apart from these final
 * references the object has no state, and getRoot returns the root the layout was bound from.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.MyTextView;

public final class FragmentCustomShortcutBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the view it receives to ConstraintLayout, so a root of any
   * other type fails with ClassCastException before a binding exists.
   */
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Bound from the tabMine id, while secondRadioButton comes from tabFavor; both are looked up on
   * their own, separately from radioGroup.
   */
  @NonNull
  public final RadioButton firstRadioButton;

  @NonNull
  public final LinearLayout firstContainer;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final TextView footerHint;

  @NonNull
  public final RadioButton secondRadioButton;

  @NonNull
  public final LinearLayout optionContainer;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView valueText;

  @NonNull
  public final LinearLayout stepContainer;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final LinearLayout fifthLinearLayout;

  @NonNull
  public final LinearLayout sixthLinearLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final RecyclerView recyclerList;

  @NonNull
  public final TextView seventhTextView;

  @NonNull
  public final TextView eighthTextView;

  /**
   * Declared as the custom MyTextView, so the view under its id must be that class or a subclass,
   * or bind's cast throws ClassCastException.
   */
  @NonNull
  public final MyTextView myTextView;

  @NonNull
  public final TextView ninthTextView;

  /**
   * A ConstraintLayout helper rather than a visible widget, yet its lookup is required like the
   * others, so a layout without it makes bind throw.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final TextView tenthTextView;

  @NonNull
  public final TextView eleventhTextView;

  /**
   * Parameters map to fields by position, not by name: for example firstLinearLayout becomes
   * firstContainer, fifthTextView becomes titleText and imageView becomes iconImage. bind passes
   * its arguments in exactly this order, and many neighbouring parameters share a type, so
   * reordering either side still compiles but silently swaps views.
   */
  public FragmentCustomShortcutBinding(@NonNull ConstraintLayout rootView,
      @NonNull RadioButton firstRadioButton, @NonNull LinearLayout firstLinearLayout,
      @NonNull LinearLayout secondLinearLayout,
      @NonNull TextView firstTextView, @NonNull TextView secondTextView,
      @NonNull RadioButton secondRadioButton,
      @NonNull LinearLayout thirdLinearLayout, @NonNull TextView thirdTextView,
      @NonNull TextView fourthTextView,
      @NonNull LinearLayout fourthLinearLayout, @NonNull RadioGroup radioGroup,
      @NonNull LinearLayout fifthLinearLayout,
      @NonNull LinearLayout sixthLinearLayout, @NonNull TextView fifthTextView,
      @NonNull TextView sixthTextView,
      @NonNull ImageView imageView, @NonNull RecyclerView recyclerView,
      @NonNull TextView seventhTextView,
      @NonNull TextView eighthTextView, @NonNull MyTextView myTextView,
      @NonNull TextView ninthTextView, @NonNull Barrier barrier,
      @NonNull TextView tenthTextView, @NonNull TextView eleventhTextView) {
    this.rootView = rootView;
    this.firstRadioButton = firstRadioButton;
    this.firstContainer = firstLinearLayout;
    this.actionContainer = secondLinearLayout;
    this.actionText = firstTextView;
    this.footerHint = secondTextView;
    this.secondRadioButton = secondRadioButton;
    this.optionContainer = thirdLinearLayout;
    this.descriptionText = thirdTextView;
    this.valueText = fourthTextView;
    this.stepContainer = fourthLinearLayout;
    this.radioGroup = radioGroup;
    this.fifthLinearLayout = fifthLinearLayout;
    this.sixthLinearLayout = sixthLinearLayout;
    this.titleText = fifthTextView;
    this.firstLabel = sixthTextView;
    this.iconImage = imageView;
    this.recyclerList = recyclerView;
    this.seventhTextView = seventhTextView;
    this.eighthTextView = eighthTextView;
    this.myTextView = myTextView;
    this.ninthTextView = ninthTextView;
    this.barrier = barrier;
    this.tenthTextView = tenthTextView;
    this.eleventhTextView = eleventhTextView;
  }

  /**
   * Covariant override of the ViewBinding method: returns the same root given to the constructor,
   * already typed as ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot set to false, which still lets a non-null parent supply layout
   * params, and then adds the root by hand only when attachToParent is true, so the root is
   * attached at most once.
   */
  @NonNull
  public static FragmentCustomShortcutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(StringRes.fragmentCustomShortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Freshly inflated views go through the same required lookups as a caller-supplied tree, so a
    // layout missing any expected id fails here as well.
    return bind(root);
  }

  /**
   * Checks each required view in turn and stops at the first absence. Each lookup result is cast
   * to its declared type before the null check, so a view of the wrong class throws
   * ClassCastException rather than the missing-view exception. The order of the lookups decides
   * which id gets reported when several are missing.
   */
  @NonNull
  public static FragmentCustomShortcutBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break; it always holds the
    // id of the lookup that failed.
    int id;
    // The labeled block gives every failure one exit: each break skips the constructor call and
    // falls through to the error path after the block.
    missingId: {
      id = ResourceIds.tabMine;
      // findChildViewById searches the views beneath rootView rather than rootView itself, and
      // returns null when nothing carries the id.
      RadioButton firstRadioButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (firstRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFirstLinearLayout;
      LinearLayout firstLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (firstLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutSecondLinearLayout;
      LinearLayout secondLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (secondLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFirstTextView;
      TextView firstTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutSecondTextView;
      TextView secondTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondTextView == null) {
        break missingId;
      }

      id = ResourceIds.tabFavor;
      RadioButton secondRadioButton = (RadioButton) ViewBindings.findChildViewById(rootView, id);
      if (secondRadioButton == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutThirdLinearLayout;
      LinearLayout thirdLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (thirdLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutThirdTextView;
      TextView thirdTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thirdTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFourthTextView;
      TextView fourthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fourthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFourthLinearLayout;
      LinearLayout fourthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fourthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutRadioGroup;
      RadioGroup radioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFifthLinearLayout;
      LinearLayout fifthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (fifthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutSixthLinearLayout;
      LinearLayout sixthLinearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sixthLinearLayout == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutFifthTextView;
      TextView fifthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fifthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutSixthTextView;
      TextView sixthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sixthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutImageView;
      ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutRecyclerView;
      RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutSeventhTextView;
      TextView seventhTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seventhTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutEighthTextView;
      TextView eighthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (eighthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutMyTextView;
      // Same lookup pattern, but cast to the custom MyTextView class rather than the platform
      // TextView.
      MyTextView myTextView = (MyTextView) ViewBindings.findChildViewById(rootView, id);
      if (myTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutNinthTextView;
      TextView ninthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ninthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutBarrier;
      // Barriers are found by id like ordinary views, so this helper must also carry its id in the
      // layout.
      Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutTenthTextView;
      TextView tenthTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (tenthTextView == null) {
        break missingId;
      }

      id = ResourceIds.customShortcutEleventhTextView;
      TextView eleventhTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (eleventhTextView == null) {
        break missingId;
      }

      // Reached only after all 24 lookups have succeeded; the argument order has to match the
      // constructor's parameter order exactly, since many adjacent arguments share a type.
      return new FragmentCustomShortcutBinding((ConstraintLayout) rootView, firstRadioButton, firstLinearLayout, secondLinearLayout, firstTextView, secondTextView, secondRadioButton, thirdLinearLayout, thirdTextView, fourthTextView, fourthLinearLayout, radioGroup, fifthLinearLayout, sixthLinearLayout, fifthTextView, sixthTextView, imageView, recyclerView, seventhTextView, eighthTextView, myTextView, ninthTextView, barrier, tenthTextView, eleventhTextView);
    }
    // Worked case: if the view under customShortcutRadioGroup is absent, id still equals that id
    // after the break, and getResourceName turns it into a package:type/entry string for the
    // message. getResourceName itself throws NotFoundException if the id is unknown to the
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resolved name appended by concat, so the stack trace
    // shows which required view was not found.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
