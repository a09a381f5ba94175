/*
 * Hosts the directive editing screen as a single-page activity. Its navigation graph supplies the
 * pages, the toolbar is hidden, and the content background and status bar are white. Back presses
 * go to the editing fragment when it is the page on screen.
 */
package pcg.talkbackplus.directive.manage;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.resources.LayoutRes2;
import app.resources.NavigationRes;

import com.velsatro.activity.SinglePageActivity;

public class DirectiveEditActivity extends SinglePageActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activity_single_page_no_content);
        getToolbar().setVisibility(View.GONE);
        setContentBackground(Color.WHITE);
        getWindow().setStatusBarColor(Color.WHITE);
    }

    @Override
    public int getGraphResId() {
        return NavigationRes.directive_edit_graph;
    }

    @Override
    public void onBackPressed() {
        // The nav host's primary navigation fragment is the page currently shown. When that page
        // is the editor, super.onBackPressed is skipped, so whether the screen closes is left to
        // cancelEdit.
        Fragment fragment = getNavHostFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        if (fragment instanceof DirectiveEditFragment) {
            // 尝试退出
            ((DirectiveEditFragment) fragment).cancelEdit();
        } else {
            super.onBackPressed();
        }
    }
}
