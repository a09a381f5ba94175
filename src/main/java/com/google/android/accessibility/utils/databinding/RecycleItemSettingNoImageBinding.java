/*
 * Binds a ConstraintLayout settings row with seven required children: title, summary and value
 * texts, a divider, a Switch, a Barrier and an icon ImageView. bind resolves them one by one and
 * builds the binding only when every lookup succeeds. The first missing view ends the chain and is
 * named in a NullPointerException.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;

public final class RecycleItemSettingNoImageBinding implements ViewBinding {
    @NonNull
    public final Barrier barrier;
    @NonNull
    public final View divider;
    @NonNull
    public final ImageView iconImage;
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final TextView summaryText;
    @NonNull
    public final Switch toggle;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView valueText;

    /**
     * The parameter order differs from the field declaration order. Callers pass root, title,
     * divider, toggle, summary, value, barrier and icon, and each is stored in its matching field.
     */
    public RecycleItemSettingNoImageBinding(@NonNull ConstraintLayout rootView, @NonNull TextView titleText, @NonNull View divider, @NonNull Switch toggle, @NonNull TextView summaryText, @NonNull TextView valueText, @NonNull Barrier barrier, @NonNull ImageView iconImage) {
        this.rootView = rootView;
        this.titleText = titleText;
        this.divider = divider;
        this.toggle = toggle;
        this.summaryText = summaryText;
        this.valueText = valueText;
        this.barrier = barrier;
        this.iconImage = iconImage;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static RecycleItemSettingNoImageBinding bind(@NonNull View rootView) {
        // Each nested if guards the next lookup, so searching stops at the first null and later
        // IDs are never looked up. At that point id names the view last tried.
        int id = IdRes2.titleTextId;
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (titleText != null) {
            id = IdRes2.dividerId;
            // The divider is kept as a plain View, so a view of any type with this ID is accepted
            // without a cast.
            View divider = ViewBindings.findChildViewById(rootView, id);
            if (divider != null) {
                id = IdRes2.toggleId;
                Switch toggle = (Switch) ViewBindings.findChildViewById(rootView, id);
                if (toggle != null) {
                    id = IdRes2.summaryTextId;
                    TextView summaryText = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (summaryText != null) {
                        id = IdRes2.valueTextId;
                        TextView valueText = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (valueText != null) {
                            id = IdRes2.barrierId;
                            // Barrier is a ConstraintLayout helper view, so it is found by ID like
                            // the other children and must exist for the row to bind.
                            Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
                            if (barrier != null) {
                                id = IdRes2.iconImageId;
                                ImageView iconImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                if (iconImage != null) {
                                    return new RecycleItemSettingNoImageBinding((ConstraintLayout) rootView, titleText, divider, toggle, summaryText, valueText, barrier, iconImage);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. For example, if titleText, divider and
        // toggle are found but summaryText is not, id is summaryTextId and its resource name is
        // appended to the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
