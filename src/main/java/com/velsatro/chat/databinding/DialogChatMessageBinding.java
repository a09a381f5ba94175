/*
 * Wraps the message dialog's ConstraintLayout root and its single required RecyclerView. inflate
 * creates the layout view and passes it to bind, which casts the root and looks up message_list.
 * If that id is absent, bind throws a NullPointerException that carries the id's resource name.
 */
package com.velsatro.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class DialogChatMessageBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView messageList;

  public DialogChatMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView messageList) {
    this.rootView = rootView;
    this.messageList = messageList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChatMessageBinding bind(@NonNull View rootView) {
    // Looks up the required child view; a missing id is reported.
    int id;
    // The break skips construction so the message_list id is still in id when the error path reads
    // it.
    missingId: {
      id = ResourceIds.message_list;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a ConstraintLayout, or ClassCastException
      // is thrown instead.
      return new DialogChatMessageBinding((ConstraintLayout) rootView, messageList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  @NonNull
  public static DialogChatMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the layout root; a given parent only
    // supplies layout params here.
    View root = inflater.inflate(LayoutRes2.dialog_chat_message, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }
}
