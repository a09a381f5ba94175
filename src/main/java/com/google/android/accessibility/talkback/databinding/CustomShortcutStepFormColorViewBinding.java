/*
 * Binds custom_shortcut_step_form_color_view: inflate creates the view tree, and bind fetches
 * three TextViews and one plain View by ID around a LinearLayout root. Field names do not follow
 * the IDs: summary_text fills valueText and title_text fills hintText.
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

/**
 * View binding for custom_shortcut_step_form_color_view.xml.
 */
public final class CustomShortcutStepFormColorViewBinding implements ViewBinding {
  @NonNull public final LinearLayout root;

  /**
   * A plain View bound from color_view; nothing in this class sets its colour.
   */
  @NonNull public final View colorView;

  @NonNull public final TextView hintText;

  @NonNull public final TextView nameText;

  @NonNull public final TextView valueText;

  /**
   * Takes the texts in the order name, value, hint, then colorView; all three texts are TextViews,
   * so a swapped argument compiles and the text appears in the wrong view.
   */
  public CustomShortcutStepFormColorViewBinding(@NonNull LinearLayout root,
      @NonNull TextView nameText, @NonNull TextView valueText, @NonNull TextView hintText,
      @NonNull View colorView) {
    this.root = root;
    this.colorView = colorView;
    this.hintText = hintText;
    this.nameText = nameText;
    this.valueText = valueText;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return root;
  }

  @NonNull
  public static CustomShortcutStepFormColorViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomShortcutStepFormColorViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the root below only on request, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(LayoutRes2.custom_shortcut_step_form_color_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomShortcutStepFormColorViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = ResourceIds.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = ResourceIds.summary_text;
      // The summary_text ID feeds valueText, the same ResourceIds constant the app-select binding
      // reads into summaryText.
      TextView valueText = ViewBindings.findChildViewById(rootView, id);
      if (valueText == null) {
        break missingId;
      }

      id = ResourceIds.title_text;
      // title_text is read into hintText.
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = ResourceIds.color_view;
      View colorView = ViewBindings.findChildViewById(rootView, id);
      if (colorView == null) {
        break missingId;
      }

      return new CustomShortcutStepFormColorViewBinding((LinearLayout) rootView, nameText,
          valueText, hintText, colorView);
    }
    // Example: a layout without color_view passes the three text lookups, leaves id at color_view
    // and throws with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
