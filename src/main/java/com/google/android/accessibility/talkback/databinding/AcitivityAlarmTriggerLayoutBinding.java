/*
 * Exposes a LinearLayout root through ViewBinding; callers assign the public, non-final rootView
 * directly, and getRoot returns it, null until assigned.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class AcitivityAlarmTriggerLayoutBinding implements ViewBinding {
    @NonNull
    public LinearLayout rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
