/*
 * Binds the child views of a chat topic dialog (an image, a StreamPrinterView, a content text, a
 * subtitle and a title) to typed fields. Both inflate overloads end in bind. bind resolves the
 * five ids in field order and builds the binding only when every one is found; otherwise it throws
 * a NullPointerException naming the first missing id. The root is cast to RelativeLayout only at
 * construction.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.StreamPrinterView;

public final class DialogChatTopicBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final StreamPrinterView printerView;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  public DialogChatTopicBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageView,
      @NonNull StreamPrinterView printerView, @NonNull TextView contentText,
      @NonNull TextView subtitleText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.printerView = printerView;
    this.contentText = contentText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatTopicBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is detached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root itself, which bind reads; addView
    // below attaches it when requested. parent must be non-null in that case.
    View root = inflater.inflate(StringRes.dialogChatTopic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChatTopicBinding bind(@NonNull View rootView) {
    // The id of the last lookup names the missing view in the exception below.
    int id;
    missingId: {
      // The imageView field is filled from ResourceIds.topicImage, and the lookup yields null when
      // no child has that id.
      id = ResourceIds.topicImage;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = ResourceIds.printerView;
      // The generic lookup casts on assignment, so a child with this id that is not a
      // StreamPrinterView throws ClassCastException instead of the missing-view message.
      StreamPrinterView printerView = ViewBindings.findChildViewById(rootView, id);
      if (printerView == null) {
        break missingId;
      }

      id = ResourceIds.contentText;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = ResourceIds.topicSubtitleText;
      // The two text fields come from topic-specific ids: subtitleText from topicSubtitleText here
      // and titleText from topicTitleText below.
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = ResourceIds.topicTitleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root must be a RelativeLayout; any other type throws ClassCastException here after all
      // lookups pass.
      return new DialogChatTopicBinding((RelativeLayout) rootView, imageView, printerView,
          contentText, subtitleText, titleText);
    }
    // Only a break reaches here; if both the content and title texts are missing, id holds
    // ResourceIds.contentText and only that id is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
