/*
 * Hosts a Navigation graph inside the base screen frame, with an optional destination extra that
 * picks the first or next screen. onCreate loads the nav host layout, links the action bar to the
 * NavController and, when the subclass gives a graph id, inflates and sets the graph. onNewIntent
 * navigates to a requested destination and stores the intent. onBackPressed reads that stored
 * intent so it can close the screen from the destination that opened it. Tracker names come from
 * the first fragment in the nav host when one exists.
 */
package com.velsatro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.NavInflater;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;

import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.util.List;

import tracking.TrackablePage;

public abstract class SinglePageActivity extends BaseActivity {
    public NavHostFragment navHostFragment;
    public NavController navController;
    public final String pageName = "SinglePageActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through BaseActivity's int overload, which adds this layout below the action bar
        // instead of replacing the frame.
        setContentView(LayoutRes2.activity_single_page);
        // The nav host must be in activity_single_page; otherwise this lookup returns null and the
        // next line throws.
        navHostFragment = (NavHostFragment) getSupportFragmentManager()
                .findFragmentById(IdRes2.nav_host_fragment);
        navController = navHostFragment.getNavController();
        actionBar.setupActionBarWithNavController(navController);
        // 设置跳转路由
        if (getGraphResId() > 0) {
            NavInflater navInflater = navController.getNavInflater();
            NavGraph navGraph = navInflater.inflate(getGraphResId());
            Intent intent = getIntent();
            if (intent != null) {
                int destID = intent.getIntExtra("destination", 0);
                if (destID > 0) {
                    // Has to happen before setGraph, because the start destination is used when
                    // the graph is set. A missing or 0 extra keeps the graph's own start.
                    navGraph.setStartDestination(destID);
                }
            }
            navController.setGraph(navGraph);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes onBackPressed compare against the newest destination
        // extra.
        setIntent(intent);
        if (intent != null) {
            int destID = intent.getIntExtra("destination", 0);
            if (destID > 0) {
                getNavController2().navigate(destID);
            }
        }
    }

    @Override
    public String getTrackerPageName() {
        String trackerPageName = super.getTrackerPageName();
        // Lookup order: the name from a TrackablePage fragment, then a tracker_page argument, then
        // the current destination's class name. The activity class name is used when no
        // destination is set.
        if (navController.getCurrentDestination() == null) {
            return trackerPageName;
        }
        List<Fragment> allFragment = navHostFragment.getChildFragmentManager().getFragments();
        if (allFragment.size() > 0) {
            Fragment fragment = allFragment.get(0);
            if (fragment instanceof TrackablePage) {
                trackerPageName = ((TrackablePage) fragment).getTrackerPageName();
            } else {
                Bundle b = fragment.getArguments();
                if (b != null && b.containsKey("tracker_page")) {
                    trackerPageName = b.getString("tracker_page");
                } else {
                    trackerPageName = null;
                }
                if (TextUtils.isEmpty(trackerPageName)) {
                    trackerPageName = getCurrentDestinationClassName();
                }
            }
        }
        return trackerPageName;
    }

    public String getCurrentDestinationClassName() {
        try {
            // A destination that is not a FragmentNavigator.Destination fails the cast, and the
            // catch falls back to the activity class name.
            return ((FragmentNavigator.Destination) navController.getCurrentDestination()).getClassName();
        } catch (Exception e) {
            return super.getTrackerPageName();
        }
    }

    @Override
    public void onBackPressed() {
        if (navController.getCurrentDestination() == null) {
            finish();
        } else {
            boolean needQuite = false;
            Intent intent = getIntent();
            if (intent != null) {
                int destID = intent.getIntExtra("destination", 0);
                // Example: started with destination D, pressing back on D finishes the screen
                // instead of popping to the graph start. From a later destination E, back pops to
                // D.
                if (destID > 0 && navController.getCurrentDestination().getId() == destID) {
                    needQuite = true;
                }
            }
            // 包含触发本页启动的跳转
            if (needQuite || !navController.popBackStack()) {
                finish();
            }
        }
    }

    public abstract int getGraphResId();

    public NavHostFragment getNavHostFragment() {
        return navHostFragment;
    }

    public NavController getNavController2() {
        return navController;
    }
}
