/*
 * Wraps a ConstraintLayout root with two ImageViews, three TextViews, a MyTextView and a Barrier
 * for one step row. bind looks up seven children under step and shortcut ids, stopping at the
 * first absent one to report it. The constructor then stores them under the role-named fields.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

import com.velsatro.widget.MyTextView;

public final class RecycleItemCustomShortcutStepBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final ImageView appIcon;

  @NonNull
  public final TextView detail;

  @NonNull
  public final MyTextView title;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView index;

  /**
   * Parameters keep the lookup names and are mapped here: firstImage to appIcon, firstText to
   * detail, secondText to duration, secondImage to icon, thirdText to index and descriptionText to
   * title.
   */
  public RecycleItemCustomShortcutStepBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView firstImage, @NonNull TextView firstText, @NonNull TextView secondText,
      @NonNull ImageView secondImage, @NonNull TextView thirdText,
      @NonNull MyTextView descriptionText, @NonNull Barrier barrier) {
    this.rootView = rootView;
    this.appIcon = firstImage;
    this.detail = firstText;
    this.duration = secondText;
    this.icon = secondImage;
    this.index = thirdText;
    this.title = descriptionText;
    this.barrier = barrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecycleItemCustomShortcutStepBinding bind(@NonNull View rootView) {
    // A missing child view leaves the block to report its resource name.
    int id;
    missingId: {
      // Lookups stop at the first null. With stepSecondText and stepBarrier both missing, the
      // message names stepSecondText, the third lookup.
      id = ResourceIds.stepFirstImage;
      ImageView firstImage = ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResourceIds.stepFirstText;
      TextView firstText = ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResourceIds.stepSecondText;
      TextView secondText = ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResourceIds.stepSecondImage;
      ImageView secondImage = ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      // index is bound from shortcutItemText, the same id the shortcut binding uses for its
      // secondText.
      id = ResourceIds.shortcutItemText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResourceIds.stepDescriptionText;
      // title must be a MyTextView; any other view class under this id fails the
      // inferred cast.
      MyTextView descriptionText = ViewBindings.findChildViewById(rootView, id);
      if (descriptionText == null) {
        break missingId;
      }

      id = ResourceIds.stepBarrier;
      // Barrier is a ConstraintHelper view; it is found by id and cast like the others, and a
      // different class under stepBarrier throws ClassCastException.
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      // All seven lookups have succeeded before rootView is cast, so a root that is not a
      // ConstraintLayout fails here with ClassCastException.
      return new RecycleItemCustomShortcutStepBinding((ConstraintLayout) rootView, firstImage,
          firstText, secondText, secondImage, thirdText, descriptionText, barrier);
    }
    // getResourceName formats id as package:type/entry and throws Resources.NotFoundException
    // itself when id names no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
