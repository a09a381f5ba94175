package app.accessibility3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.widget.ToastUtils;

import accessibility.AccessibilityController;
import accessibility.IAppController;
import accessibility.IAutomationCallback;
import accessibility.IOverlayMessageCallback;
import accessibility.IOverlayResultCallback;

import player.ActionPlayer;

import app.automation.PlaybackController;

import java.util.List;

import nfc.shortcut.AutoRecordPermission;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;

import scanner.ui.QuickPanelOverlay;

public class AccessibilityBinder extends AccessibilityController.Stub {
    public final String tag = "AccessibilityControllerImp";
    public Context context;
    public Handler handler;
    public IAppController callback;

    public AccessibilityBinder(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static class ShortcutExecutionCallback implements PlaybackController.PlaybackListener {
        public IAutomationCallback callback;

        public ShortcutExecutionCallback(IAutomationCallback cb) {
            this.callback = cb;
        }

        @Override
        public void onError(int errorCode, String des, List<ShortcutLog.AutomationInfo> screenLogs) {
            if (callback != null) {
                try {
                    callback.onEvent(errorCode, des);
                } catch (Exception ignore) {

                }
            }
        }

        @Override
        public void onClickDown(ActionPlayer task, AccessibilityNodeInfo target, float xFactor, float yFactor) {
            LifecycleOverlay overlay = ComponentManager.getCurrentOverlay();
            if (overlay instanceof QuickPanelOverlay) {
                ((QuickPanelOverlay) overlay).setWindowTouchable(false);
            }
            try {
                Thread.sleep(200);
            } catch (Exception ignore) {

            }
        }

        @Override
        public void onClickUp(ActionPlayer task, AccessibilityNodeInfo target, float xFactor, float yFactor) {
            LifecycleOverlay overlay = ComponentManager.getCurrentOverlay();
            if (overlay instanceof QuickPanelOverlay) {
                ((QuickPanelOverlay) overlay).setWindowTouchable(true);
            }
        }
    }

    @Override
    public boolean isEnabled() throws RemoteException {
        return ComponentManager.getCurrentOverlay() != null &&
                ComponentManager.getCurrentOverlay() instanceof scanner.ui.QuickPanelOverlay;
    }

    @Override
    public void registerListener(IAppController ac) throws RemoteException {
        this.callback = ac;
    }

    @Override
    public void performAction(int actionId, String role, Bundle ex, IOverlayResultCallback cb) throws RemoteException {
        TalkbackplusApplication.getInstance().getDirectiveManager().runOnServiceOverlay(context, actionId, role, ex, cb);
    }

    public static void dispatchBundle(Bundle bundle) {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().handleEvent(bundle);
        }
    }

    @Override
    public void handleEvent(Bundle bundle) throws RemoteException {
        handler.post(() -> dispatchBundle(bundle));
    }

    @Override
    public void reset() throws RemoteException {
        if (AssistantService.isServiceEnabled(context)) {
            AccessibilityNodeInfo root = AssistantService.getInstance().getRootInActiveWindow();
            AutoRecordPermission.autoConfirmCapture(root);
        }
    }

    @Override
    public boolean hasPermission(String key) throws RemoteException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }

    @Override
    public long getTimeout() throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() == null) {
            return System.currentTimeMillis();
        }
        return TalkbackplusApplication.getAccComponentApi().getTime();
    }

    public static void dispatchText(String text) {
        TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlay(text);
    }

    public static void dispatchIntText(int type, String text) {
        TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToOverlayType(type, text);
    }

    public static void dispatchStringAction(String type) {
        TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToVoiceOverlay(type);
    }

    @Override
    public void updateConfig(Bundle bundle) throws RemoteException {
        handler.post(() -> launchQuickPanel(bundle));
    }

    private void launchQuickPanel(Bundle bundle) {
        Intent intent = new Intent(context, QuickPanelOverlay.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (AssistantService.isServiceEnabled(context)) {
            ComponentManager.startOverlayIntent(
                    AssistantService.getInstance(),
                    intent
            );
        } else {
            ComponentManager.startOverlayIntent(
                    context,
                    intent
            );
        }
    }

    @Override
    public void clearTarget(String key) throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().getController().clearTarget(key);
        }
    }

    private void deliverResult(IOverlayResultCallback cb, OverlayResult overlayResult) {
        if (cb != null) {
            try {
                cb.onResult(overlayResult);
            } catch (Exception e) {

            }
        }
    }

    private void deliverProgress(IOverlayMessageCallback cb, int what, Bundle extras) {
        if (cb != null) {
            try {
                cb.onMessage(what, extras);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void startActivity(Intent intent, IOverlayResultCallback cb, IOverlayMessageCallback cb2) throws RemoteException {
        if (AssistantService.isServiceEnabled(context)) {
            ComponentManager.startOverlayForResult(
                    AssistantService.getInstance(),
                    intent,
                    (result) -> deliverResult(cb, result),
                    (what, arg) -> deliverProgress(cb2, what, arg)
            );
        }
    }

    @Override
    public void notifyEvent(int event, Bundle bundle, IOverlayResultCallback cb) throws RemoteException {
        handler.post(() -> dispatchEvent(event, bundle, cb));
    }

    private void dispatchEvent(int actionId, Bundle ex, IOverlayResultCallback cb) {
        TalkbackplusApplication.getInstance().getDirectiveManager().startOverlayWithCallback(context, actionId, ex, cb);
    }

    @Override
    public void applyConfig(Bundle bundle) throws RemoteException {
        handler.post(() -> applyBundle(bundle));
    }

    @Override
    public void removePackage(String pkg) throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().removePackage(pkg);
        }
    }

    @Override
    public void unregisterPackage(String s) throws RemoteException {
        handler.post(() -> dispatchText(s));
    }

    @Override
    public void notifyText(int code, String text) throws RemoteException {
        handler.post(() -> dispatchIntText(code, text));
    }

    public static void applyBundle(Bundle bundle) {
        TalkbackplusApplication.getInstance().getDirectiveManager().showFloatBall(bundle);
    }

    @Override
    public void unbind(String text) throws RemoteException {
        handler.post(() -> showToastIfEnabled(text));
    }

    private void showToastIfEnabled(String text) {
        try {
            if (AssistantService.isServiceEnabled(context)) {
                ToastUtils.showText(
                        AssistantService.getInstance(),
                        text
                );
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public void scheduleTask(long delayMs, Bundle extras, IAutomationCallback callback) throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            try {
                TalkbackplusApplication.getAccComponentApi().scheduleTask(delayMs, extras, new ShortcutExecutionCallback(callback));
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public void removeWatch(String key) throws RemoteException {
        handler.post(() -> dispatchStringAction(key));
    }

    @Override
    public void disconnect() throws RemoteException {
        handler.post(this::refreshWindowState);
    }

    private void refreshWindowState() {
        try {
            if (AssistantService.isServiceEnabled(context)) {
                AssistantService.getInstance().getScreenMonitor().refresh();
            }
        } catch (Exception ignore) {

        }
    }

    @Override
    public int getState() throws RemoteException {
        return (
                AssistantService.isServiceEnabled(context) ? AssistantService.STATE_RUNNING :
                        AssistantService.isEnabledInSettings(context) ? AssistantService.STATE_ENABLED : AssistantService.STATE_IDLE
        );
    }

    private void runWithResult(IOverlayResultCallback cb) {
        try {
            AutoRecordPermission.showAutoEnableDialog(AssistantService.getInstance(), () -> {
                notifyEmptyResult(cb);
            });
        } catch (Exception e) {
            OverlayResult or = new OverlayResult(
                    0,
                    null
            );
            if (cb != null) {
                try {
                    cb.onResult(or);
                } catch (Exception ignore) {

                }
            }
        }
    }

    @Override
    public int getMode() throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            return TalkbackplusApplication.getAccComponentApi().getMode();
        }
        return 0;
    }

    @Override
    public void start() throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().start();
        }
    }

    @Override
    public void stop() throws RemoteException {
        if (AssistantService.getInstance() != null) {
            AssistantService.getInstance().getShortcutManager().stop();
        }
    }

    @Override
    public void setConfig(Bundle bundle) throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().getController().setConfig(bundle);
        }
    }

    @Override
    public void addPackage(String pkg) throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null && TalkbackplusApplication.getAccComponentApi().getController() != null) {
            TalkbackplusApplication.getAccComponentApi().getController().addPackage(pkg);
        }
    }

    @Override
    public void requestWithResult(IOverlayResultCallback cb) throws RemoteException {
        if (!AssistantService.isServiceEnabled(context)) {
            if (cb != null) {
                try {
                    OverlayResult or = new OverlayResult(
                            0,
                            null
                    );
                    cb.onResult(or);
                } catch (Exception ignore) {

                }
            }
            return;
        }
        TalkbackplusApplication.getInstance().postToMain(() -> {
            runWithResult(cb);
        });
    }

    @Override
    public boolean isRunning() throws RemoteException {
        if (!AssistantService.isRunning()) {
            return false;
        }
        if (AssistantService.getInstance().getShortcutRecorder() == null) {
            return false;
        }
        return AssistantService.getInstance().getShortcutRecorder().isRecording();
    }

    private void executeWithResult(Bundle bundle, IOverlayResultCallback cb) {
        TalkbackplusApplication.getInstance().getDirectiveManager().showVoiceSidebar(context, bundle, cb);
    }

    @Override
    public void sendRequest(Bundle bundle, IOverlayResultCallback cb) throws RemoteException {
        handler.post(() -> executeWithResult(bundle, cb));
    }

    @Override
    public boolean isActive() throws RemoteException {
        return ComponentManager.findOverlay(ShortcutExecuteOverlay.class) != null;
    }

    @Override
    public void connect() throws RemoteException {
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().getController().connect();
        }
    }

    private void notifyEmptyResult(IOverlayResultCallback cb) {
        if (cb != null) {
            try {
                OverlayResult or = new OverlayResult(
                        -1,
                        null
                );
                cb.onResult(or);
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public void release() throws RemoteException {
        if (TalkbackplusApplication.getInstance() != null) {
            TalkbackplusApplication.getInstance().initSdks();
        }
    }

    @Override
    public boolean isConnected() throws RemoteException {
        if (AssistantService.getInstance() == null) {
            return false;
        }
        return AssistantService.getInstance().getShortcutManager().isExecuting();
    }

    @Override
    public void requestAction(String json, Bundle extras, IAutomationCallback cb) throws RemoteException {
        try {
            Gson gson = new Gson();
            Shortcut shortcut = gson.fromJson(json, Shortcut.class);
            if (AssistantService.isRunning()) {
                AssistantService.getInstance().getShortcutManager().execute(shortcut,
                        extras, new ShortcutExecutionCallback(cb));
            }
        } catch (Exception e) {
            if (cb != null) {
                try {
                    cb.onEvent(1, e.getMessage());
                } catch (Exception ignore) {

                }
            }
        }
    }

    public IAppController getActiveCallback() {
        if (callback == null) {
            return null;
        }
        if (isBinderAlive()) {
            return callback;
        }
        return null;
    }
}
