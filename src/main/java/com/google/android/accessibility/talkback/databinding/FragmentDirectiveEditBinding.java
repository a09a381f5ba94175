/*
 * Gathers the nine child views of the directive edit layout into final fields: two EditText
 * inputs, an ImageView, two LinearLayout containers and four TextView labels. inflate creates the
 * layout unattached, adds it to the parent if asked, then calls bind. bind looks up each ID under
 * the root in a fixed order and either builds the binding or throws, naming the first ID it could
 * not find. Unlike the setting layouts, this binding wraps none of its views in a nested binding.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class FragmentDirectiveEditBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  /**
   * Holds the EditText found under edit_first_edit; most field names drop the edit_ prefix of
   * their IDs, but editIcon keeps it.
   */
  @NonNull
  public final EditText firstEdit;

  @NonNull
  public final ImageView editIcon;

  @NonNull
  public final EditText secondEdit;

  @NonNull
  public final LinearLayout firstContainer;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final LinearLayout secondContainer;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final TextView thirdLabel;

  @NonNull
  public final TextView fourthLabel;

  /**
   * Performs no null checks of its own; bind calls it only after every lookup has returned a view.
   */
  public FragmentDirectiveEditBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editFirstEdit, @NonNull ImageView editIcon,
      @NonNull EditText editSecondEdit, @NonNull LinearLayout editFirstContainer,
      @NonNull TextView editFirstLabel, @NonNull LinearLayout editSecondContainer,
      @NonNull TextView editSecondLabel, @NonNull TextView editThirdLabel,
      @NonNull TextView editFourthLabel) {
    this.rootView = rootView;
    this.firstEdit = editFirstEdit;
    this.editIcon = editIcon;
    this.secondEdit = editSecondEdit;
    this.firstContainer = editFirstContainer;
    this.firstLabel = editFirstLabel;
    this.secondContainer = editSecondContainer;
    this.secondLabel = editSecondLabel;
    this.thirdLabel = editThirdLabel;
    this.fourthLabel = editFourthLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDirectiveEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; when attachToParent is true, addView attaches
    // the view and so needs a non-null parent.
    View root = inflater.inflate(LayoutRes2.fragment_directive_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDirectiveEditBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first so the failure path can name the missing view.
    int id;
    // Leaving this labeled block by break skips all remaining lookups and goes straight to the
    // throw.
    missingId: {
      id = ResourceIds.edit_first_edit;
      EditText editFirstEdit = ViewBindings.findChildViewById(rootView, id);
      if (editFirstEdit == null) {
        break missingId;
      }

      id = ResourceIds.edit_icon;
      ImageView editIcon = ViewBindings.findChildViewById(rootView, id);
      if (editIcon == null) {
        break missingId;
      }

      id = ResourceIds.edit_second_edit;
      EditText editSecondEdit = ViewBindings.findChildViewById(rootView, id);
      if (editSecondEdit == null) {
        break missingId;
      }

      // Because the checks run one by one, several missing views yield one error for the earliest;
      // missing edit_icon and edit_first_label, for example, reports edit_icon only.
      id = ResourceIds.edit_first_container;
      LinearLayout editFirstContainer = ViewBindings.findChildViewById(rootView, id);
      if (editFirstContainer == null) {
        break missingId;
      }

      id = ResourceIds.edit_first_label;
      TextView editFirstLabel = ViewBindings.findChildViewById(rootView, id);
      if (editFirstLabel == null) {
        break missingId;
      }

      id = ResourceIds.edit_second_container;
      LinearLayout editSecondContainer = ViewBindings.findChildViewById(rootView, id);
      if (editSecondContainer == null) {
        break missingId;
      }

      id = ResourceIds.edit_second_label;
      TextView editSecondLabel = ViewBindings.findChildViewById(rootView, id);
      if (editSecondLabel == null) {
        break missingId;
      }

      id = ResourceIds.edit_third_label;
      TextView editThirdLabel = ViewBindings.findChildViewById(rootView, id);
      if (editThirdLabel == null) {
        break missingId;
      }

      id = ResourceIds.edit_fourth_label;
      TextView editFourthLabel = ViewBindings.findChildViewById(rootView, id);
      if (editFourthLabel == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed; otherwise a ClassCastException
      // is thrown after all lookups have passed.
      return new FragmentDirectiveEditBinding((LinearLayout) rootView, editFirstEdit, editIcon,
          editSecondEdit, editFirstContainer, editFirstLabel, editSecondContainer, editSecondLabel,
          editThirdLabel, editFourthLabel);
    }
    // id still holds the ID whose lookup failed, so getResourceName turns it into a
    // package:type/entry name such as one ending in id/edit_third_label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
