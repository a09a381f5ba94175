/*
 * Checks with a remote API whether accessibility guidance is available for this device. If it is,
 * the controller shows an explanation dialog, and confirming that dialog binds an overlay guide
 * service that is set up from the real screen metrics. The guideService field is shared across
 * threads under the controller's own monitor: onServiceConnected sets it and calls notifyAll,
 * while checkServiceBound waits on the same monitor from a background thread. The loading flag
 * lets only one availability check run at a time. Service callbacks send broadcasts, stop
 * AssistantService and then post listener notifications to the main thread.
 */
package guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.permission.PermissionSettings;
import app.resources.GuideCallback;
import app.resources.GuideService;
import app.resources.ResourceIds;
import tracking.TrackablePage;
import app.util.DeviceUtils;
import app.util.EventReporter;
import app.util.PermissionUtils;
import app.util.RomInfo;

import com.velsatro.model.DeviceInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.guide.AccGuideReceiver;
import pcg.talkbackplus.guide.AccessibilityGuideService;

public class AccessibilityGuideController {
    public Context context;
    public Handler mainHandler;
    public TrackablePage trackerPage;

    /**
     * Holds the anchor view weakly, so a view that leaves the screen can still be collected;
     * showGuideDialog sets it only for an attached anchor.
     */
    public WeakReference<View> anchorRef = new WeakReference<>(null);
    /**
     * Filled once in the constructor, then sent with each availability check and read by
     * buildReportParams.
     */
    public DeviceInfo deviceInfo;
    public PermissionSettings accessibilityHelper;

    /**
     * Non-null only from onServiceConnected until unbindGuideService or a disconnect; a null value
     * is also how showGuideDialog, bindGuideService and unbindGuideService tell whether the
     * service is bound.
     */
    public GuideService guideService;
    public DialogOverlay confirmDialog;
    public DialogOverlay guideDialog;

    public GuideListener listener;
    /**
     * Read and written only under the controller monitor; it is true from the moment startGuide
     * accepts a call until the API future completes.
     */
    public boolean loading;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Setting the field and calling notifyAll under the monitor that checkServiceBound
            // waits on wakes any waiting thread once the service is available.
            synchronized (AccessibilityGuideController.this) {
                guideService = GuideService.Stub.asInterface(iBinder);
                try {
                    // A failure to register is swallowed, so guideService stays set even when
                    // serviceCallback was never registered.
                    guideService.registerCallback(serviceCallback);
                } catch (Exception e) {
                }
                AccessibilityGuideController.this.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            guideService = null;
        }
    };

    /**
     * Binder callbacks may arrive off the main thread, so listener notifications are posted to
     * mainHandler; the listener is read when the post runs, not when the callback arrives.
     */
    public GuideCallback.Listener serviceCallback = new GuideCallback.Listener() {
        private void notifyGuideStarted() {
            if (listener != null) {
                listener.onGuideStarted();
            }
        }

        private void notifyGuideFinished() {
            if (listener != null) {
                listener.onGuideFinished();
            }
        }

        @Override
        public void onGuideFinished() {
            // Order on finish: close broadcast, release the binding, stop AssistantService without
            // the start broadcast, then tell the listener.
            AccGuideReceiver.sendCloseBroadcast(context);
            unbindGuideService();
            stopGuide(false);
            mainHandler.post(this::notifyGuideFinished);
        }

        @Override
        public void onGuideStarted() {
            // stopGuide(true) stops AssistantService and also sends the start broadcast.
            stopGuide(true);
            mainHandler.post(this::notifyGuideStarted);
        }

        @Override
        public void onGuideStopped() {
            unbindGuideService();
        }
    };

    public void setGuideListener(GuideListener listener) {
        this.listener = listener;
    }

    public AccessibilityGuideController(Context context, TrackablePage page) {
        this.context = context;
        deviceInfo = new DeviceInfo();
        deviceInfo.setOs(DeviceUtils.getOsVersion());
        deviceInfo.setUi(RomInfo.getUi());
        deviceInfo.setVer(RomInfo.getVersion());
        deviceInfo.setModel(DeviceUtils.getDeviceModel());
        deviceInfo.setRomDesc(DeviceUtils.getRomVersion());
        mainHandler = new Handler(Looper.getMainLooper());
        trackerPage = page;
        // The helper gets the application context rather than the caller's context.
        accessibilityHelper = new PermissionSettings(context.getApplicationContext());
    }

    public void showPermissionPrompt() {
        String title = context.getString(ResourceIds.title);
        String description = context.getString(ResourceIds.description);
        showConfirmDialog(title, description);
    }

    /**
     * Returns early when the assistant is already running or this dialog is already up, so
     * repeated prompts never stack dialogs. Cancel only records an event; confirm records one and
     * calls enableAssistant.
     */
    public void showConfirmDialog(String title, String message) {
        if (isAssistantEnabled()) {
            return;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        confirmDialog = new DialogOverlay(context)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("去开启")
                .setMessageText(title)
                .setMessageAlignment(View.TEXT_ALIGNMENT_TEXT_START)
                .setContentAlignment(View.TEXT_ALIGNMENT_TEXT_START)
                .setContentText(message)
                .setPrimaryListener(this::onCancelClicked)
                .setSecondaryListener(this::onConfirmClicked)
                .show();
    }

    public void startGuide(final View anchor) {
        // The check-and-set happens in one synchronized block, so a second call made while a check
        // is pending returns at once.
        synchronized (this) {
            if (loading) {
                return;
            }
            loading = true;
        }
        // Exceptions from the request, or thrown inside onGuideCheck, reach onGuideError.
        // whenComplete then clears loading on both the success and the failure path.
        ApiClient.getInstance().checkAccessibility(deviceInfo)
                .thenAccept(successful -> onGuideCheck(anchor, successful))
                .exceptionally(this::onGuideError)
                .whenComplete(this::onLoadingDone);
    }

    private void onGuideCheck(final View anchor, Boolean successful) {
        // successful is a Boolean, so a null result throws while unboxing here and ends up in
        // onGuideError.
        if (successful) {
            mainHandler.post(() -> showGuideDialog(anchor));
        } else {
            reportUnavailable();
        }
    }

    private Void onGuideError(Throwable err) {
        reportUnavailable();
        return null;
    }

    private void onLoadingDone(Void result, Throwable err) {
        synchronized (this) {
            loading = false;
        }
    }

    public final void reportUnavailable() {
        // Dismissal is posted to the main thread, while the report is sent with brand and os taken
        // from deviceInfo.
        mainHandler.post(this::dismissGuide);
        Map<String, Object> params = buildReportParams();
        EventReporter.reportCustomMessage("TYPE_ACCESSIBILITY_GUIDE",
                "AccessibilityGuideController",
                "无障碍引导不可用",
                params);
    }

    /**
     * Runs on the main thread. An attached anchor is remembered; without one, the dialog is shown
     * only when the context is an Activity. If the service is already bound, AssistantService is
     * stopped instead of showing a dialog.
     */
    private void showGuideDialog(final View anchor) {
        if (anchor != null && anchor.isAttachedToWindow()) {
            anchorRef = new WeakReference<>(anchor);
        } else {
            if (!(context instanceof Activity)) {
                return;
            }
        }

        if (guideService == null) {
            TextView content = new TextView(context);
            content.setText(Html.fromHtml(context.getResources().getString(ResourceIds.guideContent), Html.FROM_HTML_MODE_LEGACY));
            content.setTextColor(Color.BLACK);
            content.setPadding(0, GestureHelper.dpToPx(context, 16), 0, GestureHelper.dpToPx(context, 16));
            content.setLineSpacing(0, 1.2f);
            try {
                // When an earlier guide dialog is still attached, no second one is shown and the
                // unavailable event is reported instead.
                if (guideDialog != null && guideDialog.isAttachedToWindow()) {
                    reportUnavailable();
                } else {
                    guideDialog = new DialogOverlay(context)
                            .setMessageText("权限开启引导")
                            .setMode(2)
                            .setCustomContent(content)
                            .setTitleText("我知道了")
                            .setContentAlignment(View.TEXT_ALIGNMENT_TEXT_START)
                            .setPrimaryListener(this::onGuideConfirmed)
                            .show();
                }
            } catch (Exception e) {
            }
        } else {
            stopGuide(false);
        }
    }

    private void dismissGuide() {
        stopGuide(false);
    }

    private void onGuideConfirmed(View dialog) {
        // Confirming the guide binds the service with shouldShow true, which starts overlay setup
        // through checkServiceBound.
        bindGuideService(true);
        ((DialogOverlay) dialog).dismissWithAnimation();
    }

    private void onCancelClicked(View dialog) {
        TrackerManager.trackUiEvent("ScanTracker", "1049", getTrackerPageName(), "click", "cancel", null);
        ((DialogOverlay) dialog).dismissWithAnimation();
    }

    /**
     * Records the same cancel event as onCancelClicked without touching any dialog.
     */
    public void trackCancel() {
        TrackerManager.trackUiEvent("ScanTracker", "1049", getTrackerPageName(), "click", "cancel", null);
    }

    private void onConfirmClicked(View dialog) {
        TrackerManager.trackUiEvent("ScanTracker", "1049", getTrackerPageName(), "click", "confirm", null);
        enableAssistant();
        ((DialogOverlay) dialog).dismissWithAnimation();
    }

    /**
     * Records the confirm event and enables the assistant as onConfirmClicked does, but dismisses
     * no dialog.
     */
    public void trackConfirm() {
        TrackerManager.trackUiEvent("ScanTracker", "1049", getTrackerPageName(), "click", "confirm", null);
        enableAssistant();
    }

    /**
     * Binds only when guideService is null; otherwise it just stops AssistantService. With
     * shouldShow false, the binding is dropped right away and a close broadcast is sent. With
     * true, readiness is awaited off the main thread and handled in onServiceReady.
     */
    public final void bindGuideService(boolean shouldShow) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (guideService == null) {
            Intent intent = new Intent(context, AccessibilityGuideService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (!shouldShow) {
                AccGuideReceiver.sendCloseBroadcast(context);
                context.unbindService(serviceConnection);
                guideService = null;
            } else {
                checkServiceBound().thenAccept(bound -> onServiceReady(mainHandler, bound));
            }
        } else {
            stopGuide(false);
        }
    }

    /**
     * bound true: passes the full real display size, density and status bar height to initGuide,
     * and only when the service reports it is not yet ready; exceptions are swallowed. bound
     * false: a toast is shown and the service unbound, both on the main thread.
     */
    private void onServiceReady(Handler mainHandler, Boolean bound) {
        if (bound) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getRealMetrics(metrics);
            try {
                if (!guideService.isReady()) {
                    guideService.initGuide(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, getStatusBarHeight());
                }
            } catch (Exception e) {
            }
        } else {
            mainHandler.post(this::showGuideFailure);
        }
    }

    private void showGuideFailure() {
        ToastUtils.showText(context, "开启向导异常");
        unbindGuideService();
    }

    public int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimension by name and returns -1 when no such
        // resource exists.
        @SuppressLint("InternalInsetResource") int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        int statusBarHeight = -1;
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Any exception from stopping the service or broadcasting is swallowed, so callers on binder
     * threads never see it.
     */
    public void stopGuide(boolean shouldOpenAssistant) {
        try {
            PermissionUtils.stopService(context, AssistantService.class);
            if (shouldOpenAssistant) {
                AccGuideReceiver.sendStartBroadcast(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Acts as a toggle: a running assistant is stopped. Otherwise the main component API, if
     * present, is flagged enabled and given the page name, and the guide starts with no anchor, so
     * showGuideDialog then needs an Activity context.
     */
    public void enableAssistant() {
        if (isAssistantEnabled()) {
            PermissionUtils.stopService(context, AssistantService.class);
        } else {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().setAssistantEnabled(true);
                TalkbackplusApplication.getMainComponentApi().setTrackerPage(getTrackerPageName());
            }
            startGuide(null);
        }
    }

    public boolean isAssistantEnabled() {
        // Reports false when the main component API is absent.
        return TalkbackplusApplication.getMainComponentApi() != null
                && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }

    public boolean isConfirmDialogShowing() {
        return confirmDialog != null && confirmDialog.isShowing();
    }

    public void unbindGuideService() {
        // The field is cleared even when nothing was bound, so a second call does nothing.
        if (guideService != null) {
            context.unbindService(serviceConnection);
        }
        guideService = null;
    }

    // Waits up to five seconds for the guide service to connect
    public CompletableFuture<Boolean> checkServiceBound() {
        // supplyAsync without an executor runs on the common ForkJoin pool. Calling wait releases
        // the monitor, so onServiceConnected can enter and notify; the result is false only when
        // waiting throws.
        return CompletableFuture.supplyAsync(new Supplier<Boolean>() {
            public Boolean get() {
                synchronized (AccessibilityGuideController.this) {
                    try {
                        if (guideService == null) {
                            AccessibilityGuideController.this.wait(5000L);
                            return true;
                        }
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        });
    }

    /**
     * Both methods are called on the main thread through mainHandler.
     */
    public interface GuideListener {
        void onGuideStarted();

        void onGuideFinished();
    }

    public void release() {
        // Release all resources
        unbindGuideService();
        // The close broadcast is sent even when no service was bound.
        AccGuideReceiver.sendCloseBroadcast(context);
    }

    public final Map<String, Object> buildReportParams() {
        // The brand key holds the device model, and os joins ui and ver with a space, so ui "X"
        // with ver "12" gives "X 12".
        Map<String, Object> params = new HashMap<>();
        params.put("brand", deviceInfo.getModel());
        params.put("os", deviceInfo.getUi() + " " + deviceInfo.getVer());
        return params;
    }

    public String getTrackerPageName() {
        // Falls back to "UNKNOWN" when the controller was built without a page.
        return trackerPage != null ? trackerPage.getTrackerPageName() : "UNKNOWN";
    }
}
