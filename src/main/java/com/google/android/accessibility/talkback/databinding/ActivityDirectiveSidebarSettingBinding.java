/*
 * Binds a settings layout with a ConstraintLayout root to 28 typed, final fields: radio groups and
 * buttons, text views, images, dividers and ConstraintLayout helper views. inflate creates the
 * view tree from the layout resource and passes its root to bind. bind checks every required id in
 * a fixed order and only builds the holder once all 28 are found. At the first missing view,
 * binding stops with a NullPointerException that carries the resource name, so a layout edit that
 * drops or renames any of these ids fails as soon as the screen is bound.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.ActionBar;

public final class ActivityDirectiveSidebarSettingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * The custom ActionBar widget is looked up by its own class, so the view under action_bar must
   * be that type.
   */
  @NonNull
  public final ActionBar actionBar;

  /**
   * A ConstraintLayout Barrier is a helper that positions itself from the views it references and
   * draws nothing; it is still a required child here.
   */
  @NonNull
  public final Barrier barrier;

  @NonNull
  public final View separatorView;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * A RadioGroup keeps at most one of its child RadioButtons checked; which buttons belong to it
   * is set by the layout, not by this class.
   */
  @NonNull
  public final RadioGroup modeGroup;

  @NonNull
  public final RadioButton modeOneRadio;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final RadioButton modeTwoRadio;

  @NonNull
  public final View firstDivider;

  @NonNull
  public final View secondDivider;

  /**
   * A ConstraintLayout Group applies its visibility to every view it references, so setting
   * visibility on this field shows or hides that whole set at once.
   */
  @NonNull
  public final Group firstGroup;

  @NonNull
  public final View thirdDivider;

  @NonNull
  public final RadioButton modeThreeRadio;

  @NonNull
  public final LinearLayout secondContentLayout;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final RadioGroup secondModeGroup;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final RadioButton modeFourRadio;

  @NonNull
  public final View fifthDivider;

  @NonNull
  public final View sixthDivider;

  /**
   * A second Group of the same kind, covering its own set of referenced views.
   */
  @NonNull
  public final Group secondGroup;

  @NonNull
  public final View seventhDivider;

  /**
   * A ConstraintLayout nested inside the root, bound like any other child.
   */
  @NonNull
  public final ConstraintLayout panelLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final RadioButton optionOneRadio;

  @NonNull
  public final RadioButton optionTwoRadio;

  /**
   * Takes the root and all 28 children in field order. Neighbouring parameters often share a type
   * (several Views, RadioButtons and TextViews), so a swapped argument still compiles and silently
   * binds the wrong view. The constructor itself checks nothing; bind is the path that verifies
   * each view exists first.
   */
  public ActivityDirectiveSidebarSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ActionBar actionBar, @NonNull Barrier barrier, @NonNull View separatorView,
      @NonNull LinearLayout contentLayout, @NonNull RadioGroup modeGroup,
      @NonNull RadioButton modeOneRadio, @NonNull TextView titleText, @NonNull TextView summaryText,
      @NonNull RadioButton modeTwoRadio, @NonNull View firstDivider, @NonNull View secondDivider,
      @NonNull Group firstGroup, @NonNull View thirdDivider, @NonNull RadioButton modeThreeRadio,
      @NonNull LinearLayout secondContentLayout, @NonNull ImageView iconImage,
      @NonNull RadioGroup secondModeGroup, @NonNull TextView captionText,
      @NonNull RadioButton modeFourRadio, @NonNull View fifthDivider, @NonNull View sixthDivider,
      @NonNull Group secondGroup, @NonNull View seventhDivider,
      @NonNull ConstraintLayout panelLayout, @NonNull FrameLayout frameLayout,
      @NonNull ImageView previewImage, @NonNull RadioButton optionOneRadio,
      @NonNull RadioButton optionTwoRadio) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.barrier = barrier;
    this.separatorView = separatorView;
    this.contentLayout = contentLayout;
    this.modeGroup = modeGroup;
    this.modeOneRadio = modeOneRadio;
    this.titleText = titleText;
    this.summaryText = summaryText;
    this.modeTwoRadio = modeTwoRadio;
    this.firstDivider = firstDivider;
    this.secondDivider = secondDivider;
    this.firstGroup = firstGroup;
    this.thirdDivider = thirdDivider;
    this.modeThreeRadio = modeThreeRadio;
    this.secondContentLayout = secondContentLayout;
    this.iconImage = iconImage;
    this.secondModeGroup = secondModeGroup;
    this.captionText = captionText;
    this.modeFourRadio = modeFourRadio;
    this.fifthDivider = fifthDivider;
    this.sixthDivider = sixthDivider;
    this.secondGroup = secondGroup;
    this.seventhDivider = seventhDivider;
    this.panelLayout = panelLayout;
    this.frameLayout = frameLayout;
    this.previewImage = previewImage;
    this.optionOneRadio = optionOneRadio;
    this.optionTwoRadio = optionTwoRadio;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDirectiveSidebarSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment, leaving placement of the root to
    // the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDirectiveSidebarSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout's own root, which
    // bind needs. parent only supplies layout params here and must be non-null when attachToParent
    // is true, or addView fails.
    View root = inflater.inflate(StringRes.activity_directive_sidebar_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDirectiveSidebarSettingBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing child view and reports its id.
    int id;
    missingId: {
      id = ResourceIds.action_bar;
      // findChildViewById is generic, so the declared local type acts as an unchecked cast: a view
      // of another class under this id throws ClassCastException at the assignment instead of
      // yielding null.
      ActionBar actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      // Helper views such as this Barrier and the two Groups are required too; a layout that drops
      // one fails binding just as a missing visible view would.
      id = ResourceIds.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = ResourceIds.separator_view;
      // Locals typed as plain View accept any view class under the id, so these lookups fail only
      // when the id is absent.
      View separatorView = ViewBindings.findChildViewById(rootView, id);
      if (separatorView == null) {
        break missingId;
      }

      id = ResourceIds.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.mode_group;
      RadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = ResourceIds.mode_one_radio;
      RadioButton modeOneRadio = ViewBindings.findChildViewById(rootView, id);
      if (modeOneRadio == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.summary_text;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = ResourceIds.mode_two_radio;
      RadioButton modeTwoRadio = ViewBindings.findChildViewById(rootView, id);
      if (modeTwoRadio == null) {
        break missingId;
      }

      id = ResourceIds.first_divider;
      View firstDivider = ViewBindings.findChildViewById(rootView, id);
      if (firstDivider == null) {
        break missingId;
      }

      id = ResourceIds.second_divider;
      View secondDivider = ViewBindings.findChildViewById(rootView, id);
      if (secondDivider == null) {
        break missingId;
      }

      id = ResourceIds.first_group;
      Group firstGroup = ViewBindings.findChildViewById(rootView, id);
      if (firstGroup == null) {
        break missingId;
      }

      id = ResourceIds.third_divider;
      View thirdDivider = ViewBindings.findChildViewById(rootView, id);
      if (thirdDivider == null) {
        break missingId;
      }

      id = ResourceIds.mode_three_radio;
      RadioButton modeThreeRadio = ViewBindings.findChildViewById(rootView, id);
      if (modeThreeRadio == null) {
        break missingId;
      }

      id = ResourceIds.second_content_layout;
      LinearLayout secondContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondContentLayout == null) {
        break missingId;
      }

      id = ResourceIds.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.second_mode_group;
      RadioGroup secondModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (secondModeGroup == null) {
        break missingId;
      }

      id = ResourceIds.caption_text;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = ResourceIds.mode_four_radio;
      RadioButton modeFourRadio = ViewBindings.findChildViewById(rootView, id);
      if (modeFourRadio == null) {
        break missingId;
      }

      id = ResourceIds.fifth_divider;
      View fifthDivider = ViewBindings.findChildViewById(rootView, id);
      if (fifthDivider == null) {
        break missingId;
      }

      id = ResourceIds.sixth_divider;
      View sixthDivider = ViewBindings.findChildViewById(rootView, id);
      if (sixthDivider == null) {
        break missingId;
      }

      id = ResourceIds.second_group;
      Group secondGroup = ViewBindings.findChildViewById(rootView, id);
      if (secondGroup == null) {
        break missingId;
      }

      id = ResourceIds.seventh_divider;
      View seventhDivider = ViewBindings.findChildViewById(rootView, id);
      if (seventhDivider == null) {
        break missingId;
      }

      id = ResourceIds.panel_layout;
      // panelLayout is searched from rootView like the rest; the lookup reaches views below
      // rootView's direct children, so views inside this panel are not looked up through it.
      ConstraintLayout panelLayout = ViewBindings.findChildViewById(rootView, id);
      if (panelLayout == null) {
        break missingId;
      }

      id = ResourceIds.frame_layout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.preview_image;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = ResourceIds.option_one_radio;
      RadioButton optionOneRadio = ViewBindings.findChildViewById(rootView, id);
      if (optionOneRadio == null) {
        break missingId;
      }

      id = ResourceIds.option_two_radio;
      RadioButton optionTwoRadio = ViewBindings.findChildViewById(rootView, id);
      if (optionTwoRadio == null) {
        break missingId;
      }

      // The root cast needs a ConstraintLayout at the top of the layout. This argument list must
      // stay in the constructor's exact order.
      return new ActivityDirectiveSidebarSettingBinding((ConstraintLayout) rootView, actionBar,
          barrier, separatorView, contentLayout, modeGroup, modeOneRadio, titleText, summaryText,
          modeTwoRadio, firstDivider, secondDivider, firstGroup, thirdDivider, modeThreeRadio,
          secondContentLayout, iconImage, secondModeGroup, captionText, modeFourRadio, fifthDivider,
          sixthDivider, secondGroup, seventhDivider, panelLayout, frameLayout, previewImage,
          optionOneRadio, optionTwoRadio);
    }
    // Reached only after a break, with id naming the first view missing in lookup order. For
    // example, if action_bar and barrier are found but separator_view is not, the message names
    // separator_view and the remaining 25 lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
