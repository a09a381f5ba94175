/*
 * Binds a ConstraintLayout root that holds a single LoadingView, found by ID. If that view is
 * absent, it throws a NullPointerException naming the ID.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velsatro.widget.LoadingView;

import app.resources.IdRes2;

public final class WidgetDialogLoadingBinding implements ViewBinding {
    @NonNull
    public final LoadingView loadingView;
    @NonNull
    public final ConstraintLayout rootView;

    public WidgetDialogLoadingBinding(@NonNull ConstraintLayout rootView, @NonNull LoadingView loadingView) {
        this.rootView = rootView;
        this.loadingView = loadingView;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static WidgetDialogLoadingBinding bind(@NonNull View rootView) {
        int id = IdRes2.loadingViewId;
        // The cast relies on the layout, so a view of another type with this ID throws
        // ClassCastException instead of the missing-view error.
        LoadingView loadingView = (LoadingView) ViewBindings.findChildViewById(rootView, id);
        if (loadingView != null) {
            return new WidgetDialogLoadingBinding((ConstraintLayout) rootView, loadingView);
        }
        // Reached only when the lookup returns null, so id is always loadingViewId here and its
        // resource name forms the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
