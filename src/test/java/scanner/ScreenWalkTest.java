package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import app.util.LocalConfigManager;
import backend.BackendServer;
import pcg.talkbackplus.setting.TabHostActivity;

/**
 * The way in from the start, by touch, on a phone of 360 by 740 dp: every control and text that
 * shows has a size and lies on the screen (or in a list that scrolls), and each tap lands on its view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class ScreenWalkTest {
    @Test
    public void walkFromStartByTouch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        BackendServer server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.putBoolean2("introduce_finish", false);
        try {
            Robolectric.buildActivity(LauncherActivity.class).setup();
            IntroduceActivity intro = open(IntroduceActivity.class, next(app));
            tap(intro, intro.agreeButton);
            TabHostActivity tabs = open(TabHostActivity.class, next(app));
            assertEquals(ResourceIds.navigation_dashboard, tabs.navController.getCurrentDestination().getId());
            checkShown(tabs);
            tap(tabs, tabs.customShortcutTab);
            assertEquals(ResourceIds.navigation_custom_shortcut, tabs.navController.getCurrentDestination().getId());
            checkShown(tabs);
            tap(tabs, tabs.aiTab);
            assertEquals(ResourceIds.navigation_ai, tabs.navController.getCurrentDestination().getId());
            checkShown(tabs);
            tap(tabs, tabs.meTab);
            assertEquals(ResourceIds.navigation_my, tabs.navController.getCurrentDestination().getId());
            checkShown(tabs);
            tap(tabs, tabs.findViewById(ResourceIds.userInfoLayout));
            open(Class.forName(next(app).getComponent().getClassName()).asSubclass(Activity.class), null);
            tap(tabs, tabs.skillTab);
            assertEquals(ResourceIds.navigation_dashboard, tabs.navController.getCurrentDestination().getId());
        } finally {
            server.stop();
        }
    }

    static Intent next(Application app) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a tap opens the next screen", intent);
        return intent;
    }

    /** Starts the screen that the app asked for, lays it out and checks what it shows. */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        checkShown(activity);
        return activity;
    }

    /** A tap at the middle of the view, through the window, as a finger gives it. */
    static void tap(Activity activity, View view) {
        checkShown(activity);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        boolean[] reached = new boolean[1];
        view.setOnTouchListener((v, event) -> { reached[0] = true; return false; });
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        view.setOnTouchListener(null);
        ShadowLooper.idleMainLooper();
        assertTrue(name(view) + " is reached by a touch at its middle", reached[0]);
    }

    /** Each shown control and text has a size and, outside a scrolling list, lies on the screen. */
    static void checkShown(Activity activity) {
        View root = activity.getWindow().getDecorView();
        checkShown(root, root, false);
    }

    static void checkShown(View root, View view, boolean scrolls) {
        if (view.getVisibility() != View.VISIBLE) return;
        boolean shows = view.isClickable() && view.hasOnClickListeners()
                || view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (shows) {
            assertTrue(name(view) + " has a size: " + view.getWidth() + "x" + view.getHeight(),
                    view.getWidth() > 0 && view.getHeight() > 0);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(name(view) + " lies on the screen at " + at[0] + "," + at[1], scrolls
                    || at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= root.getWidth()
                    && at[1] + view.getHeight() <= root.getHeight());
        }
        if (view instanceof ViewGroup) {
            boolean inList = scrolls || view instanceof ScrollView || view instanceof NestedScrollView
                    || view instanceof HorizontalScrollView || view instanceof AbsListView
                    || view instanceof RecyclerView || view instanceof ViewPager;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkShown(root, ((ViewGroup) view).getChildAt(i), inList);
            }
        }
    }

    static String name(View view) {
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        return view.getClass().getSimpleName() + " " + id
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "");
    }
}
