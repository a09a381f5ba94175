/*
 * Binds a LinearLayout that holds a NumberPicker and a TextView. The one-argument inflate
 * delegates with no parent and no attachment. The three-argument form inflates, optionally adds
 * the root to the parent, and then calls bind. bind resolves both children by ID and throws,
 * naming the first one not found.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

public final class WidgetNumberPickerBinding implements ViewBinding {
    @NonNull
    public final NumberPicker picker;
    @NonNull
    public final LinearLayout rootView;
    @NonNull
    public final TextView valueText;

    public WidgetNumberPickerBinding(@NonNull LinearLayout rootView, @NonNull NumberPicker picker, @NonNull TextView valueText) {
        this.rootView = rootView;
        this.picker = picker;
        this.valueText = valueText;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static WidgetNumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflated root's layout_ attributes are not applied until the
        // root is added to some container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetNumberPickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(LayoutRes2.numberPicker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetNumberPickerBinding bind(@NonNull View rootView) {
        // The picker is looked up first, so if both children are missing the error names pickerId.
        int id = IdRes2.pickerId;
        NumberPicker picker = (NumberPicker) ViewBindings.findChildViewById(rootView, id);
        if (picker != null) {
            id = IdRes2.secondaryTextId;
            // A null here leaves id as secondaryTextId, and the error message below uses that
            // resource name.
            TextView valueText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (valueText != null) {
                return new WidgetNumberPickerBinding((LinearLayout) rootView, picker, valueText);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
