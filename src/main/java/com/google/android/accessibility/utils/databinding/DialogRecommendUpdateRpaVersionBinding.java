/*
 * Binds the dialog_recommend_update_rpa_version layout, a LinearLayout root holding a title and a
 * message TextView. Both inflate overloads inflate the layout without attaching it, add the root
 * to the parent when asked, and hand it to bind. bind looks up dialog_title and then
 * dialog_message and builds the binding from them. If either lookup returns null, bind stops and
 * throws a NullPointerException that names that id.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public final class DialogRecommendUpdateRpaVersionBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final TextView messageText;

  public DialogRecommendUpdateRpaVersionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView titleText, @NonNull TextView messageText) {
    this.rootView = rootView;
    this.titleText = titleText;
    this.messageText = messageText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root rather than parent, which is what bind
    // needs, while a non-null parent still supplies layout params.
    View root = inflater.inflate(LayoutRes2.dialog_recommend_update_rpa_version, parent, false);
    if (attachToParent) {
      // Only reached when attachToParent is true, and parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecommendUpdateRpaVersionBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = IdRes2.dialog_title;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = IdRes2.dialog_message;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      return new DialogRecommendUpdateRpaVersionBinding((LinearLayout) rootView, titleText,
          messageText);
    }
    // id still holds the lookup that failed. For example, if the title is found but the message is
    // not, id is dialog_message, and its full resource name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
