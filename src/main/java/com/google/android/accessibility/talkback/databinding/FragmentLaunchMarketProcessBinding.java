/*
 * Binds the market-process layout's single EditText input under a LinearLayout root. inflate
 * creates the layout unattached, adds it to the parent if asked, then calls bind. bind either
 * finds the input and builds the binding or throws with the resource name of
 * market_process_input_field.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class FragmentLaunchMarketProcessBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final EditText marketProcessInputField;

  public FragmentLaunchMarketProcessBinding(@NonNull LinearLayout rootView,
      @NonNull EditText marketProcessInputField) {
    this.rootView = rootView;
    this.marketProcessInputField = marketProcessInputField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLaunchMarketProcessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView, so a true flag needs a non-null parent.
    View root = inflater.inflate(LayoutRes2.fragment_launch_market_process, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLaunchMarketProcessBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // There is one lookup, so the only possible error names market_process_input_field.
    missingId: {
      id = ResourceIds.market_process_input_field;
      EditText marketProcessInputField = ViewBindings.findChildViewById(rootView, id);
      if (marketProcessInputField == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new FragmentLaunchMarketProcessBinding((LinearLayout) rootView,
          marketProcessInputField);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
