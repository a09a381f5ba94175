package pcg.talkbackplus.setting.shortcut;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velsatro.db.model.CustomShortcut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.resources.ResourceIds;
import app.service.ShortcutManager3;

/** The detail page of one of my shortcuts, opened as the list opens it: shows it and runs it. */
@RunWith(RobolectricTestRunner.class)
public class CustomShortcutDetailTest {

    @Test
    public void detailShowsTheShortcutAndRunsIt() {
        Application app = RuntimeEnvironment.getApplication();
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "打开订单";
        // a recorded graph of one step, which opens a page by its link
        shortcut.shortcut_type = 512;
        shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1}],"
                + "\"pageRecordList\":[{\"_id\":1,\"shortcutType\":1,\"schema\":\"demo://orders\"}]}";
        shortcut.step_count = 1;
        long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);

        Intent open = new Intent(app, CustomShortcutDetailActivity.class).putExtra("id", id)
                .putExtra("tab_id", ResourceIds.TAB_CREATED);
        CustomShortcutDetailActivity page = Robolectric.buildActivity(CustomShortcutDetailActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        CustomShortcutDetailFragment detail = (CustomShortcutDetailFragment) page.getSupportFragmentManager()
                .getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
        assertEquals("打开订单", detail.binding.titleText.getText().toString());
        assertEquals("共1个步骤", detail.binding.stepCountText.getText().toString());
        assertEquals(2, detail.binding.stepList.getAdapter().getItemCount()); // the step and the end

        detail.binding.runButton.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("demo://orders", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
