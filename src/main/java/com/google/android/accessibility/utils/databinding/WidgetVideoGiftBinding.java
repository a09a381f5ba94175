/*
 * Keeps a FrameLayout root in a public, mutable field and returns it from getRoot as is; no child
 * views are looked up by ID.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class WidgetVideoGiftBinding implements ViewBinding {
    @NonNull
    public FrameLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public FrameLayout getRoot() {
        return this.rootView;
    }
}
