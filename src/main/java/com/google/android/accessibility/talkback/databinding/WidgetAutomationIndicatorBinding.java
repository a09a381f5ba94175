/*
 * Binds the layout LayoutRes2.widgetAutomationIndicator, rooted at a LinearLayout, to a title
 * TextView, an ImageView and a content TextView. Only the three-argument inflate exists, so
 * callers always choose a parent and whether to attach. inflate hands the new root to bind, which
 * looks up the three children in order and returns a full binding or throws naming the first
 * missing id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class WidgetAutomationIndicatorBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView titleText;

  /**
   * Constructor order is title, image, content, matching the lookup order in bind; the title
   * argument is stored as titleText.
   */
  public WidgetAutomationIndicatorBinding(@NonNull LinearLayout rootView,
      @NonNull TextView title, @NonNull ImageView image, @NonNull TextView content) {
    this.rootView = rootView;
    this.titleText = title;
    this.image = image;
    this.content = content;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetAutomationIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the parent's layout params but defers attaching to
    // addView, so attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(LayoutRes2.widgetAutomationIndicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetAutomationIndicatorBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id at the lookup that failed; e.g. an absent image gives an error naming the
    // image id, and content is never searched.
    missingId: {
      // The titleText field is bound from the indicatorTitle id, so renaming the XML id requires
      // changing this line.
      id = ResourceIds.indicatorTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = ResourceIds.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root view is a LinearLayout.
      return new WidgetAutomationIndicatorBinding((LinearLayout) rootView, title, image, content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
