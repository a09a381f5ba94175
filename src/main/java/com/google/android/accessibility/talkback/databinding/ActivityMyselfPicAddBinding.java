/*
 * Binds a LinearLayout screen with thirteen named child views: texts, images, a RelativeLayout and
 * an EditTextView input. Callers get an instance either from inflate, which creates the tree from
 * a layout resource, or from bind on a tree that already exists. bind checks the children one at a
 * time in a fixed order and returns a holder only if every one is present. The first absent id
 * stops the search and is reported by name in a NullPointerException, so a holder that exists
 * always has every field filled.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.EditTextView;

public final class ActivityMyselfPicAddBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView labelText;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final ImageView actionIcon;

  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final EditTextView inputView;

  @NonNull
  public final TextView captionText;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final TextView submitText;

  /**
   * Assigns the views without validation; a caller using this directly must supply views from a
   * matching layout itself.
   */
  public ActivityMyselfPicAddBinding(@NonNull LinearLayout rootView,
      @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull ImageView avatarImage,
      @NonNull TextView labelText, @NonNull ImageView iconImage, @NonNull ImageView actionIcon,
      @NonNull RelativeLayout contentLayout, @NonNull TextView nameText,
      @NonNull TextView hintText, @NonNull EditTextView inputView, @NonNull TextView captionText,
      @NonNull TextView footerText, @NonNull TextView submitText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.subtitleText = subtitleText;
    this.avatarImage = avatarImage;
    this.labelText = labelText;
    this.iconImage = iconImage;
    this.actionIcon = actionIcon;
    this.contentLayout = contentLayout;
    this.nameText = nameText;
    this.hintText = hintText;
    this.inputView = inputView;
    this.captionText = captionText;
    this.footerText = footerText;
    this.submitText = submitText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No-parent form: the root gets no layout params from a container and is not attached anywhere.
   */
  @NonNull
  public static ActivityMyselfPicAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyselfPicAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given so layout params fit it, but attachToRoot is false so the returned view
    // is the inflated root itself rather than parent.
    View root = inflater.inflate(StringRes.activityMyselfPicAdd, parent, false);
    if (attachToParent) {
      // Reaching this line requires a non-null parent, since the root is added to it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyselfPicAddBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id so the error can name it.
    int id;
    // Each step overwrites id before its lookup, so when a check fails, the id left behind is
    // exactly the one not found and every later lookup is skipped.
    missingId: {
      id = ResourceIds.myselfPicAddTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddSubtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddAvatarImage;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddLabelText;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddIconImage;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddActionIcon;
      ImageView actionIcon = ViewBindings.findChildViewById(rootView, id);
      if (actionIcon == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddContentLayout;
      RelativeLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddNameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddHintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddInputView;
      // findChildViewById is generic, so the assignment casts to EditTextView; a view with this id
      // but of another class would fail here with a ClassCastException rather than return null.
      EditTextView inputView = ViewBindings.findChildViewById(rootView, id);
      if (inputView == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddCaptionText;
      TextView captionText = ViewBindings.findChildViewById(rootView, id);
      if (captionText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddFooterText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = ResourceIds.myselfPicAddSubmitText;
      TextView submitText = ViewBindings.findChildViewById(rootView, id);
      if (submitText == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout for this cast to succeed; only the children were
      // checked above.
      return new ActivityMyselfPicAddBinding((LinearLayout) rootView, titleText, subtitleText,
          avatarImage, labelText, iconImage, actionIcon, contentLayout, nameText, hintText,
          inputView, captionText, footerText, submitText);
    }
    // For example, if titleText through hintText are all found but inputView is missing, id is
    // myselfPicAddInputView, its full package:type/entry name is looked up, and that name is
    // appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
