/*
 * Binds a group heading row: a ConstraintLayout root holding one text view. bind finds the view
 * and stores it in final fields together with the root.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemVariateGroupBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView text;

    @NonNull
    public static RecycleItemVariateGroupBinding bind(@NonNull View view) {
        int id;
        // The field is named text, but the child is found under ResourceIds.groupTitle. A layout
        // without that id makes bind throw a NullPointerException naming it.
        id = ResourceIds.groupTitle;
        TextView text = ViewBindings.findChildViewById(view, id);
        if (text == null) {
            String resourceName = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        } else {
            // The root cast assumes a ConstraintLayout; any other root type throws
            // ClassCastException.
            return new RecycleItemVariateGroupBinding((ConstraintLayout) view, text);
        }
    }


    public RecycleItemVariateGroupBinding(@NonNull ConstraintLayout rootLayout, @NonNull TextView text) {
        this.rootLayout = rootLayout;
        this.text = text;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
