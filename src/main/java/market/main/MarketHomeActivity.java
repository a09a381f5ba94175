/*
 * Hosts the market home navigation graph on a single-page activity and hides the inherited toolbar
 * once the base activity's onCreate has run.
 */
package market.main;

import android.os.Bundle;
import android.view.View;

import app.resources.PluralsRes;

import com.velsatro.activity.SinglePageActivity;

public class MarketHomeActivity extends SinglePageActivity {
    @Override
    public int getGraphResId() {
        return PluralsRes.marketHome;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setVisibility(View.GONE);
    }
}
