/*
 * Gathers the float-ball setting layout into a binding with one nested setting-item binding and a
 * title view. inflate creates the layout without attaching, adds it to the parent if requested,
 * then calls bind. bind finds the setting-item view, wraps it with
 * RecycleItemSettingNoImageBinding.bind, then finds the title. It throws, naming the first ID that
 * is absent.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.widget.MyTextView;

public final class FragmentDirectiveFloatBallSettingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the nested binding for the view under float_ball_setting_item, not the view itself.
   */
  @NonNull
  public final RecycleItemSettingNoImageBinding settingItem;

  @NonNull
  public final MyTextView title;

  public FragmentDirectiveFloatBallSettingBinding(@NonNull LinearLayout rootView,
      @NonNull RecycleItemSettingNoImageBinding floatBallSettingItem, @NonNull MyTextView title) {
    this.rootView = rootView;
    this.settingItem = floatBallSettingItem;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectiveFloatBallSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; attaching is left to addView, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(LayoutRes2.fragment_directive_float_ball_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectiveFloatBallSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // A null lookup breaks here, so the title is not searched for once the setting item is
    // missing.
    missingId: {
      id = ResourceIds.float_ball_setting_item;
      View floatBallSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (floatBallSettingItem == null) {
        break missingId;
      }
      // The nested bind runs before the title lookup, so it works on the found view even if the
      // title later proves absent.
      RecycleItemSettingNoImageBinding binding_floatBallSettingItem = RecycleItemSettingNoImageBinding.bind(floatBallSettingItem);

      id = ResourceIds.title;
      MyTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast expects a LinearLayout root and throws ClassCastException on any other view type.
      return new FragmentDirectiveFloatBallSettingBinding((LinearLayout) rootView,
          binding_floatBallSettingItem, title);
    }
    // If title is missing, id equals ResourceIds.title, and the message ends with that ID's
    // resource name, for example id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
