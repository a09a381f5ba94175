/*
 * Returns a title row's RelativeLayout from getRoot. rootLayout is public and not final, so its
 * current value is what callers receive.
 */
package com.google.android.accessibility.talkback.databinding;

import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class RecycleItemStepTitleBinding implements ViewBinding {
    @NonNull
    public RelativeLayout rootLayout;

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootLayout;
    }
}
