/*
 * Binds a list row whose root is a FrameLayout wrapping a ConstraintLayout content area with a
 * title, subtitle, icon and divider. bind resolves all five children in a fixed order and builds
 * the holder only once every one is present; otherwise it throws, naming the first absent id. The
 * fields are final, so one instance stays tied to one inflated row.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemRobotListItemBinding implements ViewBinding {
    @NonNull
    public final FrameLayout rootLayout;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final TextView title;

    @NonNull
    public final View divider;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public static RecycleItemRobotListItemBinding bind(@NonNull View view) {
        // id always holds the most recent lookup, which is why the shared throw below reports the
        // right child. If contentLayout, title and divider are found but icon is not, the message
        // names ResourceIds.icon, and subtitle is never searched.
        int id;
        id = ResourceIds.contentLayout;
        ConstraintLayout contentLayout = ViewBindings.findChildViewById(view, id);
        if (contentLayout != null) {
            id = ResourceIds.title;
            TextView title = ViewBindings.findChildViewById(view, id);
            if (title != null) {
                id = ResourceIds.divider;
                View divider = ViewBindings.findChildViewById(view, id);
                if (divider != null) {
                    id = ResourceIds.icon;
                    ImageView icon = ViewBindings.findChildViewById(view, id);
                    if (icon != null) {
                        id = ResourceIds.subtitle;
                        TextView subtitle = ViewBindings.findChildViewById(view, id);
                        if (subtitle != null) {
                            // The root cast assumes the row's outer view is a FrameLayout; any
                            // other root type fails here with ClassCastException.
                            return new RecycleItemRobotListItemBinding((FrameLayout) view,contentLayout,title,divider,icon,subtitle);
                        }
                    }
                }
            }
        }

        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }


    public RecycleItemRobotListItemBinding(@NonNull FrameLayout rootLayout, @NonNull ConstraintLayout contentLayout, @NonNull TextView title,
            @NonNull View divider, @NonNull ImageView icon, @NonNull TextView subtitle) {
        this.rootLayout = rootLayout;
        this.contentLayout = contentLayout;
        this.title = title;
        this.divider = divider;
        this.icon = icon;
        this.subtitle = subtitle;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootLayout;
    }
}
