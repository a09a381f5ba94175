/*
 * Builds a page from the fragment_base LinearLayout: its action bar gets the title and a back
 * handler, and the subclass's createContentView result is appended after it. onAttach stores the
 * host activity that title lookup and back handling rely on. Header back clicks prefer
 * backClickListener, then a SinglePageActivity's onBackPressed, then finishing the activity.
 */
package com.velsatro.base.fragment;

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

import com.velsatro.base.activity.SinglePageActivity;
import com.velsatro.widget.ActionBar;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import tracking.TrackablePage;

public abstract class BaseFragment extends Fragment implements TrackablePage {
    public Activity activity;
    public String title;
    public ActionBar actionBar;
    public View.OnClickListener backClickListener;
    public boolean fitsSystemWindows;

    public ActionBar getActionBar() {
        return actionBar;
    }

    public Activity getHostActivity() {
        return activity;
    }

    /**
     * Changes title only for a SinglePageActivity host with a nav controller and a current
     * destination; a null or empty label becomes an empty string, otherwise title keeps its
     * previous value.
     */
    public final void updateTitle() {
        if (activity instanceof SinglePageActivity) {
            SinglePageActivity singlePageActivity = (SinglePageActivity) activity;
            if (singlePageActivity.getNavController2() != null) {
                NavDestination destination = singlePageActivity.getNavController2().getCurrentDestination();
                if (destination != null) {
                    title = TextUtils.isEmpty(destination.getLabel()) ? "" : destination.getLabel().toString();
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached with a Context that is
        // not an Activity.
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) inflater.inflate(LayoutRes2.fragment_base, container, false);
        // fitsSystemWindows is read only here, so it must be set before the view is created to
        // take effect.
        root.setFitsSystemWindows(fitsSystemWindows);

        actionBar = root.findViewById(ResourceIds.action_bar);
        updateTitle();
        // When no label was found and title was never assigned, setTitleText is skipped entirely.
        if (title != null) {
            actionBar.setTitleText(title);
        }
        actionBar.setHeaderBackClickListener(this::onHeaderBackClicked);

        root.addView(createContentView(inflater, root, savedInstanceState));
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void onHeaderBackClicked(View view) {
        if (backClickListener != null) {
            backClickListener.onClick(view);
        } else if (activity instanceof SinglePageActivity) {
            ((SinglePageActivity) activity).onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    public abstract View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * Unlike the header button, this ignores backClickListener and goes straight to the host's
     * back handling or finish; with no host attached it does nothing.
     */
    public void goBack() {
        if (activity instanceof SinglePageActivity) {
            ((SinglePageActivity) activity).onBackPressed();
        } else if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public String getTrackerPageName() {
        return this.getClass().getName();
    }
}
