/*
 * Binds a LinearLayout form screen: three EditTextView inputs, three icons, four texts, a footer
 * and two divider views. inflate builds the tree from a layout resource and passes it to bind.
 * bind checks each child by id in a fixed sequence and returns a filled holder only if all
 * thirteen exist. Otherwise it stops at the first missing id and throws a NullPointerException
 * naming it, so every field of a returned instance is non-null.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.EditTextView;

public final class ActivityRobotCreateBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditTextView nameInput;

  @NonNull
  public final EditTextView numberInput;

  @NonNull
  public final EditTextView emailInput;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ImageView centerIcon;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView footerText;

  /**
   * Typed as plain View, so any widget class carrying this id satisfies the lookup.
   */
  @NonNull
  public final View topDivider;

  @NonNull
  public final View bottomDivider;

  /**
   * Stores the views as given, with no checks; only bind confirms that each one exists.
   */
  public ActivityRobotCreateBinding(@NonNull LinearLayout rootView,
      @NonNull EditTextView nameInput, @NonNull EditTextView numberInput,
      @NonNull EditTextView emailInput, @NonNull ImageView leftIcon, @NonNull ImageView centerIcon,
      @NonNull ImageView rightIcon, @NonNull TextView titleText, @NonNull TextView subtitleText,
      @NonNull TextView descriptionText, @NonNull TextView statusText,
      @NonNull TextView footerText, @NonNull View topDivider, @NonNull View bottomDivider) {
    this.rootView = rootView;
    this.nameInput = nameInput;
    this.numberInput = numberInput;
    this.emailInput = emailInput;
    this.leftIcon = leftIcon;
    this.centerIcon = centerIcon;
    this.rightIcon = rightIcon;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.descriptionText = descriptionText;
    this.statusText = statusText;
    this.footerText = footerText;
    this.topDivider = topDivider;
    this.bottomDivider = bottomDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No-parent form: the root gets no container layout params and is not attached.
   */
  @NonNull
  public static ActivityRobotCreateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRobotCreateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent given but attachToRoot false, the inflater sizes params for parent yet returns
    // the inflated root, which bind needs as its starting point.
    View root = inflater.inflate(StringRes.activityRobotCreate, parent, false);
    if (attachToParent) {
      // Requires a non-null parent here, since the root is added to it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRobotCreateBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so the error can name it.
    int id;
    // id is overwritten before every lookup, so after a break it names exactly the view that
    // failed; views later in the sequence are never searched.
    missingId: {
      id = ResourceIds.robotCreateNameInput;
      // The generic lookup casts to EditTextView on assignment; a view with this id but of another
      // class throws ClassCastException here instead of breaking out.
      EditTextView nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateNumberInput;
      EditTextView numberInput = ViewBindings.findChildViewById(rootView, id);
      if (numberInput == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateEmailInput;
      EditTextView emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateLeftIcon;
      ImageView leftIcon = ViewBindings.findChildViewById(rootView, id);
      if (leftIcon == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateCenterIcon;
      ImageView centerIcon = ViewBindings.findChildViewById(rootView, id);
      if (centerIcon == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateRightIcon;
      ImageView rightIcon = ViewBindings.findChildViewById(rootView, id);
      if (rightIcon == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateSubtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateDescriptionText;
      TextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateStatusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateFooterText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateTopDivider;
      // Because the target type is View, this lookup can fail only when no view has the id, never
      // because of its class.
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = ResourceIds.robotCreateBottomDivider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; the checks above covered only
      // children.
      return new ActivityRobotCreateBinding((LinearLayout) rootView, nameInput, numberInput,
          emailInput, leftIcon, centerIcon, rightIcon, titleText, subtitleText, descriptionText,
          statusText, footerText, topDivider, bottomDivider);
    }
    // For example, with every view up to footerText present but topDivider absent, id is
    // robotCreateTopDivider and its full resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
