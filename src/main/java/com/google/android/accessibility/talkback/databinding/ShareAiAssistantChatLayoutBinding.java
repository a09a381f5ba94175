/*
 * Binds the layout LayoutRes2.shareAiAssistantChatLayout, rooted at a ConstraintLayout, to seven
 * required children: two LinearLayouts, two TextViews and three ImageViews. Callers either go
 * through inflate, which inflates the resource and hands the new root to bind, or call bind on a
 * view they inflated themselves. bind is the only place the fields are resolved, and it either
 * returns a complete binding or throws naming the missing id.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ShareAiAssistantChatLayoutBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView t10;

  @NonNull
  public final ImageView t11;

  @NonNull
  public final ImageView t12;

  @NonNull
  public final LinearLayout t8;

  @NonNull
  public final LinearLayout t80;

  @NonNull
  public final TextView t9;

  @NonNull
  public final TextView t90;

  public ShareAiAssistantChatLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout t8, @NonNull LinearLayout t80, @NonNull TextView t9,
      @NonNull ImageView t10, @NonNull ImageView t11, @NonNull ImageView t12,
      @NonNull TextView t90) {
    this.rootView = rootView;
    this.t8 = t8;
    this.t80 = t80;
    this.t9 = t9;
    this.t10 = t10;
    this.t11 = t11;
    this.t12 = t12;
    this.t90 = t90;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareAiAssistantChatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no parent-derived layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareAiAssistantChatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent
    // without attaching; attaching is done separately below, and attachToParent true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(LayoutRes2.shareAiAssistantChatLayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareAiAssistantChatLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The seven lookups run in constructor order and stop at the first miss, with id still holding
    // that miss's id; e.g. if t9 is absent, id equals ResourceIds.t9 and t10, t11, t12 and t90 are
    // never searched.
    missingId: {
      id = ResourceIds.t8;
      LinearLayout t8 = ViewBindings.findChildViewById(rootView, id);
      if (t8 == null) {
        break missingId;
      }

      id = ResourceIds.t80;
      LinearLayout t80 = ViewBindings.findChildViewById(rootView, id);
      if (t80 == null) {
        break missingId;
      }

      id = ResourceIds.t9;
      TextView t9 = ViewBindings.findChildViewById(rootView, id);
      if (t9 == null) {
        break missingId;
      }

      id = ResourceIds.t10;
      ImageView t10 = ViewBindings.findChildViewById(rootView, id);
      if (t10 == null) {
        break missingId;
      }

      id = ResourceIds.t11;
      ImageView t11 = ViewBindings.findChildViewById(rootView, id);
      if (t11 == null) {
        break missingId;
      }

      id = ResourceIds.t12;
      ImageView t12 = ViewBindings.findChildViewById(rootView, id);
      if (t12 == null) {
        break missingId;
      }

      id = ResourceIds.t90;
      TextView t90 = ViewBindings.findChildViewById(rootView, id);
      if (t90 == null) {
        break missingId;
      }

      // Casting the root requires the layout's top element to be a ConstraintLayout, otherwise
      // ClassCastException.
      return new ShareAiAssistantChatLayoutBinding((ConstraintLayout) rootView, t8, t80, t9, t10,
          t11, t12, t90);
    }
    // getResourceName returns the package-qualified name, so the message reads like
    // package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
