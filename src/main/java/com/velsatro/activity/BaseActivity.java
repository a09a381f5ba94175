/*
 * Base screen that places each subclass layout under a shared action bar. In onCreate it creates a
 * page tracker, a loading dialog and a main-thread Handler. setContentView inserts the subclass
 * content into the container below the bar and wires the bar's back view to onBackPressed, which
 * finishes the screen. showLoading and hideLoading can be called from any thread and forward to
 * the main thread. onDestroy dismisses and drops the dialog, after which both calls do nothing.
 */
package com.velsatro.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.velsatro.model.ShareContent;
import com.velsatro.widget.ActionBar;
import com.velsatro.widget.LoadingDialog;
import com.velsatro.widget.PageTracker;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import tracking.TrackablePage;

public abstract class BaseActivity extends AppCompatActivity implements TrackablePage {

    public ActionBar actionBar;
    public View contentView;
    public ShareContent pageModel;
    public PageTracker tracker;
    public LoadingDialog loadingDialog;
    public Handler handler;

    /**
     * Read once, when onCreate builds the tracker. setPageName updates both this field and any
     * tracker that already exists.
     */
    public String trackerName = "base";
    /** The FileProvider authority that this page's shared files go out under. */
    public String authority;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from locking portrait is swallowed so the screen still opens.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignored) {
        }
        // Dispatches to the override below, which loads the base frame and finds the bar and the
        // content container.
        setContentView(LayoutRes2.activity_base);
        tracker = new PageTracker(this, trackerName);
        loadingDialog = new LoadingDialog(this);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * A non-base layout is added into the existing frame without reloading it, so this relies on
     * onCreate having set activity_base first. Called earlier, the bar is not found and wiring the
     * back view throws.
     */
    @Override
    public void setContentView(int layoutResId) {
        if (layoutResId == LayoutRes2.activity_base) {
            super.setContentView(LayoutRes2.activity_base);
        }
        actionBar = findViewById(IdRes2.action_bar);
        contentView = findViewById(IdRes2.content_container);
        if (layoutResId != LayoutRes2.activity_base) {
            LayoutInflater inflater = getLayoutInflater();
            View childView = inflater.inflate(layoutResId, null, false);
            // A MATCH_CONSTRAINT height, with the top tied to the bar and the bottom to the
            // parent, makes the child fill the space below the bar.
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
            params.topToBottom = IdRes2.action_bar;
            params.bottomToBottom = ConstraintSet.PARENT_ID;
            ((ViewGroup) contentView).addView(childView, params);
        }
        getToolbar().getBackView().setOnClickListener(this::onBackClickLayout);
    }

    @Override
    public void setContentView(View view) {
        // Unlike the int overload, this always reloads the base frame before adding the view,
        // which replaces whatever content was there.
        super.setContentView(LayoutRes2.activity_base);
        actionBar = findViewById(IdRes2.action_bar);
        contentView = findViewById(IdRes2.content_container);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
        params.topToBottom = IdRes2.action_bar;
        params.bottomToBottom = ConstraintSet.PARENT_ID;
        ((ViewGroup) contentView).addView(view, params);
        getToolbar().getBackView().setOnClickListener(this::onBackClickView);
    }

    private void onBackClickView(View view) {
        onBackPressed();
    }

    private void onBackClickLayout(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Setting it to null turns later showLoading and hideLoading calls, and runnables
            // already posted, into no-ops.
            loadingDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public ActionBar getToolbar() {
        return actionBar;
    }

    public View getContentView() {
        return contentView;
    }

    // 同时设置工具栏标题
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Needs actionBar found by setContentView; otherwise getToolbar returns null here.
        getToolbar().setTitleText(title);
    }

    public void setContentBackground(int color) {
        if (contentView != null) {
            contentView.setBackgroundColor(color);
        }
    }

    public void setPageModel(ShareContent pageModel) {
        this.pageModel = pageModel;
    }

    public void applyPageModel() {
        if (pageModel != null) {
            tracker.applyModel(contentView, pageModel);
        }
    }

    public void setPageName(String pageName) {
        trackerName = pageName;
        if (tracker != null) {
            tracker.setPageName(pageName);
        }
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    private void showLoadingNow() {
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    private void dismissLoadingNow() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showLoading() {
        if (loadingDialog != null) {
            // Shows the dialog directly on the main thread. From any other thread the call is
            // posted to the main-looper handler, and the posted method checks the dialog again
            // because onDestroy may have cleared it by then.
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                loadingDialog.show();
            } else {
                handler.post(this::showLoadingNow);
            }
        }
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
                loadingDialog.dismiss();
            } else {
                handler.post(this::dismissLoadingNow);
            }
        }
    }

    @Override
    public String getTrackerPageName() {
        return this.getClass().getName();
    }
}
