/*
 * Binds the child views of an overlay alarm dialog to typed fields: three texts for action,
 * subtitle and message, two LinearLayouts, a FrameLayout, a title text, an icon and a divider.
 * Both inflate overloads end in bind. bind looks up all nine ids in field order, and the first
 * absent id stops the block and leads to a NullPointerException naming that id. Only when all nine
 * are found is the root cast to ConstraintLayout and the binding constructed.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

public final class DialogOverlayAlarmBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final View divider;

  public DialogOverlayAlarmBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView actionText, @NonNull TextView subtitleText,
      @NonNull TextView messageText, @NonNull LinearLayout firstLayout,
      @NonNull FrameLayout frameLayout, @NonNull LinearLayout secondLayout,
      @NonNull TextView titleText, @NonNull ImageView iconView, @NonNull View divider) {
    this.rootView = rootView;
    this.actionText = actionText;
    this.subtitleText = subtitleText;
    this.messageText = messageText;
    this.firstLayout = firstLayout;
    this.frameLayout = frameLayout;
    this.secondLayout = secondLayout;
    this.titleText = titleText;
    this.iconView = iconView;
    this.divider = divider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOverlayAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless inflation: the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOverlayAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the result the layout root for bind; attachToParent true requires a
    // non-null parent because addView is called on it.
    View root = inflater.inflate(StringRes.dialogOverlayAlarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOverlayAlarmBinding bind(@NonNull View rootView) {
    // The id of the last lookup names the missing view in the exception below.
    int id;
    missingId: {
      // The lookups stop at the first missing id. For example, if frameLayout and divider are both
      // absent, the block breaks at the fifth lookup with id set to ResourceIds.frameLayout, and
      // divider is never checked.
      id = ResourceIds.actionText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      id = ResourceIds.alarmSubtitleText;
      // The subtitle, message and title fields come from the alarm-prefixed ids alarmSubtitleText,
      // alarmMessageText and alarmTitleText, not from the shared subtitleText, messageText and
      // titleText ids.
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.alarmMessageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = ResourceIds.firstLayout;
      // The generic lookup casts on assignment, so a child with this id of another layout type
      // throws ClassCastException rather than reaching the missing-view path.
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = ResourceIds.secondLayout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.alarmTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = ResourceIds.iconView;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = ResourceIds.divider;
      // divider is typed as a plain View, so any view carrying this id is accepted; only its
      // absence can fail this lookup.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after all nine
      // lookups have passed.
      return new DialogOverlayAlarmBinding((ConstraintLayout) rootView, actionText, subtitleText,
          messageText, firstLayout, frameLayout, secondLayout, titleText, iconView, divider);
    }
    // Only a break reaches this point, so id names exactly one of the nine ids: the first missing
    // one in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
