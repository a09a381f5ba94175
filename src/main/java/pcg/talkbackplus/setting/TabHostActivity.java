/*
 * Hosts the app's main tabbed screen: a navigation host whose graph starts at a tab chosen from
 * the launching intent, four tab views that navigate and keep their selected state in step with
 * the destination, and a circle button that opens the quick panel through DashboardViewModel.
 * Lifecycle callbacks drive the helpers built in onCreate. The tip TaskDispatcher is paused in
 * onPause and resumed in onResume, and permission status is resynced when the main thread goes
 * idle after each resume. Tips are enqueued on idle after onStart when the assistant service is
 * not active. EventBus events refresh the update badge, reload the dashboard or open the quick
 * panel on a tap, and two of the three handlers act only while resumed.
 */
package pcg.talkbackplus.setting;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics.TrackerManager;
import app.download.AppDownloadController;
import app.resources.PluralsRes;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.AccountManager;
import app.service.AppUpdateStore;
import app.tip.AccessibilityTip;
import app.tip.BackgroundAlertTip;
import app.tip.ChatToolsTip;
import app.tip.ImuTip;
import app.tip.ScanTip;
import app.tip.SkillTipLoader;
import app.util.LocalConfigManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.velsatro.activity.BaseActivity;

import guide.AccessibilityGuideController;

import router.Router;

import tracking.TrackablePage;

import nfc.shortcut.NfcTagHandler;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FeedbackInfo;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.dashboard.DashboardViewModel;

import scanner.ui.QuickPanelOverlay;
import scanner.viewmodel.PermissionViewModel;

import tasks.TaskDispatcher;

import event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

@Route(path = "/main/tab")
public class TabHostActivity extends BaseActivity implements NavController.OnDestinationChangedListener {
    public final String logTag = TabHostActivity.class.getSimpleName();
    public AccessibilityGuideController assistantHelper;
    public TaskDispatcher taskScheduler;
    public AppDownloadController floatingController;
    public AppUpdateStore wakeUpManager;
    public SkillTipLoader commandListener;

    public NavController navController;
    public NavHostFragment navHostFragment;

    public ViewGroup skillTab;
    public ViewGroup customShortcutTab;
    public ViewGroup meTab;
    public ViewGroup aiTab;
    public View circleButton;

    public ImageView updateBadge;

    public DashboardViewModel dashboardViewModel;
    public Vibrator vibrator;

    public View circleOverlay;
    public View maskView;

    public Handler mainHandler;

    public NfcTagHandler intentHandler;
    public PermissionViewModel permissionViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (assistantHelper != null) {
            assistantHelper.release();
        }

        mainHandler = new Handler(Looper.getMainLooper());
        assistantHelper = new AccessibilityGuideController(this, this);
        taskScheduler = new TaskDispatcher();
        floatingController = new AppDownloadController(this);
        wakeUpManager = new AppUpdateStore(this);
        commandListener = new SkillTipLoader(this);
        setContentView(StringRes.activity_tab_host);
        getToolbar().setVisibility(View.GONE);

        skillTab = findViewById(ResourceIds.tab_skill);
        customShortcutTab = findViewById(ResourceIds.tab_custom_shortcut);
        aiTab = findViewById(ResourceIds.tab_ai);
        meTab = findViewById(ResourceIds.tab_me);
        circleButton = findViewById(ResourceIds.tab_circle);

        circleOverlay = findViewById(ResourceIds.circle_overlay);
        maskView = findViewById(ResourceIds.mask_view);
        maskView.setOnClickListener(null);

        updateBadge = findViewById(ResourceIds.update_badge);

        navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(ResourceIds.nav_host_fragment);
        navController = navHostFragment.getNavController();

        // The graph is inflated by hand rather than from the layout so its start destination can
        // be replaced before setGraph; an id of 0 or less keeps the graph's own start.
        NavGraph navGraph = navController.getNavInflater().inflate(PluralsRes.tab_navigation);
        Intent intent = getIntent();
        if (intent != null) {
            int destinationId = getDestinationFromIntent(intent);
            if (destinationId > 0) {
                navGraph.setStartDestination(destinationId);
            }
            navController.setGraph(navGraph);
            // With "open_login" set, a user without a uid is sent to the login route through
            // ensureLoggedIn.
            boolean openLogin = intent.getBooleanExtra("open_login", false);
            if (openLogin) {
                ensureLoggedIn();
            }
        }
        // NavController calls a newly added listener at once with the current destination if there
        // is one, so the initial tab gets its selected state here.
        navController.addOnDestinationChangedListener(this);
        dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        skillTab.setOnClickListener(TabHostActivity.this::onSkillClick);
        customShortcutTab.setOnClickListener(TabHostActivity.this::onCustomShortcutClick);
        meTab.setOnClickListener(TabHostActivity.this::onMeClick);
        aiTab.setOnClickListener(TabHostActivity.this::onAiClick);
        circleButton.setOnClickListener(TabHostActivity.this::onCircleClick);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Registers for the @Subscribe event handlers below. onDestroy unregisters, and the
        // two calls must stay paired.
        EventBus.getDefault().register(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The handler gets the launch intent now; later intents reach it through onNewIntent.
        intentHandler = new NfcTagHandler(this, getIntent());
        permissionViewModel = new ViewModelProvider(this).get(PermissionViewModel.class);
        // Flags are computed before startTasks, which runs later on idle, reads
        // permissionViewModel.hasFlag(1) to build ScanTip.
        permissionViewModel.computeGrantedFlags();
        // Posted to a view so hideSpeechPanel runs on the main thread after onCreate returns
        // rather than during setup.
        skillTab.post(TabHostActivity.this::hideSpeechPanel);
    }

    @Override
    public void onStart() {
        super.onStart();
        // An idle handler that returns false, as ensureServiceStarted does, runs once and is then
        // removed, so each onStart adds one check that runs when the main queue next has nothing
        // to do.
        Looper.getMainLooper().getQueue().addIdleHandler(TabHostActivity.this::ensureServiceStarted);
        // runAsync with no executor runs trackSensorStatus on the common ForkJoinPool, keeping the
        // sensor queries off the main thread.
        CompletableFuture.runAsync(TabHostActivity.this::trackSensorStatus);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with taskScheduler.resume() in onResume.
        taskScheduler.pauseTasks();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent() calls return this intent rather than the launching one.
        setIntent(intent);
        if (intent != null) {
            int destinationId = getDestinationFromIntent(intent);
            if (destinationId > 0) {
                // A running activity navigates to the requested tab instead of rewriting the start
                // destination as onCreate does; a result of 0 leaves the current tab.
                navController.navigate(destinationId);
            }
            boolean openLogin = intent.getBooleanExtra("open_login", false);
            if (openLogin) {
                ensureLoggedIn();
            }
        }
        if (intentHandler != null) {
            intentHandler.handleIntent(intent, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The badge is refreshed on every resume because onUpdateUiRefresh ignores update events
        // that arrive while the activity is not resumed.
        updateBadgeVisibility();
        registerCommandListener();
        taskScheduler.resume();
        Looper.getMainLooper().getQueue().addIdleHandler(TabHostActivity.this::checkPermissions);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and it is deferred to a one-shot idle handler so it runs
        // once pending main-thread work, including the resume, has finished.
        if (requestCode == 1) {
            Looper.getMainLooper().getQueue().addIdleHandler(() -> onQuickPanelResult(requestCode, resultCode, data));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (dashboardViewModel != null) {
            // The quick panel is closed whenever the activity stops.
            dashboardViewModel.closeQuickPanel();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (taskScheduler != null) {
            taskScheduler.destroy();
        }
        if (floatingController != null) {
            floatingController.onDetach();
        }

        EventBus.getDefault().unregister(this);
        LifecycleOverlay overlay = ComponentManager.getCurrentOverlay();
        // Only an overlay whose context is this activity is finished, so an overlay created from
        // another context outlives this activity.
        if (overlay != null && overlay.getContext() instanceof TabHostActivity) {
            overlay.finishImmediate();
        }
    }


    /**
     * Returns false on every path so the idle handler runs once. A current QuickPanelOverlay
     * receives the result directly; otherwise the panel is reopened with awake_by "manage", but
     * only when the assistant service is not active.
     */
    private boolean onQuickPanelResult(int requestCode, int resultCode, Intent data) {
        LifecycleOverlay overlay = ComponentManager.getCurrentOverlay();
        if (overlay instanceof QuickPanelOverlay) {
            ((QuickPanelOverlay) overlay).onActivityResult(requestCode, resultCode, data);
            return false;
        }
        if (dashboardViewModel != null && !isAssistantActive()) {
            Bundle bundle = new Bundle();
            bundle.putString("awake_by", "manage");
            dashboardViewModel.openQuickPanel(bundle);
        }
        return false;
    }

    /**
     * A missing main component API counts as inactive.
     */
    public final boolean isAssistantActive() {
        return TalkbackplusApplication.getMainComponentApi() != null
                && TalkbackplusApplication.getMainComponentApi().isServiceActive();
    }

    private boolean checkPermissions() {
        if (permissionViewModel != null) {
            permissionViewModel.syncAllStatus(this);
        }
        return false;
    }

    /**
     * Null info or a null effect does nothing, and any exception from the vibrator is swallowed so
     * feedback never interrupts the caller.
     */
    public final void vibrateFeedback(FeedbackInfo feedbackInfo) {
        if (feedbackInfo == null) {
            return;
        }
        try {
            if (feedbackInfo.getVibrationEffect() != null) {
                vibrator.vibrate(feedbackInfo.getVibrationEffect());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * The flag is written only after trackSelfDescribing returns, so if anything throws earlier it
     * stays unset and the next onStart tries again. Each sensor is reported as 1 when
     * getDefaultSensor finds one of that type and 0 when it returns null; for example, a device
     * with an accelerometer but no gyroscope reports accelerometer 1 and gyroscope 0.
     */
    private void trackSensorStatus() {
        if (LocalConfigManager.getBoolean2("is_track_sensor_status", false)) {
            return;
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        Sensor linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Map<String, Object> sensor = new ArrayMap<>();
        sensor.put("id", "20220721");
        sensor.put("accelerometer", accelerometer == null ? 0 : 1);
        sensor.put("gyroscope", gyroscope == null ? 0 : 1);
        sensor.put("linear_accelerometer", linear == null ? 0 : 1);
        sensor.put("magnetic_field", magnetic == null ? 0 : 1);
        TrackerManager.trackSelfDescribing("ScanTracker", sensor);
        LocalConfigManager.putBoolean2("is_track_sensor_status", true);
    }

    /**
     * Tips are started only when the main component API is missing or its service is inactive, and
     * returning false keeps this idle handler one-shot.
     */
    private boolean ensureServiceStarted() {
        if (TalkbackplusApplication.getMainComponentApi() == null || !TalkbackplusApplication.getMainComponentApi().isServiceActive()) {
            startTasks(false);
        }
        return false;
    }

    /**
     * Acts only in the RESUMED state. The first such call sets dashboard_has_show_tip_toast to
     * true, and later calls find it set and change nothing. It returns false so it runs once per
     * idle registration.
     */
    private boolean showTipToastOnce() {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return false;
        }
        boolean hasShow = LocalConfigManager.getBoolean2("dashboard_has_show_tip_toast", false);
        if (!hasShow) {
            LocalConfigManager.putBoolean2("dashboard_has_show_tip_toast", true);
        }
        return false;
    }

    /**
     * Reached when the quick panel closes; the work waits until the main queue is idle.
     */
    public void showTipToastWhenIdle() {
        Looper.getMainLooper().getQueue().addIdleHandler(this::showTipToastOnce);
    }

    public void updateBadgeVisibility() {
        if (updateBadge != null && wakeUpManager != null) {
            // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
            updateBadge.setVisibility(wakeUpManager.hasNewVersion() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every call builds five new tips and enqueues them in a fixed order. The scan tip's delay is
     * set after enqueueing but before runIfIdle, so this run uses it: 2000 ms when called after
     * the circle panel fades (onResume true) and 0 ms from the idle check after onStart.
     */
    public void startTasks(boolean onResume) {
        ScanTip scanTip = new ScanTip(this, permissionViewModel.hasFlag(1));
        ImuTip imuTip = new ImuTip(this);
        BackgroundAlertTip backgroundAlertTip = new BackgroundAlertTip(this);
        // Confirming the background alert tip opens the background alert permission setting
        // through the dashboard.
        backgroundAlertTip.setListener(TabHostActivity.this::dismissBackgroundAlert);
        AccessibilityTip accessibilityTip = new AccessibilityTip(this);
        // The accessibility tip's confirm and cancel are only reported to the guide controller for
        // tracking.
        accessibilityTip.setListener(new AccessibilityTip.AccessibilityTipListener() {
            @Override
            public void onConfirm() {
                TabHostActivity.this.assistantHelper.trackConfirm();
            }

            @Override
            public void onCancel() {
                TabHostActivity.this.assistantHelper.trackCancel();
            }
        });
        ChatToolsTip chatToolsTip = new ChatToolsTip(this);
        taskScheduler.enqueueTask(scanTip);
        taskScheduler.enqueueTask(imuTip);
        taskScheduler.enqueueTask(backgroundAlertTip);
        taskScheduler.enqueueTask(accessibilityTip);
        taskScheduler.enqueueTask(chatToolsTip);
        if (onResume) {
            scanTip.setDelay(2000L);
        } else {
            scanTip.setDelay(0L);
        }
        taskScheduler.runIfIdle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private void onSkillClick(View view) {
        // Each tab and the circle button report a "click" with their own name under the same event
        // id and the current page name before acting.
        TrackerManager.trackUiEvent("ScanTracker", "1043", getTrackerPageName(), "click", "skill", new HashMap<>());
        navigateTo(ResourceIds.navigation_dashboard);
    }

    private void onCustomShortcutClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1043", getTrackerPageName(), "click", "custom_shortcut", new HashMap<>());
        navigateTo(ResourceIds.navigation_custom_shortcut);
    }

    private void onMeClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1043", getTrackerPageName(), "click", "me", new HashMap<>());
        navigateTo(ResourceIds.navigation_my);
    }

    private void onAiClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1043", getTrackerPageName(), "click", "ai", new HashMap<>());
        navigateTo(ResourceIds.navigation_ai);
    }

    /**
     * Ids of 0 or less are ignored, and navigating to the destination already shown is skipped, so
     * tapping the current tab doesn't push it onto the back stack again.
     */
    public final void navigateTo(int destinationId) {
        if (destinationId > 0) {
            NavDestination currentDestination = navController.getCurrentDestination();
            if (currentDestination == null || currentDestination.getId() != destinationId) {
                navController.navigate(destinationId);
            }
        }
    }

    private void onCircleClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1043", getTrackerPageName(), "click", "circle", new HashMap<>());
        Bundle bundle = new Bundle();
        bundle.putString("awake_by", "circle");
        // The quick panel opens straight away, while the circle overlay may still be fading out.
        if (maskView != null) {
            hideCirclePanel();
        }
        dashboardViewModel.openQuickPanel(bundle);
    }

    /**
     * Acts only while circleOverlay is shown. It fades out over 200 ms and becomes GONE when the
     * animation ends, and only then are the mask hidden and the tips started with the 2000 ms scan
     * delay. When the overlay is already hidden, no tasks start from here.
     */
    public void hideCirclePanel() {
        if (circleOverlay != null && circleOverlay.isShown()) {
            Animation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(200);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (circleOverlay != null) {
                        circleOverlay.setVisibility(View.GONE);
                        if (maskView != null) {
                            maskView.setVisibility(View.GONE);
                            startTasks(true);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            circleOverlay.startAnimation(alphaAnimation);
        }
    }

    /**
     * Reloads the dashboard's preferences; called when the core service connects.
     */
    public void refreshDashboard() {
        if (dashboardViewModel != null) {
            dashboardViewModel.loadPreferences();
        }
    }

    /**
     * Does nothing for an empty command or a list that is missing or not yet measured. Only the
     * rows currently attached as children are scanned, and the first row whose command_text occurs
     * inside the command is clicked; for example, the command "please open scan" matches a row
     * reading "open scan". A row with empty text matches any command.
     */
    public final void clickMatchingItem(String command) {
        if (TextUtils.isEmpty(command)) {
            return;
        }
        RecyclerView fastStartView = findViewById(ResourceIds.fast_start_list);
        if (fastStartView == null || fastStartView.getMeasuredHeight() <= 0) {
            return;
        }
        for (int index = 0; index < fastStartView.getChildCount(); ++index) {
            View child = fastStartView.getChildAt(index);
            TextView textView = child.findViewById(ResourceIds.command_text);
            String cmd = textView.getText().toString();

            if (command.contains(cmd)) {
                fastStartView.getChildAt(index).performClick();
                break;
            }
        }
    }

    /**
     * TextUtils.isEmpty treats a null uid the same as an empty one. Either routes to "/user/login"
     * with the current page as from_page and returns false; a non-empty uid returns true without
     * navigating.
     */
    public final boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login").withString("from_page", getTrackerPageName()).navigation();
            return false;
        }
        return true;
    }

    private void dismissBackgroundAlert() {
        if (dashboardViewModel != null) {
            dashboardViewModel.openPermissionSetting("PERMISSION_KEY_BACKGROUND_ALERT");
        }
    }

    /**
     * Called on every resume, handing clickMatchingItem to SkillTipLoader.showNextTip as its
     * callback.
     */
    public final void registerCommandListener() {
        commandListener.showNextTip(TabHostActivity.this::clickMatchingItem);
    }

    /**
     * The int extra "destination" wins, and "destination_name" is read only when it is 0 or
     * missing. Only the four tab names are resolved, with getIdentifier. For example,
     * "navigation_ai" yields that id, while an unknown name or a lookup exception yields 0, which
     * callers treat as no destination.
     */
    public final int getDestinationFromIntent(Intent intent) {
        int destinationId = 0;
        if (intent != null) {
            destinationId = intent.getIntExtra("destination", 0);
            if (destinationId == 0) {
                try {
                    String destinationName = intent.getStringExtra("destination_name");
                    if (!TextUtils.isEmpty(destinationName)) {
                        Set<String> names = new HashSet<>();
                        names.add("navigation_dashboard");
                        names.add("navigation_custom_shortcut");
                        names.add("navigation_my");
                        names.add("navigation_ai");
                        if (names.contains(destinationName)) {
                            destinationId = TabHostActivity.this.getResources().getIdentifier(destinationName, "id", TabHostActivity.this.getPackageName());
                        }
                    }
                } catch (Exception e) {
                    destinationId = 0;
                }
            }
        }
        return destinationId;
    }

    @Override
    public void onDestinationChanged(@NonNull NavController controller, @NonNull NavDestination destination, @Nullable Bundle arguments) {
        // Sets selected only on the tab whose id equals the new destination; a destination that is
        // not one of the four tabs leaves every tab unselected.
        List<Pair<Integer, View>> list = new ArrayList<>();
        list.add(new Pair<>(ResourceIds.navigation_dashboard, skillTab));
        list.add(new Pair<>(ResourceIds.navigation_my, meTab));
        list.add(new Pair<>(ResourceIds.navigation_custom_shortcut, customShortcutTab));
        list.add(new Pair<>(ResourceIds.navigation_ai, aiTab));
        for (Pair<Integer, View> d : list) {
            d.second.setSelected(d.first == destination.getId());
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the activity instead of popping the navigation back stack.
        finish();
    }

    public AccessibilityGuideController getAssistantHelper() {
        return assistantHelper;
    }

    private void hideSpeechPanel() {
        // Asks AppDownloadController to check for an update with false as its flag; it is posted
        // from onCreate.
        floatingController.checkForUpdate(false);
    }

    /**
     * Falls back to "skill_setting" when there is no current destination or no child fragment.
     * Otherwise the nav host's first child fragment decides: a TrackablePage supplies its own
     * name, or else its "tracker_page" argument does, with an empty value falling back too.
     */
    @Override
    public String getTrackerPageName() {
        NavDestination destination = navController.getCurrentDestination();
        if (destination == null) {
            return "skill_setting";
        }
        String pageName = "skill_setting";
        List<Fragment> fragments = navHostFragment.getChildFragmentManager().getFragments();
        if (fragments.size() > 0) {
            Fragment current = fragments.get(0);
            if (current instanceof TrackablePage) {
                pageName = ((TrackablePage) current).getTrackerPageName();
            } else {
                Bundle arguments = current.getArguments();
                if (arguments != null && arguments.containsKey("tracker_page")) {
                    pageName = arguments.getString("tracker_page");
                    if (TextUtils.isEmpty(pageName)) {
                        pageName = "skill_setting";
                    }
                }
            }
        }
        return pageName;
    }

    /**
     * EventBus matches subscribers by parameter class, so this handler, onAppMessage and
     * onTapOrTopTap all receive every posted Event and tell events apart by message. MAIN mode
     * delivers on the main thread, so the handlers can touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateUiRefresh(Event<Bundle> event) {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        if (event.getMessage().equals("MESSAGE_ON_UPDATE_APP")) {
            updateBadgeVisibility();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppMessage(Event<?> event) {
        if ("MESSAGE_ON_CORE_SERVICE_CONNECTED".equals(event.getMessage())) {
            refreshDashboard();
        } else if ("MESSAGE_ON_QUICK_PANEL_CLOSE".equals(event.getMessage())) {
            showTipToastWhenIdle();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTapOrTopTap(Event<Bundle> event) {
        if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        switch (event.getMessage()) {
            case "MESSAGE_ON_TAP_TAP":
            case "MESSAGE_ON_TOP_TAP":
                if (maskView != null) {
                    hideCirclePanel();
                }
                if (TalkbackplusApplication.getMainComponentApi() != null
                        && TalkbackplusApplication.getMainComponentApi().getState() == AssistantService.STATE_RUNNING) {
                    // no quick panel while the assistant service is running
                } else {
                    if (dashboardViewModel != null) {
                        dashboardViewModel.openQuickPanel(event.getData());
                        vibrateFeedback(new FeedbackInfo()
                                .setVibrationEffect(VibrationEffect.createOneShot(200, -1)));
                    }
                }
                break;
            default:
                break;
        }
    }
}
