package pcg.talkbackplus.setting.variate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.accessibility.talkback.databinding.OverlayVariateManageBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Robolectric;
import pcg.talkbackplus.setting.shortcut.CustomShortcutActivity;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;

/** The global variables: the list as the custom-shortcut page opens it, a new variable made in the form. */
@RunWith(RobolectricTestRunner.class)
public class VariateOverlaysTest {

    @After
    public void tearDown() {
        ComponentManager.finishAllOverlays();
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void newVariableIsSavedAndListed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); // the overlays' permission check
        AssistantService.sInstance = null; // the main process, with no accessibility service running (earlier tests leave one)
        Activity page = Robolectric.buildActivity(CustomShortcutActivity.class).setup().get(); // the fragment's activity
        ComponentManager.startOverlayIntent(page, new Intent(app, VariateManageOverlay.class).putExtra("scope", 1));
        ShadowLooper.idleMainLooper();
        VariateManageOverlay manage = (VariateManageOverlay) ComponentManager.getCurrentOverlay();
        OverlayVariateManageBinding.bind(manage.getDecor()).firstLabel.performClick();
        ShadowLooper.idleMainLooper();

        VariateFormOverlay form = (VariateFormOverlay) ComponentManager.getCurrentOverlay();
        find(form.mOverlayVariateFormBinding.getRoot(), EditText.class, null).setText("count");
        form.mOverlayVariateFormBinding.bodyText.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(manage, ComponentManager.getCurrentOverlay());
        RecyclerView list = OverlayVariateManageBinding.bind(manage.getDecor()).itemList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertTrue(find(list, TextView.class, "count") != null);
    }
}
