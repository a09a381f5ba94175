/*
 * Binds the overlay chat gather layout, a RelativeLayout root holding a LoadingView and a text
 * view, to final fields. The inflate methods inflate the layout and pass the root to bind. bind
 * looks up both children by id and throws with the missing id's name if either is absent.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.LoadingView;

public final class OverlayChatGatherBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final TextView messageText;

  /**
   * messageText is filled from the view whose id is tips.
   */
  public OverlayChatGatherBinding(@NonNull RelativeLayout rootView,
      @NonNull LoadingView loadingView, @NonNull TextView tips) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.messageText = tips;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatGatherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatGatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against the parent without attaching; the optional attach follows through addView,
    // so parent must be non-null when attachToParent is true.
    View root = inflater.inflate(LayoutRes2.overlay_chat_gather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatGatherBinding bind(@NonNull View rootView) {
    // Leaves the block at the first view that is missing.
    int id;
    // loadingView is checked before messageText, so if both are absent the loadingView id is reported.
    missingId: {
      id = ResourceIds.loadingView;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = ResourceIds.tips;
      TextView tips = ViewBindings.findChildViewById(rootView, id);
      if (tips == null) {
        break missingId;
      }

      // The cast to RelativeLayout means a root of another view class throws ClassCastException
      // here.
      return new OverlayChatGatherBinding((RelativeLayout) rootView, loadingView, tips);
    }
    // getResourceName gives the readable id name used in the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
