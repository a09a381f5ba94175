/*
 * The layout's root is a single TextView, kept in a public, mutable field that getRoot returns;
 * there are no child views to bind.
 */
package com.google.android.accessibility.utils.databinding;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class SpinnerRecordStepFormDropDownBinding implements ViewBinding {
    @NonNull
    public TextView rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public TextView getRoot() {
        return this.rootView;
    }
}
