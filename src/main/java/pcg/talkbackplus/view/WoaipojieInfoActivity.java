/*
 * Shows a fixed information screen: it loads its layout, then makes the toolbar visible with a
 * light background and a fixed title.
 */
package pcg.talkbackplus.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.velsatro.activity.BaseActivity;

import app.resources.LayoutRes2;

public class WoaipojieInfoActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes2.woaipojieInfo);
        getToolbar().setVisibility(View.VISIBLE);
        // A six-digit #RRGGBB string has no alpha part, so parseColor returns a fully opaque
        // color.
        getToolbar().setBackgroundColor(Color.parseColor("#F7F8F7"));
        getToolbar().setTitleText("拍拍助手吾爱破解专用");
    }
}
