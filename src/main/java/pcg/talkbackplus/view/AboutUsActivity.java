package pcg.talkbackplus.view;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.velsatro.activity.BaseActivity;

/**
 * The about page of the "me" tab: hosts VersionCodeFragment, which names the page through
 * setActionBarTitle.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new VersionCodeFragment()).commit();
        }
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }
}
