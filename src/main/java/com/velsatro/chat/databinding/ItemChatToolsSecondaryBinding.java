/*
 * Binds a LinearLayout row to two icons, two RelativeLayouts, an inner LinearLayout container, a
 * StreamPrinterView and a divider. The class offers only the constructor and bind, so the caller
 * must inflate the row view before calling bind. bind resolves the seven children in a fixed order
 * and stops at the first one it cannot find, throwing a NullPointerException that names that id. A
 * returned binding always has every field set.
 */
package com.velsatro.chat.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsatro.widget.StreamPrinterView;
import app.resources.ResourceIds;

public final class ItemChatToolsSecondaryBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView leadingIcon;

  @NonNull
  public final ImageView trailingIcon;

  @NonNull
  public final LinearLayout toolsContainer;

  @NonNull
  public final RelativeLayout leadingLayout;

  @NonNull
  public final RelativeLayout trailingLayout;

  @NonNull
  public final StreamPrinterView streamPrinter;

  @NonNull
  public final View divider;

  public ItemChatToolsSecondaryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView leadingIcon, @NonNull ImageView trailingIcon,
      @NonNull LinearLayout toolsContainer, @NonNull RelativeLayout leadingLayout,
      @NonNull RelativeLayout trailingLayout, @NonNull StreamPrinterView streamPrinter,
      @NonNull View divider) {
    this.rootView = rootView;
    this.leadingIcon = leadingIcon;
    this.trailingIcon = trailingIcon;
    this.toolsContainer = toolsContainer;
    this.leadingLayout = leadingLayout;
    this.trailingLayout = trailingLayout;
    this.streamPrinter = streamPrinter;
    this.divider = divider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatToolsSecondaryBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing id is reported.
    int id;
    // Each failed lookup breaks here with id still set; e.g. if stream_printer is missing, the six
    // lookups before it succeeded but only stream_printer is reported.
    missingId: {
      id = ResourceIds.leading_icon;
      ImageView leadingIcon = ViewBindings.findChildViewById(rootView, id);
      if (leadingIcon == null) {
        break missingId;
      }

      id = ResourceIds.trailing_icon;
      ImageView trailingIcon = ViewBindings.findChildViewById(rootView, id);
      if (trailingIcon == null) {
        break missingId;
      }

      id = ResourceIds.tools_container;
      LinearLayout toolsContainer = ViewBindings.findChildViewById(rootView, id);
      if (toolsContainer == null) {
        break missingId;
      }

      id = ResourceIds.leading_layout;
      RelativeLayout leadingLayout = ViewBindings.findChildViewById(rootView, id);
      if (leadingLayout == null) {
        break missingId;
      }

      id = ResourceIds.trailing_layout;
      RelativeLayout trailingLayout = ViewBindings.findChildViewById(rootView, id);
      if (trailingLayout == null) {
        break missingId;
      }

      id = ResourceIds.stream_printer;
      StreamPrinterView streamPrinter = ViewBindings.findChildViewById(rootView, id);
      if (streamPrinter == null) {
        break missingId;
      }

      // Lookups search only below rootView, so other layouts that use a divider id do not
      // interfere with this one.
      id = ResourceIds.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the root must be a LinearLayout or the cast
      // throws ClassCastException.
      return new ItemChatToolsSecondaryBinding((LinearLayout) rootView, leadingIcon, trailingIcon,
          toolsContainer, leadingLayout, trailingLayout, streamPrinter, divider);
    }
    // id is the id of the failed lookup, turned into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
