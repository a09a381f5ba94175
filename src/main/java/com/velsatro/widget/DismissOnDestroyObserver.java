package com.velsatro.widget;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

// Hides the dialog when the observed lifecycle is destroyed.
class DismissOnDestroyObserver implements LifecycleObserver {
    /**
     * Must be set before the lifecycle reaches ON_DESTROY, or onDestroy throws.
     */
    public AppConfirmDialog dialog;
    DismissOnDestroyObserver() {}

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        dialog.hide();
    }
}
