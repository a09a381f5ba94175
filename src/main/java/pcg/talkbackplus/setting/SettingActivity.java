/*
 * Hosts the settings screens under the route "/setting/main" and gives its base class a theme and
 * a navigation graph resource. Leaving by back records a tracking click and marks "settings" as
 * the page source in the default shared preferences.
 */
package pcg.talkbackplus.setting;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.alibaba.android.arouter.facade.annotation.Route;

import app.analytics.TrackerManager;
import res.R;
import app.common.base.ScannerBaseActivity;

import java.util.HashMap;

@Route(path = "/setting/main")
public class SettingActivity extends ScannerBaseActivity {
    @Override
    public int getThemeResId() {
        return R.style.SettingTheme;
    }

    @Override
    public int getGraphResId() {
        return R.xml.setting_graph;
    }

    @Override
    public void onBackPressed() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The editor is taken before the back navigation runs, but it is only filled and applied
        // after it.
        super.onBackPressed();
        TrackerManager.trackUiEvent("ScanTracker", "1007", "settings", "click", "back", new HashMap<>());
        editor.putString("page_source", "settings");
        editor.apply();
    }
}
