/*
 * Routed host activity for "/setting/launch_manage" that shows the launch-manage navigation graph
 * with a white toolbar.
 */
package scanner.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import app.resources.NavigationRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.SinglePageActivity;

@Route(path = "/setting/launch_manage")
public class LaunchManageActivity extends SinglePageActivity {

    @Override
    public int getGraphResId() {
        // The orientation is set here, while the graph id is being supplied.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        return NavigationRes.launch_manage_graph;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setBackgroundColor(0xffffffff);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest extras rather
        // than the ones the activity was launched with.
        setIntent(intent);
    }
}
