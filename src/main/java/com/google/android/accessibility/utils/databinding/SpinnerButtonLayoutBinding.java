/*
 * Holds the layout's ConstraintLayout root in a public, non-final field that getRoot returns
 * directly; this binding looks up no child views.
 */
package com.google.android.accessibility.utils.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class SpinnerButtonLayoutBinding implements ViewBinding {
    @NonNull
    public ConstraintLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
