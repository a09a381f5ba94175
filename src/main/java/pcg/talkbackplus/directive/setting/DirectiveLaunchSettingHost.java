/*
 * Hosts the navigation graph for the launch detail screens, giving it the host layout and the page
 * background color on both the content and the status bar.
 */
package pcg.talkbackplus.directive.setting;

import android.os.Bundle;

import app.resources.ColorRes;
import app.resources.LayoutRes2;
import app.resources.NavigationRes;

import com.velsatro.activity.SinglePageActivity;

public class DirectiveLaunchSettingHost extends SinglePageActivity {
    @Override
    public int getGraphResId() {
        return NavigationRes.directive_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activity_directive_launch_setting_host);
        setContentBackground(getColor(ColorRes.page_background));
        getWindow().setStatusBarColor(getColor(ColorRes.page_background));
    }
}
