/*
 * Binds the views of the overlay calendar add layout, a ConstraintLayout root with thirteen
 * required children, to typed final fields. The two inflate methods inflate that layout and then
 * call bind, which can also be used on a view that already holds it. bind looks each child up by
 * id in a fixed order and throws with the resource name of the first missing one. Otherwise it
 * passes the views to the constructor in that same order.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.widget.SplitWordSelectView;

public final class OverlayCalendarAddBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final TextView dateText;

  /**
   * This field is typed as plain View, as are separatorView and divider2, so bind accepts any view
   * class under these ids.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final TextView reminderText;

  @NonNull
  public final CheckBox allDay;

  @NonNull
  public final RecyclerView eventList;

  @NonNull
  public final View separatorView;

  @NonNull
  public final TextView repeatText;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final ToggleButton repeatToggle;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final SplitWordSelectView wordSelectView;

  /**
   * Several fields differ from the ids they come from: dateText holds date, reminderText holds
   * rem, separatorView holds fr, repeatText holds repeat, timeText holds time and titleText holds
   * title. The other fields match their ids.
   */
  public OverlayCalendarAddBinding(@NonNull ConstraintLayout rootView, @NonNull TextView date,
      @NonNull View divider, @NonNull ConstraintLayout contentLayout, @NonNull TextView rem,
      @NonNull CheckBox allDay, @NonNull RecyclerView eventList, @NonNull View fr,
      @NonNull TextView repeat, @NonNull View divider2, @NonNull TextView time,
      @NonNull ToggleButton repeatToggle, @NonNull TextView title,
      @NonNull SplitWordSelectView wordSelectView) {
    this.rootView = rootView;
    this.dateText = date;
    this.divider = divider;
    this.contentLayout = contentLayout;
    this.reminderText = rem;
    this.allDay = allDay;
    this.eventList = eventList;
    this.separatorView = fr;
    this.repeatText = repeat;
    this.divider2 = divider2;
    this.timeText = time;
    this.repeatToggle = repeatToggle;
    this.titleText = title;
    this.wordSelectView = wordSelectView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayCalendarAddBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attach, the root is returned detached and without parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayCalendarAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params during inflation; attaching is done below through
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(LayoutRes2.overlay_calendar_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayCalendarAddBinding bind(@NonNull View rootView) {
    // Leaves the block at the first view that is missing.
    int id;
    // After a break, id still holds the last id assigned. For example, if allDay is missing, the
    // first four lookups succeed and the message names allDay.
    missingId: {
      id = ResourceIds.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = ResourceIds.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = ResourceIds.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = ResourceIds.rem;
      TextView rem = ViewBindings.findChildViewById(rootView, id);
      if (rem == null) {
        break missingId;
      }

      id = ResourceIds.allDay;
      CheckBox allDay = ViewBindings.findChildViewById(rootView, id);
      if (allDay == null) {
        break missingId;
      }

      id = ResourceIds.event_list;
      RecyclerView eventList = ViewBindings.findChildViewById(rootView, id);
      if (eventList == null) {
        break missingId;
      }

      id = ResourceIds.fr;
      View fr = ViewBindings.findChildViewById(rootView, id);
      if (fr == null) {
        break missingId;
      }

      id = ResourceIds.repeat;
      TextView repeat = ViewBindings.findChildViewById(rootView, id);
      if (repeat == null) {
        break missingId;
      }

      id = ResourceIds.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = ResourceIds.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = ResourceIds.repeatToggle;
      ToggleButton repeatToggle = ViewBindings.findChildViewById(rootView, id);
      if (repeatToggle == null) {
        break missingId;
      }

      id = ResourceIds.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = ResourceIds.word_select_view;
      SplitWordSelectView wordSelectView = ViewBindings.findChildViewById(rootView, id);
      if (wordSelectView == null) {
        break missingId;
      }

      // The cast requires the bound root to be a ConstraintLayout; otherwise ClassCastException is
      // thrown before any field is set.
      return new OverlayCalendarAddBinding((ConstraintLayout) rootView, date, divider,
          contentLayout, rem, allDay, eventList, fr, repeat, divider2, time, repeatToggle, title,
          wordSelectView);
    }
    // Converts the failing id into its resource name for the message; an id unknown to the root's
    // resources would make this call throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
