package pcg.talkbackplus.setting.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.DialogOverlay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.db.AppDatabaseHelper;
import app.service.ShortcutManager3;
import router.Router;

/** The custom-shortcut page, opened by its route: its list page, the tutorial link, and a process file exported and imported back. */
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

    /** The page as its route opens it, and its list page. */
    private static Fragment openList() {
        Application app = RuntimeEnvironment.getApplication();
        Router.getInstance().build("/setting/custom_shortcut").navigation(app);
        Intent open = shadowOf(app).getNextStartedActivity();
        CustomShortcutActivity page = Robolectric.buildActivity(CustomShortcutActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment host = page.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void routeOpensTheShortcutListAndTheTutorial() {
        Fragment list = openList();
        assertTrue(list instanceof CustomShortcutFragment);

        findText(list.getActivity().getWindow().getDecorView(), "查看教程").performClick();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(WebViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anExportedShortcutIsImportedBackThroughTheImportDialog() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "导入导出";
        shortcut.shortcut_type = 512;
        shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1}],"
                + "\"pageRecordList\":[{\"_id\":1,\"shortcutType\":1,\"schema\":\"demo://orders\"}]}";
        shortcut.step_count = 1;
        shortcut.status = 2; // named, as a finished recording
        long id = new ShortcutManager3(app).insertCustomShortcut(shortcut);
        ShortcutManager3.getShortcutDir(app, id).mkdirs(); // its recording's folder
        CustomShortcutFragment list = (CustomShortcutFragment) openList();

        exportThenImport(list, app);
        assertEquals(2, new ShortcutManager3(app).findCustomShortcutsByName("导入导出").size());
    }

    /** Taps the list's export button, then its import button, and imports the written file from the dialog. */
    private static void exportThenImport(CustomShortcutFragment list, Application app) {
        list.binding.titleText.performClick(); // export: the process file is written to the local process folder
        list.binding.firstLabel.performClick(); // import: the dialog lists that file
        ShadowLooper.idleMainLooper();
        ProcessImportDialog dialog = (ProcessImportDialog) DialogOverlay.overlays.get(DialogOverlay.overlays.size() - 1).get();
        View row = findText(dialog, ShortcutManager3.getLocalProcessDir(app).list()[0]);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        dialog.subtitleView.performClick();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void freshDatabase() {
        AppDatabaseHelper.userDatabase = null; // the next test's application has its own database
    }

    @Test
    public void importAfterADeleteStillAddsTheShortcut() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShortcutManager3 manager = new ShortcutManager3(app);
        for (String alias : new String[]{"已删除", "导入导出"}) {
            CustomShortcut shortcut = new CustomShortcut();
            shortcut.alias = alias;
            shortcut.shortcut_type = 512;
            shortcut.shortcut_data = "{\"type\":512,\"graph\":[{\"index\":0,\"dataId\":1}],"
                    + "\"pageRecordList\":[{\"_id\":1,\"shortcutType\":1,\"schema\":\"demo://orders\"}]}";
            shortcut.step_count = 1;
            shortcut.status = 2;
            ShortcutManager3.getShortcutDir(app, manager.insertCustomShortcut(shortcut)).mkdirs();
        }
        manager.deleteShortcutData(manager.findCustomShortcutsByName("已删除").get(0).id); // ids 1 and 2, now only 2 left
        CustomShortcutFragment list = (CustomShortcutFragment) openList();

        exportThenImport(list, app);
        assertEquals(2, manager.findCustomShortcutsByName("导入导出").size());
    }
}
