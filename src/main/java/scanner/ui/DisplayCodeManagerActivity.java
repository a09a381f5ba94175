/*
 * Hosts the navigation graph returned by getGraphResId as a single-page screen reached by its
 * route path, with a white toolbar.
 */
package scanner.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import app.resources.PluralsRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.SinglePageActivity;

/**
 * 码管理入口活动
 */
@Route(path = "/setting/display_code")
public class DisplayCodeManagerActivity extends SinglePageActivity {

    @Override
    public int getGraphResId() {
        return PluralsRes.plurals6;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getToolbar().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls see the extras of a relaunch.
        setIntent(intent);
    }

}
