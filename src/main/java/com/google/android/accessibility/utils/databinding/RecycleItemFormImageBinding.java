/*
 * Binds a ConstraintLayout that holds two ImageViews. Each is found by ID under the given root,
 * and if either lookup returns null the method throws with the missing view's resource name.
 */
package com.google.android.accessibility.utils.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.resources.IdRes2;

public final class RecycleItemFormImageBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout rootView;
    @NonNull
    public final ImageView firstImage;
    @NonNull
    public final ImageView secondImage;

    public RecycleItemFormImageBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView firstImage, @NonNull ImageView secondImage) {
        this.rootView = rootView;
        this.firstImage = firstImage;
        this.secondImage = secondImage;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    @NonNull
    public static RecycleItemFormImageBinding bind(@NonNull View rootView) {
        // The id variable is reassigned before every lookup, so the error path after the if blocks
        // reports the lookup that failed. For example, it reports secondImageId when only
        // firstImage was found.
        int id = IdRes2.firstImageId;
        ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (firstImage != null) {
            id = IdRes2.secondImageId;
            ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (secondImage != null) {
                // Casting the root assumes a ConstraintLayout root; any other view type fails with
                // ClassCastException before a binding is built.
                return new RecycleItemFormImageBinding((ConstraintLayout) rootView, firstImage, secondImage);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
