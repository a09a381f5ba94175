/*
 * Binds the views of the market shortcut submit layout to typed final fields so callers can reach
 * them without repeated lookups. Both inflate methods inflate the layout and end in bind, and bind
 * can also be called on a view that already holds the layout. bind looks up twenty-one child views
 * by resource id in a fixed order. It throws with the resource name of the first one it cannot
 * find; otherwise it hands every view to the constructor, and the resulting object never changes.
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

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.EditTextView;

public final class MarketShortcutSubmitLayoutBinding implements ViewBinding {
  @NonNull
  public final RelativeLayout rootView;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final LinearLayout footerLayout;

  @NonNull
  public final TextView urlText;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final TextView actionText;

  @NonNull
  public final TextView descriptionText;

  @NonNull
  public final TextView descLabel;

  @NonNull
  public final TextView descCount;

  @NonNull
  public final ImageView badgeImage;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final RelativeLayout itemsLayout;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final TextView nameCount;

  @NonNull
  public final EditTextView urlInput;

  @NonNull
  public final EditTextView nameInput;

  @NonNull
  public final EditTextView keywordInput;

  @NonNull
  public final TextView stepsLabel;

  @NonNull
  public final TextView tagsLabel;

  @NonNull
  public final EditTextView searchInput;

  @NonNull
  public final TextView sourceText;

  @NonNull
  public final TextView iconLabelText;

  /**
   * Most fields take a parameter with a different name: summaryText gets appNameText, footerLayout
   * gets bottomBar, urlText gets cancelText, nameText gets categoryText, actionText gets
   * confirmText and descriptionText gets contentText. Likewise badgeImage gets backIcon, iconImage
   * gets shortcutIcon and itemsLayout gets headerLayout. Through bind, each field holds the view
   * found under its parameter's id, so read a field by that id, not by its own name.
   */
  public MarketShortcutSubmitLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView appNameText, @NonNull LinearLayout bottomBar, @NonNull TextView cancelText,
      @NonNull TextView categoryText, @NonNull TextView confirmText, @NonNull TextView contentText,
      @NonNull TextView descLabel, @NonNull TextView descCount, @NonNull ImageView backIcon,
      @NonNull ImageView shortcutIcon, @NonNull RelativeLayout headerLayout,
      @NonNull TextView nameLabel, @NonNull TextView nameCount, @NonNull EditTextView nameInput,
      @NonNull EditTextView descInput, @NonNull EditTextView stepsInput,
      @NonNull TextView stepsLabel, @NonNull TextView tagsLabel, @NonNull EditTextView tagsInput,
      @NonNull TextView submitText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.summaryText = appNameText;
    this.footerLayout = bottomBar;
    this.urlText = cancelText;
    this.nameText = categoryText;
    this.actionText = confirmText;
    this.descriptionText = contentText;
    this.descLabel = descLabel;
    this.descCount = descCount;
    this.badgeImage = backIcon;
    this.iconImage = shortcutIcon;
    this.itemsLayout = headerLayout;
    this.nameLabel = nameLabel;
    this.nameCount = nameCount;
    // The three input fields are shifted by one: urlInput gets the name_input view, nameInput gets
    // the desc_input view and keywordInput gets the steps_input view.
    this.urlInput = nameInput;
    this.nameInput = descInput;
    this.keywordInput = stepsInput;
    this.stepsLabel = stepsLabel;
    this.tagsLabel = tagsLabel;
    // searchInput holds the tags_input view, sourceText the submit_text view and iconLabelText the
    // title_text view.
    this.searchInput = tagsInput;
    this.sourceText = submitText;
    this.iconLabelText = titleText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // This is the object bind received and cast, so it is the view the caller passed in or the one
    // inflate produced.
    return rootView;
  }

  @NonNull
  public static MarketShortcutSubmitLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root comes back detached and without layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MarketShortcutSubmitLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, so the parent only supplies layout params and
    // the attach happens below through addView. When attachToParent is true, parent must therefore
    // not be null.
    View root = inflater.inflate(LayoutRes2.market_shortcut_submit_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Both inflate paths end here, so a layout that lacks any required id fails with bind's
    // exception.
    return bind(root);
  }

  @NonNull
  public static MarketShortcutSubmitLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block at the first view that is missing.
    int id;
    // id is assigned before each lookup, so after a break it holds the id that came back null. For
    // example, if desc_label is absent, the first six lookups succeed, the seventh breaks out and
    // the message names desc_label.
    missingId: {
      id = ResourceIds.app_name_text;
      TextView appNameText = ViewBindings.findChildViewById(rootView, id);
      if (appNameText == null) {
        break missingId;
      }

      id = ResourceIds.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = ResourceIds.cancel_text;
      TextView cancelText = ViewBindings.findChildViewById(rootView, id);
      if (cancelText == null) {
        break missingId;
      }

      id = ResourceIds.category_text;
      TextView categoryText = ViewBindings.findChildViewById(rootView, id);
      if (categoryText == null) {
        break missingId;
      }

      id = ResourceIds.confirm_text;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      id = ResourceIds.content_text;
      TextView contentText = ViewBindings.findChildViewById(rootView, id);
      if (contentText == null) {
        break missingId;
      }

      id = ResourceIds.desc_label;
      TextView descLabel = ViewBindings.findChildViewById(rootView, id);
      if (descLabel == null) {
        break missingId;
      }

      id = ResourceIds.desc_count;
      TextView descCount = ViewBindings.findChildViewById(rootView, id);
      if (descCount == null) {
        break missingId;
      }

      id = ResourceIds.back_icon;
      ImageView backIcon = ViewBindings.findChildViewById(rootView, id);
      if (backIcon == null) {
        break missingId;
      }

      id = ResourceIds.shortcut_icon;
      ImageView shortcutIcon = ViewBindings.findChildViewById(rootView, id);
      if (shortcutIcon == null) {
        break missingId;
      }

      id = ResourceIds.header_layout;
      RelativeLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = ResourceIds.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = ResourceIds.name_count;
      TextView nameCount = ViewBindings.findChildViewById(rootView, id);
      if (nameCount == null) {
        break missingId;
      }

      id = ResourceIds.name_input;
      EditTextView nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = ResourceIds.desc_input;
      EditTextView descInput = ViewBindings.findChildViewById(rootView, id);
      if (descInput == null) {
        break missingId;
      }

      id = ResourceIds.steps_input;
      EditTextView stepsInput = ViewBindings.findChildViewById(rootView, id);
      if (stepsInput == null) {
        break missingId;
      }

      id = ResourceIds.steps_label;
      TextView stepsLabel = ViewBindings.findChildViewById(rootView, id);
      if (stepsLabel == null) {
        break missingId;
      }

      id = ResourceIds.tags_label;
      TextView tagsLabel = ViewBindings.findChildViewById(rootView, id);
      if (tagsLabel == null) {
        break missingId;
      }

      id = ResourceIds.tags_input;
      EditTextView tagsInput = ViewBindings.findChildViewById(rootView, id);
      if (tagsInput == null) {
        break missingId;
      }

      id = ResourceIds.submit_text;
      TextView submitText = ViewBindings.findChildViewById(rootView, id);
      if (submitText == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all twenty-one views exist. The cast makes a root that is not a
      // RelativeLayout fail with ClassCastException, and the arguments go in lookup order, which
      // is also the constructor's parameter order.
      return new MarketShortcutSubmitLayoutBinding((RelativeLayout) rootView, appNameText,
          bottomBar, cancelText, categoryText, confirmText, contentText, descLabel, descCount,
          backIcon, shortcutIcon, headerLayout, nameLabel, nameCount, nameInput, descInput,
          stepsInput, stepsLabel, tagsLabel, tagsInput, submitText, titleText);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message; an id
    // unknown to these resources makes this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
