/*
 * Gathers the views of the close-top setting layout into one object of final fields. inflate
 * builds the layout without attaching it, adds it to the parent if asked, then hands it to bind.
 * bind looks up five views by ID under the root and wraps the setting-item view in its own
 * RecycleItemSettingNoImageBinding. It then either returns a complete binding or throws, naming
 * the first ID it could not find. Callers reach the views through the fields and the root through
 * getRoot.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.android.accessibility.utils.databinding.RecycleItemSettingNoImageBinding;
import com.velsatro.widget.MyTextView;

public final class FragmentDirectiveCloseTopSettingBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the binding built over the view with ID close_top_setting_item, not the raw view, so its
   * children are reached through that binding.
   */
  @NonNull
  public final RecycleItemSettingNoImageBinding settingItem;

  /**
   * Holds the view found under close_top_icon; the field names drop the close_top_ prefix of their
   * IDs, while title uses the plain ID title.
   */
  @NonNull
  public final ImageView icon;

  @NonNull
  public final MyTextView title;

  @NonNull
  public final TextureView preview;

  @NonNull
  public final FrameLayout container;

  public FragmentDirectiveCloseTopSettingBinding(@NonNull LinearLayout rootView,
      @NonNull RecycleItemSettingNoImageBinding closeTopSettingItem, @NonNull ImageView closeTopIcon,
      @NonNull MyTextView title, @NonNull TextureView closeTopPreview,
      @NonNull FrameLayout closeTopContainer) {
    this.rootView = rootView;
    this.settingItem = closeTopSettingItem;
    this.icon = closeTopIcon;
    this.title = title;
    this.preview = closeTopPreview;
    this.container = closeTopContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectiveCloseTopSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so it can supply layout params; attaching happens through addView
    // below, so passing true with a null parent fails at that call.
    View root = inflater.inflate(LayoutRes2.fragment_directive_close_top_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectiveCloseTopSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // The first null lookup breaks out of this labeled block, so later lookups never run and the
    // code after the block throws.
    missingId: {
      id = ResourceIds.close_top_setting_item;
      View closeTopSettingItem = ViewBindings.findChildViewById(rootView, id);
      if (closeTopSettingItem == null) {
        break missingId;
      }
      // The found view goes to the nested binding's own bind, and that result is kept instead of
      // the view.
      RecycleItemSettingNoImageBinding binding_closeTopSettingItem = RecycleItemSettingNoImageBinding.bind(closeTopSettingItem);

      id = ResourceIds.close_top_icon;
      ImageView closeTopIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeTopIcon == null) {
        break missingId;
      }

      id = ResourceIds.title;
      MyTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.close_top_preview;
      TextureView closeTopPreview = ViewBindings.findChildViewById(rootView, id);
      if (closeTopPreview == null) {
        break missingId;
      }

      id = ResourceIds.close_top_container;
      FrameLayout closeTopContainer = ViewBindings.findChildViewById(rootView, id);
      if (closeTopContainer == null) {
        break missingId;
      }

      // This is reached only when all five lookups succeeded; the cast requires the root to be a
      // LinearLayout, or it throws ClassCastException.
      return new FragmentDirectiveCloseTopSettingBinding((LinearLayout) rootView,
          binding_closeTopSettingItem, closeTopIcon, title, closeTopPreview, closeTopContainer);
    }
    // If close_top_icon is missing, id equals ResourceIds.close_top_icon here, and getResourceName
    // gives its package:type/entry name, ending in id/close_top_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
