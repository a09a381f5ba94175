/*
 * Abstract fragment base that wraps each subclass's content in a shared vertical frame with an
 * action bar header. onAttach caches the host activity. onCreateView inflates the frame, applies
 * fitsSystemWindows and takes the title from the current navigation destination label when the
 * host is a SinglePageActivity. It then wires the header back button and appends the view from
 * createContentView. The header back button prefers backClickListener, then
 * SinglePageActivity.onBackPressed, then finishing the activity. Public fields such as
 * fitsSystemWindows, title and backClickListener must be set before onCreateView runs to affect
 * the frame.
 */
package com.velsatro.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDestination;

import com.velsatro.activity.SinglePageActivity;
import com.velsatro.widget.ActionBar;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import tracking.TrackablePage;

public abstract class BaseFragment extends Fragment implements TrackablePage {
    public String title;
    public ActionBar actionBar;
    public Activity activity;
    /**
     * When non-null, replaces the default handling for the header back button only; goBack does
     * not consult it.
     */
    public View.OnClickListener backClickListener;
    public boolean fitsSystemWindows;

    public ActionBar getActionBar() {
        return actionBar;
    }

    public Activity getActivity2() {
        return activity;
    }

    /**
     * container is the root LinearLayout, and onCreateView adds the returned view to it, so the
     * view must not already have a parent.
     */
    public abstract View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState);

    /**
     * Same fallback chain as the header back button, minus backClickListener. It does nothing when
     * no activity is attached.
     */
    public void goBack() {
        if (activity instanceof SinglePageActivity) {
            ((SinglePageActivity) activity).onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Overwrites title only when the host is a SinglePageActivity with a nav controller and a
     * current destination. A null or empty label becomes "", otherwise title keeps its earlier
     * value.
     */
    public final void updateTitle() {
        if (activity instanceof SinglePageActivity && ((SinglePageActivity) activity).getNavController2() != null) {
            NavDestination destination = ((SinglePageActivity) activity).getNavController2().getCurrentDestination();
            if (destination != null) {
                title = TextUtils.isEmpty(destination.getLabel()) ? "" : destination.getLabel().toString();
            }
        }
    }

    private void handleBackClick(View view) {
        if (backClickListener != null) {
            backClickListener.onClick(view);
        } else if (activity instanceof SinglePageActivity) {
            ((SinglePageActivity) activity).onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Requires the context to be an Activity; the cast throws otherwise. The cached reference
        // serves goBack, updateTitle and the back handler.
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout root must be a LinearLayout containing action_bar. attachToRoot is false
        // because the fragment manager attaches the returned view.
        LinearLayout rootView = (LinearLayout) inflater.inflate(LayoutRes2.fragment_base, container, false);
        rootView.setFitsSystemWindows(fitsSystemWindows);
        actionBar = (ActionBar) rootView.findViewById(IdRes2.action_bar);
        // Runs before the null check, so a navigation label replaces any title set earlier. A null
        // title leaves the action bar text untouched.
        updateTitle();
        if (title != null) {
            actionBar.setTitleText(title);
        }
        actionBar.setHeaderBackClickListener(v -> {
            handleBackClick(v);
        });
        View contentView = createContentView(inflater, rootView, savedInstanceState);
        rootView.addView(contentView);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public String getTrackerPageName() {
        // Uses the fully qualified name of the concrete subclass, so each subclass is tracked as
        // its own page.
        return getClass().getName();
    }
}
