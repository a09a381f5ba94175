/*
 * Binds the layout LayoutRes2.toastDirectiveFirstBinding, rooted at a FrameLayout, to two required
 * TextViews. Both inflate overloads inflate the resource and delegate to bind, which resolves both
 * children and either returns the binding or throws naming the missing id.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ToastDirectiveFirstBindingBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final TextView bodyText;

  @NonNull
  public final TextView titleText;

  /**
   * Parameter names differ from fields: title fills titleText and content fills bodyText, matching
   * the toastTitle and content ids looked up in bind.
   */
  public ToastDirectiveFirstBindingBinding(@NonNull FrameLayout rootView,
      @NonNull TextView title, @NonNull TextView content) {
    this.rootView = rootView;
    this.titleText = title;
    this.bodyText = content;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastDirectiveFirstBindingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastDirectiveFirstBindingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only; attaching happens through addView, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(LayoutRes2.toastDirectiveFirstBinding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastDirectiveFirstBindingBinding bind(@NonNull View rootView) {
    int id;
    // If toastTitle is found but content is not, id still holds ResourceIds.content when the block
    // is left, so the error names content.
    missingId: {
      id = ResourceIds.toastTitle;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      return new ToastDirectiveFirstBindingBinding((FrameLayout) rootView, title, content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
