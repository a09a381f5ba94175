package scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.widget.TextView;

import app.resources.IdRes2;
import app.shortcut.ShortcutRunnerTest;
import app.resources.ResourceIds;
import app.util.CodeBitmapEncoder;
import app.util.LocalConfigManager;
import backend.BackendServer;
import chat.WeChatShortcutHelperTest;
import com.velsatro.widget.DialogOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pcg.talkbackplus.CoreService;
import pcg.talkbackplus.TalkbackplusApplication;

/** The scanner screen (launch action 0) with the assistant running: album pictures picked through its album button are decoded and looked up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortcutRunnerTest.ShadowConnectedService.class)
public class ScannerMainActivityTest {
    private BackendServer server;

    @After
    public void tearDown() {
        new WeChatShortcutHelperTest().disconnect();
        server.stop();
    }

    @Test
    public void albumPicturesAreScannedThroughTheLookup() throws Exception {
        TalkbackplusApplication app = (TalkbackplusApplication) RuntimeEnvironment.getApplication();
        ScannerMainActivity screen = openScreen(app);

        // no scan rule matches: the lookup answers nothing and the code is shown as text (a link not looked up would be offered to open)
        DialogOverlay first = pick(screen, picture(app, "a.png", CodeBitmapEncoder.encode("https://example.org/menu?table=12")));
        assertEquals("识别结果", first.messageView.getText().toString());
        assertEquals("https://example.org/menu?table=12", first.getContentTextView().getText().toString());
        assertEquals("会议室 A-302", pick(screen, picture(app, "b.png", CodeBitmapEncoder.encode("会议室 A-302"))).getContentTextView().getText().toString());
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        pick(screen, picture(app, "c.png", blank));
        assertEquals("未识别到二维码", ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes2.text)).getText().toString()); // ToastUtils' toast
    }

    @Test
    public void aDownloadsPictureWithANonNumericIdIsRefusedWithoutACrash() throws Exception {
        TalkbackplusApplication app = (TalkbackplusApplication) RuntimeEnvironment.getApplication();
        ScannerMainActivity screen = openScreen(app);
        String downloads = "com.android.providers.downloads.documents"; // the system's Downloads provider, as the picker names it
        ProviderInfo provider = new ProviderInfo();
        provider.authority = downloads;
        provider.packageName = "com.android.providers.downloads";
        provider.name = "com.android.providers.downloads.DownloadStorageProvider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));

        // recent Android versions give Downloads documents ids such as "msf:34", not plain numbers
        pick(screen, DocumentsContract.buildDocumentUri(downloads, "msf:34"));
        assertEquals("无效的图片", ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes2.text)).getText().toString());
    }

    /** Starts the assistant and the backend stand-in and opens the scanner screen with its scan page. */
    private ScannerMainActivity openScreen(TalkbackplusApplication app) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        LocalConfigManager.setPolicyAgreed(true);
        WeChatShortcutHelperTest.serviceShowing(WeChatShortcutHelperTest.node("android.widget.FrameLayout", null, new Rect(0, 0, 400, 800)));
        app.mainComponent.onServiceConnected(new ComponentName(app, CoreService.class),
                Robolectric.buildService(CoreService.class).create().get().onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        ShadowChoreographer.setPaused(true); // the album button loops its animation: frames come as the clock moves
        ScannerMainActivity screen = Robolectric.buildActivity(ScannerMainActivity.class).setup().get();
        idleUntil(() -> screen.getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container) instanceof ScanQrcodeFragment);
        return screen;
    }

    private static DialogOverlay pick(ScannerMainActivity screen, File file) throws Exception {
        return pick(screen, Uri.fromFile(file));
    }

    /** Closes the last result, taps the album button, takes the picture from the picker and waits for the result (dialog or toast). */
    private static DialogOverlay pick(ScannerMainActivity screen, Uri picture) throws Exception {
        ScanQrcodeFragment fragment = (ScanQrcodeFragment) screen.getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container);
        if (fragment.dialog != null) fragment.dialog.findViewById(IdRes2.leftButton).performClick(); // 取消
        idleUntil(() -> !DialogOverlay.hasDialogFor(screen));
        screen.findViewById(ResourceIds.action_view).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        DialogOverlay before = fragment.dialog;
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idleUntil(() -> fragment.dialog != before || ShadowDialog.getLatestDialog() != null);
        return fragment.dialog;
    }

    private static File picture(Application app, String name, Bitmap bitmap) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            new Handler(Looper.getMainLooper()).post(() -> { }); // Robolectric runs idle handlers (initAfterIdle) only after a message
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
