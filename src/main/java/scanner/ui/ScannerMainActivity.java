/*
 * Runs the scan screen. It sets up a full-screen layout that allows for the display cutout, a bar
 * of display-code shortcuts (or a fallback layout on devices without display-code support), tip
 * banners for network and camera problems, and a container that gets the QR-code fragment once
 * camera permission is granted. onCreate builds the views and view models. onResume registers for
 * EventBus messages and queues an idle handler that observes granted-permission flags and probes
 * the server; onPause and onStop undo those registrations. Each onStart rebuilds a
 * DisplayCodeEntry session, which collects a leave reason that onStop reports through onLeave
 * together with a duration tracker event.
 */
package scanner.ui;

import app.permission.PermissionSettings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import app.resources.AttrRes;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import chat.WindowCutoutHelper;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.model.DeviceInfo;
import com.velsatro.model.LocalAppInfo;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import guide.AccessibilityGuideController;

import app.store.ShortcutLocalStore;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.util.ActionChecker;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;
import app.util.RomInfo;
import app.util.WindowStyle;

import app.api.ApiClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.EntryService;
import pcg.talkbackplus.skill.entry.VirtualEntry;
import pcg.talkbackplus.view.ToastTipView;

import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillCallback;

import scanner.viewmodel.DisplayShortcutViewModel;
import scanner.viewmodel.PermissionViewModel;
import scanner.viewmodel.ScanViewModel;

import app.entry.DisplayCodeEntry;

import app.analytics.TrackerManager;

import app.service.AccountManager;
import app.service.ConfigStore;

import router.Router;

import event.Event;

import app.menu.MenuItem;

import util.ListUtils;

/**
 * Registered under the /scanner/main path, so Router.build calls with that path open this
 * activity.
 */
@Route(path = "/scanner/main")
public class ScannerMainActivity extends BaseActivity implements ShortcutLocalStore {
    /**
     * Serves both as the tracker page name and as the page_source value written to default shared
     * preferences on the settings click and in onStop.
     */
    private static final String TRACKER_PAGE_NAME = "scan";
    /**
     * LocalConfigManager key whose default of true means the accessibility tip has not yet been
     * shown. showAccessibilityTipOnce sets it to false after showing the tip.
     */
    private static final String KEY_SHOW_ACCESSIBILITY_TIP = "first_no_accessibility_tip";
    /**
     * Persisted bitmask of permissions already requested automatically, so each is requested
     * unprompted only once. Bit 1 is the one paired with the camera request in
     * ensureCameraPermission.
     */
    private static final String KEY_FIRST_REQUEST_PERMISSION_FLAGS = "first_request_permission_flags";
    /**
     * Matched as a case label in onNetworkEventBusMessage.
     */
    private static final String NOTIFY_SHOW_AUTO_BATTERY_RETRY_DIALOG = "MESSAGE_ON_SHOW_AUTO_BATTERY_RETRY_DIALOG";
    /**
     * Request code for the display-code settings screen; onActivityResult handles only this code.
     */
    public final int REQUEST_DISPLAY_CODE_SETTINGS = 1;
    public final int REQUEST_RESERVED = 2;
    /**
     * Main-looper handler that moves OkHttp callbacks, which arrive off the UI thread, back to the
     * UI thread.
     */
    public Handler mainHandler;
    public ShortcutBar shortcutBar;
    public LinearLayout shortcutFallbackLayout;
    public ConstraintLayout contentLayout;

    public View shrinkButton;
    public View settingButton;
    public PowerManager powerManager;
    public View mainView;
    public View actionView;
    public TextView titleView;
    public PermissionViewModel permissionModel;
    public ActivityResultLauncher<String[]> permissionLauncher;
    public ToastTipView networkTip;
    public ToastTipView cameraTip;
    public PermissionSettings pageTracker;
    /**
     * -1 means the top inset has not been measured yet; onApplyInsets computes it once and then
     * leaves it alone.
     */
    public int safeInsetTop = -1;
    public AccountManager screenHelper;
    public ConfigStore eventBusHelper;
    /**
     * Replaced on every onStart by refreshScanSession and null before the first onStart, so every
     * use checks it first.
     */
    public DisplayCodeEntry scanSession;
    public volatile boolean started = true;
    public DeviceInfo shortcutConfig;
    public DisplayShortcutViewModel displayShortcutModel;
    public AccessibilityGuideController connectivityChecker;
    /**
     * Lets onStart skip reloading display codes on the first start, because onCreate has already
     * started a load.
     */
    public boolean firstStart = true;
    public ScanViewModel scanModel;
    public Bundle savedState;
    /**
     * In-memory copy of the bitmask behind KEY_FIRST_REQUEST_PERMISSION_FLAGS; bits are only ever
     * OR-ed in.
     */
    public int permissionFlags;
    /**
     * Time of the last launch call, compared against the result time in onPermissionResult.
     */
    public long lastPermissionRequestTime;

    // Idle handler body; returning false removes the handler after one run.
    public static boolean onBatteryRetryDialogIdle() {
        return false;
    }

    /**
     * Sends a click event, wakes the assistant component with an awake_by tag (the session name,
     * or "scan" when there is no session), and records whether the service then reports
     * STATE_RUNNING. When the activity was launched with the introduce extra, it opens the main
     * tab with panel_open set to that state. In every case it finishes with reason switch_panel.
     */
    private void onShrinkClick(View view) {
        String pageName = getTrackerPageName();
        HashMap<String, Object> trackParams = new HashMap<>();
        String actionName = "shrink";
        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1003",
                pageName,
                "click",
                actionName,
                trackParams
        );
        boolean assistantActive = false;
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("awake_by", scanSession != null ? scanSession.getName() : "scan");
            TalkbackplusApplication.getMainComponentApi().wakeUp(bundle);
            // Stays false when the main component API is absent; otherwise it reflects the state
            // read right after wakeUp is called.
            assistantActive = TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
        }
        Intent intent = getIntent();
        if (intent != null && intent.getBooleanExtra("introduce", false)) {
            Router.getInstance().build("/main/tab")
                    .withBoolean("panel_open", assistantActive)
                    .withInt("destination", ResourceIds.main_tab_destination)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .navigation(this);
        }
        // The reason is stored on the session before finishing, so the onStop that follows reports
        // it.
        finish("switch_panel");
    }

    /**
     * Does its work only on the first call, while safeInsetTop is still -1. If there is no cutout,
     * getDisplayCutout returns null and the call on it throws; the catch then falls back to 23 dp
     * converted through DeviceUtils.dpToPx. The value becomes the content layout's top margin, so
     * content begins below the cutout area that the short-edges mode lets the window draw into.
     */
    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        if (safeInsetTop < 0) {
            try {
                DisplayCutout cutout = insets.getDisplayCutout();
                safeInsetTop = cutout.getSafeInsetTop();
            } catch (Exception e) {
                safeInsetTop = DeviceUtils.dpToPx(this, 23.0F);
            }
            ConstraintLayout.LayoutParams contentParams = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            contentParams.topMargin = safeInsetTop;
        }
        // Passes the insets on to the view's default handling, so this listener only measures and
        // does not change how the insets are consumed.
        return v.onApplyWindowInsets(insets);
    }

    /**
     * Sends a click event, writes page_source to default preferences, sets the session's leave
     * reason to setting and opens the main tab. The activity is not finished here; the later
     * onStop reports the session with that reason.
     */
    private void onSettingClick(View view) {
        String pageName = getTrackerPageName();
        HashMap<String, Object> trackParams = new HashMap<>();
        String actionName = "setting";
        TrackerManager.trackUiEvent(
                "ScanTracker",
                "1003",
                pageName,
                "click",
                actionName,
                trackParams
        );
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("page_source", TRACKER_PAGE_NAME);
        editor.apply();
        if (scanSession != null) {
            scanSession.setLeaveBy("setting");
        }
        Router.getInstance().build("/main/tab")
                .withInt("destination", ResourceIds.main_tab_destination)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .navigation(this);
    }

    /**
     * Builds two bitmasks by OR-ing each permission's flag into either the granted or the denied
     * set. For example, if two permissions map to flags 1 and 4 and only the first is granted,
     * grantedFlags is 1 and deniedFlags is 4. Both masks go to the view model in one updateFlags
     * call.
     */
    private void onPermissionResult(Map<String, Boolean> result) {
        int grantedFlags = 0;
        int deniedFlags = 0;
        for (String permission : result.keySet()) {
            permissionModel.toPermissionKey(permission);
            boolean granted = result.get(permission);
            if (granted) {
                grantedFlags |= permissionModel.getPermissionFlag(permission);
            } else {
                deniedFlags |= permissionModel.getPermissionFlag(permission);
            }
        }
        permissionModel.updateFlags(grantedFlags, deniedFlags);
        // A result this soon after the request means the system dialog was not shown.
        if (System.currentTimeMillis() - lastPermissionRequestTime < 100L) {
            guideAccessibilityEnable(result);
        }
    }

    /**
     * Idle handler queued by each onResume; returning false makes it run once per queueing. It
     * observes granted flags with an observer that onPause and onStop remove, so each resume
     * registers exactly one again. It also starts a connectivity probe and syncs permission
     * status.
     */
    private boolean initAfterIdle() {
        permissionModel.computeGrantedFlags();
        permissionModel.getGrantedFlagsLive().observe(this, this::onPermissionsChanged);
        // The empty message matches neither network code in updateNetworkTip, so a failed probe
        // shows the tip with whatever text it already has.
        checkConnectivity("");
        permissionModel.syncAllStatus(this);
        return false;
    }

    @Override
    public String getTrackerPageName() {
        return TRACKER_PAGE_NAME;
    }

    /**
     * The order here matters. Views are looked up before listeners are attached.
     * displayShortcutModel must exist before setupShortcutBar and the bar wiring. scanModel must
     * exist before handleLaunchExtras, and permissionModel before restoreRequestFlags reads its
     * live value.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        mainHandler = new Handler(Looper.getMainLooper());
        screenHelper = new AccountManager(this);
        eventBusHelper = new ConfigStore(this);
        // Requests full-screen system UI, which hides the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // On API 28 and later, the window may draw into the short-edge cutout; onApplyInsets then
        // moves the content down by the safe inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowCutoutHelper.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        WindowStyle.apply(this);
        setContentView(LayoutRes2.activity_scanner_main);
        mainView = findViewById(ResourceIds.main_view);
        contentLayout = findViewById(ResourceIds.content_layout);
        shrinkButton = findViewById(ResourceIds.shrink_button);
        actionView = findViewById(ResourceIds.action_view);
        pageTracker = new PermissionSettings(this);
        shrinkButton.setOnClickListener(this::onShrinkClick);
        // The retry button is optional in the layout and is hidden when present.
        TextView retryButton = findViewById(ResourceIds.retry_button);
        if (retryButton != null) {
            retryButton.setVisibility(View.GONE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener(this::onApplyInsets);
        }
        getToolbar().setVisibility(View.GONE);
        networkTip = findViewById(ResourceIds.network_tip);
        cameraTip = findViewById(ResourceIds.camera_tip);
        // Default text, shown when a probe fails without a specific network message.
        networkTip.setMessage("网络错误，请检查网络设置");
        networkTip.setIconVisibility(View.GONE);
        shortcutBar = findViewById(ResourceIds.shortcut_bar);
        titleView = findViewById(ResourceIds.title_view);
        shortcutFallbackLayout = findViewById(ResourceIds.shortcut_fallback_layout);
        settingButton = findViewById(ResourceIds.setting_button);
        settingButton.setOnClickListener(this::onSettingClick);
        connectivityChecker = new AccessibilityGuideController(this, this);
        // Device description assembled from OS version, UI name, ROM version, model and ROM
        // description.
        shortcutConfig = new DeviceInfo();
        shortcutConfig.setOs(DeviceUtils.getOsVersion());
        shortcutConfig.setUi(RomInfo.getUi());
        shortcutConfig.setVer(RomInfo.getVersion());
        shortcutConfig.setModel(DeviceUtils.getDeviceModel());
        shortcutConfig.setRomDesc(DeviceUtils.getRomVersion());
        // Display-code support decides between the view-model-backed shortcut bar and the fallback
        // layout.
        if (DeviceUtils.isDisplayCodeSupported()) {
            displayShortcutModel = new ViewModelProvider(this).get(DisplayShortcutViewModel.class);
            displayShortcutModel.setInitialized(true);
            displayShortcutModel.reloadDisplayCodes();
            // LiveData gives an observer the latest value when it becomes active, so a load
            // started just above is not missed.
            displayShortcutModel.getDisplayCodesLiveData().observe(this, this::onDisplayCodesChanged);
            shortcutBar.setDisplayShortcutViewModel(displayShortcutModel);
            setupShortcutBar();
            displayShortcutModel.loadScannerSettings();
        } else {
            shortcutBar.setVisibility(View.GONE);
            shortcutFallbackLayout.setVisibility(View.VISIBLE);
        }
        permissionModel = new ViewModelProvider(this).get(PermissionViewModel.class);
        // The Activity Result API requires registration before the activity reaches STARTED, which
        // is why this happens in onCreate.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionResult);
        scanModel = new ViewModelProvider(this).get(ScanViewModel.class);
        handleLaunchExtras(getIntent());
        restoreRequestFlags();
    }

    /**
     * Saves the start time used by onStop's duration event and replaces the
     * AccessibilityGuideController after releasing the old one. Display codes are reloaded only on
     * starts after the first. The session is rebuilt last, so it sees the current intent.
     */
    @Override
    public void onStart() {
        super.onStart();
        started = true;
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Calendar calendar = Calendar.getInstance();
        long startTime = calendar.getTimeInMillis();
        editor.putLong("scan_start_time", startTime);
        editor.apply();
        if (connectivityChecker != null) {
            connectivityChecker.release();
            connectivityChecker = new AccessibilityGuideController(this, this);
        }
        if (DeviceUtils.isDisplayCodeSupported() && !firstStart) {
            displayShortcutModel.reloadDisplayCodes();
        }
        firstStart = false;
        refreshScanSession();
    }

    /**
     * Enables dismissal only when the from_taptap or from_toptap extra is true; a null intent or
     * missing extras disables it.
     */
    public final void handleLaunchExtras(Intent intent) {
        if (intent != null) {
            boolean fromTaptap = intent.getBooleanExtra("from_taptap", false);
            boolean fromTopTap = intent.getBooleanExtra("from_toptap", false);
            scanModel.setDismissEnabled(fromTaptap || fromTopTap);
        } else {
            scanModel.setDismissEnabled(false);
        }
    }

    /**
     * setIntent makes the entry and awake_by extras of the new intent visible to
     * refreshScanSession on the next onStart.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchExtras(intent);
    }

    /**
     * Registering here and unregistering in onPause keeps the EventBus subscription paired with
     * the resumed state. The sticky subscriber gets the last posted network event as soon as it
     * registers.
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        // The idle handler runs once the main message queue has no pending messages, so permission
        // checks and the network probe wait until resume work has drained.
        Looper.getMainLooper().getQueue().addIdleHandler(this::initAfterIdle);
    }

    /**
     * Handles only a RESULT_OK return from the display-code settings screen on supported devices.
     * If the user logged in and codes were already set up, it shows a toast and reloads. If the
     * user logged in for the first time, it completes setup and then applies the returned add
     * intent. Without login, it applies the returned intent directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DISPLAY_CODE_SETTINGS && DeviceUtils.isDisplayCodeSupported() && resultCode == RESULT_OK) {
            boolean loggedIn = data.getBooleanExtra("login_result", false);
            if (loggedIn) {
                if (displayShortcutModel.isDisplayCodeInitialized()) {
                    ToastUtils.showText(this, "已同步原有配置");
                    displayShortcutModel.reloadDisplayCodes();
                } else {
                    displayShortcutModel.completeSetup();
                    handleShortcutIntent(data);
                }
            } else {
                handleShortcutIntent(data);
            }
        }
    }

    public final void handleShortcutIntent(Intent data) {
        displayShortcutModel.handleAddIntent(this, shortcutBar, data);
    }

    /**
     * Wraps each DisplayCode in a MenuItem, keeping list order, for the bar, and hands the raw
     * list to the current session.
     */
    public final void onDisplayCodesChanged(List<DisplayCode> displayCodes) {
        updateShortcuts(displayCodes.stream().map(MenuItem::new).collect(Collectors.toList()));
        if (scanSession != null) {
            scanSession.setDisplayCodes(displayCodes);
        }
    }

    /**
     * Ignores the flags argument and re-checks camera permission through ensureCameraPermission.
     * The QR fragment is shown only when that returns true.
     */
    public final void onPermissionsChanged(int flags) {
        if (ensureCameraPermission()) {
            showQrcodeFragment();
        }
    }

    /**
     * Clears the assistant's pending package and action, removes the observer added by
     * initAfterIdle so the next resume does not stack a second one, and unregisters from EventBus
     * to balance onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (AssistantService.getInstance() != null) {
            AssistantService.getInstance().setPendingPackage(null);
            AssistantService.getInstance().setPendingAction("");
        }
        permissionModel.getGrantedFlagsLive().removeObservers(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * The leave reason is set after super.onBackPressed has started finishing, which is still
     * before onStop calls onLeave.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (scanSession != null) {
            scanSession.setLeaveBy("back");
        }
    }

    /**
     * Every finish path, including finish(String), ends with the custom exit transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AttrRes.finish_enter, AttrRes.finish_exit);
    }

    /**
     * Records the reason first, so the session already carries it when onStop reports the leave.
     */
    @Override
    public void finish(String reason) {
        if (scanSession != null) {
            scanSession.setLeaveBy(reason);
        }
        finish();
    }

    /**
     * Clears the flag that onStop sets when the application has no current activity.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        if (pendingRestart) {
            pendingRestart = false;
        }
    }

    /**
     * Sends a duration event in seconds from the start time stored in onStart. For example, a
     * start of 10,000 ms and an end of 25,500 ms send "15.5". It removes the stored start so the
     * next onStart writes a fresh one. If the screen is off, the leave reason becomes screen_off
     * just before onLeave reports the session.
     */
    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        // With no stored start, the default of 0 makes the duration the full epoch time in
        // seconds.
        long startTime = preferences.getLong("scan_start_time", 0L);
        long endTime = Calendar.getInstance().getTimeInMillis();
        Double duration = (endTime - startTime) / 1000.0;
        Map<String, Object> trackParams = new HashMap<>();
        trackParams.put("start_time", startTime);
        trackParams.put("end_time", endTime);
        editor.putString("page_source", TRACKER_PAGE_NAME);
        editor.remove("scan_start_time");
        editor.apply();
        TrackerManager.trackUiEvent("ScanTracker", "1000", getTrackerPageName(), "duration", duration.toString(), trackParams);
        permissionModel.getGrantedFlagsLive().removeObservers(this);
        if (TalkbackplusApplication.getInstance().getCurrentActivity() == null) {
            pendingRestart = true;
        }
        if (scanSession != null) {
            if (!isScreenInteractive()) {
                scanSession.setLeaveBy("screen_off");
            }
            scanSession.onLeave(null);
        }
    }

    /**
     * Set in onStop when the application reports no current activity, and cleared in onRestart.
     */
    public boolean pendingRestart;

    /**
     * Fetches PowerManager once and caches it; later calls reuse it.
     */
    public final boolean isScreenInteractive() {
        if (powerManager == null) {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }
        return powerManager.isInteractive();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scanSession != null) {
            scanSession.onLeave(null);
        }
    }

    /**
     * Only the core-service-connected message code is acted on; other codes are ignored.
     */
    @Subscribe
    public void onIntegerEventBusMessage(Event<Integer> event) {
        String eventCode = event.getMessage();
        if (eventCode.equals("MESSAGE_ON_CORE_SERVICE_CONNECTED")) {
            onCoreServiceConnected();
        }
    }

    /**
     * Sticky subscription for network events. Loss and availability events trigger a connectivity
     * probe, but only once ApiClient is initialized; the probe passes the event code along to
     * choose the tip text. The battery-retry message only queues an idle handler that runs once
     * and does nothing.
     */
    @Subscribe(sticky = true)
    public void onNetworkEventBusMessage(Event<Network> event) {
        switch (event.getMessage()) {
            case "MESSAGE_ON_NETWORK_LOST":
            case "MESSAGE_ON_NETWORK_AVAILABLE":
                if (!ApiClient.isInitialized()) return;
                checkConnectivity(event.getMessage());
                break;
            case NOTIFY_SHOW_AUTO_BATTERY_RETRY_DIALOG:
                Looper.getMainLooper().getQueue().addIdleHandler(ScannerMainActivity::onBatteryRetryDialogIdle);
                break;
        }
    }

    /**
     * Reads the assistant state, with STATE_IDLE as the default when the main component API is
     * absent.
     */
    public final void onCoreServiceConnected() {
        int state = AssistantService.STATE_IDLE;
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            state = TalkbackplusApplication.getMainComponentApi().getServiceState();
        }
        boolean enabled = state == AssistantService.STATE_RUNNING;
    }

    /**
     * Chooses a settings screen by ROM capability, in order: vendor permission settings, then app
     * details settings, then the generic permission settings.
     */
    public void guideAccessibilityEnable(Map<String, Boolean> permissions) {
        if (RomInfo.hasVendorPermissionSettings()) {
            PermissionUtils.openVendorPermissionSettings(this);
        } else if (RomInfo.prefersAppDetailsSettings()) {
            PermissionUtils.openAppDetailsSettings(this);
        } else {
            PermissionUtils.openPermissionSettings(this);
        }
    }

    /**
     * Attaches the listener for the four shortcut actions. Add and change set the leave reason to
     * manage and open the settings screen with REQUEST_DISPLAY_CODE_SETTINGS, so the result
     * returns through onActivityResult.
     */
    public final void setupShortcutBar() {
        shortcutBar.setShortcutListener(new ShortcutBar.ShortcutListener() {
            @Override
            public void onAddShortcutClick() {
                if (scanSession != null) {
                    scanSession.setLeaveBy("manage");
                }
                // Unlike openDisplayCodeSettings, this path passes no replace_key and no login
                // title.
                Router.getInstance().build("/setting/display_code")
                        .withBoolean("need_login", false)
                        .navigation(ScannerMainActivity.this, REQUEST_DISPLAY_CODE_SETTINGS);
            }

            @Override
            public void onShortcutChangeClick(MenuItem item) {
                if (scanSession != null) {
                    scanSession.setLeaveBy("manage");
                }
                openDisplayCodeSettings(item.getDisplayCode().getKey());
            }

            // Acts only on services that are DisplayInfo. The tracking map records the position
            // counted from one (index 0 gives dis_code_pos 1) and the current number of display
            // codes. The same map is shared by every callback below, and each callback adds its
            // own status before sending event 1005.
            @Override
            public void onShortcutClick(MenuItem item, int index) {
                AtomicService service = item.getService();
                if (!(service instanceof DisplayInfo)) {
                    return;
                }
                DisplayInfo info = (DisplayInfo) service;
                info.setPosition(index);
                Map<String, Object> trackParams = new HashMap<>();
                trackParams.put("dis_code_name", service.getServiceName());
                trackParams.put("dis_code_id", service.getServiceId());
                trackParams.put("dis_code_pos", index + 1);
                DisplayShortcutViewModel model = displayShortcutModel;
                int displayCodesSize = model.getDisplayCodesLiveData().getValue().size();
                trackParams.put("dis_code_total", displayCodesSize);
                // EntryService instances get the current session so the performed service can
                // report against it.
                if (service instanceof EntryService) {
                    ((EntryService) service).setEntry(scanSession);
                }
                // onFinish shows a tip, onSpeechResult handles an invalid code, onResult handles a
                // missing app, onStart opens TabHostActivity with open_login, and onComplete sends
                // a success event and finishes with reason jump.
                info.perform(ScannerMainActivity.this, new SkillCallback() {
                    @Override
                    public void onFinish() {
                        showTip(getString(StringRes.display_code_tip));
                    }

                    @Override
                    public void onSpeechResult(String text) {
                        trackParams.put("status", "invalid");
                        String pageName = getTrackerPageName();
                        TrackerManager.trackUiEvent(
                                "ScanTracker",
                                "1005",
                                pageName,
                                "click",
                                "dis_code",
                                trackParams
                        );
                        // With a DisplayCode, the user is offered a dialog to reconfigure that
                        // key; without one, only a toast is shown.
                        if (item.getDisplayCode() != null) {
                            showInvalidCodeDialog(info.getDisplayKey());
                        } else {
                            ToastUtils.showText(ScannerMainActivity.this, "展示码已失效");
                        }
                    }

                    @Override
                    public void onResult(String packageName, String deepLink) {
                        trackParams.put("status", "no_app");
                        TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", trackParams);
                        // Builds a one-entry list whose name is the package name and whose label
                        // is the second callback argument.
                        LocalAppInfo appInfo = new LocalAppInfo();
                        appInfo.setName(packageName);
                        appInfo.setLabel(deepLink);
                        showAppDownloadDialog(ListUtils.listOf(appInfo), info.getDisplayKey());
                    }

                    @Override
                    public void onStart() {
                        Intent intent = new Intent(ScannerMainActivity.this, TabHostActivity.class);
                        intent.putExtra("open_login", true);
                        startActivity(intent);
                    }

                    @Override
                    public void onComplete() {
                        trackParams.put("status", "success");
                        TrackerManager.trackUiEvent(
                                "ScanTracker",
                                "1005",
                                getTrackerPageName(),
                                "click",
                                "dis_code",
                                trackParams
                        );
                        finish("jump");
                    }
                });
            }

            // Deletion goes through the view model by the item's display-code key.
            @Override
            public void onShortcutDeleteClick(MenuItem item) {
                displayShortcutModel.deleteDisplayCode(item.getDisplayCode().getKey());
            }
        });
    }

    /**
     * Opens the settings screen with the current key as replace_key and a login title. The result
     * comes back through onActivityResult under the same request code.
     */
    public final void openDisplayCodeSettings(String currentKey) {
        Router.getInstance().build("/setting/display_code")
                .withString("login_title", "登录以记录您的选择")
                .withString("replace_key", currentKey)
                .withBoolean("need_login", false)
                .navigation(this, REQUEST_DISPLAY_CODE_SETTINGS);
    }

    /**
     * Builds a vertical container: the app list with a 20 dp top margin, then a 16 sp hint with 10
     * dp above and 16 dp below. It is shown in a dialog whose primary button cancels and whose
     * secondary button reopens settings for the key. Both buttons share one tracking map.
     */
    public final void showAppDownloadDialog(List<LocalAppInfo> apps, String currentKey) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        AppDownloadListView listView = new AppDownloadListView(this);
        container.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        listParams.setMargins(0, DeviceUtils.dpToPx(this, 20.0F), 0, 0);
        listView.setAppList(apps);
        TextView tipView = new TextView(this);
        tipView.setText(StringRes.app_download_hint);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        container.addView(tipView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams tipParams = (LinearLayout.LayoutParams) tipView.getLayoutParams();
        tipParams.setMargins(0, DeviceUtils.dpToPx(this, 10.0F), 0, DeviceUtils.dpToPx(this, 16.0F));
        Map<String, Object> trackParams = new HashMap<>();
        DialogOverlay dialog = new DialogOverlay(this)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("重新配置")
                .setMessageText("未找到以下APP打开该展示码")
                .setCustomContent(container)
                .setPrimaryListener(view -> onWindowCantOpenCancel(trackParams, view))
                .setSecondaryListener(view -> onWindowCantOpenConfirm(trackParams, currentKey, view))
                .show();
        // The download listener is attached after show() because its lambda needs the dialog
        // instance that show() returns.
        listView.setDownloadClickListener((packageName, position) -> onAppDownloadClick(dialog, packageName, position));
    }

    /**
     * Opens the download page for the package and dismisses the dialog.
     */
    private void onAppDownloadClick(DialogOverlay dialog, String packageName, int position) {
        ActionChecker.openAppDownload(this, packageName);
        dialog.dismissWithAnimation();
    }

    /**
     * Records the cancel choice in event 1002 and dismisses the dialog by casting the listener's
     * view to DialogOverlay.
     */
    private void onWindowCantOpenCancel(Map<String, Object> trackParams, View view) {
        trackParams.put("choice", "cancel");
        String pageName = getTrackerPageName();
        TrackerManager.trackUiEvent("ScanTracker", "1002", pageName, "click", "window_cant_open", trackParams);
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Records the confirm choice and opens settings for the key before dismissing the dialog.
     */
    private void onWindowCantOpenConfirm(Map<String, Object> trackParams, String currentKey, View view) {
        trackParams.put("choice", "confirm");
        String pageName = getTrackerPageName();
        TrackerManager.trackUiEvent("ScanTracker", "1002", pageName, "click", "window_cant_open", trackParams);
        openDisplayCodeSettings(currentKey);
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Returns the live session, which is null before the first onStart.
     */
    public DisplayCodeEntry currentScanSession() {
        return scanSession;
    }

    /**
     * Event 1002 is sent when the dialog appears, before any button is pressed, so the map has no
     * choice key when it is sent.
     */
    public void showInvalidCodeDialog(String currentKey) {
        Map<String, Object> trackParams = new HashMap<>();
        new DialogOverlay(this)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("重新配置")
                .setMessageText(getResources().getString(StringRes.display_code_invalid_title))
                .setContentText(getResources().getString(StringRes.display_code_invalid_message))
                .setPrimaryListener(view -> onInvalidCodeCancel(trackParams, view))
                .setSecondaryListener(view -> onInvalidCodeConfirm(currentKey, trackParams, view))
                .show();
        String pageName = getTrackerPageName();
        TrackerManager.trackUiEvent("ScanTracker", "1002", pageName, "click", "window_code_invalid", trackParams);
    }

    private void onInvalidCodeConfirm(String currentKey, Map<String, Object> trackParams, View view) {
        openDisplayCodeSettings(currentKey);
        trackParams.put("choice", "confirm");
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Static because it touches only its arguments; it records cancel in the map and dismisses the
     * dialog.
     */
    public static void onInvalidCodeCancel(Map<String, Object> trackParams, View view) {
        trackParams.put("choice", "cancel");
        ((DialogOverlay) view).dismissWithAnimation();
    }

    /**
     * Shows the tip at most once. It returns early if the stored flag is already cleared. When the
     * assistant is running, it returns without clearing the flag, so the tip waits for a later
     * visit when the assistant is not running. With no main component API, the state defaults to
     * RESULT_FAILED, so the tip is shown.
     */
    public final void showAccessibilityTipOnce() {
        if (!LocalConfigManager.getBoolean(KEY_SHOW_ACCESSIBILITY_TIP, true)) {
            return;
        }
        int state = AssistantService.RESULT_FAILED;
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            state = TalkbackplusApplication.getMainComponentApi().getServiceState();
        }
        if (state == AssistantService.STATE_RUNNING) {
            return;
        }
        LocalConfigManager.putBoolean(KEY_SHOW_ACCESSIBILITY_TIP, false);
        showTip(getString(StringRes.accessibility_off_tip));
    }

    /**
     * Sends a GET to the configured server URL plus /tplus/check_connect on a new OkHttp client.
     * Any HTTP response, including error statuses, counts as connected. Only an IOException counts
     * as disconnected, and only then is the caller's message passed on.
     */
    public void checkConnectivity(String message) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder()
                .url(new ConfigStore(this).getServerUrl() + "/tplus/check_connect")
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                postNetworkState(true, message);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The UI update is posted before the response is closed; closing releases the
                // connection.
                postNetworkState(false, "");
                response.close();
            }
        });
    }

    /**
     * Posts to the main handler because networkTip is a view and the callback runs off the UI
     * thread.
     */
    public final void postNetworkState(boolean disconnected, String message) {
        mainHandler.post(() -> updateNetworkTip(disconnected, message));
    }

    /**
     * A connected result hides the tip and stops there. A disconnected result shows it and picks
     * the text from the event code: MESSAGE_ON_NETWORK_AVAILABLE gives the text for a network that
     * is up while the probe failed, and MESSAGE_ON_NETWORK_LOST gives the no-network text. Any
     * other code, such as the empty one from initAfterIdle, keeps the current text.
     */
    private void updateNetworkTip(boolean disconnected, String message) {
        if (networkTip != null) {
            networkTip.setVisibility(disconnected ? View.VISIBLE : View.GONE);
            if (!disconnected) return;
            if (message.equals("MESSAGE_ON_NETWORK_AVAILABLE")) {
                networkTip.setMessage("服务器连接中断，请稍后使用");
            } else if (message.equals("MESSAGE_ON_NETWORK_LOST")) {
                networkTip.setMessage("网络未连接，请检查网络设置");
            }
        }
    }

    /**
     * Shows the message through the guide controller's confirm dialog with the tip title; does
     * nothing when the controller is null.
     */
    public void showTip(String message) {
        if (connectivityChecker != null) {
            connectivityChecker.showConfirmDialog(getString(StringRes.tip_title), message);
        }
    }

    /**
     * Three cases. Granted: hide the camera tip, maybe show the accessibility tip, and return
     * true. Not granted and never requested: set bit 1 and request the camera. Not granted but
     * requested before: show the camera tip instead of asking again. For example, permissionFlags
     * 0 leads to a request and saves 1, and the next check with 1 shows the tip.
     */
    public final boolean ensureCameraPermission() {
        if (!permissionModel.hasFlag(1)) {
            if ((permissionFlags & 1) == 0) {
                saveRequestFlags(1);
                requestPermissions(Manifest.permission.CAMERA);
            } else {
                updateCameraTip();
                showAccessibilityTipOnce();
            }
            return false;
        }
        updateCameraTip();
        showAccessibilityTipOnce();
        return true;
    }

    /**
     * Shows the camera tip with a click handler when camera permission is missing and returns
     * false; otherwise hides the tip and returns true.
     */
    public final boolean updateCameraTip() {
        if (!permissionModel.hasFlag(1)) {
            cameraTip.setVisibility(View.VISIBLE);
            cameraTip.setMessage("相机权限未开启").setOnClickListener(this::onCameraTipClick);
            return false;
        }
        cameraTip.setVisibility(View.GONE);
        return true;
    }

    /**
     * A tap on the tip counts a camera request in the view model and asks again, without checking
     * the first-request bit.
     */
    private void onCameraTipClick(View view) {
        permissionModel.incrementHomeCount("PERMISSION_KEY_CAMERA");
        requestPermissions(Manifest.permission.CAMERA);
    }

    /**
     * OR-s the bits in and persists the whole mask, so bits are never cleared; for example, 1
     * followed by 4 stores 5.
     */
    public final void saveRequestFlags(int flags) {
        permissionFlags = permissionFlags | flags;
        LocalConfigManager.putInt(KEY_FIRST_REQUEST_PERMISSION_FLAGS, permissionFlags);
    }

    /**
     * Loads the stored mask, then OR-s in the currently granted flags, so a permission that is
     * already granted counts as requested. If reading or unboxing the live value throws, the catch
     * keeps the loaded mask in memory without saving it.
     */
    public final void restoreRequestFlags() {
        try {
            permissionFlags = LocalConfigManager.getInt(KEY_FIRST_REQUEST_PERMISSION_FLAGS, 0);
            int currentFlags = permissionModel.getGrantedFlagsLive().getValue();
            saveRequestFlags(currentFlags);
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets auth_type from the first permission only; a permission outside these four cases sends
     * the event without auth_type. The timestamp is taken just before launching, so the 100 ms
     * check in onPermissionResult measures from this point. If launch throws, the app details
     * settings screen opens instead.
     */
    public void requestPermissions(String... permissions) {
        Map<String, Object> trackParams = new HashMap<>();
        switch (permissions[0]) {
            case Manifest.permission.CAMERA:
                trackParams.put("auth_type", "camera");
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                trackParams.put("auth_type", "storage");
                break;
            case Manifest.permission.RECORD_AUDIO:
                trackParams.put("auth_type", "record_audio");
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                trackParams.put("auth_type", "location");
                break;
        }
        String pageName = getTrackerPageName();
        TrackerManager.trackUiEvent("ScanTracker", "1003", pageName, "click", "authorize", trackParams);
        lastPermissionRequestTime = System.currentTimeMillis();
        try {
            permissionLauncher.launch(permissions);
        } catch (Exception e) {
            PermissionUtils.openAppDetailsSettings(this);
        }
    }

    /**
     * Lets other code attach a click handler to the action view.
     */
    public void setActionClickListener(View.OnClickListener listener) {
        actionView.setOnClickListener(listener);
    }

    /**
     * Replaces whatever is in fragment_container; commit() schedules the change and does not run
     * it at once.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(ResourceIds.fragment_container, fragment).commit();
    }

    /**
     * Returns when the main component API is absent. The scan fragment is added only while the
     * container is empty, so repeated permission callbacks do not recreate it. Unless the service
     * state is RESULT_FAILED, it posts whether the assistant is inactive to the enabled live
     * value.
     */
    public final void showQrcodeFragment() {
        if (TalkbackplusApplication.getMainComponentApi() == null) return;
        Fragment qrcodeFragment = getSupportFragmentManager().findFragmentById(ResourceIds.fragment_container);
        if (qrcodeFragment == null) {
            showFragment(new ScanQrcodeFragment());
        }
        if (TalkbackplusApplication.getMainComponentApi().getServiceState() != AssistantService.RESULT_FAILED) {
            permissionModel.getEnabledLive().postValue(!isAssistantActive());
        }
    }

    public final void updateShortcuts(List<MenuItem> shortcuts) {
        shortcutBar.setShortcuts(shortcuts);
    }

    /**
     * The previous session comes from the intent's entry extra when one exists; otherwise it is a
     * copy of the current session, with awakeBy defaulting to restart. Both extras are removed
     * after reading, so a later onStart with the same intent takes the copy path. For example,
     * returning from settings copies the old session and tags the new one restart. The new session
     * is handed to scanModel and entered.
     */
    public final void refreshScanSession() {
        VirtualEntry previousSession = null;
        String awakeBy = null;
        if (getIntent() != null) {
            if (getIntent().hasExtra("entry")) {
                previousSession = (VirtualEntry) getIntent().getParcelableExtra("entry");
                getIntent().removeExtra("entry");
            }
            if (getIntent().hasExtra("awake_by")) {
                awakeBy = getIntent().getStringExtra("awake_by");
                getIntent().removeExtra("awake_by");
            }
        }
        if (previousSession == null && scanSession != null) {
            previousSession = VirtualEntry.copyOf(scanSession);
            if (TextUtils.isEmpty(awakeBy)) {
                awakeBy = "restart";
            }
        }
        scanSession = new DisplayCodeEntry(getApplicationContext(), previousSession);
        if (!TextUtils.isEmpty(awakeBy)) {
            scanSession.setPageName(awakeBy);
        }
        scanModel.setEntry(scanSession);
        scanSession.onEnter(null);
    }

    /**
     * True only when the main component API exists and reports STATE_RUNNING.
     */
    public boolean isAssistantActive() {
        return TalkbackplusApplication.getMainComponentApi() != null
                && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
    }
}
