/*
 * Gathers the sidebar launch setting layout into a binding with one container, two nested
 * setting-item bindings and a title. inflate creates the layout unattached, adds it to the parent
 * on request, then calls bind. bind checks the container first, then wraps each setting-item view
 * in its own RecycleItemSettingNoImageBinding, then finds the title. It either returns the full
 * binding or throws, naming the first missing ID.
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

public final class FragmentDirectiveSidebarLaunchSettingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the LinearLayout under sidebar_container, kept as a plain view with no nested binding.
   */
  @NonNull
  public final LinearLayout container;

  /**
   * Holds the binding over sidebar_setting_item; secondSettingItem is a separate binding over
   * sidebar_second_setting_item.
   */
  @NonNull
  public final RecycleItemSettingNoImageBinding settingItem;

  @NonNull
  public final RecycleItemSettingNoImageBinding secondSettingItem;

  @NonNull
  public final MyTextView title;

  public FragmentDirectiveSidebarLaunchSettingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sidebarContainer,
      @NonNull RecycleItemSettingNoImageBinding sidebarSettingItem,
      @NonNull RecycleItemSettingNoImageBinding sidebarSecondSettingItem,
      @NonNull MyTextView title) {
    this.rootView = rootView;
    this.container = sidebarContainer;
    this.settingItem = sidebarSettingItem;
    this.secondSettingItem = sidebarSecondSettingItem;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectiveSidebarLaunchSettingBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false leaves attachment to addView below; a true flag with a null parent
    // fails there.
    View root = inflater.inflate(LayoutRes2.fragment_directive_sidebar_launch_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectiveSidebarLaunchSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // Each null result breaks out of this labeled block, so only the first missing ID reaches the
    // error message.
    missingId: {
      id = ResourceIds.sidebar_container;
      LinearLayout sidebarContainer = ViewBindings.findChildViewById(rootView, id);
      if (sidebarContainer == null) {
        break missingId;
      }

      id = ResourceIds.sidebar_setting_item;
      View sidebarSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (sidebarSettingItem == null) {
        break missingId;
      }
      // Each setting item gets its own nested bind call, so the two bindings never share views.
      RecycleItemSettingNoImageBinding binding_sidebarSettingItem = RecycleItemSettingNoImageBinding.bind(sidebarSettingItem);

      id = ResourceIds.sidebar_second_setting_item;
      View sidebarSecondSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (sidebarSecondSettingItem == null) {
        break missingId;
      }
      RecycleItemSettingNoImageBinding binding_sidebarSecondSettingItem = RecycleItemSettingNoImageBinding.bind(sidebarSecondSettingItem);

      id = ResourceIds.title;
      MyTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; the order of arguments matches the constructor:
      // container, first item, second item, title.
      return new FragmentDirectiveSidebarLaunchSettingBinding((LinearLayout) rootView,
          sidebarContainer, binding_sidebarSettingItem, binding_sidebarSecondSettingItem, title);
    }
    // With sidebar_second_setting_item missing, id holds that ID, and the thrown message ends with
    // its resource name, id/sidebar_second_setting_item.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
