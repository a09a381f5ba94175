/*
 * The layout's root is a RelativeLayout, kept in a public, non-final field that getRoot returns
 * directly; no child views are bound.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class WidgetUnlockSwipeBarBinding implements ViewBinding {
    @NonNull
    public RelativeLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
