/*
 * Binds a list item with a RelativeLayout root and one TextView found by sender_text. There is no
 * inflate, so the caller supplies an already inflated root to bind. bind throws, naming
 * sender_text, when that view is absent.
 */
package com.velsatro.chat.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemChatSenderTextBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView textView;

  public RecycleItemChatSenderTextBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemChatSenderTextBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // With a single lookup, the break can only leave id at sender_text, so any failure message
    // names that id.
    missingId: {
      id = ResourceIds.sender_text;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The root passed in must be a RelativeLayout; a root of another type throws
      // ClassCastException here instead of the missing-view exception.
      return new RecycleItemChatSenderTextBinding((RelativeLayout) rootView, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
