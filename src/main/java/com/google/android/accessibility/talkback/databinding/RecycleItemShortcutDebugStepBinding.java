/*
 * Binds a debug-step row: a ConstraintLayout root with start and end icons, title, subtitle and
 * detail texts, and a LinearLayout for the step content. bind looks up the six children in field
 * order and stops at the first absent one; only a complete set reaches the constructor. Every
 * field is final, so a holder describes one inflated row for its whole life.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemShortcutDebugStepBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final ImageView startIcon;

    @NonNull
    public final ImageView endIcon;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TextView detailText;

    @NonNull
    public final LinearLayout stepLayout;

    @NonNull
    public static RecycleItemShortcutDebugStepBinding bind(@NonNull View view) {
        // The single id variable carries the last requested child id out of the nested checks. If
        // startIcon, endIcon and titleText resolve but subtitleText does not, the throw below
        // names ResourceIds.subtitleText, and neither detailText nor stepLayout is searched.
        int id;
        id = ResourceIds.startIcon;
        ImageView startIcon = ViewBindings.findChildViewById(view, id);
        if (startIcon != null) {
            id = ResourceIds.endIcon;
            ImageView endIcon = ViewBindings.findChildViewById(view, id);
            if (endIcon != null) {
                id = ResourceIds.titleText;
                TextView titleText = ViewBindings.findChildViewById(view, id);
                if (titleText != null) {
                    id = ResourceIds.subtitleText;
                    TextView subtitleText = ViewBindings.findChildViewById(view, id);
                    if (subtitleText != null) {
                        id = ResourceIds.detailText;
                        TextView detailText = ViewBindings.findChildViewById(view, id);
                        if (detailText != null) {
                            id = ResourceIds.stepLayout;
                            LinearLayout stepLayout = ViewBindings.findChildViewById(view, id);
                            if (stepLayout != null) {
                                // The root is cast to ConstraintLayout only after all lookups
                                // succeed, so a wrong root type shows up as ClassCastException
                                // only when every child exists.
                                return new RecycleItemShortcutDebugStepBinding((ConstraintLayout) view,startIcon,endIcon,titleText,subtitleText,detailText,stepLayout);
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. The message joins the fixed prefix with the
        // resource name of that id.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }


    public RecycleItemShortcutDebugStepBinding(@NonNull ConstraintLayout rootLayout, @NonNull ImageView startIcon, @NonNull ImageView endIcon,
            @NonNull TextView titleText, @NonNull TextView subtitleText, @NonNull TextView detailText, @NonNull LinearLayout stepLayout) {
        this.rootLayout = rootLayout;
        this.startIcon = startIcon;
        this.endIcon = endIcon;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.detailText = detailText;
        this.stepLayout = stepLayout;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
