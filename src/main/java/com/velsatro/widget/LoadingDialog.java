/*
 * Non-cancelable loading dialog that runs its LoadingView while shown and stops it while hidden;
 * on a back press it closes itself and passes the press on to the owning Activity.
 */
package com.velsatro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.resources.IdRes2;
import app.resources.LayoutRes2;
import app.resources.StyleRes;

public class LoadingDialog extends Dialog {

    public Context context;
    public LoadingView loadingView;

    public LoadingDialog(@NonNull Context context) {
        this(context, StyleRes.LoadingDialog);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void onBackPressed() {
        // Because the dialog is not cancelable, the default back handling would not close it. With
        // a live Activity context the dialog is dismissed and the Activity handles the press as
        // well; with any other context nothing happens.
        if (context instanceof Activity) {
            if (!((Activity) context).isDestroyed()) {
                dismiss();
                ((Activity) context).onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.dialog_loading);
        // Found here so that it exists before onStart, which the dialog calls after onCreate.
        loadingView = findViewById(IdRes2.loading_view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onStart() {
        loadingView.startLoading();
    }

    @Override
    public void onStop() {
        // Paired with onStart, so the LoadingView is stopped each time the dialog stops and
        // started again on its next show.
        loadingView.stopLoading();
    }

}
