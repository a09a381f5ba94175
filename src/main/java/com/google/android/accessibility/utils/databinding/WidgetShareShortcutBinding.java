/*
 * Exposes the root LinearLayout through a public, non-final field, which getRoot returns directly;
 * no child views are found.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class WidgetShareShortcutBinding implements ViewBinding {
    @NonNull
    public LinearLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
