/*
 * Owns the two tap detectors, the IMU recorder and a background HandlerThread, and reacts to
 * screen lifecycle calls. Once that thread's looper is ready, startTapDetectors builds the
 * detectors, registers them on it, and enables each one and the recorder from preferences.
 * Detected taps go to TapResultHandler. Upload requests schedule a TapCheckTask that later sends
 * the recorder's tag and summary through a FileUploader. The started and destroyed flags keep
 * starting idempotent and stop work after onDestroy.
 */
package tap;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;

import app.accessibility3.FileUploader;
import app.accessibility3.GestureHelper;
import app.entry.TapBaseEntry;
import app.service.ConfigStore;
import app.service.GestureConfigService;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import com.velsatro.model.ActionKey;
import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;

import java.util.Timer;
import java.util.TimerTask;

import action.ScreenMonitor;
import imu.ImuMode;
import imu.ImuRecorder;

public class TapController implements ScreenMonitor {

    public TopTapDetector topTapDetector;
    public TapSensorDetector tapDetector;

    public ImuRecorder imuRecorder;

    public Context context;
    public boolean started;
    public HandlerThread imuThread;

    /**
     * Names the detector that last fired, "TapTap" or "TopTap"; every upload sends it as its
     * package.
     */
    public String lastSource = "";

    public TapController(Context context) {
        this.context = context.getApplicationContext();
        resultHandler = new TapResultHandler(this.context);
        userManager = (UserManager) this.context.getSystemService(Context.USER_SERVICE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefStore = new GestureConfigService(this.context);
        // Read once here. setServerUrl can replace it, and each upload uses the value current when
        // it is scheduled.
        this.serverUrl = new ConfigStore(this.context).getSensorUrl();
    }

    @Override
    public void onCreate(){
        destroyed = false;

        // startTapDetectors needs this thread's looper, so the start is posted only after the
        // looper is prepared. It is skipped while the screen is not interactive. Failures are
        // swallowed, and a later onStart can retry.
        imuThread = new HandlerThread("TapControllerImp") {
            @Override
            public void onLooperPrepared() {
                TapController.this.mainHandler.post(() -> {
                    if (!DeviceUtils.isScreenInteractive(TapController.this.context)) {
                        return;
                    }
                    try {
                        TapController.this.startTapDetectors();
                    } catch (Exception ignore) {

                    }
                });
            }
        };
        imuThread.start();
    }

    @Override
    public void onDestroy(){
        // Deactivates and releases first, then drops both detectors and quits the looper thread.
        // Setting destroyed makes onStart, onResume and onUserUnlocked no-ops.
        if (this.started) {
            this.stopTapDetectors();
        }

        releaseImuRecorder();
        if (tapDetector != null) {
            tapDetector.onStart();
            tapDetector = null;
        }
        if (topTapDetector != null) {
            topTapDetector.onStart();
            topTapDetector = null;
        }

        if (imuThread != null) {
            imuThread.quit();
        }
        destroyed = true;
    }

    @Override
    public void onPreferenceChanged(String key) {
        // refreshDetectorState dereferences both detectors, so preference changes are ignored
        // until startTapDetectors has created them.
        if (tapDetector == null || topTapDetector == null) {
            return;
        }
        this.refreshDetectorState();
    }

    /** ActionController hands the screen coming on to its library as onPause. */
    @Override
    public void onPause() {
        onStart();
    }

    @Override
    public void onStart() {
        if (destroyed) {
            return;
        }
        // startTapDetectors always runs on the main thread: directly when already there, otherwise
        // posted to mainHandler.
        if (Looper.getMainLooper().isCurrentThread()) {
            startTapDetectors();
        } else {
            mainHandler.post(this::startDetectorsOnThread);
        }
    }

    public boolean destroyed = false;

    @Override
    public void onStop() {
        // Clearing the unlock flag means a tap stored before the screen went off is not replayed
        // by consumePendingTap.
        stopTapDetectors();

        TapBaseEntry.setScreenUnlock(false);
    }

    @Override
    public void onResume() {
        if (destroyed) {
            return;
        }
        consumePendingTap();
        startImuRecording();
    }

    @Override
    public void onUserUnlocked(){
        if (destroyed) {
            return;
        }
        if (userManager.isUserUnlocked()) {
            consumePendingTap();
        }
    }

    private void startDetectorsOnThread() {
        this.startTapDetectors();
    }

    /**
     * Synchronized so taps from both listeners, onAction and unlock replays reach the result
     * handler one at a time.
     */
    public final synchronized void handleEvent(String event, boolean unlock) {
        this.resultHandler.handleTap(event, unlock);
        new StringBuilder().append("event:").append(event);
    }


    public TapResultHandler resultHandler;
    public UserManager userManager;
    public Handler mainHandler;
    /**
     * Window lengths in milliseconds, passed to the TopTap and TapTap detector constructors.
     */
    public int topTapWindowMs = 10000;
    public int tapWindowMs = 5000;

    /**
     * Returns "lastSource:ssid:summary" for what was scheduled, or "" while the user is locked or
     * the policy is not agreed. Any exception returns lastSource alone with nothing scheduled,
     * including the one thrown when imuRecorder has been released to null. Each call makes its own
     * Timer, which runs the task after taskDelayMs (20000 ms).
     */
    public String uploadTap(String ssid, String macAddress) {
        try {
            if (!userManager.isUserUnlocked()) {
                return "";
            }
            if (!LocalConfigManager.isPolicyAgreed()) {
                return "";
            }
            FileUploader upload = new FileUploader(context, macAddress, serverUrl);
            TapCheckTask task = new TapCheckTask(context);
            task.setImu(this.imuRecorder);
            task.setTag(this.imuRecorder.getTag());
            String result = this.imuRecorder.getSummary();
            task.setCallback(upload);
            task.setDetail(ssid+":"+result);
            task.setPackage(lastSource);
            new Timer().schedule(task, this.taskDelayMs);
            return lastSource + ":"  + ssid + ":" + result;
        } catch (Exception ignore) {
        }
        return lastSource;
    }

    /**
     * With this default, uploadTapData's detail reads "ssid:0 :summary".
     */
    public String sceneCode = "0";

    /**
     * Same gating and scheduling as uploadTap, but it returns nothing and adds sceneCode to the
     * detail. The first argument goes into the detail and the second is the uploader's MAC
     * argument.
     */
    @Override
    public synchronized void uploadTapData(String ssid, String macAddress) {
        try {
            if (!userManager.isUserUnlocked()) {
                return;
            }
            if (!LocalConfigManager.isPolicyAgreed()) {
                return;
            }
            FileUploader upload = new FileUploader(context, macAddress, serverUrl);
            TapCheckTask task = new TapCheckTask(context);
            task.setImu(this.imuRecorder);
            task.setTag(this.imuRecorder.getTag());
            String result = this.imuRecorder.getSummary();
            task.setCallback(upload);
            task.setDetail(ssid + ":"+ sceneCode + " :" + result );
            task.setPackage(lastSource);
            new Timer().schedule(task, this.taskDelayMs);
        } catch (Exception ignore) {
        }
    }


    /**
     * TAG takes the uploader argument where the other uploads pass a MAC address, and the detail
     * is the bare recorder summary.
     */
    @Override
    public synchronized void sendTapEvent(String TAG) {
        try {
            if (!userManager.isUserUnlocked()) {
                return;
            }
            if (!LocalConfigManager.isPolicyAgreed()) {
                return;
            }
            FileUploader upload = new FileUploader(context, TAG, serverUrl);
            TapCheckTask task = new TapCheckTask(context);
            task.setImu(this.imuRecorder);
            task.setTag(this.imuRecorder.getTag());
            String result = this.imuRecorder.getSummary();
            task.setCallback(upload);
            task.setDetail(result);
            task.setPackage(lastSource);
            new Timer().schedule(task, this.taskDelayMs);
        } catch (Exception ignore) {
        }
    }

    /**
     * Creates a recorder only when none exists, so repeated calls from onResume and
     * refreshDetectorState never restart a running recording.
     */
    public final void startImuRecording() {
        if (!userManager.isUserUnlocked()) {
            return;
        }
        if (!LocalConfigManager.isPolicyAgreed()) {
            return;
        }
        if (imuRecorder == null) {
            imuRecorder = new ImuRecorder(context, ImuMode.LocationProvider.CompleteIMU);
            imuRecorder.start();
        }
    }

    /**
     * Called from either detector's onStatic, with ssid "Static"; the returned description is
     * dropped.
     */
    public final void reportStaticTap() {
        uploadTap("Static", GestureHelper.getWifiMacAddress());
    }

    public final synchronized void requestPauseCollecting() {
        pauseCollecting();
    }

    /**
     * Does nothing unless the looper thread exists, has a queue and is alive, so calls before the
     * thread is ready or after onDestroy are ignored. started is cleared if registration throws,
     * so a later call can retry.
     */
    public final synchronized void startTapDetectors() {
        if (started) {
            return;
        }
        if (imuThread == null || imuThread.getLooper() == null || imuThread.getLooper().getQueue() == null) {
            return;
        }
        if (!imuThread.isAlive()) {
            return;
        }
        started = true;
        if (tapDetector == null)
            tapDetector = new TapSensorDetector(context,
                    new DetectorListener() {
                        @Override
                        public void onSustainedMotion(BaseSensorDetector detector) {
                        }

                        @Override
                        public void onTapDetected(BaseSensorDetector detector) {
                            // Set before handling so later uploads name this detector.
                            lastSource = "TapTap";
                            handleEvent("action.taptap.action", false);
                        }

                        @Override
                        public void onStatic() {
                            reportStaticTap();
                        }

                        @Override
                        public void onGestureRecognized(BaseSensorDetector detector, String sourceName) {
                            requestPauseCollecting();
                        }
                    }, tapWindowMs
            );
        if (topTapDetector == null) {
            this.topTapDetector = new TopTapDetector(context,
                    new DetectorListener() {
                        @Override
                        public void onSustainedMotion(BaseSensorDetector detector) {
                        }

                        @Override
                        public void onTapDetected(BaseSensorDetector detector) {
                            lastSource = "TopTap";
                            handleEvent("action.toptap.action", false);
                        }

                        @Override
                        public void onStatic() {
                            reportStaticTap();
                        }

                        @Override
                        public void onGestureRecognized(BaseSensorDetector detector, String sourceName) {
                            // TopTapDetector reports "TopTap" for its own gesture, which pauses
                            // recording. It reports "TapTap" when its recognizeTapTap returns 2,
                            // which flushes the TapTap detector's window.
                            if (sourceName.equals("TopTap")) {
                                requestPauseCollecting();
                            }else {
                                tapDetector.flush();
                            }
                        }
                    }, topTapWindowMs
            );
        }
        try {
            this.tapDetector.register(new Handler(imuThread.getLooper()));
            this.topTapDetector.register(new Handler(imuThread.getLooper()));
            refreshDetectorState();

        } catch (Exception e) {
            started = false;
        }
    }

    public final void releaseImuRecorder() {
        if (this.imuRecorder != null) {
            this.imuRecorder.stop();
            this.imuRecorder.release();
            this.imuRecorder = null;
        }
    }

    public int taskDelayMs = 20000;
    public String serverUrl;

    @Override
    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Detectors are only deactivated, so a later start reuses them; the recorder is released and
     * rebuilt on the next refresh.
     */
    public final synchronized void stopTapDetectors() {
        if (!started) {
            return;
        }
        started = false;

        if (this.tapDetector != null) {
            this.tapDetector.deactivate();
        }
        if (this.topTapDetector != null) {
            this.topTapDetector.deactivate();
        }
        releaseImuRecorder();
    }

    public final void pauseCollecting() {
        if (imuRecorder != null) {
            imuRecorder.pause();
        }
    }

    /**
     * The flag is cleared before the event is read, so a stored tap is replayed at most once. It
     * is replayed with unlock true so the unlock track id is attached.
     */
    public final void consumePendingTap() {
        if (TapBaseEntry.isScreenUnlocked()) {
            TapBaseEntry.setScreenUnlock(false);
            String pendingEvent = TapBaseEntry.getUnlockEvent();
            if (!TextUtils.isEmpty(pendingEvent)) {
                handleEvent(pendingEvent, true);
            }
        }
    }

    public GestureConfigService prefStore;

    /**
     * The recorder runs while at least one gesture is enabled and is released when neither is.
     */
    public final void refreshDetectorState() {
        if (isTapTapEnabled()) {
            tapDetector.activate(true);
        } else {
            tapDetector.deactivate();
        }
        if (isTopTapEnabled()) {
            topTapDetector.activate(true);
        } else {
            topTapDetector.deactivate();
        }
        if (isTopTapEnabled() || isTapTapEnabled()) {
            startImuRecording();
        } else {
            releaseImuRecorder();
        }
    }

    @Override
    public void onAction(ActionResult result) {
        handleEvent(result.getAction(), false);
    }

    @Override
    public void onContext(ContextResult result) {
    }

    /**
     * True whenever "preference_in_tap_guide" is set. Otherwise it needs the TapTap config, or the
     * "preference_tap_tap_open" fallback, to exist with a type other than ACTION_TYPE_NONE.
     */
    public boolean isTapTapEnabled() {
        if (LocalConfigManager.getBoolean2("preference_in_tap_guide", false)) {
            return true;
        }
        ActionKey tapTapConfig = this.prefStore.getTapTapConfig();
        if (tapTapConfig == null) {
            tapTapConfig = this.prefStore.getConfig("preference_tap_tap_open");
        }
        if (tapTapConfig == null || tapTapConfig.getActionType() == ActionKey.ACTION_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Same rule for TopTap, falling back to "preference_top_tap_open".
     */
    public boolean isTopTapEnabled() {
        if (LocalConfigManager.getBoolean2("preference_in_tap_guide", false)) {
            return true;
        }
        ActionKey topTapConfig = this.prefStore.getTopTapConfig();
        if (topTapConfig == null) {
            topTapConfig = this.prefStore.getConfig("preference_top_tap_open");
        }
        if (topTapConfig == null || topTapConfig.getActionType() == ActionKey.ACTION_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * One scheduled upload of a recorder snapshot. It is filled through the setters before
     * scheduling and runs once on its Timer's thread.
     */
    public static class TapCheckTask extends TimerTask {

        public ImuRecorder imu = null;
        public String tag = "";
        public FileUploader callback = null;
        public String detail = "";
        public ConfigStore recognizer;
        public String packageName;

        public TapCheckTask(Context context) {
            this.recognizer = new ConfigStore(context.getApplicationContext());
        }

        public boolean isRecognizerReady() {
            switch (recognizer != null ? 8 : 0) {
                case 0:
                    return false;
                default:
                    return recognizer.isSwitchFlag1Clear();
            }
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setCallback(FileUploader callback) {
            this.callback = callback;
        }

        public void setImu(ImuRecorder imu) {
            this.imu = imu;
        }

        public void setPackage(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public void run() {
            // Each switch is only a zero or non-zero test. The upload runs only if the policy is
            // still agreed when the task fires, the recognizer is ready, the tag is non-empty and
            // a callback is set; otherwise it returns silently.
            switch (!LocalConfigManager.isPolicyAgreed() ? 0 : '1') {
                case 0:
                    return;
                default:
                    switch (!isRecognizerReady() ? 0 : '1') {
                        case 0:
                            return;
                        default:
                            switch (tag.equals("") ? 0 : 8) {
                                case 0:
                                    return;
                                default:
                                    switch (callback == null ? 0 : (char) 23) {
                                        case 0:
                                            return;
                                        default:
                                            callback.upload(this.tag, this.detail, packageName);
                                            return;
                                    }
                            }
                    }
            }
        }
    }
}
