/*
 * Shows a floating quick panel with a shortcut bar of display codes, a scan entry, text and voice
 * input entries and a settings button, and routes each tap to an activity, a directive dispatch or
 * a dialog. onCreate binds the views, builds a PanelEntry from the launching intent and creates
 * helper panels that receive this overlay. Shortcut data flows from DisplayShortcutViewModel's
 * live data into both the PanelEntry and the ShortcutBar. After the enter animation ends,
 * onEnterAnimatorEnd loads the shortcut lists and starts voice listening. Navigation goes through
 * the assistant service when it is enabled, otherwise through the overlay's own context, and most
 * exits call finish with a tag string.
 */
package scanner.ui;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.accessibility3.VoiceServiceController;
import app.analytics.TrackerManager;
import app.api.ApiClient;
import app.entry.PanelEntry;
import app.menu.MenuItem;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.AccountManager;
import app.service.AppUpdateStore;
import app.service.DirectiveCache;
import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillCallback;
import app.store.ShortcutLocalStore;
import app.tip.SkillTipLoader;
import tracking.TrackablePage;
import app.util.ActionChecker;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import com.velsatro.model.ChatMessage;
import com.velsatro.model.LocalAppInfo;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import guide.AccessibilityGuideController;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.NetworkMonitor;
import pcg.talkbackplus.TalkbackplusApplication;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.setting.PermissionActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.EntryService;
import pcg.talkbackplus.skill.entry.VirtualEntry;
import pcg.talkbackplus.view.AutomationIndicatorView;

import scanner.viewmodel.DisplayShortcutViewModel;

import util.ListUtils;

public class QuickPanelOverlay extends LifecycleOverlay implements View.OnKeyListener, ShortcutBar.ShortcutListener, ShortcutLocalStore, TrackablePage {

    /**
     * Request code used with startActivityForResult when the context is an Activity;
     * onActivityResult handles a result only when it carries this code together with RESULT_OK.
     */
    public static final int REQUEST_CODE_SHORTCUT_MANAGE = 1;

    final String TAG = "QuickPanelOverlay";
    /**
     * Read from local config in onCreate. When true, the voice tip panel replaces the voice button
     * and initVoiceInput sets up listening; when false, initVoiceInput returns at once.
     */
    private boolean mNeedVoiceListen;

    private View mVoiceBtn;
    /**
     * Main-looper handler created in onCreate. Callbacks from tip loading, voice recognition,
     * automation and skills post their UI work through it, so those paths depend on onCreate
     * having run.
     */
    Handler mHandler;
    private ViewGroup mPanel;
    private View mSettingBtn;
    private View mInputView;
    private TextView mSkillTipView;
    private TextView mVoiceTipTextView;
    private AccessibilityGuideController mGuideController;
    private NestedScrollView mNestedScrollView;
    private ImageView mUpdateRedView;

    private View mVoiceTipPanel;

    private ShortcutBar mShortcutBar;
    private AutomationIndicatorView mAutomationIndicatorView;
    /**
     * Scoped to this overlay through ViewModelProvider. Its status live data feeds the menu
     * shortcuts, and its display-code list gives the total that shortcut-click tracking records.
     */
    private DisplayShortcutViewModel mDisplayShortcutViewModel;

    private QuickPanelScan mQuickPanelScan;
    private QuickPanelRecommend mQuickPanelRecommend;
    /**
     * Plays the enter animation in onStart, supplies the exit animator in onFinish, and receives
     * rotation changes and recommend-view refreshes.
     */
    private QuickPanelWindow mPanelTouchController;
    private QuickPanelCustomShortcut mQuickPanelCustomShortcut;
    private QuickPanelFavorShortcut mQuickPanelFavorShortcut;

    private QuickPanelAppSkill mQuickPanelAppSkill;
    /**
     * Built in onCreate from the intent's entry. Its name is the target of every directive
     * dispatch, and it also receives the menu shortcut list.
     */
    private PanelEntry mAssistantPanelEntry;

    /**
     * Holds the panel voice tips and their last-modified time, both read by initVoiceInput.
     */
    private DirectiveCache mDirectiveCacheService;

    private int showSkillTipOrNot;

    public QuickPanelOverlay(Context context) {
        super(context);
    }

    /**
     * Opens the management screen for the display code key to be replaced. With an Activity
     * context the result comes back through onActivityResult and the panel stays open. Any other
     * context needs FLAG_ACTIVITY_NEW_TASK and cannot return a result, so the panel closes with
     * "manage".
     */
    private void navToReplaceDisplayCode(String key) {
        Intent intent = new Intent(getContext(), LaunchManageActivity.class);
        intent.putExtra("need_login", false);
        intent.putExtra("from_quick_panel", true);
        intent.putExtra("login_title", "登录以记录您的选择");
        intent.putExtra("replace_key", key);
        intent.putExtra("function", 1);
        intent.putExtra("title", getContext().getString(ResourceIds.launch_manage_title));
        if (getContext() instanceof Activity) {
            intent.putExtra("is_activity_context", true);
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_SHORTCUT_MANAGE);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            finish("manage");
        }
    }

    /**
     * Passes the returned intent and the shortcut bar to the view model's handleAddIntent.
     */
    private void onManageShortcutResult(Intent intent) {
        mDisplayShortcutViewModel.handleAddIntent(getContext(), mShortcutBar, intent);
    }

    /**
     * Returns early for a null state, a state that is not yet loaded, or a null list, so a partial
     * load leaves the bar as it was. The same list goes to the PanelEntry and, with each
     * DisplayCode wrapped in a MenuItem, to the bar, so both keep the same order.
     */
    private void onMenuShortcutListChange(DisplayShortcutViewModel.DisplayListState state) {
        if (state != null && state.isLoaded()) {
            List<DisplayCode> list = state.getDisplayCodes();
            if (list == null) {
                return;
            }
            mAssistantPanelEntry.setMenuShortcuts(list);
            mShortcutBar.setMenuItems(list.stream().map(MenuItem::new).collect(Collectors.toList()));
        }
    }

    /**
     * Shows a dialog that lists the apps which could not open a display code, each with a download
     * action, followed by a hint line. The dialog is built on the accessibility service context
     * when that service is enabled, and on the overlay's context otherwise.
     */
    private void showAppUnInstallDialog(List<LocalAppInfo> appList, String key) {
        Context context;
        if (AssistantService.isServiceEnabled(getContext())) {
            context = AssistantService.getInstance();
        } else {
            context = getContext();
        }
        // Spacing is converted from dp to pixels: 20dp above the list, then 10dp above and 16dp
        // below the hint.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        AppDownloadListView listView = new AppDownloadListView(context);
        layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) listView.getLayoutParams()).setMargins(0, DeviceUtils.dp2px(context, 20.0F), 0, 0);
        listView.setAppList(appList);
        TextView hintView = new TextView(context);
        hintView.setText(ResourceIds.app_not_found_hint);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
        layout.addView(hintView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) hintView.getLayoutParams())
                .setMargins(0, DeviceUtils.dp2px(context, 10.0F), 0, DeviceUtils.dp2px(context, 16.0F));
        // Shared by both button listeners. Each listener sets "choice" before tracking, so the
        // event records which button was pressed.
        Map<String, Object> params = new HashMap<>();
        DialogOverlay dialog = new DialogOverlay(context)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("重新配置")
                .setMessageText("未找到以下APP打开该展示码")
                .setCustomContent(layout)
                .setPrimaryListener(v -> {
                    params.put("choice", "cancel");
                    TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click",
                            "window_cant_open", params);
                    ((DialogOverlay) v).dismissWithAnimation();
                })
                .setSecondaryListener(v -> {
                    params.put("choice", "confirm");
                    TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click",
                            "window_cant_open", params);
                    // Confirm opens the management screen for the same key, so the user can pick
                    // another target for the failed code.
                    navToReplaceDisplayCode(key);
                    ((DialogOverlay) v).dismissWithAnimation();
                })
                .show();
        // Set after show() because the listener needs the dialog reference. A download tap opens
        // the market page for that package, dismisses the dialog and closes the panel.
        listView.setDownloadClickListener((packageName, position) -> {
            ActionChecker.openAppMarket(context, packageName);
            dialog.dismissWithAnimation();
            finish("nav_app_market");
        });
    }

    /**
     * Returns true when the API client holds a non-empty token. Otherwise it closes the panel
     * first and then opens TabHostActivity with open_login set. It uses the assistant service when
     * that is enabled, or the context when it is an Activity. If neither holds, no screen opens,
     * but false is still returned.
     */
    public boolean checkLoginAndNav() {
        if (TextUtils.isEmpty(ApiClient.getInstance().getToken())) {
            finish("nav_login");
            Intent intent = new Intent(getContext(), TabHostActivity.class);
            intent.putExtra("open_login", true);
            if (AssistantService.isServiceEnabled(getContext())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AssistantService.getInstance().handleIntent(intent);
            } else if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivity(intent);
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing once the lifecycle is DESTROYED, so several callbacks can call finish safely.
     * For "bottom_up" it also moves the host away before the base finish runs: an Activity moves
     * its task to the back, otherwise the service performs the global Home action.
     */
    @Override
    public void finish(String anim) {
        if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        if ("bottom_up".equals(anim)) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).moveTaskToBack(true);
            } else if (AssistantService.isServiceEnabled(getContext())) {
                AssistantService.getInstance().performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
            }
        }
        super.finish(anim);
    }

    /**
     * These accessors let the helper panels, which are given this overlay, reach the entry and
     * each other. They return null until onCreate has built them.
     */
    public PanelEntry getAssistantPanelEntry() {
        return mAssistantPanelEntry;
    }

    public QuickPanelAppSkill getQuickPanelAppSkill() {
        return mQuickPanelAppSkill;
    }

    public QuickPanelCustomShortcut getQuickPanelCustomShortcut() {
        return mQuickPanelCustomShortcut;
    }

    public QuickPanelFavorShortcut getQuickPanelFavorShortcut() {
        return mQuickPanelFavorShortcut;
    }

    public QuickPanelRecommend getQuickPanelRecommend() {
        return mQuickPanelRecommend;
    }

    /**
     * Used as the page name in every tracking event here, as awake_by for the scanner, and as the
     * trigger name when voice listening starts.
     */
    @Override
    public String getTrackerPageName() {
        return "panel";
    }

    public void hideProgress() {

    }

    /**
     * Runs its checks in a fixed order: record permission, then assistant running state, then
     * voice availability, then network. The first failing check shows a message and returns. For
     * the first two checks, tapping the panel also opens the matching permission screen and closes
     * the panel. Only when all checks pass does it pick a tip, refresh the cache and start
     * listening.
     */
    public void initVoiceInput() {
        if (!needVoiceListen()) return;

        if (!PermissionUtils.hasRecordAudioPermission(getContext())) {
            String tip = "麦克风/录音权限未开启，立即开启";
            // indexOf finds where the action phrase starts, and start + 4 spans its four
            // characters. If the wording changes, the phrase and the length must change together.
            SpannableString ss = new SpannableString(tip);
            int start = tip.indexOf("立即开启");
            ss.setSpan(new ForegroundColorSpan(getContext().getColor(ColorRes.color6)), start,
                    start + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mVoiceTipTextView.setText(ss);
            mVoiceTipPanel.setOnClickListener(v ->
            {
                startPermissionActivity("PERMISSION_KEY_AUDIO_RECORD");
                finish();
            });
            return;
        }

        // Any mode other than STATE_RUNNING sends a tap to the accessibility permission screen.
        if (TalkbackplusApplication.getInstance().getAssistantMode() != AssistantService.STATE_RUNNING) {
            mVoiceTipPanel.setOnClickListener(v ->
            {
                startPermissionActivity("PERMISSION_KEY_ACCESSIBILITY");
                finish();
            });
            mVoiceTipTextView.setText("语音服务不可用,请先开启无障碍权限");
            return;
        }

        // No click listener is set on this path, so the panel keeps whatever listener it had
        // before.
        if (!isVoiceValid()) {
            mVoiceTipTextView.setText("语音服务不可用,请检查麦克风是否被占用");
            return;
        }

        // A network status of -1 shows the offline message and skips tips and listening.
        if (NetworkMonitor.getNetworkStatus(getContext()) == -1) {
            mVoiceTipTextView.setText("您处在未联网状态，部分功能无法正常使用");
            return;
        }

        // Maps the cached tips to their text. A null collection becomes an empty list, which leads
        // to the default tip below.
        List<String> voiceTips = null;
        Collection<ChatMessage> panelVoiceTipCollection = mDirectiveCacheService.loadPanelVoiceTips();
        if (panelVoiceTipCollection == null) {
            voiceTips = ListUtils.emptyList();
        } else {
            voiceTips = panelVoiceTipCollection.stream().map(ChatMessage::getText).collect(Collectors.toList());
        }

        // Refetches when the cache was last modified more than 5000 ms ago; for example, 7000 ms
        // ago triggers a fetch and 3000 ms ago does not. The fetch is asynchronous and only saves
        // data, so it affects the tips on a later call, not the one shown now.
        long nowTime = System.currentTimeMillis();
        if (nowTime - mDirectiveCacheService.getPanelVoiceTipModified() > 5000) {
            ApiClient.getInstance().fetchRecommendList3().thenAccept(x -> {
                if (x != null && x.getData() != null) {
                    mDirectiveCacheService.savePanelVoiceTips(x.getData());
                }
            });
        }

        // Math.random() lies in [0, 1), so truncating its product with size gives an index from 0
        // to size - 1. For example, size 3 and 0.72 give 2.16, which is index 2.
        if (voiceTips.size() > 0) {
            int i = (int) (Math.random() * voiceTips.size());
            String randomChoice = voiceTips.get(i);
            mVoiceTipTextView.setText(randomChoice);
        } else {
            mVoiceTipTextView.setText(getContext().getString(ResourceIds.panel_voice_tip_default));
        }

        // Shared exit for a tip tap and for recognized speech. It clears the monitor callback so
        // no more text arrives, closes the panel with the given tag, and then dispatches directive
        // 1 to the panel entry. Only "voice_input" fills the bundle with the text and the
        // from-panel flag; a tap sends an empty bundle.
        BiConsumer<String, String> voiceConsumer = (str, text) -> {
            AssistantService.getInstance().getScreenMonitor().setCallback(null);
            finish(str);
            Bundle bundle = new Bundle();
            if ("voice_input".equals(str)) {
                bundle.putString("init_text", text);
                bundle.putBoolean("from_panel_voice_input", true);
            }
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(getContext(),
                    getAssistantPanelEntry().getName(), 1, bundle);
        };
        mVoiceTipPanel.setOnClickListener(v -> voiceConsumer.accept("voice_tip_click", null));
        // Listening starts under this page's name. The callbacks post UI work to mHandler rather
        // than touching views directly.
        AssistantService.getInstance().getScreenMonitor().startTrigger(getTrackerPageName());
        AssistantService.getInstance().getScreenMonitor().setCallback(new VoiceServiceController.VoiceCallback() {
            @Override
            public void onStart() {
                mHandler.post(() -> {
                });
            }

            @Override
            public void onText(String text) {
                // Empty results are ignored, so the panel stays open until non-empty text arrives
                // or onFinish runs.
                if (TextUtils.isEmpty(text)) return;
                voiceConsumer.accept("voice_input", text);
            }

            @Override
            public void onFinish() {
                // The panel may already be destroyed when this runs, so the tip is reset and voice
                // stopped only while the lifecycle is not DESTROYED.
                mHandler.post(() -> {
                    if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                        mVoiceTipTextView.setText("点击进入语音输入");
                        AssistantService.getInstance().getScreenMonitor().stopVoice();
                    }
                });
            }
        });
    }

    /**
     * Checks run in order so that getInstance() and getScreenMonitor() are null-checked before
     * canStartVoice is called. Each failing check returns false.
     */
    public boolean isVoiceValid() {
        if (!AssistantService.isServiceEnabled(getContext())) return false;
        if (AssistantService.getInstance() == null || AssistantService.getInstance().getScreenMonitor() == null)
            return false;
        if (!AssistantService.getInstance().getScreenMonitor().canStartVoice()) return false;
        return true;
    }

    public boolean needVoiceListen() {
        return mNeedVoiceListen;
    }

    /**
     * Cancelled results and other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == REQUEST_CODE_SHORTCUT_MANAGE && resultCode == Activity.RESULT_OK) {
            onManageShortcutResult(data);
        }
    }

    /**
     * Same launch as navToReplaceDisplayCode, but without a replace key or login title, so the
     * screen adds a new shortcut instead of replacing one.
     */
    @Override
    public void onAddShortcutClick() {
        Intent intent = new Intent(getContext(), LaunchManageActivity.class);
        intent.putExtra("need_login", false);
        intent.putExtra("from_quick_panel", true);
        intent.putExtra("function", 1);
        intent.putExtra("title", getContext().getString(ResourceIds.launch_manage_title));
        if (getContext() instanceof Activity) {
            intent.putExtra("is_activity_context", true);
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_SHORTCUT_MANAGE);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            finish("manage");
        }
    }

    /**
     * Compares the current thread with the main looper's thread. Off the main thread the update is
     * posted to mHandler; on it the update runs directly, so the view is always changed on the UI
     * thread.
     */
    public void onAutomationBegin(int shortcutPos) {
        if (mAutomationIndicatorView != null) {
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                mHandler.post(() -> mAutomationIndicatorView.showRunning(shortcutPos));
            } else {
                mAutomationIndicatorView.showRunning(shortcutPos);
            }
        }
    }

    public void onAutomationEnd(int status) {
        if (mAutomationIndicatorView != null) {
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                mHandler.post(() -> mAutomationIndicatorView.showStatus(status));
            } else {
                mAutomationIndicatorView.showStatus(status);
            }

            // Hides the indicator 2000 ms after the status shows. It does so only while the view
            // is still attached, so a closed panel's view is left alone.
            mHandler.postDelayed(() -> {
                if (mAutomationIndicatorView != null && mAutomationIndicatorView.isAttachedToWindow()) {
                    mAutomationIndicatorView.setVisibility(View.GONE);
                }
            }, 2000);
        }
    }

    /**
     * Uses the same thread check as onAutomationBegin so the status update always runs on the main
     * thread.
     */
    public void onAutomationEvent(int status, ShortcutLog.AutomationInfo info) {
        if (mAutomationIndicatorView != null) {
            Runnable r = () -> mAutomationIndicatorView.updateStatus(status, info, null, null);
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                mHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Tracks the tap, opens the scanner in a new task with this page as awake_by, and closes the
     * panel with "switch_scanner". It then dismisses the service's shortcut manager when one
     * exists.
     */
    @Override
    public void onCameraPreviewClick() {
        TrackerManager.trackUiEvent("ScanTracker", "1039", getTrackerPageName(), "click", "scan", new HashMap<>());
        Intent intent = new Intent(getContext(), ScannerMainActivity.class);
        intent.putExtra("awake_by", getTrackerPageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        finish("switch_scanner");
        if (AssistantService.isServiceEnabled(getContext())
                && AssistantService.getInstance().getShortcutManager() != null) {
            AssistantService.getInstance().getShortcutManager().dismiss();
        }
    }

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate() {
        super.onCreate();
        // The layout must be set before any findViewById call below.
        setContentView(StringRes.string133);
        mPanel = findViewById(ResourceIds.iv_panel);
        mSettingBtn = findViewById(ResourceIds.iv_setting);
        mShortcutBar = findViewById(ResourceIds.v_rv_shortcuts);
        mAutomationIndicatorView = (AutomationIndicatorView) findViewById(ResourceIds.automation_indicator_view);
        mUpdateRedView = (ImageView) findViewById(ResourceIds.iv_update_red_dot);
        mSkillTipView = findViewById(ResourceIds.tv_skill_tip);
        mVoiceTipPanel = findViewById(ResourceIds.rl_panel_voice);
        mInputView = findViewById(ResourceIds.ll_entry_0);
        mVoiceBtn = findViewById(ResourceIds.ll_entry_1);
        mVoiceTipTextView = findViewById(ResourceIds.v_rl_voice_info);

        mDirectiveCacheService = new DirectiveCache(getContext());
        // Read here because the visibility of the voice views at the end of this method and
        // initVoiceInput both depend on it.
        mNeedVoiceListen = LocalConfigManager.getBoolean2("preference_panel_open_voice", false);

        // Both extras are optional. A missing intent gives PanelEntry a null entry, and awake_by
        // overrides the entry only when it is non-empty.
        Intent intent = getIntent();
        VirtualEntry entry = null;
        String awakeBy = null;
        if (intent != null) {
            entry = (VirtualEntry) intent.getParcelableExtra("entry");
            awakeBy = intent.getStringExtra("awake_by");
        }
        mAssistantPanelEntry = new PanelEntry(getContext(), entry);
        if (!TextUtils.isEmpty(awakeBy)) {
            mAssistantPanelEntry.setAwakeBy(awakeBy);
        }

        // The helpers are given this overlay and can reach mAssistantPanelEntry through its
        // getter, which is why the entry is built first.
        mQuickPanelRecommend = new QuickPanelRecommend(this);
        mQuickPanelCustomShortcut = new QuickPanelCustomShortcut(this);
        mQuickPanelFavorShortcut = new QuickPanelFavorShortcut(this);
        mQuickPanelAppSkill = new QuickPanelAppSkill(this);
        mPanelTouchController = new QuickPanelWindow(getContext());
        mPanelTouchController.attachOverlay(this);

        // The scanner preference chooses scan item type 1 or 3 on the bar.
        boolean openScanner = LocalConfigManager.getBoolean2("preference_panel_open_scanner", false);
        mQuickPanelScan = new QuickPanelScan(this);
        mQuickPanelScan.attachShortcutBar(mShortcutBar);
        mShortcutBar.setAlign(1);
        mShortcutBar.setScanItemType(openScanner ? 1 : 3);
        mShortcutBar.setShortcutListener(this);
        mShortcutBar.setMenuShortcutPopupMode(2);
        // Scan results go to the panel entry only after the bar is attached and configured.
        mQuickPanelScan.submitResults(mAssistantPanelEntry);
        // The key listener on the decor view lets Back close the panel through onKey.
        getDecor().setOnKeyListener(this);
        getLifecycle().addObserver(mShortcutBar);

        // The view model is marked initialized and reloaded before its status is observed. Using
        // this overlay as the lifecycle owner means updates stop once it is destroyed.
        mDisplayShortcutViewModel = new ViewModelProvider(this).get(DisplayShortcutViewModel.class);
        mShortcutBar.setDisplayShortcutViewModel(mDisplayShortcutViewModel);
        mDisplayShortcutViewModel.setInitialized(true);
        mDisplayShortcutViewModel.reloadDisplayCodes();
        mDisplayShortcutViewModel.statusLiveDataOrNull().observe(this, m -> onMenuShortcutListChange(m));

        mGuideController = new AccessibilityGuideController(getContext(), this);

        // Created before the click listeners and the tip fetch below, which post to it.
        // initVoiceInput relies on it as well.
        mHandler = new Handler(Looper.getMainLooper());
        // Tracks the tap. When the service is enabled and has a shortcut manager, it dismisses
        // that manager and opens the settings tab, unless the service reports this app's package
        // as the current page. Exceptions are swallowed, so the panel always closes with
        // "setting".
        mSettingBtn.setOnClickListener(v ->
        {
            try {
                TrackerManager.trackUiEvent("ScanTracker", "1039", getTrackerPageName(), "click", "setting",
                        new HashMap<>());
                if (AssistantService.isServiceEnabled(getContext())
                        && AssistantService.getInstance().getShortcutManager() != null) {
                    AssistantService.getInstance().getShortcutManager().dismiss();
                    if (!getContext().getPackageName().equals(AssistantService.getInstance().getPageName())) {
                        Intent naviIntent = new Intent(getContext(), TabHostActivity.class);
                        naviIntent.putExtra("destination", ResourceIds.setting_fragment);
                        naviIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getContext().startActivity(naviIntent);
                    }
                }
            } catch (Exception e) {
            }
            finish("setting");
        });
        // Repeats the settings button's tracking, navigation and close.
        mSkillTipView.setOnClickListener(v ->
        {
            try {
                TrackerManager.trackUiEvent("ScanTracker", "1039", getTrackerPageName(), "click", "setting",
                        new HashMap<>());
                if (AssistantService.isServiceEnabled(getContext())
                        && AssistantService.getInstance().getShortcutManager() != null) {
                    AssistantService.getInstance().getShortcutManager().dismiss();
                    if (!getContext().getPackageName().equals(AssistantService.getInstance().getPageName())) {
                        Intent naviIntent = new Intent(getContext(), TabHostActivity.class);
                        naviIntent.putExtra("destination", ResourceIds.setting_fragment);
                        naviIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getContext().startActivity(naviIntent);
                    }
                }
            } catch (Exception e) {
            }
            finish("setting");
        });
        // An idle assistant shows the accessibility guide and keeps the panel open. Otherwise the
        // panel closes first and then directive 2 is dispatched with an empty bundle.
        mInputView.setOnClickListener(v ->
        {
            if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_IDLE) {
                showNoAccessibilityDialog();
                return;
            }
            Bundle bundle = new Bundle();
            finish("text_input_button");
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(
                    getContext(), getAssistantPanelEntry().getName(), 2, bundle);
        });
        // Checks record permission before assistant mode. Unlike text input, it dispatches
        // directive 1 with a null bundle before closing the panel.
        mVoiceBtn.setOnClickListener(v ->
        {
            if (!PermissionUtils.hasRecordAudioPermission(getContext())) {
                showNoPermissionDialog("PERMISSION_KEY_AUDIO_RECORD", "语音输入", "麦克风/录音");
                return;
            }
            if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_IDLE) {
                showNoAccessibilityDialog();
                return;
            }
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(
                    getContext(), getAssistantPanelEntry().getName(), 1, null);
            finish("voice_button");
        });
        AppUpdateStore appUpdateStore = new AppUpdateStore(getContext());
        // The red dot is shown only when the update store reports a new version.
        mUpdateRedView.setVisibility(appUpdateStore.hasNewVersion() ? View.VISIBLE : View.GONE);
        // The tip arrives asynchronously and is applied on the main thread. Empty text clears the
        // view and hides it.
        new SkillTipLoader(getContext()).fetchTipText().thenAccept(text -> {
            mHandler.post(() -> {
                if (TextUtils.isEmpty(text)) {
                    mSkillTipView.setText("");
                    mSkillTipView.setVisibility(View.GONE);
                } else {
                    mSkillTipView.setText(text);
                    mSkillTipView.setVisibility(View.VISIBLE);
                }
            });
        });

        // The voice button and the voice tip panel are mutually exclusive and chosen by the
        // voice-listen preference.
        mVoiceBtn.setVisibility(needVoiceListen() ? View.GONE : View.VISIBLE);
        mVoiceTipPanel.setVisibility(needVoiceListen() ? View.VISIBLE : View.GONE);
    }

    /**
     * After the base teardown, the leave reason is stored on the entry, the entry's overlay
     * reference is cleared, and the component API is notified. Voice is stopped unless the leave
     * reason is "voice_input", the tag used when recognized speech closes the panel.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAssistantPanelEntry != null) {
            mAssistantPanelEntry.setLeaveBy(getLeaveBy());
            mAssistantPanelEntry.setOverlay(null);
        }
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().onPanelLeave(getLeaveBy());
        }
        if (AssistantService.getInstance() != null && !"voice_input".equals(getLeaveBy())) {
            AssistantService.getInstance().getScreenMonitor().stopVoice();
        }
    }

    /**
     * Runs after the enter animation. It marks recommendations ready, loads the custom and
     * favorite lists, and then sets up voice input; each helper is null-checked because it may not
     * exist.
     */
    public void onEnterAnimatorEnd() {
        if (mQuickPanelRecommend != null) mQuickPanelRecommend.markReady();
        if (mQuickPanelCustomShortcut != null) mQuickPanelCustomShortcut.loadShortcuts();
        if (mQuickPanelFavorShortcut != null) mQuickPanelFavorShortcut.loadShortcuts();
        initVoiceInput();
    }

    /**
     * Uses the window controller's exit animator as the overlay's out animator when the controller
     * exists.
     */
    @Override
    public void onFinish() {
        if (mPanelTouchController != null) {
            setOverlayOutAnimator(mPanelTouchController.getOutAnimator());
        }
    }

    /**
     * Back closes the panel with "back". The method returns false so the event is not consumed and
     * normal handling continues.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish("back");
        }
        return false;
    }

    /**
     * Forwards the rotation to the window controller and swallows any exception it throws.
     */
    @Override
    public void onScreenRotationChange(int rotation) {
        super.onScreenRotationChange(rotation);
        try {
            if (mPanelTouchController != null) {
                mPanelTouchController.onRotationChange(rotation);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the management screen to replace this item's display code key.
     */
    @Override
    public void onShortcutChangeClick(MenuItem menuItem) {
        DisplayCode log = menuItem.getDisplayCode();
        String name = log.getKey();
        navToReplaceDisplayCode(name);
    }

    /**
     * Handles only DisplayInfo skills and stores the tapped position on them. EntryService skills
     * also receive the panel entry. Each skill callback sets a status in the shared params and
     * tracks event 1005, so one click yields one status per callback that fires.
     */
    @Override
    public void onShortcutClick(MenuItem menuItem, int pos) {
        AtomicService skill = menuItem.getSkill();
        if (!(skill instanceof DisplayInfo)) {
            return;
        }
        DisplayInfo info = (DisplayInfo) skill;
        info.setPosition(pos);
        Map<String, Object> params = new HashMap<>();
        params.put("dis_code_name", skill.getServiceName());
        params.put("dis_code_id", skill.getId());
        // The position is tracked 1-based, so the first item (pos 0) is recorded as 1.
        params.put("dis_code_pos", pos + 1);
        // The total is the current size of the view model's display-code list.
        params.put("dis_code_total", mDisplayShortcutViewModel.getDisplayCodesLiveData().getValue().size());
        if (skill instanceof EntryService) {
            EntryService qrc = (EntryService) skill;
            qrc.setEntry(getAssistantPanelEntry());
        }
        info.perform(getContext(), new SkillCallback() {
            @Override
            public void onStart() {
                // Runs the login check, which closes the panel and opens the login screen when
                // there is no token, and records "no_login".
                checkLoginAndNav();
                params.put("status", "no_login");
                TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", params);
            }

            @Override
            public void onComplete() {
                // Records "success" and closes the panel with "jump".
                params.put("status", "success");
                TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", params);
                finish("jump");
            }

            @Override
            public void onResult(String name, String label) {
                // Wraps the missing app's name and label in a LocalAppInfo. The dialog is shown on
                // the main thread, keyed by this item's display code.
                mHandler.post(() -> {
                    LocalAppInfo info = new LocalAppInfo();
                    info.setName(name);
                    info.setLabel(label);
                    showAppUnInstallDialog(ListUtils.listOf(info), menuItem.getDisplayCode().getKey());
                });
                params.put("status", "no_app");
                TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", params);
            }

            @Override
            public void onSpeechResult(String speech) {
                // With no display code, shows a toast with the given speech or a fallback text.
                // Otherwise it shows the disabled-code dialog, which offers reconfiguration.
                params.put("status", "invalid");
                TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", params);
                mHandler.post(() ->
                {
                    if (menuItem.getDisplayCode() == null) {
                        ToastUtils.showText(QuickPanelOverlay.this.getContext(),
                                TextUtils.isEmpty(speech) ? "展示码已失效" : speech);
                    } else {
                        showDisplayCodeDisabledDialog(menuItem.getDisplayCode().getKey());
                    }
                });
            }

            @Override
            public void onFinish() {
                // Shows the accessibility guide and records "no_accessibility".
                showNoAccessibilityDialog();
                params.put("status", "no_accessibility");
                TrackerManager.trackUiEvent("ScanTracker", "1005", getTrackerPageName(), "click", "dis_code", params);
            }
        });
    }

    @Override
    public void onShortcutDeleteClick(MenuItem menuItem) {
        // Deletes through the view model using the item's display code key.
        String name = menuItem.getDisplayCode().getKey();
        mDisplayShortcutViewModel.deleteDisplayCode(name);
    }

    @Override
    public void onStart() {
        // Plays the window's enter animation when the controller exists.
        if (mPanelTouchController != null) {
            mPanelTouchController.startEnterAnimation();
        }
    }

    /**
     * Only total is passed to updateStep. The same main-thread dispatch as onAutomationEvent
     * applies.
     */
    public void setProgress(int progress, int total, int current) {
        if (mAutomationIndicatorView != null) {
            Runnable r = () -> mAutomationIndicatorView.updateStep(total);
            if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
                mHandler.post(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Always posted to the main handler. It clears or sets FLAG_NOT_TOUCHABLE with bit operations
     * so other flags stay as they were, then applies the change with updateViewLayout; any
     * exception is ignored.
     */
    public void setWindowTouchable(boolean touch) {
        mHandler.post(() ->
        {
            try {
                WindowManager.LayoutParams params = getWindowLayoutParams();
                if (touch) {
                    params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                } else {
                    params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                }
                getWindowManager().updateViewLayout(getDecor(), params);
            } catch (Exception e) {

            }
        });
    }

    /**
     * Built on the service context when the service is enabled. Confirm sends the user to replace
     * the code's key, and the tracking call runs right after show().
     */
    public void showDisplayCodeDisabledDialog(String name) {
        Map<String, Object> params = new HashMap<>();
        new DialogOverlay(
                AssistantService.isServiceEnabled(getContext()) ?
                        AssistantService.getInstance() : getContext())
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("重新配置")
                .setMessageText(getContext().getResources().getString(ResourceIds.display_code_invalid_title))
                .setContentText(getContext().getResources().getString(ResourceIds.display_code_invalid_message))
                .setPrimaryListener(v -> {
                    params.put("choice", "cancel");
                    ((DialogOverlay) v).dismissWithAnimation();
                })
                .setSecondaryListener(v -> {
                    navToReplaceDisplayCode(name);
                    params.put("choice", "confirm");
                    ((DialogOverlay) v).dismissWithAnimation();
                })
                .show();
        TrackerManager.trackUiEvent("ScanTracker", "1002", getTrackerPageName(), "click",
                "window_code_invalid", params);
    }

    /**
     * Shows the permission prompt only when the guide controller exists.
     */
    public void showNoAccessibilityDialog() {
        if (mGuideController != null) {
            mGuideController.showPermissionPrompt();
        }
    }

    /**
     * Confirm dismisses the dialog, closes the panel and then opens the permission screen for the
     * key. No cancel listener is set here.
     */
    public void showNoPermissionDialog(String permissionKey, String title, String item) {
        new DialogOverlay(getContext())
                .setMessageText("提示")
                .setContentText(title + "需要" + item + "权限，是否去开启？")
                .setTitleText("取消")
                .setSubtitleText("确定")
                .setSecondaryListener(v -> {
                    ((DialogOverlay) v).dismissWithAnimation();
                    finish();
                    startPermissionActivity(permissionKey);
                })
                .show();
    }

    /**
     * Always adds FLAG_ACTIVITY_NEW_TASK. The intent goes through the assistant service when it is
     * enabled, otherwise through the context.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AssistantService.isServiceEnabled(getContext())) {
            AssistantService.getInstance().handleIntent(intent);
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * Starts PermissionActivity with the key, using NEW_TASK and CLEAR_TOP and routing through the
     * service when it is enabled. It always returns true.
     */
    public boolean startPermissionActivity(String permission) {
        Intent intent = new Intent(getContext(), PermissionActivity.class);
        intent.putExtra("handle_permission_key", permission);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (AssistantService.isServiceEnabled(getContext())) {
            AssistantService.getInstance().handleIntent(intent);
        } else {
            getContext().startActivity(intent);
        }
        return true;
    }

    public void updateRecommendView() {
        // Forwards the refresh to the window controller when it exists.
        if (mPanelTouchController != null) mPanelTouchController.updateRecommendView();
    }
}
