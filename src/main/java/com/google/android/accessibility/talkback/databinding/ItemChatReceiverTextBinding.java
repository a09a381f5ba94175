/*
 * Binds the receiver chat item layout to typed view fields. The inflate overloads load the layout
 * resource without attaching it, add it to the parent only on request, and then hand the view to
 * bind. bind looks up five child views by ID in a fixed order. Once all are found it casts the
 * root to LinearLayout and builds the binding; at the first child it cannot find it stops and
 * throws with that ID's resource name instead.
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

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ItemChatReceiverTextBinding implements ViewBinding {
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final ImageView iconLeft;

  @NonNull
  public final ImageView iconRight;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RelativeLayout bubbleLayout;

  @NonNull
  public final TextView messageText;

  public ItemChatReceiverTextBinding(@NonNull LinearLayout root, @NonNull ImageView iconLeft,
                                     @NonNull ImageView iconRight, @NonNull LinearLayout contentLayout,
                                     @NonNull RelativeLayout bubbleLayout, @NonNull TextView messageText) {
    this.root = root;
    this.iconLeft = iconLeft;
    this.iconRight = iconRight;
    this.contentLayout = contentLayout;
    this.bubbleLayout = bubbleLayout;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemChatReceiverTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatReceiverTextBinding inflate(@NonNull LayoutInflater inflater,
                                                    @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the inflater only uses parent for layout params and the
    // separate addView below does the attaching; that call needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(LayoutRes2.itemChatReceiverText, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatReceiverTextBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it still holds the ID of the first missing
    // view.
    int id;
    missingId: {
      id = ResourceIds.leftIcon;
      ImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
      if (iconLeft == null) {
        break missingId;
      }

      id = ResourceIds.rightIcon;
      ImageView iconRight = ViewBindings.findChildViewById(rootView, id);
      if (iconRight == null) {
        break missingId;
      }

      id = ResourceIds.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.bubbleLayout;
      RelativeLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = ResourceIds.receiverText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The unchecked cast expects rootView to be the layout's LinearLayout root and throws
      // ClassCastException for any other type.
      return new ItemChatReceiverTextBinding((LinearLayout) rootView, iconLeft, iconRight,
          contentLayout, bubbleLayout, messageText);
    }
    // For example, if leftIcon is found but rightIcon is not, id equals ResourceIds.rightIcon here
    // and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
