/*
 * Binds a selectable setting row held in a ConstraintLayout: title, summary, state and value
 * texts, an icon, a divider, a radio button, an inner content layout and a LinearLayout of
 * options. bind resolves the nine children one after another and passes them to the constructor
 * only when none is missing. The first absent child ends binding with an exception naming its id.
 * The final fields then give callers direct access without further searches.
 */
package com.google.android.accessibility.talkback.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.ResourceIds;

public final class RecycleItemVariateBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootLayout;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final View divider;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final ConstraintLayout contentLayout;

    @NonNull
    public final LinearLayout optionsLayout;

    @NonNull
    public final RadioButton radioButton;

    @NonNull
    public final TextView summaryText;

    @NonNull
    public final TextView stateText;

    @NonNull
    public final TextView valueText;

    @NonNull
    public static RecycleItemVariateBinding bind(@NonNull View view) {
        int id;
        // Several fields use ids with names different from their own. titleText comes from
        // ResourceIds.nameText, divider from separator, and contentLayout from itemLayout.
        // Renaming ids in the layout must follow these pairs, not the field names.
        id = ResourceIds.nameText;
        TextView titleText = ViewBindings.findChildViewById(view, id);
        if (titleText != null) {
            id = ResourceIds.separator;
            View divider = ViewBindings.findChildViewById(view, id);
            if (divider != null) {
                id = ResourceIds.icon;
                ImageView icon = ViewBindings.findChildViewById(view, id);
                if (icon != null) {
                    id = ResourceIds.itemLayout;
                    ConstraintLayout contentLayout = ViewBindings.findChildViewById(view, id);
                    if (contentLayout != null) {
                        id = ResourceIds.optionsLayout;
                        LinearLayout optionsLayout = ViewBindings.findChildViewById(view, id);
                        if (optionsLayout != null) {
                            id = ResourceIds.radioButton;
                            RadioButton radioButton = ViewBindings.findChildViewById(view, id);
                            if (radioButton != null) {
                                id = ResourceIds.summaryText;
                                TextView summaryText = ViewBindings.findChildViewById(view, id);
                                if (summaryText != null) {
                                    // Lookup order decides which id the error names. If every
                                    // child up to summaryText is present but stateText is absent,
                                    // id holds ResourceIds.stateText when control falls out to the
                                    // throw, and valueText is not searched.
                                    id = ResourceIds.stateText;
                                    TextView stateText = ViewBindings.findChildViewById(view, id);
                                    if (stateText != null) {
                                        id = ResourceIds.valueText;
                                        TextView valueText = ViewBindings.findChildViewById(view, id);
                                        if (valueText != null) {
                                            // Reached only when all nine children are non-null.
                                            // The root itself is cast to ConstraintLayout, which
                                            // throws ClassCastException for any other root type.
                                            return new RecycleItemVariateBinding((ConstraintLayout) view,titleText,divider,icon,contentLayout,optionsLayout,radioButton,summaryText,stateText,valueText);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every failed check falls through to here with id still set to the missing child, so one
        // message path serves all nine lookups.
        String resourceName = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }


    public RecycleItemVariateBinding(@NonNull ConstraintLayout rootLayout, @NonNull TextView titleText, @NonNull View divider,
                                      @NonNull ImageView icon, @NonNull ConstraintLayout contentLayout, @NonNull LinearLayout optionsLayout, @NonNull RadioButton radioButton,
                                      @NonNull TextView summaryText, @NonNull TextView stateText, @NonNull TextView valueText) {
        this.rootLayout = rootLayout;
        this.titleText = titleText;
        this.divider = divider;
        this.icon = icon;
        this.contentLayout = contentLayout;
        this.optionsLayout = optionsLayout;
        this.radioButton = radioButton;
        this.summaryText = summaryText;
        this.stateText = stateText;
        this.valueText = valueText;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootLayout;
    }
}
