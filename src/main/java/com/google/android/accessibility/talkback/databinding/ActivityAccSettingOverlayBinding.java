/*
 * Exposes a ConstraintLayout root through ViewBinding; the public, non-final rootView is set by
 * callers, and getRoot returns it, null until set.
 */
package com.google.android.accessibility.talkback.databinding;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ActivityAccSettingOverlayBinding implements ViewBinding {
    @NonNull
    public ConstraintLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
