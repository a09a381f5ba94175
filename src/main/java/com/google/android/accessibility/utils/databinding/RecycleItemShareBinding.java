/*
 * Stores the root LinearLayout in a public, non-final field that getRoot returns as is, without
 * binding any child views.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class RecycleItemShareBinding implements ViewBinding {
    @NonNull
    public LinearLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
