/*
 * Binds the secondary tools chat item layout to typed fields, including a StreamPrinterView and a
 * spacer view. Only bind is provided, so the layout must be inflated elsewhere and its root passed
 * in. bind looks up seven child views by ID in a fixed order. Once all are found it casts the root
 * to LinearLayout; otherwise it throws with the resource name of the first missing ID.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

import com.velsatro.widget.StreamPrinterView;

public final class ItemChatToolsSecondaryBinding implements ViewBinding {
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
  public final RelativeLayout toolsLayout;

  @NonNull
  public final StreamPrinterView printerView;

  /**
   * spacerView is typed as plain View, so bind accepts any view class found under the spacerView
   * ID.
   */
  @NonNull
  public final View spacerView;

  public ItemChatToolsSecondaryBinding(@NonNull LinearLayout root, @NonNull ImageView iconLeft,
                                       @NonNull ImageView iconRight, @NonNull LinearLayout contentLayout,
                                       @NonNull RelativeLayout bubbleLayout, @NonNull RelativeLayout toolsLayout,
                                       @NonNull StreamPrinterView printerView, @NonNull View spacerView) {
    this.root = root;
    this.iconLeft = iconLeft;
    this.iconRight = iconRight;
    this.contentLayout = contentLayout;
    this.bubbleLayout = bubbleLayout;
    this.toolsLayout = toolsLayout;
    this.printerView = printerView;
    this.spacerView = spacerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static ItemChatToolsSecondaryBinding bind(@NonNull View rootView) {
    // id is reassigned before each of the seven lookups, so a break leaves it holding the first ID
    // that was not found.
    int id;
    missingId: {
      // This layout uses its own tools-prefixed IDs rather than the leftIcon, rightIcon,
      // contentLayout and bubbleLayout IDs of the receiver layout, though the field names match.
      id = ResourceIds.toolsLeftIcon;
      ImageView iconLeft = ViewBindings.findChildViewById(rootView, id);
      if (iconLeft == null) {
        break missingId;
      }

      id = ResourceIds.toolsRightIcon;
      ImageView iconRight = ViewBindings.findChildViewById(rootView, id);
      if (iconRight == null) {
        break missingId;
      }

      id = ResourceIds.toolsContentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.toolsBubbleLayout;
      RelativeLayout bubbleLayout = ViewBindings.findChildViewById(rootView, id);
      if (bubbleLayout == null) {
        break missingId;
      }

      id = ResourceIds.toolsLayout;
      RelativeLayout toolsLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolsLayout == null) {
        break missingId;
      }

      id = ResourceIds.printerView;
      StreamPrinterView printerView = ViewBindings.findChildViewById(rootView, id);
      if (printerView == null) {
        break missingId;
      }

      id = ResourceIds.spacerView;
      View spacerView = ViewBindings.findChildViewById(rootView, id);
      if (spacerView == null) {
        break missingId;
      }

      // The cast assumes rootView is the layout's LinearLayout root and throws ClassCastException
      // for any other type.
      return new ItemChatToolsSecondaryBinding((LinearLayout) rootView, iconLeft, iconRight,
          contentLayout, bubbleLayout, toolsLayout, printerView, spacerView);
    }
    // For example, if every view up to toolsLayout is found but printerView is not, the message
    // names the printerView resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
