package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.BackendServer;

import com.velsatro.download.DownloadService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** APK download service: the version is downloaded from the backend with progress and result broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File apks = tmp.newFolder("apk");
        Files.write(new File(apks, "3.10.0.apk").toPath(), "new build".getBytes(StandardCharsets.UTF_8));
        server = new BackendServer(0, 60_000L, null, apks);
        server.start();
        server.pointSettings(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The download runs to 100%; the file is not a build signed like this app, so it is refused. */
    @Test
    public void theServiceDownloadsTheVersionAndRefusesAnUnsignedFile() throws Exception {
        List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("com.velsatro.scanner.ACTION_DOWNLOAD_SUCCESS");
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_FAILED");
        filter.addAction("com.velsatro.scanner.ACTION_DOWNLOAD_PROGRESS");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent start = new Intent(app, DownloadService.class).setAction("com.velsatro.scanner.ACTION_DOWNLOAD_SCANNER_APP")
                .putExtra("id", 2020L).putExtra("ver", "3.10.0").putExtra("md5", "x");
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && received.stream().noneMatch(r -> !r.getAction().endsWith("PROGRESS")); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the service may hand its task on after 500 ms
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue(received.stream().anyMatch(r -> r.getIntExtra("progress", 0) == 100));
        Intent last = received.get(received.size() - 1);
        assertEquals("com.velsatro.scanner.ACTION_DOWNLOAD_FAILED", last.getAction());
        assertEquals(2020L, last.getLongExtra("id", 0));
        assertEquals("安装包签名错误，请尝试从应用商店下载", last.getStringExtra("error_msg"));
    }
}
