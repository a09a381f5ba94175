/*
 * Binds the overlay_form_item layout, a FlexboxLayout root holding label, value, text-entry,
 * spinner, radio, check box, image-manage, hint, error and footer views. The inflate overloads
 * inflate the layout without attaching it, optionally add the root to the parent, and call bind.
 * bind looks up 19 children by id in a fixed order and uses the root itself as flexLayout. It
 * builds the binding only when every lookup succeeds; the first null stops the search and throws a
 * NullPointerException that names that id.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;
import com.velsatro.widget.FormImageManageView;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public final class OverlayFormItemBinding implements ViewBinding {
  /**
   * The FlexboxLayout that bind cast from the view it was given; getRoot returns this.
   */
  @NonNull
  public final FlexboxLayout rootView;

  @NonNull
  public final LinearLayout labelLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final LinearLayout valueLayout;

  /**
   * Same object as rootView, because bind passes the cast root here instead of a child found by
   * id.
   */
  @NonNull
  public final FlexboxLayout flexLayout;

  @NonNull
  public final EditText editText;

  /**
   * Holds the view found by the content_layout id, which the constructor receives as
   * contentLayout.
   */
  @NonNull
  public final LinearLayout spinnerLayout;

  @NonNull
  public final FormImageManageView imageManageView;

  @NonNull
  public final RadioGroup radioGroup;

  /**
   * Looked up by the summary id.
   */
  @NonNull
  public final TextView summaryText;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final TextView helpText;

  @NonNull
  public final FrameLayout leftContainer;

  /**
   * Holds the view found by the right_container id, which the constructor receives as
   * rightContainer.
   */
  @NonNull
  public final FrameLayout hintLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView iconView;

  /**
   * Looked up by the status id.
   */
  @NonNull
  public final TextView valueText;

  @NonNull
  public final CheckBox checkBox;

  /**
   * Looked up by the footer id.
   */
  @NonNull
  public final LinearLayout footerLayout;

  /**
   * Assigns each argument to its field, with no checks. The argument order must match the call in
   * bind, and contentLayout and rightContainer are stored in spinnerLayout and hintLayout.
   */
  public OverlayFormItemBinding(@NonNull FlexboxLayout rootView,
      @NonNull LinearLayout labelLayout, @NonNull TextView titleText,
      @NonNull LinearLayout valueLayout, @NonNull FlexboxLayout flexLayout,
      @NonNull EditText editText, @NonNull LinearLayout contentLayout,
      @NonNull FormImageManageView imageManageView, @NonNull RadioGroup radioGroup,
      @NonNull TextView summaryText, @NonNull Spinner spinner, @NonNull TextView helpText,
      @NonNull FrameLayout leftContainer, @NonNull FrameLayout rightContainer,
      @NonNull TextView errorText, @NonNull TextView captionText, @NonNull TextView hintText,
      @NonNull ImageView iconView, @NonNull TextView valueText, @NonNull CheckBox checkBox,
      @NonNull LinearLayout footerLayout) {
    this.rootView = rootView;
    this.labelLayout = labelLayout;
    this.titleText = titleText;
    this.valueLayout = valueLayout;
    this.flexLayout = flexLayout;
    this.editText = editText;
    this.spinnerLayout = contentLayout;
    this.imageManageView = imageManageView;
    this.radioGroup = radioGroup;
    this.summaryText = summaryText;
    this.spinner = spinner;
    this.helpText = helpText;
    this.leftContainer = leftContainer;
    this.hintLayout = rightContainer;
    this.errorText = errorText;
    this.captionText = captionText;
    this.hintText = hintText;
    this.iconView = iconView;
    this.valueText = valueText;
    this.checkBox = checkBox;
    this.footerLayout = footerLayout;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayFormItemBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes a null parent and does not attach, so the inflated root gets no
    // layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayFormItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the FlexboxLayout root itself, which bind casts;
    // the parent only supplies layout params.
    View root = inflater.inflate(LayoutRes2.overlay_form_item, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in this order: label_layout, title, value_layout, edit_text, content_layout,
   * image_manage, radio_group, summary, spinner, help, left_container, right_container, error,
   * caption, hint, icon, status, check_box, footer. Only the first missing one is ever reported.
   */
  @NonNull
  public static OverlayFormItemBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.label_layout;
      LinearLayout labelLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelLayout == null) {
        break missingId;
      }

      id = IdRes2.title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes2.value_layout;
      LinearLayout valueLayout = ViewBindings.findChildViewById(rootView, id);
      if (valueLayout == null) {
        break missingId;
      }

      // No lookup for this view: the root is cast directly. A root that is not a FlexboxLayout
      // therefore throws ClassCastException here, after the first three lookups but before the
      // rest.
      FlexboxLayout flexLayout = (FlexboxLayout) rootView;

      id = IdRes2.edit_text;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = IdRes2.content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = IdRes2.image_manage;
      FormImageManageView imageManageView = ViewBindings.findChildViewById(rootView, id);
      if (imageManageView == null) {
        break missingId;
      }

      id = IdRes2.radio_group;
      RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
      if (radioGroup == null) {
        break missingId;
      }

      id = IdRes2.summary;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      id = IdRes2.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = IdRes2.help;
      TextView helpText = ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      id = IdRes2.left_container;
      FrameLayout leftContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftContainer == null) {
        break missingId;
      }

      id = IdRes2.right_container;
      FrameLayout rightContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightContainer == null) {
        break missingId;
      }

      id = IdRes2.error;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = IdRes2.caption;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = IdRes2.hint;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = IdRes2.icon;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = IdRes2.status;
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = IdRes2.check_box;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = IdRes2.footer;
      LinearLayout footerLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      // The same root object goes in both as the root and as flexLayout, so those two fields share
      // one view.
      return new OverlayFormItemBinding((FlexboxLayout) rootView, labelLayout, titleText,
          valueLayout, flexLayout, editText, contentLayout, imageManageView, radioGroup,
          summaryText, spinner, helpText, leftContainer, rightContainer, errorText, captionText,
          hintText, iconView, valueText, checkBox, footerLayout);
    }
    // id holds the lookup that failed. For example, with label_layout and title found but
    // value_layout missing, the message names value_layout. A missing footer, the last lookup, is
    // reported only after all 18 earlier views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
