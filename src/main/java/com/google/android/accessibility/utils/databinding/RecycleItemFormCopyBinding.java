/*
 * Binds a LinearLayout row that holds two TextViews. Each child is looked up by ID under the given
 * root, and the method fails at once if one is absent, so callers get typed fields instead of
 * repeated lookups.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;

public final class RecycleItemFormCopyBinding implements ViewBinding {
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView primaryText;
    @NonNull
    public final TextView secondaryText;

    public RecycleItemFormCopyBinding(@NonNull LinearLayout rootView, @NonNull TextView primaryText, @NonNull TextView secondaryText) {
        this.rootView = rootView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static RecycleItemFormCopyBinding bind(@NonNull View rootView) {
        // Lookups run in order, and id is overwritten before each one, so on failure it still
        // holds the ID that was not found. For example, a found primaryText with a missing
        // secondaryText reports secondaryTextId.
        int id = IdRes2.primaryTextId;
        TextView primaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (primaryText != null) {
            id = IdRes2.secondaryTextId;
            TextView secondaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryText != null) {
                // The root is cast without a check, so a root that is not a LinearLayout throws
                // ClassCastException here.
                return new RecycleItemFormCopyBinding((LinearLayout) rootView, primaryText, secondaryText);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
