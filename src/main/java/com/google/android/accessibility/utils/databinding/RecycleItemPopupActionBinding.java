/*
 * Holds the root LinearLayout of a layout in a public, non-final field and returns it from getRoot
 * unchanged; no child views are bound.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class RecycleItemPopupActionBinding implements ViewBinding {
    @NonNull
    public LinearLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
