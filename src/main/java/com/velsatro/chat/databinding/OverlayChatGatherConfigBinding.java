/*
 * Binds the overlay_chat_gather_config layout. inflate builds the tree and passes its root to
 * bind, which finds seven children in a fixed order: an EditText, two LinearLayouts, a FrameLayout
 * and three TextViews. They are packed, with the RelativeLayout root, into one holder whose fields
 * are final. The first child not found stops binding with an exception naming its resource, so a
 * caller gets either every field set or no binding. The frame and first text use the ids
 * overlay_frame and gather_text, which other overlay bindings here also look up in their own
 * layouts.
 */
package com.velsatro.chat.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayChatGatherConfigBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  public OverlayChatGatherConfigBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText editText, @NonNull LinearLayout firstLayout,
      @NonNull LinearLayout secondLayout, @NonNull FrameLayout frameLayout,
      @NonNull TextView firstText, @NonNull TextView secondText, @NonNull TextView thirdText) {
    this.rootView = rootView;
    this.editText = editText;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.frameLayout = frameLayout;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayChatGatherConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: no layout params come from a container, and the root is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayChatGatherConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent is passed only so the inflater can create matching layout params. Attaching is done
    // by hand below, so bind receives this layout's root rather than parent.
    View root = inflater.inflate(LayoutRes2.overlay_chat_gather_config, parent, false);
    // attachToParent true needs a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayChatGatherConfigBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // All seven checks share one exit, and break leaves id at the view that was missing. For
    // example, if the edit text exists but gather_config_first_layout does not, the message names
    // gather_config_first_layout, even if later views are also absent.
    missingId: {
      id = ResourceIds.gather_config_edit;
      EditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = ResourceIds.gather_config_first_layout;
      LinearLayout firstLayout = ViewBindings.findChildViewById(rootView, id);
      if (firstLayout == null) {
        break missingId;
      }

      id = ResourceIds.gather_config_second_layout;
      LinearLayout secondLayout = ViewBindings.findChildViewById(rootView, id);
      if (secondLayout == null) {
        break missingId;
      }

      id = ResourceIds.overlay_frame;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      // gather_text is also the text id in overlay_chat_gather, but the search runs only under
      // this root, so each layout resolves its own view.
      id = ResourceIds.gather_text;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.gather_config_second_text;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.gather_config_third_text;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded. The root cast requires the layout's top
      // element to be a RelativeLayout.
      return new OverlayChatGatherConfigBinding((RelativeLayout) rootView, editText, firstLayout,
          secondLayout, frameLayout, firstText, secondText, thirdText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
