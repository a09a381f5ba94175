/*
 * Hosts the user-center screens in a navigation host, with the action bar bound to the
 * NavController and its back arrow routed through onBackPressed. Activity results are passed on to
 * each child of the primary navigation fragment. onStart stores a start time in the default
 * SharedPreferences, and onStop reads it back to report how long the screen was shown, then
 * removes it.
 */
package com.velsatro.app.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.widget.ActionBar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.analytics.TrackerManager;

import app.resids.LayoutIds;
import app.resids.ViewIds;


/*
 * 用户中心
 */

@Route(path = "/user/center", extras = 1)
public class UserCenterActivity extends AppCompatActivity {

    public NavController navController;
    public ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#F2F2F2"));
        setContentView(LayoutIds.activity_user_center);
        actionBar = findViewById(ViewIds.action_bar);
        navController = Navigation.findNavController(this, ViewIds.nav_host_fragment);
        actionBar.setupActionBarWithNavController(navController);
        ImageView backBtn = actionBar.getBackView();
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this::onBackButtonClicked);
    }

    private void onBackButtonClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded by hand so fragments inside the navigation host receive them; each
        // child gets the same request code, result code and data.
        List<Fragment> fragments = getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        if (intent != null) {
            // A positive fragment extra names the destination the activity was opened for;
            // pressing back there closes the activity instead of popping to other screens.
            int dest = intent.getIntExtra("fragment", 0);
            if (dest > 0) {
                if (navController.getCurrentDestination().getId() == dest) {
                    finish();
                    return;
                }
            }
        }

        // At the user_center_home destination back closes the activity; anywhere else it pops one
        // destination.
        if (navController.getCurrentDestination().getId() == ViewIds.user_center_home) {
            finish();
        } else {
            navController.popBackStack();
        }
    }

    public ActionBar getHeaderBar() {
        return actionBar;
    }


    @Override
    public void onStart() {
        super.onStart();
        // The start time is kept in preferences, not in a field, and onStop reads it back from
        // there.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putLong("user_start_time", Calendar.getInstance().getTimeInMillis());
        editor.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        long startTime = sharedPref.getLong("user_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // Duration is in seconds as a double: start 10000 and end 13500 give 3.5, sent as "3.5";
        // if no start was stored, 0 is read in its place.
        Double duration = ((double) (endTime - startTime)) / 1000;
        Map<String, Object> activityParams = new HashMap<>();
        activityParams.put("start_time", startTime);
        activityParams.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", "user_center", "duration", duration.toString(), activityParams);
        // page_source is set to user_center and the start time is removed, both in the same apply.
        editor.putString("page_source", "user_center");
        editor.remove("user_start_time");
        editor.apply();
    }
}
