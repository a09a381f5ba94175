/*
 * Shows the detail_page navigation graph in a single-page activity with its toolbar hidden.
 */
package pcg.talkbackplus.setting.shortcut;

import android.os.Bundle;
import android.view.View;

import app.resources.NavigationRes;

import com.velsatro.activity.SinglePageActivity;

public class CustomShortcutDetailActivity extends SinglePageActivity {
  @Override
  public int getGraphResId() {
    return NavigationRes.detail_page;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The toolbar is fetched after super.onCreate and hidden for this page.
    getToolbar().setVisibility(View.GONE);
  }
}
