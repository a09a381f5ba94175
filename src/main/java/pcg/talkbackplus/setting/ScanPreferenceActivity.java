/*
 * Hosts the scan preference navigation graph with the toolbar hidden and a white background. It
 * creates the activity-scoped view model its fragments share and starts loading, so the groups are
 * posted when those fragments observe them.
 */
package pcg.talkbackplus.setting;

import android.os.Bundle;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import res.R;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.SinglePageActivity;

@Route(path = "/setting/scan_preference")
public class ScanPreferenceActivity extends SinglePageActivity {

    public ScanPreferenceViewModel viewModel;

    @Override
    public int getGraphResId() {
        return R.xml.scan_preference_nav_graph;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getToolbar().setVisibility(View.GONE);
        getWindow().getDecorView().setBackgroundResource(R.color.white);

        viewModel = new ViewModelProvider(this).get(ScanPreferenceViewModel.class);

        viewModel.loadPreferences();
    }
}
