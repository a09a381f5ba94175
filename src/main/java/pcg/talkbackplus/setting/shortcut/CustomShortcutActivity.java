/*
 * Hosts the custom shortcut navigation graph and adds a toolbar text button that opens the process
 * guide page and logs a click event. onCreate releases any existing AccessibilityGuideController
 * before building a new one bound to this activity. onDestroy releases it and clears the field, so
 * the getter returns null before creation and after destruction.
 */
package pcg.talkbackplus.setting.shortcut;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.resources.NavigationRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.SinglePageActivity;
import com.velsatro.activity.WebViewActivity;

import guide.AccessibilityGuideController;

import java.util.HashMap;

import app.util.DeviceUtils;

import app.analytics.TrackerManager;

/** 个性化快捷页，提供自定义快捷功能的入口 */
@Route(path = "/setting/custom_shortcut")
public class CustomShortcutActivity extends SinglePageActivity {

  /** 快捷帮助类 */
  public AccessibilityGuideController shortcutHelper;

  /**
   * 获取快捷帮助类
   *
   * @return 快捷帮助类
   */
  public AccessibilityGuideController getShortcutHelper() {
    // Returns null before onCreate has run and after onDestroy.
    return shortcutHelper;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 销毁原有快捷帮助类
    if (shortcutHelper != null) {
      shortcutHelper.release();
    }
    // 初始化快捷帮助类
    shortcutHelper = new AccessibilityGuideController(this, this);
    // The tutorial button is built in code, with 15dp horizontal and 9dp vertical padding
    // converted to pixels for the current display.
    TextView rightTextView = new TextView(this);
    rightTextView.setText("查看教程");
    rightTextView.setPadding(
        DeviceUtils.dpToPx(this, 15),
        DeviceUtils.dpToPx(this, 9),
        DeviceUtils.dpToPx(this, 15),
        DeviceUtils.dpToPx(this, 9));
    rightTextView.setTextColor(Color.BLACK);
    // The view is added to the end container first, and that container is then made visible.
    getToolbar().addEndView(rightTextView);
    getToolbar().showEndContainer();
    // A static method reference is used; it takes the context from the tapped view, not from a
    // stored activity field.
    rightTextView.setOnClickListener(CustomShortcutActivity::openTutorial);
  }

  /**
   * 打开教程
   *
   * @param view 按钮
   */
  public static void openTutorial(View view) {
    WebViewActivity.startProcessGuide(view.getContext());
    // The event is logged after the guide page has been launched, with empty strings for the
    // unused fields and an empty map.
    TrackerManager.trackUiEvent(
        "ScanTracker",
        "02010841",
        "",
        "click",
        "",
        new HashMap<>()
        );
  }

  @Override
  public void onDestroy() {
    // The null check and the reset to null keep a second onDestroy from releasing the controller
    // twice.
    if (shortcutHelper != null) {
      shortcutHelper.release();
      shortcutHelper = null;
    }
    // The controller is released before the base class tears the activity down.
    super.onDestroy();
  }

  @Override
  public int getGraphResId() {
    return NavigationRes.setting_custom_shortcut;
  }
}
