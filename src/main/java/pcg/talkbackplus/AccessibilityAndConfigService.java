/*
 * Runs the guided setup flow as a started service that waits for five guide broadcasts on a
 * non-exported receiver and routes each one to a callback. Most callback methods only log. When
 * the accessibility step finishes, control passes to AssistantService with a start_auto_config
 * command if that service is running. If it is not running, or when the battery step finishes, or
 * when a stop broadcast arrives, the receiver is unregistered and the service stops itself. The
 * static instance is set at the end of onCreate and cleared in onDestroy.
 */
package pcg.talkbackplus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import guide.AccessibilityGuideController;

@Deprecated
public class AccessibilityAndConfigService extends Service {
    /**
     * Published only after the receiver is registered, so a non-null value seen by other code
     * means broadcasts are already being listened for.
     */
    public static AccessibilityAndConfigService instance;
    public Handler mainHandler;
    public AccessibilityGuideController guideHelper;
    public GuideReceiver guideReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AccessibilityAndConfigService","引导配置流程服务启动");
        mainHandler = new Handler(Looper.getMainLooper());
        guideHelper = new AccessibilityGuideController(AccessibilityAndConfigService.this, null);
        // The anonymous callback is where guide events become actions, and its own onStop is the
        // single path to stopGuide.
        guideReceiver = new GuideReceiver(AccessibilityAndConfigService.this,new GuideCallback() {
            @Override
            public void onAccessibilityStarted() {
                Log.d("AccessibilityAndConfigService","无障碍配置开始");
            }

            @Override
            public void onAccessibilityFinished() {
                Log.d("AccessibilityAndConfigService","无障碍配置结束");
                // Hand over to the assistant for auto configuration if it is running
                if (AssistantService.isRunning()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("start_auto_config",true);
                    AssistantService.getInstance().handleCommand(bundle);
                } else {
                    // This resolves to the callback's onStop, not a Service method, so it logs and
                    // then unregisters and stops through stopGuide.
                    onStop();
                }
            }

            @Override
            public void onAutoBatteryStarted() {
                Log.d("AccessibilityAndConfigService","自动配置电源开始");
            }

            @Override
            public void onAutoBatteryFinished() {
                Log.d("AccessibilityAndConfigService","自动配置电源结束");
                // The battery step ends the flow without any handover, unlike the accessibility
                // step.
                onStop();
            }

            @Override
            public void onStop() {
                Log.d("AccessibilityAndConfigService","引导配置结束");
                stopGuide();
            }
        });
        // Registration happens before instance is assigned, so a broadcast can arrive only after
        // the callback above is fully wired.
        guideReceiver.registerActions();
        instance = this;
    }

    /**
     * A non-static inner receiver that turns the five action strings into GuideCallback calls. It
     * keeps the context it registers with, so that context must stay alive until stopGuide
     * unregisters it.
     */
    public class GuideReceiver extends BroadcastReceiver {
        public Context context;
        public GuideCallback callback;

        public GuideReceiver(Context context, GuideCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        public void registerActions() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.velsatro.scannerAccessibilityAndConfigService.ACTION_START_ACCESSIBILITY_GUIDE");
            filter.addAction("com.velsatro.scannerAccessibilityAndConfigService.ACTION_FINISH_ACCESSIBILITY_GUIDE");
            filter.addAction("com.velsatro.scannerAccessibilityAndConfigService.ACTION_START_AUTO_BATTERY");
            filter.addAction("com.velsatro.scannerAccessibilityAndConfigService.ACTION_FINISH_AUTO_BATTERY");
            filter.addAction("com.velsatro.scannerAccessibilityAndConfigService.ACTION_STOP");
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent by this app, so other apps
            // cannot drive the guide.
            context.registerReceiver(this,filter,Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null callback every broadcast is dropped. The filter admits only the five
            // actions listed above, so each delivery matches one case.
            if (callback != null) {
                switch (intent.getAction()) {
                    case "com.velsatro.scannerAccessibilityAndConfigService.ACTION_START_ACCESSIBILITY_GUIDE":
                        callback.onAccessibilityStarted();
                        break;
                    case "com.velsatro.scannerAccessibilityAndConfigService.ACTION_FINISH_ACCESSIBILITY_GUIDE":
                        callback.onAccessibilityFinished();
                        break;
                    case "com.velsatro.scannerAccessibilityAndConfigService.ACTION_START_AUTO_BATTERY":
                        callback.onAutoBatteryStarted();
                        break;
                    case "com.velsatro.scannerAccessibilityAndConfigService.ACTION_FINISH_AUTO_BATTERY":
                        callback.onAutoBatteryFinished();
                        break;
                    case "com.velsatro.scannerAccessibilityAndConfigService.ACTION_STOP":
                        callback.onStop();
                        break;
                }
            }
        }
    }

    public interface GuideCallback {
        void onAccessibilityStarted();
        void onAccessibilityFinished();
        void onAutoBatteryStarted();
        void onAutoBatteryFinished();
        void onStop();
    }

    /**
     * Unregister before stopSelf. Call this at most once per registration, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is no longer
     * registered.
     */
    public void stopGuide() {
        unregisterReceiver(guideReceiver);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows starting the service but not binding to it.
        return null;
    }
}
