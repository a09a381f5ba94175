package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.service.AppUpdateStore;
import app.util.LocalConfigManager;
import backend.BackendServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.widget.DialogOverlay;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import pcg.talkbackplus.setting.TabHostActivity;

/** Update check from the tab screen: the offered version's dialog, whose update button starts the download. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        app = RuntimeEnvironment.getApplication();
        File apks = tmp.newFolder("apk");
        Files.write(new File(apks, "3.10.0.apk").toPath(), "new build".getBytes(StandardCharsets.UTF_8));
        JsonObject data = JsonParser.parseString("{\"apk_status\":2}").getAsJsonObject(); // an offered update
        server = new BackendServer(0, 60_000L, data, apks);
        server.start();
        server.pointSettings(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static DialogOverlay shownDialog(Context context) {
        ShadowWindowManagerImpl wm = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof DialogOverlay) return (DialogOverlay) v;
        }
        return null;
    }

    @Test
    public void theTabScreenOffersTheNewVersionAndStartsItsDownload() throws Exception {
        LocalConfigManager.setPolicyAgreed(true);
        TabHostActivity tabs = Robolectric.buildActivity(TabHostActivity.class).setup().get();
        DialogOverlay dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            dialog = shownDialog(tabs);
        }
        assertTrue(new AppUpdateStore(app).hasNewVersion());
        dialog.subtitleView.performClick(); // "立即更新"
        Intent download = shadowOf(app).getNextStartedService();
        while (!"com.velsatro.scanner.ACTION_DOWNLOAD_SCANNER_APP".equals(download.getAction())) {
            download = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.velsatro.scanner.ACTION_DOWNLOAD_SCANNER_APP", download.getAction());
        assertEquals("3.10.0", download.getStringExtra("ver"));
        tabs.floatingController.hideDialog();
    }
}
