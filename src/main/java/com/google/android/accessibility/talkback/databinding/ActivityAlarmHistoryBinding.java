/*
 * Binds a history screen layout rooted in a ConstraintLayout with two required children, a
 * RecyclerView and a TextView; inflate builds it from LayoutRes2.activityAlarmHistory and
 * delegates to bind.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

public final class ActivityAlarmHistoryBinding implements ViewBinding {
    @NonNull
    public final RecyclerView historyList;
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final TextView emptyText;

    public ActivityAlarmHistoryBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView historyList,
            @NonNull TextView emptyText) {
        this.rootView = rootView;
        this.historyList = historyList;
        this.emptyText = emptyText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static ActivityAlarmHistoryBinding bind(@NonNull View view) {
        // historyList is looked up first, so when both children are missing the exception names
        // historyList's id and emptyText is never looked up.
        int viewId = ResourceIds.historyList;
        RecyclerView historyList = (RecyclerView) ViewBindings.findChildViewById(view, viewId);
        if (historyList != null) {
            viewId = ResourceIds.emptyText;
            TextView emptyText = (TextView) ViewBindings.findChildViewById(view, viewId);
            if (emptyText != null) {
                // The root is cast to ConstraintLayout only after both lookups succeed; another
                // root type throws ClassCastException here.
                return new ActivityAlarmHistoryBinding((ConstraintLayout) view, historyList, emptyText);
            }
        }
        // viewId holds the id of the lookup that returned null; getResourceName turns it into the
        // name used in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(
                view.getResources().getResourceName(viewId)));
    }

    @NonNull
    public static ActivityAlarmHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAlarmHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates with attach set to false and adds the root to parent afterwards, which requires
        // a non-null parent when attachToParent is true.
        View root = inflater.inflate(LayoutRes2.activityAlarmHistory, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
