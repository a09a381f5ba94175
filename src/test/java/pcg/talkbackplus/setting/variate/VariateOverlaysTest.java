package pcg.talkbackplus.setting.variate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.accessibility.talkback.databinding.OverlayVariateManageBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemVariateBinding;
import com.velsatro.widget.DialogOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Robolectric;
import pcg.talkbackplus.setting.shortcut.CustomShortcutActivity;

import app.inputs.TextVariateField;
import app.model.StringVariate;
import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;

/** The global variables: the list as the custom-shortcut page opens it, a new variable made in the form, opened and deleted from its row. */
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
    public void newVariableIsListedOpensAndDeletes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); // the overlays' permission check
        AssistantService.sInstance = null; // the main process, with no accessibility service running (earlier tests leave one)
        Activity page = Robolectric.buildActivity(CustomShortcutActivity.class).setup().get(); // the fragment's activity
        VariateManageOverlay manage = addCountVariable(app, page);

        assertEquals(manage, ComponentManager.getCurrentOverlay());
        RecyclerView list = OverlayVariateManageBinding.bind(manage.getDecor()).itemList;
        TextView name = find(list, TextView.class, "count");
        assertTrue(name.isShown());

        // a tap on the row's text opens the variable
        View row = list.findContainingItemView(name);
        touch(list, row.getWidth() / 4, row.getTop() + row.getHeight() / 2, 0);
        assertTrue(ComponentManager.getCurrentOverlay() instanceof VariateDetailOverlay);
        ComponentManager.getCurrentOverlay().finish();
        ShadowLooper.idleMainLooper();

        // swiped left, the row shows its options; their delete asks, then removes the variable
        touch(list, row.getWidth() - 10, row.getTop() + row.getHeight() / 2, 200);
        View options = RecycleItemVariateBinding.bind(row).optionsLayout;
        assertTrue(options.getLeft() + options.getTranslationX() < row.getWidth());
        touch(list, row.getWidth() - options.getWidth() / 2, row.getTop() + row.getHeight() / 2, 0);
        DialogOverlay.overlays.get(DialogOverlay.overlays.size() - 1).get().subtitleView.performClick(); // its right button
        ShadowLooper.idleMainLooper();
        assertTrue(find(manage.getDecor(), TextView.class, "暂无全局变量").isShown());
    }

    @Test
    public void pickerIgnoresATapOnAVariableOfAnotherType() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AssistantService.sInstance = null;
        Activity page = Robolectric.buildActivity(CustomShortcutActivity.class).setup().get();
        VariateManageOverlay manage = addCountVariable(app, page);
        manage.finish();
        ShadowLooper.idleMainLooper();
        VariateManageViewModel variates = new VariateManageViewModel(app);
        int type = variates.getGlobalVariates().get(0).getType();

        // a step's picker asks for any other type: the row is dimmed and a tap picks nothing
        ComponentManager.startOverlayIntent(page, new Intent(app, VariateManageOverlay.class).putExtra("scope", 1)
                .putExtra("select_mode", 1).putExtra("select_variate_type", 31 & ~type));
        ShadowLooper.idleMainLooper();
        VariateManageOverlay picker = (VariateManageOverlay) ComponentManager.getCurrentOverlay();
        RecyclerView list = OverlayVariateManageBinding.bind(picker.getDecor()).itemList;
        View row = list.findContainingItemView(find(list, TextView.class, "count"));
        touch(list, row.getWidth() / 4, row.getTop() + row.getHeight() / 2, 0);
        assertEquals(picker, ComponentManager.getCurrentOverlay());
        variates.deleteVariate(variates.getGlobalVariates().get(0)); // the database outlives the test
    }

    @Test
    public void textPanelBuildsBeforeAModelIsSet() {
        TextVariateField panel = new TextVariateField(RuntimeEnvironment.getApplication(), 1);
        assertTrue(panel.buildExtraViews().size() > 0);
        assertTrue(panel.getVariateModel() instanceof StringVariate);
    }

    /** Opens the variable list from the page, taps its add button and saves a variable named "count". */
    private static VariateManageOverlay addCountVariable(Application app, Activity page) {
        ComponentManager.startOverlayIntent(page, new Intent(app, VariateManageOverlay.class).putExtra("scope", 1));
        ShadowLooper.idleMainLooper();
        VariateManageOverlay manage = (VariateManageOverlay) ComponentManager.getCurrentOverlay();
        OverlayVariateManageBinding.bind(manage.getDecor()).firstLabel.performClick();
        ShadowLooper.idleMainLooper();
        VariateFormOverlay form = (VariateFormOverlay) ComponentManager.getCurrentOverlay();
        find(form.mOverlayVariateFormBinding.getRoot(), EditText.class, null).setText("count");
        form.mOverlayVariateFormBinding.bodyText.performClick();
        ShadowLooper.idleMainLooper();
        return manage;
    }

    /** A finger on the list: down at (x, y), moved dx to the left (0 for a tap), up. */
    private static void touch(RecyclerView list, float x, float y, float dx) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4 && dx != 0; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - dx * i / 4, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - dx, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
