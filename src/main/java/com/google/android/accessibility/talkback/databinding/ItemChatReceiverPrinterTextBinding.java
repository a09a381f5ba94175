/*
 * Gives typed access to a LinearLayout root and eight children: three ImageViews, three
 * RelativeLayouts, a StreamPrinterView and a TextView. Either inflate overload produces the root
 * and passes it to bind. bind resolves each child by id in declaration order and either calls the
 * constructor or throws with the name of the first id it could not find. Unlike the
 * ConstraintLayout roots elsewhere in the package, this root must be a LinearLayout for bind's
 * cast to succeed.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.StreamPrinterView;

public final class ItemChatReceiverPrinterTextBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind obtains it by casting, so the layout's top view must be a
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final ImageView btnIconMeta;

  @NonNull
  public final ImageView btnIconReceiver;

  @NonNull
  public final ImageView btnNamePrinter;

  @NonNull
  public final RelativeLayout btnRootLayer1;

  @NonNull
  public final RelativeLayout btnRootLayer2;

  @NonNull
  public final RelativeLayout btnRootLayer3;

  /**
   * Unlike the three RelativeLayout layers, this one is typed StreamPrinterView, so the view under
   * ResourceIds.btnRootLayer4 must be of that class, or the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final StreamPrinterView btnRootLayer4;

  @NonNull
  public final TextView btnRootTimes;

  /**
   * Stores references unchecked; bind calls it only after every lookup has produced a non-null
   * view.
   */
  public ItemChatReceiverPrinterTextBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnIconMeta, @NonNull ImageView btnIconReceiver,
      @NonNull ImageView btnNamePrinter, @NonNull RelativeLayout btnRootLayer1,
      @NonNull RelativeLayout btnRootLayer2, @NonNull RelativeLayout btnRootLayer3,
      @NonNull StreamPrinterView btnRootLayer4, @NonNull TextView btnRootTimes) {
    this.rootView = rootView;
    this.btnIconMeta = btnIconMeta;
    this.btnIconReceiver = btnIconReceiver;
    this.btnNamePrinter = btnNamePrinter;
    this.btnRootLayer1 = btnRootLayer1;
    this.btnRootLayer2 = btnRootLayer2;
    this.btnRootLayer3 = btnRootLayer3;
    this.btnRootLayer4 = btnRootLayer4;
    this.btnRootTimes = btnRootTimes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): there is no parent, so no parent-generated layout
   * parameters are applied to the root and nothing is attached.
   */
  @NonNull
  public static ItemChatReceiverPrinterTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent fails at addView. The layout is inflated
   * unattached and then added, so the View passed to bind is the layout root rather than the
   * parent.
   */
  @NonNull
  public static ItemChatReceiverPrinterTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(StringRes.itemChatReceiverPrinterText, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatReceiverPrinterTextBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Any failed lookup breaks out here, with id still holding that lookup. A child of the wrong
    // class never reaches its null check, because the typed assignment throws ClassCastException
    // first.
    missingId: {
      id = ResourceIds.btnIconMeta;
      ImageView btnIconMeta = ViewBindings.findChildViewById(rootView, id);
      if (btnIconMeta == null) {
        break missingId;
      }

      id = ResourceIds.btnIconReceiver;
      ImageView btnIconReceiver = ViewBindings.findChildViewById(rootView, id);
      if (btnIconReceiver == null) {
        break missingId;
      }

      id = ResourceIds.btnNamePrinter;
      ImageView btnNamePrinter = ViewBindings.findChildViewById(rootView, id);
      if (btnNamePrinter == null) {
        break missingId;
      }

      id = ResourceIds.btnRootLayer1;
      RelativeLayout btnRootLayer1 = ViewBindings.findChildViewById(rootView, id);
      if (btnRootLayer1 == null) {
        break missingId;
      }

      id = ResourceIds.btnRootLayer2;
      RelativeLayout btnRootLayer2 = ViewBindings.findChildViewById(rootView, id);
      if (btnRootLayer2 == null) {
        break missingId;
      }

      id = ResourceIds.btnRootLayer3;
      RelativeLayout btnRootLayer3 = ViewBindings.findChildViewById(rootView, id);
      if (btnRootLayer3 == null) {
        break missingId;
      }

      id = ResourceIds.btnRootLayer4;
      StreamPrinterView btnRootLayer4 = ViewBindings.findChildViewById(rootView, id);
      if (btnRootLayer4 == null) {
        break missingId;
      }

      id = ResourceIds.btnRootTimes;
      TextView btnRootTimes = ViewBindings.findChildViewById(rootView, id);
      if (btnRootTimes == null) {
        break missingId;
      }

      return new ItemChatReceiverPrinterTextBinding((LinearLayout) rootView, btnIconMeta,
          btnIconReceiver, btnNamePrinter, btnRootLayer1, btnRootLayer2, btnRootLayer3,
          btnRootLayer4, btnRootTimes);
    }
    // The message ends with the package:type/entry name of whichever id broke out of the block. If
    // that id is not a known resource, getResourceName throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
