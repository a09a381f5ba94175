package pcg.talkbackplus.directive.manage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.velsatro.db.model.UserDirective;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.api.ApiClient;
import app.service.ShortcutCatalog;
import app.util.LocalConfigManager;
import backend.BackendServer;

/**
 * My directives: "+" opens the editor, a phrase bound to an app is saved, and the list syncs it to
 * the backend (/instruction/v1); deleting it from the list removes it there too.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDirectivesTest {
    private static final String PHONE = "13800138000";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        ApiClient.getInstance().fetchScannerCheckNo(PHONE).join();
        LocalConfigManager.putString("uid", ApiClient.getInstance().loginPhone(PHONE, server.lastCheckNo(PHONE), "d").join().getUuid());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.MainActivity"));
    }

    @After
    public void tearDown() {
        for (UserDirective d : new ShortcutCatalog(RuntimeEnvironment.getApplication()).getUserDirectives()) {
            new ShortcutCatalog(RuntimeEnvironment.getApplication()).deleteDirectiveByKey(d.key);
        }
        LocalConfigManager.putString("uid", "");
        server.stop();
    }

    @Test
    public void addedDirectiveIsSavedAndSyncedThenDeleted() throws Exception {
        MyDirectiveActivity list = Robolectric.buildActivity(MyDirectiveActivity.class).setup().get();
        list.getToolbar().endContainer.getChildAt(0).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(DirectiveEditActivity.class.getName(), edit.getComponent().getClassName());

        DirectiveEditActivity editor = Robolectric.buildActivity(DirectiveEditActivity.class, edit).setup().get();
        DirectiveEditFragment form = (DirectiveEditFragment) editor.navHostFragment
                .getChildFragmentManager().getPrimaryNavigationFragment();
        form.binding.secondEdit.setText("记一笔");
        form.binding.secondContainer.performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("launch_action_type", 11).putExtra("launch_action_id", "com.example.notes"));
        awaitMain(() -> form.currentState != null);
        form.getActionBar().endContainer.getChildAt(0).performClick();
        awaitMain(editor::isFinishing);

        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        awaitMain(() -> ApiClient.getInstance().fetchInstructionList().join().getData().size() == 1);
        List<UserDirective> stored = new ShortcutCatalog(list).getUserDirectives();
        assertEquals(1, stored.size());
        assertEquals("com.example.notes", stored.get(0).service_id);
        assertEquals(2, list.adapter.getItemCount()); // the directive and the count row

        list.onItemDelete(MyDirectiveActivity.toListItem(stored.get(0)), 0);
        awaitMain(() -> ApiClient.getInstance().fetchInstructionList().join().getData().isEmpty());
    }

    private static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) throw new AssertionError("not done in time");
    }
}
