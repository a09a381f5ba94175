/*
 * Holds a WebView root in a public, mutable field that getRoot returns directly; no child views
 * are looked up.
 */
package com.google.android.accessibility.utils.databinding;

import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class WebActivityBinding implements ViewBinding {
    @NonNull
    public WebView rootView;

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public WebView getRoot() {
        return this.rootView;
    }
}
