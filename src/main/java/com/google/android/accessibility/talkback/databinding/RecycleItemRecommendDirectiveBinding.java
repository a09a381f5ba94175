/*
 * Wraps a row whose root is a ConstraintLayout holding an icon image and a text view, so callers
 * reach both children through final fields. Callers pass an already inflated row to bind, which
 * looks up each child and builds the holder, and getRoot hands back the row itself.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemRecommendDirectiveBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView text;

    @NonNull
    public static RecycleItemRecommendDirectiveBinding bind(@NonNull View view) {
        // id is reused for each lookup, so after a failed check it names the missing child. For
        // example, with icon found but text absent, it holds ResourceIds.text when the throw runs.
        int id;
        id = ResourceIds.icon;
        ImageView icon = ViewBindings.findChildViewById(view, id);
        if (icon != null) {
            id = ResourceIds.text;
            TextView text = ViewBindings.findChildViewById(view, id);
            if (text != null) {
                return new RecycleItemRecommendDirectiveBinding((ConstraintLayout) view,icon,text);
            }
        }

        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }


    public RecycleItemRecommendDirectiveBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageView icon, @NonNull TextView text) {
        this.rootLayout = rootLayout;
        this.icon = icon;
        this.text = text;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
