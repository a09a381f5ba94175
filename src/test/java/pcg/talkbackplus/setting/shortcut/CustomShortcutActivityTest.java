package pcg.talkbackplus.setting.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsatro.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import router.Router;

/** The custom-shortcut page, opened by its route: its list page and the tutorial link. */
@RunWith(RobolectricTestRunner.class)
public class CustomShortcutActivityTest {

    public static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void routeOpensTheShortcutListAndTheTutorial() {
        Application app = RuntimeEnvironment.getApplication();
        Router.getInstance().build("/setting/custom_shortcut").navigation(app);
        Intent open = shadowOf(app).getNextStartedActivity();
        CustomShortcutActivity page = Robolectric.buildActivity(CustomShortcutActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment host = page.getSupportFragmentManager().getPrimaryNavigationFragment();
        assertTrue(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof CustomShortcutFragment);

        findText(page.getWindow().getDecorView(), "查看教程").performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
