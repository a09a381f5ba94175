/*
 * Wraps the overlay_chat_gather layout in typed references to its views. inflate creates the view
 * tree and hands the root to bind. bind looks up a LoadingView and a TextView under that root and
 * returns a holder with all three views. bind returns a holder only when both children are found;
 * otherwise it throws and nothing partial is returned.
 */
package com.velsatro.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsatro.widget.LoadingView;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayChatGatherBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final TextView textView;

  public OverlayChatGatherBinding(@NonNull RelativeLayout rootView,
      @NonNull LoadingView loadingView, @NonNull TextView textView) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.textView = textView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatGatherBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatGatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build layout params for parent and still
    // return this layout's root; attaching during inflate would return parent instead. With
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(LayoutRes2.overlay_chat_gather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatGatherBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // The labeled block exits at the first view that is not found, with id still holding that
    // view's id. Lookup order therefore decides which name is reported: if both views are missing,
    // the message names gather_loading.
    missingId: {
      id = ResourceIds.gather_loading;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = ResourceIds.gather_text;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast needs the layout's root element to be a RelativeLayout; any other root type
      // throws ClassCastException here.
      return new OverlayChatGatherBinding((RelativeLayout) rootView, loadingView, textView);
    }
    // getResourceName returns a package:type/entry string, so the message reads like Missing
    // required view with ID: <package>:id/gather_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
