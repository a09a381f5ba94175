/*
 * Binds a layout with a ConstraintLayout root and thirteen required children: images, frames, a
 * Group, several LinearLayouts, a RecyclerView and a text view. inflate produces the view tree and
 * passes it to bind. bind looks up each child in a fixed sequence, stops at the first one absent,
 * and throws with that view's resource name. When every lookup succeeds it builds the holder. The
 * constructor stores most views under field names that differ from the ids they were found by.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class OverlayShortcutDebugBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout frameLayout;

  /**
   * Group is a ConstraintLayout helper that sets the visibility of the views it references. Here
   * it is filled from the debugPrompt id like any other child.
   */
  @NonNull
  public final Group group;

  @NonNull
  public final LinearLayout debugTutorial;

  @NonNull
  public final View dividerView;

  @NonNull
  public final LinearLayout leftPanel;

  @NonNull
  public final LinearLayout statusLayout;

  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final LinearLayout actionLayout;

  @NonNull
  public final LinearLayout rightPanel;

  @NonNull
  public final LinearLayout footerLayout;

  /**
   * Filled from the debugList id. A RecyclerView shows nothing until a caller sets an adapter on
   * it.
   */
  @NonNull
  public final RecyclerView shortcutList;

  @NonNull
  public final TextView debugText;

  /**
   * Each argument is stored as given, with no checks. Renamed fields: closeImage goes to
   * imageView, debugFrameLayout to frameLayout, debugPrompt to group, leftBtn to leftPanel,
   * optionBtnLayout to statusLayout, recoverActionLayout to toolbarLayout, redoActionLayout to
   * actionLayout, rightBtn to rightPanel, tutorialContent to footerLayout, debugList to
   * shortcutList, and actionText to debugText. rootView, debugTutorial and dividerView keep their
   * names.
   */
  public OverlayShortcutDebugBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeImage, @NonNull FrameLayout debugFrameLayout,
      @NonNull Group debugPrompt, @NonNull LinearLayout debugTutorial,
      @NonNull View dividerView, @NonNull LinearLayout leftBtn,
      @NonNull LinearLayout optionBtnLayout, @NonNull LinearLayout recoverActionLayout,
      @NonNull LinearLayout redoActionLayout, @NonNull LinearLayout rightBtn,
      @NonNull LinearLayout tutorialContent, @NonNull RecyclerView debugList,
      @NonNull TextView actionText) {
    this.rootView = rootView;
    this.imageView = closeImage;
    this.frameLayout = debugFrameLayout;
    this.group = debugPrompt;
    this.debugTutorial = debugTutorial;
    this.dividerView = dividerView;
    this.leftPanel = leftBtn;
    this.statusLayout = optionBtnLayout;
    this.toolbarLayout = recoverActionLayout;
    this.actionLayout = redoActionLayout;
    this.rightPanel = rightBtn;
    this.footerLayout = tutorialContent;
    this.shortcutList = debugList;
    this.debugText = actionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayShortcutDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayShortcutDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. The root is attached by hand below, so
    // attachToParent set to true requires a non-null parent.
    View root = inflater.inflate(LayoutRes2.overlay_shortcut_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayShortcutDebugBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still set.
    int id;
    // Lookups run in constructor order, and id is overwritten just before each one. When a lookup
    // returns null, id still holds that view's id and every later lookup is skipped. For example,
    // with leftBtn absent the first five lookups succeed, and the message names leftBtn even if
    // later views are also missing.
    missingId: {
      id = ResourceIds.closeImage;
      // The generic result is cast to the declared type on assignment, so a view of another class
      // under this id throws ClassCastException instead of breaking out.
      ImageView closeImage = ViewBindings.findChildViewById(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = ResourceIds.debugFrameLayout;
      FrameLayout debugFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (debugFrameLayout == null) {
        break missingId;
      }

      id = ResourceIds.debugPrompt;
      Group debugPrompt = ViewBindings.findChildViewById(rootView, id);
      if (debugPrompt == null) {
        break missingId;
      }

      id = ResourceIds.debugTutorial;
      LinearLayout debugTutorial = ViewBindings.findChildViewById(rootView, id);
      if (debugTutorial == null) {
        break missingId;
      }

      id = ResourceIds.dividerView;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }

      id = ResourceIds.leftBtn;
      LinearLayout leftBtn = ViewBindings.findChildViewById(rootView, id);
      if (leftBtn == null) {
        break missingId;
      }

      id = ResourceIds.optionBtnLayout;
      LinearLayout optionBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionBtnLayout == null) {
        break missingId;
      }

      id = ResourceIds.recoverActionLayout;
      LinearLayout recoverActionLayout = ViewBindings.findChildViewById(rootView, id);
      if (recoverActionLayout == null) {
        break missingId;
      }

      id = ResourceIds.redoActionLayout;
      LinearLayout redoActionLayout = ViewBindings.findChildViewById(rootView, id);
      if (redoActionLayout == null) {
        break missingId;
      }

      id = ResourceIds.rightBtn;
      LinearLayout rightBtn = ViewBindings.findChildViewById(rootView, id);
      if (rightBtn == null) {
        break missingId;
      }

      id = ResourceIds.tutorialContent;
      LinearLayout tutorialContent = ViewBindings.findChildViewById(rootView, id);
      if (tutorialContent == null) {
        break missingId;
      }

      id = ResourceIds.debugList;
      RecyclerView debugList = ViewBindings.findChildViewById(rootView, id);
      if (debugList == null) {
        break missingId;
      }

      id = ResourceIds.actionText;
      TextView actionText = ViewBindings.findChildViewById(rootView, id);
      if (actionText == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. The root cast throws ClassCastException
      // if the root is not a ConstraintLayout.
      return new OverlayShortcutDebugBinding((ConstraintLayout) rootView, closeImage,
          debugFrameLayout, debugPrompt, debugTutorial, dividerView, leftBtn, optionBtnLayout,
          recoverActionLayout, redoActionLayout, rightBtn, tutorialContent, debugList,
          actionText);
    }
    // getResourceName expands the numeric id into a "package:type/entry" name, so the message ends
    // in something like "id/leftBtn" rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
