/*
 * Binds a header row: a ConstraintLayout root with one text view. bind finds the child and keeps
 * it in final fields, so callers can set the header text without repeating the lookup.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemRobotListGroupBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView text;

    @NonNull
    public static RecycleItemRobotListGroupBinding bind(@NonNull View view) {
        int id;
        id = ResourceIds.text;
        TextView text = ViewBindings.findChildViewById(view, id);
        // Null here means the row has no child with ResourceIds.text. The exception message
        // carries that id's resource name, and getResourceName itself throws if the resources do
        // not know the id.
        if (text == null) {
            String resourceName = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        } else {
            return new RecycleItemRobotListGroupBinding((ConstraintLayout) view, text);
        }
    }


    public RecycleItemRobotListGroupBinding(@NonNull ConstraintLayout rootLayout, @NonNull TextView text) {
        this.rootLayout = rootLayout;
        this.text = text;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
