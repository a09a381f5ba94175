/*
 * Gathers the unlock launch setting layout into a binding: two TextView labels, three nested
 * setting-item bindings and a title. inflate creates the layout without attaching it, adds it to
 * the parent if asked, then calls bind. bind alternates label and setting-item lookups in a fixed
 * order, wrapping each setting item with RecycleItemSettingNoImageBinding.bind as soon as it is
 * found. It returns the full binding or throws, naming the first missing ID.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.widget.MyTextView;

public final class FragmentDirectiveUnlockLaunchSettingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the TextView under unlock_first_label; the field names drop the unlock_ prefix of their
   * IDs.
   */
  @NonNull
  public final TextView firstLabel;

  /**
   * Holds the binding over unlock_setting_item; secondSettingItem and thirdSettingItem bind
   * unlock_second_setting_item and unlock_third_setting_item the same way.
   */
  @NonNull
  public final RecycleItemSettingNoImageBinding settingItem;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final RecycleItemSettingNoImageBinding secondSettingItem;

  @NonNull
  public final RecycleItemSettingNoImageBinding thirdSettingItem;

  @NonNull
  public final MyTextView title;

  /**
   * Performs no checks; bind passes only views it has already found, in the same order as the
   * parameters.
   */
  public FragmentDirectiveUnlockLaunchSettingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView unlockFirstLabel,
      @NonNull RecycleItemSettingNoImageBinding unlockSettingItem,
      @NonNull TextView unlockSecondLabel,
      @NonNull RecycleItemSettingNoImageBinding unlockSecondSettingItem,
      @NonNull RecycleItemSettingNoImageBinding unlockThirdSettingItem,
      @NonNull MyTextView title) {
    this.rootView = rootView;
    this.firstLabel = unlockFirstLabel;
    this.settingItem = unlockSettingItem;
    this.secondLabel = unlockSecondLabel;
    this.secondSettingItem = unlockSecondSettingItem;
    this.thirdSettingItem = unlockThirdSettingItem;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectiveUnlockLaunchSettingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached, and addView attaches it only when attachToParent is true,
    // which then requires a non-null parent.
    View root = inflater.inflate(LayoutRes2.fragment_directive_unlock_launch_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectiveUnlockLaunchSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // A break on any null lookup exits this block early, so the first missing view decides the
    // error.
    missingId: {
      id = ResourceIds.unlock_first_label;
      TextView unlockFirstLabel = ViewBindings.findChildViewById(rootView, id);
      if (unlockFirstLabel == null) {
        break missingId;
      }

      id = ResourceIds.unlock_setting_item;
      View unlockSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (unlockSettingItem == null) {
        break missingId;
      }
      // The nested bind runs right after its view is found and before the next label lookup.
      RecycleItemSettingNoImageBinding binding_unlockSettingItem = RecycleItemSettingNoImageBinding.bind(unlockSettingItem);

      id = ResourceIds.unlock_second_label;
      TextView unlockSecondLabel = ViewBindings.findChildViewById(rootView, id);
      if (unlockSecondLabel == null) {
        break missingId;
      }

      id = ResourceIds.unlock_second_setting_item;
      View unlockSecondSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (unlockSecondSettingItem == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_unlockSecondSettingItem = RecycleItemSettingNoImageBinding.bind(unlockSecondSettingItem);

      // If both unlock_third_setting_item and title are missing, only unlock_third_setting_item is
      // reported, since the search stops here.
      id = ResourceIds.unlock_third_setting_item;
      View unlockThirdSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (unlockThirdSettingItem == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_unlockThirdSettingItem = RecycleItemSettingNoImageBinding.bind(unlockThirdSettingItem);

      id = ResourceIds.title;
      MyTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all six lookups succeed; the root must be a LinearLayout for the cast.
      return new FragmentDirectiveUnlockLaunchSettingBinding((LinearLayout) rootView,
          unlockFirstLabel, binding_unlockSettingItem, unlockSecondLabel,
          binding_unlockSecondSettingItem, binding_unlockThirdSettingItem, title);
    }
    // The message ends with the failing ID's resource name, for example id/unlock_second_label
    // when that label is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
