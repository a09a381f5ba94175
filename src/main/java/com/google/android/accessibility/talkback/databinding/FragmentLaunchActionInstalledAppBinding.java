/*
 * Gathers the installed-app layout into a binding with a RecyclerView and an EditText used as the
 * search input. inflate creates the layout unattached, adds it to the parent when asked, then
 * calls bind. bind finds the RecyclerView, then the input, and either builds the binding or
 * throws, naming the first ID it could not find.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class FragmentLaunchActionInstalledAppBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the RecyclerView under installed_app_recycler_view.
   */
  @NonNull
  public final RecyclerView installedAppRecyclerView;

  @NonNull
  public final EditText installedAppSearchInput;

  public FragmentLaunchActionInstalledAppBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView installedAppRecyclerView, @NonNull EditText installedAppSearchInput) {
    this.rootView = rootView;
    this.installedAppRecyclerView = installedAppRecyclerView;
    this.installedAppSearchInput = installedAppSearchInput;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLaunchActionInstalledAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params during inflation; attaching is done by addView, which
    // fails if attachToParent is true and the parent is null.
    View root = inflater.inflate(LayoutRes2.fragment_launch_action_installed_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLaunchActionInstalledAppBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // A null lookup breaks out here, skipping the rest and falling through to the throw.
    missingId: {
      id = ResourceIds.installed_app_recycler_view;
      RecyclerView installedAppRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (installedAppRecyclerView == null) {
        break missingId;
      }

      id = ResourceIds.installed_app_search_input;
      EditText installedAppSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (installedAppSearchInput == null) {
        break missingId;
      }

      // The root must be a LinearLayout for the cast; both children are known to be non-null by
      // this point.
      return new FragmentLaunchActionInstalledAppBinding((LinearLayout) rootView,
          installedAppRecyclerView, installedAppSearchInput);
    }
    // If installed_app_search_input is missing, id holds that ID, and the message ends with
    // id/installed_app_search_input.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
