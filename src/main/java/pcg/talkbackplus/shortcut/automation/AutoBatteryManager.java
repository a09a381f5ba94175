package pcg.talkbackplus.shortcut.automation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import app.resources.ResourceIds;

import com.google.gson.Gson;
import com.velsatro.model.DeviceInfo;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.accessibility3.GestureHelper;
import app.api.ApiClient;
import app.permission.PermissionSettings;
import app.util.DeviceUtils;
import app.util.RomInfo;

import org.greenrobot.eventbus.EventBus;
import event.Event;
import app.exception.ApiException;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.overlay.ProgressOverlayView;
import pcg.talkbackplus.shortcut.ShortcutExecutor;

import app.analytics.TrackerManager;

public class AutoBatteryManager {
    public static final String ACTION_AUTO_PERMISSION_BATTERY = "com.velsatro.scanner.ACTION_AUTO_PERMISSION_BATTERY";

    private Context context;
    private PermissionSettings batteryHelper;

    private DeviceInfo request;
    private BatteryPermissionReceiver permissionReceiver;

    public AutoBatteryManager(Context context) {
        this.context = context;
        request = new DeviceInfo();
        request.setOs(DeviceUtils.getOsVersion());
        request.setUi(RomInfo.getUiName());
        request.setVer(RomInfo.getUiVersion());
        request.setModel(DeviceUtils.getDeviceModel());
        request.setRomDesc(DeviceUtils.getRomVersion());

        batteryHelper = new PermissionSettings(context.getApplicationContext());
    }

    // Accessors used by AutomationListener
    public static Context getContext(AutoBatteryManager manager) {
        return manager.context;
    }

    public static PermissionSettings getBatteryHelper(AutoBatteryManager manager) {
        return manager.batteryHelper;
    }

    public static void promptRetry(AutoBatteryManager manager) {
        manager.showRetryDialog();
    }

    public static void logScanResult(AutoBatteryManager manager, String from, String result) {
        manager.trackScanClick(from, result);
    }

    public interface AutomationCallback {

    }

    private AutomationCallback callback;

    /**
     * Registers at most one receiver; synchronized with stopListening so a concurrent start and
     * stop cannot register twice or leak a receiver.
     */
    public synchronized void startListening() {
        if (permissionReceiver == null) {
            permissionReceiver = new BatteryPermissionReceiver();
            permissionReceiver.register();
        }
    }

    /**
     * Fetches the settings for this device, then builds and runs the shortcut. The future
     * completes TRUE when a shortcut was queued, FALSE when the device has no page records, and
     * null after an error, since exceptionally turns the failure into an error toast.
     */
    public CompletableFuture<Boolean> launch(Intent intent, AutomationCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        // A null intent gives an empty source tag, so tracking never sees null from this path.
        String from = intent != null ? intent.getStringExtra("page") : "";
        return ApiClient.getInstance().getSettings(request)
                .thenApply(c -> handleConfig(from, handler, intent, c))
                .exceptionally(e -> postError(handler, e));
    }

    private void runShortcut(ShortcutExecutor executor, Shortcut shortcut, String from, long startTime, Intent intent, ProgressOverlayView overlayView, Handler handler, Runnable watchdog) {
        // Gestures stay disabled while playback runs; AutomationListener.onError turns them back
        // on when it finishes.
        GestureHelper.setEnabled(false);
        executor.executeShortcut(shortcut, null, new AutomationListener(this, from, shortcut, startTime, intent, overlayView) {
            @Override
            public void onError(int error, String str, List<ShortcutLog.AutomationInfo> infos) {
                handler.removeCallbacks(watchdog);
                super.onError(error, str, infos);
            }
        });
    }

    private void runWithOverlay(String from, Handler handler, Shortcut shortcut, Intent intent) {
        if (AssistantService.getInstance() != null) {
            ShortcutExecutor executor = AssistantService.getInstance().getShortcutExecutor();
            ProgressOverlayView overlayView = new ProgressOverlayView(AssistantService.getInstance());
            Runnable watchdog = () -> reportJumpFailure(overlayView, executor);
            try {
                overlayView.attachContent();
                overlayView.postProgress(0, 100, context.getResources().getString(ResourceIds.progressMessage));
                overlayView.addToWindow();
                // Watchdog: after 60 s the overlay shows a failure and the executor is stopped,
                // unless the run has finished first and removed it.
                handler.postDelayed(watchdog, 60000L);
            } catch (Exception e) {

            }
            // Captured before any launch delay, so the failure duration logged later includes the
            // 2 s wait.
            long startTime = System.currentTimeMillis();
            Runnable cb = () -> runShortcut(executor, shortcut, from, startTime, intent, overlayView, handler, watchdog);
            if (RomInfo.needsLaunchDelay()) {
                // On ROMs that need it, playback starts 2 s after the overlay appears instead of
                // right away.
                handler.postDelayed(cb::run, 2000L);
            } else {
                cb.run();
            }
        } else {
            trackScanClick(from, "fail");
        }
    }

    /**
     * Runs on the API future's thread, so all UI work is posted to the main-looper handler. A null
     * or unparsable response makes config null or throws; either way the error ends up in
     * postError.
     */
    private Boolean handleConfig(String from, Handler handler, Intent intent, String settingsJson)
    {
        Gson gson = new Gson();
        AutoConfig.Config config = gson.fromJson(settingsJson, AutoConfig.Config.class);
        List<ShortcutPageRecord> records = config.getPageRecordList();
        if (records != null && records.size() != 0) {
            Shortcut shortcut = new Shortcut();
            shortcut.setContentDescription("auto_battery");
            shortcut.setGraph(config.getGraph());
            shortcut.setRecordList(records);
            shortcut.setNeedBackAppHomeFirst(false);
            shortcut.setShowClickFeedback(false);
            shortcut.setAutoSkip(false);
            // Each shortcut setter fixes this run: it starts on the current screen, with no click
            // feedback or auto-skip.
            shortcut.setType(Shortcut.TYPE_MIX);
            handler.post(() -> runWithOverlay(from, handler, shortcut, intent));
            return Boolean.TRUE;
        } else {
            trackScanClick(from, "unsupported");
            if (AssistantService.getInstance() != null) {
                handler.post(() -> showUnsupportedToast());
            }
            return Boolean.FALSE;
        }
    }

    private static void showUnsupportedToast() {
        ToastUtils.show(AssistantService.getInstance(), "该机型暂不支持自动电源设置");
    }

    private static Boolean postError(Handler handler, Throwable throwable) {
        handler.post(() -> showError(throwable));
        // A null result is what the future reports for the error case.
        return null;
    }

    private static void showError(Throwable tr) {
        if (AssistantService.getInstance() != null) {
            if (tr instanceof ApiException) {
                ToastUtils.show(AssistantService.getInstance(), "网络错误");
            } else {
                ToastUtils.show(AssistantService.getInstance(), "配置暂不可用");
            }
        }
    }

    /**
     * Status 3 is passed through to the overlay unchanged.
     */
    private static void reportJumpFailure(ProgressOverlayView overlayView, ShortcutExecutor executor) {
        overlayView.finishWithMessage(3, "跳转失败");
        if (executor != null) {
            executor.stop();
        }
    }

    public synchronized void stopListening() {
        if (permissionReceiver != null) {
            permissionReceiver.unregister();
            permissionReceiver = null;
        }
    }

    private class BatteryPermissionReceiver extends BroadcastReceiver {
        private boolean registered;

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_AUTO_PERMISSION_BATTERY);
            // Only senders holding this permission can trigger the broadcast, and each matching
            // broadcast starts a full launch.
            AutoBatteryManager.this.context.registerReceiver(this, filter, "com.velsatro.scanner.broadcast.permission.BATTERY", null);
            registered = true;
        }

        public void unregister() {
            AutoBatteryManager.this.context.unregisterReceiver(this);
            registered = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction may be null; switching on a null string throws a NullPointerException.
            switch (intent.getAction()) {
                case ACTION_AUTO_PERMISSION_BATTERY:
                    AutoBatteryManager.this.launch(intent, AutoBatteryManager.this.callback);
                    break;
            }
        }
    }

    private void showRetryDialog() {
        // The retry dialog is requested at most once while the stored retry flag stays set.
        if (batteryHelper.hasAutoBatteryRetry()) {
            return;
        }
        batteryHelper.setNeedAutoBatteryRetry(true);
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_SHOW_AUTO_BATTERY_RETRY_DIALOG"));
    }

    private void trackScanClick(String from, String result) {
        try {
            HashMap<String, Object> m = new HashMap<>();
            // Tracking failures are swallowed so analytics can never break the automation flow.
            TrackerManager.trackUiEvent("ScanTracker", "1013", from, "click", result, m);
        } catch (Exception e) {
        }
    }
}
