/*
 * Gives typed access to a ConstraintLayout root and four children: a LinearLayout, two
 * RecyclerViews and a MyTextView. Either inflate overload produces the root and passes it to bind.
 * bind looks up the children by id in a fixed order and either constructs the binding or throws
 * with the name of the first id it could not find.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;
import app.resources.StringRes;

import com.velsatro.widget.MyTextView;

public final class FragmentRobotManagerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Field names differ from the ids they come from: linearLayout is found under
   * ResourceIds.btnRobotContain, firstList under btnRobotList, secondList under btnServerList, and
   * btnTitle under btnRobotTitle.
   */
  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final RecyclerView firstList;

  @NonNull
  public final RecyclerView secondList;

  @NonNull
  public final MyTextView btnTitle;

  public FragmentRobotManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout btnRobotContain, @NonNull RecyclerView btnRobotList,
      @NonNull RecyclerView btnServerList, @NonNull MyTextView btnTitle) {
    this.rootView = rootView;
    this.linearLayout = btnRobotContain;
    this.firstList = btnRobotList;
    this.secondList = btnServerList;
    this.btnTitle = btnTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false). With no parent, the root gets no layout parameters
   * generated from a parent and is not attached anywhere.
   */
  @NonNull
  public static FragmentRobotManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent for addView. The layout is inflated with attach
   * false and added afterwards, so the returned view is the layout root that bind expects.
   */
  @NonNull
  public static FragmentRobotManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(StringRes.fragmentRobotManager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRobotManagerBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its id.
    int id;
    // Any break jumps past the return to the exception, leaving id at the failed lookup. For
    // example, if the list under btnServerList is missing, the lookup stops there and reports that
    // id, and btnRobotTitle is never checked.
    missingId: {
      id = ResourceIds.btnRobotContain;
      LinearLayout btnRobotContain = ViewBindings.findChildViewById(rootView, id);
      if (btnRobotContain == null) {
        break missingId;
      }

      id = ResourceIds.btnRobotList;
      RecyclerView btnRobotList = ViewBindings.findChildViewById(rootView, id);
      if (btnRobotList == null) {
        break missingId;
      }

      id = ResourceIds.btnServerList;
      RecyclerView btnServerList = ViewBindings.findChildViewById(rootView, id);
      if (btnServerList == null) {
        break missingId;
      }

      id = ResourceIds.btnRobotTitle;
      MyTextView btnTitle = ViewBindings.findChildViewById(rootView, id);
      if (btnTitle == null) {
        break missingId;
      }

      return new FragmentRobotManagerBinding((ConstraintLayout) rootView, btnRobotContain,
          btnRobotList, btnServerList, btnTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
