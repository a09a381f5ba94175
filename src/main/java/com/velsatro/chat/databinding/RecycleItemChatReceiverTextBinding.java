/*
 * Binds a list item whose LinearLayout root contains a content LinearLayout and a TextView. Only
 * bind is provided, so the caller inflates the item layout itself and passes in its root. bind
 * checks both children in order and throws, naming the first one missing.
 */
package com.velsatro.chat.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemChatReceiverTextBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView textView;

  public RecycleItemChatReceiverTextBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contentLayout, @NonNull TextView textView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemChatReceiverTextBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // If receiver_content_layout is missing, the text lookup never runs, so the message names the
    // content layout even when both views are gone.
    missingId: {
      id = ResourceIds.receiver_content_layout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.receiver_text;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // Reached only when both children are found. The cast needs the item's root element to be a
      // LinearLayout, or ClassCastException is thrown.
      return new RecycleItemChatReceiverTextBinding((LinearLayout) rootView, contentLayout,
          textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
