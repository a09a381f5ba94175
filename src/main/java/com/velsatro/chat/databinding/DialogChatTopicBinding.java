/*
 * Binds the topic dialog's RelativeLayout root to its icon, a StreamPrinterView and three text
 * views. inflateDefault and inflate both inflate the dialog_chat_topic layout and hand the root to
 * bind. bind looks up the five children in a fixed order and returns a binding only when all of
 * them are found. Otherwise it throws a NullPointerException naming the first id that was missing.
 */
package com.velsatro.chat.databinding;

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

import com.velsatro.widget.StreamPrinterView;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class DialogChatTopicBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final StreamPrinterView topicPrinter;

  @NonNull
  public final TextView topicTitle;

  @NonNull
  public final TextView topicContent;

  @NonNull
  public final TextView topicAction;

  public DialogChatTopicBinding(@NonNull RelativeLayout rootView, @NonNull ImageView icon,
      @NonNull StreamPrinterView topicPrinter, @NonNull TextView topicTitle,
      @NonNull TextView topicContent, @NonNull TextView topicAction) {
    this.rootView = rootView;
    this.icon = icon;
    this.topicPrinter = topicPrinter;
    this.topicTitle = topicTitle;
    this.topicContent = topicContent;
    this.topicAction = topicAction;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatTopicBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing id is reported.
    int id;
    // Lookups run icon, topic_printer, topic_title, topic_content, topic_action; if both
    // topic_title and topic_action are absent, the message names topic_title because the block
    // exits at the first failure.
    missingId: {
      id = ResourceIds.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = ResourceIds.topic_printer;
      StreamPrinterView topicPrinter = ViewBindings.findChildViewById(rootView, id);
      if (topicPrinter == null) {
        break missingId;
      }

      id = ResourceIds.topic_title;
      TextView topicTitle = ViewBindings.findChildViewById(rootView, id);
      if (topicTitle == null) {
        break missingId;
      }

      id = ResourceIds.topic_content;
      TextView topicContent = ViewBindings.findChildViewById(rootView, id);
      if (topicContent == null) {
        break missingId;
      }

      id = ResourceIds.topic_action;
      TextView topicAction = ViewBindings.findChildViewById(rootView, id);
      if (topicAction == null) {
        break missingId;
      }

      // All five children were found; the root cast means a layout whose top element is not a
      // RelativeLayout fails with ClassCastException.
      return new DialogChatTopicBinding((RelativeLayout) rootView, icon, topicPrinter, topicTitle,
          topicContent, topicAction);
    }
    // id holds the failing lookup, and its resource name is what the exception reports.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static DialogChatTopicBinding inflateDefault(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so nothing is attached and no parent layout params apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChatTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so root is always the inflated layout rather than the
    // parent.
    View root = inflater.inflate(LayoutRes2.dialog_chat_topic, parent, false);
    // Manual attach; a null parent combined with true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
