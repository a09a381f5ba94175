/*
 * Holds the single text view of a row whose root is a RelativeLayout. bind finds the child, and
 * the constructor keeps both references for later use.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemReportBinding implements ViewBinding {
    @NonNull
    public final RelativeLayout rootLayout;

    @NonNull
    public final TextView text;

    @NonNull
    public static RecycleItemReportBinding bind(@NonNull View view) {
        int id;
        // The field is named text but is found under ResourceIds.subtitle, so a layout change must
        // keep that id.
        id = ResourceIds.subtitle;
        TextView text = ViewBindings.findChildViewById(view, id);
        // A missing child ends binding with a NullPointerException whose message names that id's
        // resource.
        if (text == null) {
            String resourceName = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        } else {
            return new RecycleItemReportBinding((RelativeLayout) view, text);
        }
    }


    public RecycleItemReportBinding(@NonNull RelativeLayout rootLayout, @NonNull TextView text) {
        this.rootLayout = rootLayout;
        this.text = text;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootLayout;
    }
}
