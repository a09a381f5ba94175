/*
 * Inflates or binds a ConstraintLayout that wraps one RecyclerView. inflate builds the view tree,
 * optionally attaches it, and then hands the root to bind. bind looks up the RecyclerView by ID
 * and throws if it is missing.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public final class WidgetFormImageManageBinding implements ViewBinding {
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final ConstraintLayout rootView;

    public WidgetFormImageManageBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.recyclerView = recyclerView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static WidgetFormImageManageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToParent false lets the parent supply layout params. It also
        // returns the inflated root itself rather than the parent, which bind needs.
        View root = inflater.inflate(LayoutRes2.formImageManage, parent, false);
        if (attachToParent) {
            // The parent must be non-null when attachToParent is true, or this call throws a
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetFormImageManageBinding bind(@NonNull View rootView) {
        int id = IdRes2.recyclerViewId;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (recyclerView != null) {
            return new WidgetFormImageManageBinding((ConstraintLayout) rootView, recyclerView);
        }
        // Only a null lookup reaches here, so id is always recyclerViewId.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
