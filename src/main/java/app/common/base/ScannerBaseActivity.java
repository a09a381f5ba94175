package app.common.base;

import android.graphics.Rect;
import android.os.Bundle;

import com.velsatro.activity.SinglePageActivity;

/**
 * Base of the scanner's single-page screens (written from SettingActivity and the SettingFragment it
 * hosts): the theme the subclass names, the safe area its pages keep clear, and sharing a page.
 */
public abstract class ScannerBaseActivity extends SinglePageActivity {

    public abstract int getThemeResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);
    }

    /** Pads the page's content so that nothing lies under the system bars or a cutout. */
    public void setSafeArea(Rect safeArea) {
        getContentView().setPadding(safeArea.left, safeArea.top, safeArea.right, safeArea.bottom);
    }

    /** Shares the page under the given name, as the "me" tab's share does. */
    public void navigateTo(String pageName) {
        setPageName(pageName);
        applyPageModel();
    }
}
