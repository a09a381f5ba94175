/*
 * Binds the sender chat item layout, whose root is a RelativeLayout, to typed fields. inflate
 * loads the layout resource detached, adds it to the parent only when asked, and passes it to
 * bind. bind finds the icon, bubble and sender text views by ID in that order, casts the root, and
 * throws with the resource name of the first ID it cannot find.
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

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ItemChatSenderTextBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ImageView iconView;

  @NonNull
  public final RelativeLayout bubbleLayout;

  @NonNull
  public final TextView messageText;

  public ItemChatSenderTextBinding(@NonNull RelativeLayout root, @NonNull ImageView iconView,
                                   @NonNull RelativeLayout bubbleLayout, @NonNull TextView messageText) {
    this.root = root;
    this.iconView = iconView;
    this.bubbleLayout = bubbleLayout;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemChatSenderTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatSenderTextBinding inflate(@NonNull LayoutInflater inflater,
                                                  @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false and adding the view separately means parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(LayoutRes2.itemChatSenderText, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatSenderTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The single icon is looked up under the rightIcon ID, the same ID the receiver layout uses
      // for its right-hand icon.
      id = ResourceIds.rightIcon;
      ImageView iconView = ViewBindings.findChildViewById(rootView, id);
      if (iconView == null) {
        break missingId;
      }

      id = ResourceIds.bubbleLayout;
      RelativeLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = ResourceIds.senderText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      // The unchecked cast throws ClassCastException if rootView is not a RelativeLayout.
      return new ItemChatSenderTextBinding((RelativeLayout) rootView, iconView, bubbleLayout,
          messageText);
    }
    // If the icon and bubble are found but the text view is not, id holds ResourceIds.senderText
    // and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
