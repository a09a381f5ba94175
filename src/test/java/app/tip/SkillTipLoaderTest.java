package app.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.view.View;

import app.service.ConfigStore;
import app.util.LocalConfigManager;
import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.widget.DialogOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import pcg.talkbackplus.setting.TabHostActivity;

/** Tips and dialogs queue: with messages pending, the tab screen queues the server's message tips. */
@RunWith(RobolectricTestRunner.class)
public class SkillTipLoaderTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        JsonObject data = JsonParser.parseString("{\"messages\":[{\"title\":\"Welcome\",\"content\":\"<b>new skills</b>\","
                + "\"buttons\":\"[{\\\"text\\\":\\\"OK\\\",\\\"link\\\":\\\"\\\",\\\"type\\\":\\\"positive\\\"}]\"}]}").getAsJsonObject();
        server = new BackendServer(0, 60_000L, data, null);
        server.start();
        server.pointSettings(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPendingServerMessageIsShownOnceAndClosedByItsButton() throws Exception {
        LocalConfigManager.setPolicyAgreed(true);
        ConfigStore config = new ConfigStore(app);
        config.setMessageStatus(true); // what a message push marks; nothing in the tree sets it
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        DialogOverlay tip = null;
        for (int i = 0; i < 100 && tip == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            ShadowWindowManagerImpl wm = Shadow.extract(tabs.getSystemService(Context.WINDOW_SERVICE));
            for (View v : wm.getViews()) {
                if (v instanceof DialogOverlay && "Welcome".equals(((DialogOverlay) v).messageView.getText().toString())) {
                    tip = (DialogOverlay) v;
                }
            }
        }
        assertFalse(config.getMessageStatus());
        assertEquals("OK", tip.subtitleView.getText().toString());
        tip.subtitleView.performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(tip.isAttachedToWindow());
    }

    private static DialogOverlay shown(TabHostActivity tabs, String title) {
        ShadowWindowManagerImpl wm = Shadow.extract(tabs.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof DialogOverlay && title.equals(((DialogOverlay) v).messageView.getText().toString())) {
                return (DialogOverlay) v;
            }
        }
        return null;
    }

    /** Asking for the next tip again cancels the shown message and the waiting one; the waiting one opens no more. */
    @Test
    public void anotherTipRequestCancelsTheWaitingMessages() throws Exception {
        server.stop();
        server = new BackendServer(0, 60_000L, JsonParser.parseString("{\"messages\":[{\"title\":\"Welcome\",\"content\":\"a\",\"buttons\":\"[]\"},"
                + "{\"title\":\"Later\",\"content\":\"b\",\"buttons\":\"[]\"}]}").getAsJsonObject(), null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.setPolicyAgreed(true);
        new ConfigStore(app).setMessageStatus(true);
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        DialogOverlay tip = null;
        for (int i = 0; i < 100 && tip == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            tip = shown(tabs, "Welcome");
        }
        tabs.registerCommandListener();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(tip.isAttachedToWindow());
        assertNull(shown(tabs, "Later"));
    }
}
