/*
 * Shows the user's custom shortcut flows in two tabs, the user's own flows and favorited flows,
 * and hosts every action on them: run, debug, open, copy, share, pin to the home screen, publish,
 * update, delete, unfavorite, import, export and recording. The host activity and the
 * activity-scoped view model are captured in onAttach, the screen-capture launcher is registered
 * in onCreate, and onCreateView inflates and wires the binding only once. onStart, onResume,
 * EventBus refresh events and the row callbacks all funnel into reloadShortcuts, which picks the
 * source list by tabType and hands it to showShortcuts. On the favor tab, reloadShortcuts also
 * runs a cloud fetch-and-save chain whose completion re-shows the list on the main thread. Several
 * entry points are gated on a non-empty account uid and open the login route otherwise.
 */
package pcg.talkbackplus.setting.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.resources.StyleRes;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.google.android.accessibility.talkback.databinding.FragmentCustomShortcutBinding;
import com.google.gson.Gson;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.model.UserInfo;
import com.velsatro.widget.DialogInputView;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import guide.AccessibilityGuideController;

import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.PermissionUtils;
import app.util.RomInfo;

import util.ListUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import actions.AddressHandler;

import router.Router;

import tracking.TrackablePage;

import market.FavorShortcutView;
import market.main.MarketHomeActivity;
import market.publish.PublishManageActivity;

import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.setting.shortcut.adapter.CustomShortcutAdapter;
import pcg.talkbackplus.setting.variate.VariateManageOverlay;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.debug.ShortcutDebugOverlay;
import pcg.talkbackplus.shortcut.market.MarketShare;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;
import pcg.talkbackplus.shortcut.market.MarketShortcutPushActivity;
import pcg.talkbackplus.shortcut.record.AppBundleSender;
import pcg.talkbackplus.shortcut.record.PermissionHelper;
import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.view.ScreenCaptureActivity;

import app.analytics.TrackerManager;

import app.entry.Entry;

import app.service.AccountManager;
import app.service.ShortcutManager3;

import cloud.CloudService;

import app.skill.SkillCallback;

import scanner.LauncherActivity;

import nfc.shortcut.AutoRecordPermission;

import event.Event;

import popup.MenuPopup;

/**
 * Fragment shown inside TabHostActivity or CustomShortcutActivity; getShortcutHost returns a
 * helper only for those two hosts, and the run, debug and message paths depend on it.
 */
public class CustomShortcutFragment extends Fragment implements TrackablePage {

    public final String logTag = "CustomShortcutFragment";

    /**
     * Set in onAttach only when the context is an Activity; most methods use it without a null
     * check, so they assume the fragment is attached.
     */
    public AppCompatActivity activity;

    /**
     * Obtained from ViewModelProvider(activity), so the same instance is returned to anything else
     * that asks the same activity for this view model class.
     */
    public CustomShortcutViewModel viewModel;

    /**
     * Cached across onCreateView calls; inflation and the first group of listeners run only while
     * this is null, and later calls return the same view and binding.
     */
    public View rootView;

    public FragmentCustomShortcutBinding binding;

    public LinearLayoutManager layoutManager;

    // 当前选中的标签 id（我的流程 / 收藏流程）
    public int tabType;

    /**
     * Created lazily the first time reloadShortcuts runs on the favor tab, and added as a
     * lifecycle observer of the host activity.
     */
    public FavorShortcutView favorView;

    public Gson gson;

    /**
     * Built by the first showShortcuts call and reused afterwards with new data; its data always
     * ends with one tip row of type 2.
     */
    public CustomShortcutAdapter adapter;

    /**
     * Editor built in onAttach; openShortcutDetail delegates to it, and its edit-finished callback
     * reloads the list once the adapter exists.
     */
    public ShortcutSimpleEditor shareHelper;

    /**
     * Set when a login-gated action stops at the login page; onResume then schedules an idle
     * reload. onStart clears it after its own reload, so the idle reload only happens on a resume
     * that onStart did not precede.
     */
    public boolean needsRefresh;

    /**
     * Registered in onCreate, as the Activity Result API requires before the fragment is started;
     * startScreenCapture launches it and onScreenCaptureResult receives the result.
     */
    public ActivityResultLauncher<Intent> screenCaptureLauncher;


    /**
     * The login check comes after the package query, and the permission check runs only for a
     * logged-in user; the permission result arrives through a future, so starting the capture is
     * posted to the main thread whichever thread completes it.
     */
    private void onRecordShortcutClick(View view) {
        // 观察app列表
        queryInstalledPackages();
        // 检查登录
        if (!checkLogin()) {
            needsRefresh = true;
            return;
        }
        PermissionHelper.checkBackgroundPermission(activity, getString(StringRes.recordPermissionTip), getShortcutHost()).thenAccept(val -> {
            if (val) {
                TalkbackplusApplication.getInstance().postToMain(this::startScreenCapture);
            }
        });
    }

    /**
     * Reuses the app-wide screen capture when it exists and reports ready, sending a null bundle
     * because no new projection data is needed; otherwise asks for capture with a fresh random
     * session id.
     */
    private void startScreenCapture() {
        if (TalkbackplusApplication.getScreenCapture() != null
                && TalkbackplusApplication.getScreenCapture().isReady()) {
            AppBundleSender.sendBundle(activity, null);
        } else {
            Intent intent = new Intent(activity, ScreenCaptureActivity.class);
            intent.putExtra("session", UUID.randomUUID().toString());
            screenCaptureLauncher.launch(intent);
        }
    }


    /**
     * Two result codes must both be RESULT_OK (-1): the activity result, and the inner
     * "resultCode" extra, whose default of 0 equals RESULT_CANCELED, so a missing extra ends here.
     * Both branches send the same bundle of code and "data" parcelable, one immediately and one
     * only after the auto-record dialog's callback runs.
     */
    private void onScreenCaptureResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent intent = result.getData();
            int resultCode = intent.getIntExtra("resultCode", 0);
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = new Bundle();
                bundle.putInt("record_result_code", resultCode);
                bundle.putParcelable("record_result_data", intent.getParcelableExtra("data"));
                if (AutoRecordPermission.shouldAutoStartRecord()) {
                    AutoRecordPermission.showAutoEnableDialog(activity, () -> startRecord(bundle));
                } else {
                    AppBundleSender.sendBundle(activity, bundle);
                }
            }
        }
    }



    private void startRecord(Bundle bundle) {
        AppBundleSender.sendBundle(activity, bundle);
    }

    /**
     * Logged in means a non-empty uid; when empty, the login route opens with this page's tracker
     * name as from_page and callers abort on false.
     */
    public final boolean checkLogin() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login").withString("from_page", getTrackerPageName()).navigation();
            return false;
        }
        return true;
    }



    private void openMarket(View view) {
        startActivity(new Intent(activity, MarketHomeActivity.class));
    }

    /**
     * Used as a one-shot MessageQueue idle handler: returning false removes it after one run.
     * Removing the extra from the activity intent keeps the next onStart from opening the editor
     * for the same id again.
     */
    private boolean onCreateShortcutIntent(long id) {
        if (activity != null && !activity.isDestroyed()) {
            activity.getIntent().removeExtra("create_custom_shortcut_id");
            openShortcutDetail(id);
        }

        return false;
    }

    private void onInputClick(View view) {
        showInputDialog();
        TrackerManager.trackUiEvent("ScanTracker", "02010842", "", "click", "", new HashMap<>());
    }

    /**
     * A new dialog is made on each call; the confirm listener captures it so the handler can read
     * its text and dismiss it.
     */
    public final void showInputDialog() {
        DialogInputView dialog = new DialogInputView();
        dialog.setConfirmListener(v -> onInputConfirm(dialog, v));
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * The dialog is dismissed after shareShortcut returns, even when shareShortcut stopped at the
     * login check.
     */
    private void onInputConfirm(DialogInputView dialog, View v) {
        shareShortcut(dialog.getInputText());
        dialog.dismiss();
    }

    /**
     * Same background-permission gate as recording but with the alarm tip text; on a grant the
     * alarm route opens on the main thread.
     */
    private void onRecordClick(View view) {
        PermissionHelper.checkBackgroundPermission(activity, getString(StringRes.alarmPermissionTip), getShortcutHost()).thenAccept(val -> {
            if (val) {
                TalkbackplusApplication.getInstance().postToMain(this::openAlarm);
            }
        });
    }

    private void openAlarm() {
        Router.getInstance().build("/activity/alarm").navigation(getContext());
        TrackerManager.trackUiEvent("ScanTracker", "02010843", "", "click", "", new HashMap<>());
    }

    /**
     * Static and driven only by the clicked view's context, so it needs no fragment state.
     */
    public static void openWebHelp(View view) {

        WebViewActivity.openHelp(view.getContext());
        TrackerManager.trackUiEvent("ScanTracker", "02010841", "", "click", "", new HashMap<>());
    }

    /**
     * Registration is guarded so a second attach does not register this subscriber twice;
     * onDestroy removes it. The editor registers its launchers here, before the fragment is
     * created, as the Activity Result API requires.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (context instanceof Activity) {
            activity = (AppCompatActivity) context;
            viewModel = new ViewModelProvider(activity).get(CustomShortcutViewModel.class);
        }
        shareHelper = new ShortcutSimpleEditor(context)
                .registerLaunchers(this)
                .setCallback(new ShortcutSimpleEditor.EditorCallback() {
                    @Override
                    public void onIconPicked(Bitmap bitmap) {
                    }

                    // The adapter check skips the reload until showShortcuts has built the list,
                    // since the first showShortcuts call needs the binding from onCreateView.
                    @Override
                    public void onEditFinished() {
                        // 刷新数据
                        if (adapter != null) {
                            reloadShortcuts();
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // Result routing for the screen-capture request goes to onScreenCaptureResult.
        screenCaptureLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onScreenCaptureResult);
    }

    /**
     * On a repeat call, such as when the view is recreated from the back stack, the cached
     * rootView and binding are reused; the login-dependent visibility and the second group of
     * listeners are reapplied every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            binding = FragmentCustomShortcutBinding.inflate(inflater, container, false);

            binding.firstContainer.setOnClickListener(this::onRecordShortcutClick);
            binding.actionContainer.setOnClickListener(this::openMarket);
            binding.actionText.setOnClickListener(this::openPublishManage);
            binding.radioGroup.setOnCheckedChangeListener(this::onTabChecked);

            // The change listener is set before check, so check calls onTabChecked with the mine
            // tab; tabType already equals that id, so no reload runs and only the tab text styles
            // are applied.
            tabType = ResourceIds.tabMine;
            binding.radioGroup.check(tabType);

            rootView = binding.getRoot();

            binding.footerHint.setOnClickListener(this::onInputClick);
            binding.descriptionText.setOnClickListener(this::onRecordClick);
        }

        // The publish-manage entry is shown only to a logged-in user, re-evaluated each time the
        // view is returned.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            binding.actionText.setVisibility(View.GONE);
        } else {
            binding.actionText.setVisibility(View.VISIBLE);
        }

        binding.valueText.setOnClickListener(CustomShortcutFragment::openWebHelp);
        binding.optionContainer.setVisibility(View.GONE);
        binding.stepContainer.setVisibility(View.GONE);

        binding.titleText.setOnClickListener(this::onExportClick);
        binding.firstLabel.setOnClickListener(this::onImportClick);

        // 显示流程变量管理
        binding.iconImage.setVisibility(View.VISIBLE);
        binding.iconImage.setOnClickListener(this::showVariateMenu);


        return rootView;
    }

    public MenuPopup popupMenu;

    /**
     * Built once, 100 dp wide, end-aligned, with a single "global_variate" item; later clicks
     * reuse the popup.
     */
    private void showVariateMenu(View view) {
        if (popupMenu == null) {
            Context context = view.getContext();
            popupMenu = new MenuPopup(context);
            popupMenu.setWidth(DeviceUtils.dpToPx(context, 100.0F));
            popupMenu.setGravity(Gravity.END);
            List<QuickAdapter.ListItemModel> list = ListUtils.newList();
            list.add(new QuickAdapter.ListItemModel("global_variate", context.getString(StringRes.globalVariate)));

            popupMenu.setItems(list);
            popupMenu.setOnItemClickListener(this::onMenuItemSelected);
        }
        popupMenu.show(view);
    }


    /**
     * Empty keys are ignored, and "global_variate" is the only key with an action.
     */
    private void onMenuItemSelected(View view, QuickAdapter.ListItemModel item) {
        if (TextUtils.isEmpty(item.getKey())) {
            return;
        }
        switch (item.getKey()) {
            case "global_variate":
                openVariateManage();
                break;
            default:
                break;
        }
    }

    /**
     * Opens variable management with scope 1; when the assistant service reports STATE_RUNNING the
     * intent goes through the application's sendIntent, otherwise it starts as an overlay through
     * ComponentManager.
     */
    public final void openVariateManage() {
        Intent intent = new Intent(activity, VariateManageOverlay.class);
        intent.putExtra("scope", 1);
        if (TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        } else {
            ComponentManager.startOverlayIntent(activity, intent);
        }
    }


    /**
     * On API 30 (R) and above all-files access is required; below that, the runtime storage
     * permission. Returning false after starting a request means the user has to repeat the action
     * once it is granted.
     */
    public final boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                PermissionUtils.requestManageAllFiles(activity);
                return false;
            }
        } else {
            if (!PermissionUtils.hasStoragePermission(activity)) {
                PermissionUtils.requestStoragePermission(activity);
                return false;
            }
        }
        return true;
    }

    /**
     * Type 1 marks shortcut rows made by toListItem; the trailing tip row is type 2.
     */
    public static boolean isShortcutItem(QuickAdapter.ListItemModel item) {
        return item.getType() == 1;
    }

    /**
     * Casts the row data to CustomShortcut, so it is only valid for type 1 rows; onExportClick
     * filters with isShortcutItem first.
     */
    public static Long getItemShortcutId(QuickAdapter.ListItemModel item) {
        CustomShortcut shortcut = (CustomShortcut) item.getData();
        return shortcut.id;
    }

    /**
     * If the picker fails exceptionally, thenAccept is skipped and nothing is imported; an empty
     * pick completes with null, which importFile ignores.
     */
    private void onImportClick(View view) {
        if (!checkStoragePermission()) {
            return;
        }
        pickImportFile(ShortcutManager3.getProcessFilePattern()).thenAccept(this::importFile);
    }

    /**
     * A null or missing file returns silently; otherwise the import skips the version check and a
     * toast reports success or failure.
     */
    private void importFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (ShortcutUtils.getInstance().importWithoutVersionCheck(activity, file)) {
            ToastUtils.showText(activity, "导入成功");
        } else {
            ToastUtils.showText(activity, "导入失败");
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Delivered on the main thread; events are ignored when the fragment is detached, the activity
     * is finishing, or the action is not the refresh action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyShortcutRefresh(Event<Bundle> event) {
        if (getActivity() != null && !requireActivity().isFinishing() &&
                event.getAction().equals("MESSAGE_ON_MY_SHORTCUT_REFRESH")) {
            reloadShortcuts();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (needsRefresh) {
            // The reload waits until the main queue is idle, after resume work has finished.
            Looper.getMainLooper().getQueue().addIdleHandler(this::refreshOnIdle);
        }
    }

    /**
     * Returning false makes this a one-shot idle handler.
     */
    private boolean refreshOnIdle() {
        reloadShortcuts();
        return false; // 仅执行一次
    }

    /**
     * Every start reloads the list; a "create_custom_shortcut_id" extra greater than 0 schedules
     * the editor for that id on idle, while the default -1 and 0 are ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        reloadShortcuts();
        needsRefresh = false;

        if (activity.getIntent() != null) {
            long shortcutId = activity.getIntent().getLongExtra("create_custom_shortcut_id", -1);
            if (shortcutId > 0) {
                Looper.getMainLooper().getQueue().addIdleHandler(() -> onCreateShortcutIntent(shortcutId));
            }
        }
    }

    /**
     * The mine tab reads local shortcuts and the favor tab reads all shortcuts; any other tabType
     * shows only the tip row. On the favor tab the list is shown at once and shown again after the
     * cloud chain fetch, syncFavorites, then onSyncDone. Because syncFavorites sets edit mode,
     * later favor reloads skip the cloud sync while the view model reports edit mode.
     */
    public final void reloadShortcuts() {
        List<CustomShortcut> allShortcuts = ListUtils.newList();
        if (tabType == ResourceIds.tabMine) {
            allShortcuts = viewModel.getLocalCustomShortcuts();
        } else if (tabType == ResourceIds.tabFavor) {
            if (favorView == null) {
                favorView = new FavorShortcutView(activity);
                favorView.setPageName(getTrackerPageName());
                activity.getLifecycle().addObserver(favorView);
            }
            allShortcuts = viewModel.getAllCustomShortcuts();
            if (!viewModel.isEditMode() && !TextUtils.isEmpty(AccountManager.getUid())) {
                // 同步收藏列表
                Runnable showLoadingRunnable = this::showLoading;
                TalkbackplusApplication.getInstance().postToMain(showLoadingRunnable);
                CloudService.getInstance().fetchFavorites()
                        .thenCompose(this::syncFavorites)
                        .whenComplete(this::onSyncDone);
            }
        }
        showShortcuts(allShortcuts);
    }

    /**
     * Only BaseActivity hosts have a loading indicator; other hosts show none.
     */
    private void showLoading() {
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).showLoading();
        }
    }

    /**
     * Sets edit mode on the view model before saving the fetched favorites back through
     * CloudService.
     */
    private CompletionStage<Void> syncFavorites(List<CustomShortcut> letter) {
        viewModel.setEditMode(true);
        return CloudService.getInstance().saveFavorites(letter);
    }

    /**
     * whenComplete runs on success and on failure, so loading is always hidden; the throwable is
     * not inspected, and the work is posted to the main thread because the future may complete on
     * another thread.
     */
    private void onSyncDone(Void aVoid, Throwable throwable) {
        Runnable runnable = this::onFavorSynced;
        TalkbackplusApplication.getInstance().postToMain(runnable);
    }

    /**
     * The list is re-shown only if the favor tab is still selected, so switching to the mine tab
     * during a sync keeps the mine list; a null list is shown as empty.
     */
    private void onFavorSynced() {
        if (tabType == ResourceIds.tabFavor) {
            List<CustomShortcut> letter = viewModel.getAllCustomShortcuts();
            showShortcuts(letter == null ? ListUtils.newList() : letter);
        }

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).hideLoading();
        }
    }


    /**
     * Converts shortcuts to rows of type 1 and appends one tip row, so three shortcuts give four
     * items and a null list gives one. The first call builds the adapter, layout manager and
     * listener and returns; later calls reset market results and mode, then replace the data with
     * a full refresh.
     */
    public final void showShortcuts(List<CustomShortcut> shortcuts) {
        List<QuickAdapter.ListItemModel> items;
        if (shortcuts == null) {
            items = ListUtils.newList();
        } else {
            items = shortcuts.stream()
                    .map(CustomShortcutFragment::toListItem).collect(Collectors.toList());
        }
        // The tip row is always last; onExportClick relies on this when it treats one item as no
        // data.
        items.add(new QuickAdapter.ListItemModel("tip", "tip").setType(2));

        if (adapter == null) {
            adapter = new CustomShortcutAdapter(items);
            adapter.setMarketResults(new ArrayMap<>());
            adapter.setMode(tabType);
            layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            binding.recyclerList.setAdapter(adapter);
            binding.recyclerList.setLayoutManager(layoutManager);
            // One listener serves both tabs; handlers that differ by tab read tabType when called,
            // not when the listener is created.
            adapter.setListener(new CustomShortcutAdapter.ShortcutActionListener() {
                @Override
                public void onSelect(CustomShortcut shortcut, int position) {
                    CustomShortcutSkill skill = new CustomShortcutSkill((Entry) null);
                    skill.setShortcutId(shortcut.id);
                    skill.setServiceName(shortcut.alias);
                    skill.perform(activity, new SkillCallback() {
                        @Override
                        public void onStart() {
                            checkLogin();
                        }

                        @Override
                        public void onFinish() {
                            showDefaultError();
                        }
                    });
                }

                // Passes the current tab so the detail activity knows which list the row came
                // from.
                @Override
                public void onOpen(CustomShortcut shortcut, int position) {
                    Intent intent = new Intent(activity, CustomShortcutDetailActivity.class);
                    intent.putExtra("id", shortcut.id);
                    intent.putExtra("tab_id", tabType);
                    activity.startActivity(intent);
                }

                @Override
                public void onDebug(CustomShortcut shortcut, int position) {
                    performShortcut(shortcut.id);
                }

                // Login-gated; the favor tab forks through favorView, while the mine tab copies
                // through the view model and reloads only on success.
                @Override
                public void onCopy(CustomShortcut shortcut, int position) {
                    if (!checkLogin()) {
                        return;
                    }
                    if (tabType == ResourceIds.tabFavor) {
                        favorView.forkShortcut(shortcut, activity);
                    } else if (tabType == ResourceIds.tabMine) {
                        boolean ret = viewModel.syncOriginMarket(shortcut);
                        if (ret) {
                            ToastUtils.showText(activity, "创建副本成功");
                            reloadShortcuts();
                        } else {
                            ToastUtils.showText(activity, "创建副本失败");
                        }
                    }
                }

                // A nonzero process_id means the flow has a market entry, so the market share
                // dialog opens first and the snapshot share follows when it closes; otherwise the
                // snapshot share opens directly.
                @Override
                public void onShare(CustomShortcut shortcut, int position) {
                    if (!checkLogin()) {
                        return;
                    }
                    if (shortcut.process_id != 0) {
                        MarketShare.shareWithCallback(getActivity(), shortcut.process_id, true, new MarketShare.ShareCallback() {
                            @Override
                            public void onClosed() {
                                // 分享
                                CustomShortcutDetailFragment.shareShortcutSnapshot(getActivity(), shortcut);
                            }
                        });
                    } else {
                        CustomShortcutDetailFragment.shareShortcutSnapshot(getActivity(), shortcut);
                    }
                }

                // Re-reads the shortcut by id from the view model, so pinning uses the stored
                // record rather than the row's copy.
                @Override
                public void onDesktop(CustomShortcut shortcut, int position) {
                    CustomShortcut realShortcut = viewModel.getShortcut(shortcut.id);
                    pinToHomeScreen(realShortcut);
                }

                // Started with pushRequestCode so onActivityResult can recognise the publish
                // result.
                @Override
                public void onPublish(CustomShortcut shortcut, int position) {
                    if (!checkLogin()) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), MarketShortcutPushActivity.class);
                    intent.putExtra("id", shortcut.id);
                    CustomShortcutFragment.this.startActivityForResult(intent, CustomShortcutDetailFragment.pushRequestCode);
                }

                // The list reloads from the callback passed to favorView once the update check
                // completes.
                @Override
                public void onUpdate(CustomShortcut shortcut, int position) {
                    favorView.checkAndUpdateShortcut(shortcut, activity, () -> reloadShortcuts());
                }

                // Same login test and login route as checkLogin, written inline; deletion
                // continues only from the dialog's secondary button.
                @Override
                public void onDelete(CustomShortcut shortcut, int position) {
                    if (TextUtils.isEmpty(AccountManager.getUid())) {
                        Router.getInstance().build("/user/login").withString("from_page",
                                CustomShortcutFragment.this.getTrackerPageName()).navigation();
                        return;
                    }
                    new DialogOverlay(activity).setMessageText("是否删除该流程？")
                            .setSecondaryListener(v -> onDeleteConfirm(shortcut, v))
                            .show();
                }


                // The listener receives the dialog view itself, which is cast back to
                // DialogOverlay to dismiss it before the list reloads.
                private void onDeleteConfirm(CustomShortcut shortcut, View v) {
                    viewModel.hasShortcut(shortcut.id);
                    DialogOverlay dialog = (DialogOverlay) v;
                    dialog.dismissWithAnimation();
                    reloadShortcuts();
                }

                // Runs asynchronously; both the result and the error path post their UI work to
                // the main thread.
                @Override
                public void onCancelFavor(CustomShortcut shortcut, int position) {
                    favorView.unfavorAsync(shortcut)
                            .thenAccept(bool -> onUnfavorResult(position, bool))
                            .exceptionally(this::onUnfavorError);
                }


                private void onUnfavorResult(int position, Boolean bool) {
                    Runnable runnable = () -> removeFavorItem(position);
                    TalkbackplusApplication.getInstance().postToMain(runnable);
                }

                // The bound check needs position below the item count: with 5 items, position 4 is
                // removed and position 5 is skipped. The success toast is shown either way.
                private void removeFavorItem(int position) {
                    if (adapter.getItemCount() > position) {
                        adapter.notifyItemRemoved(position);
                        adapter.getData().remove(position);
                    }
                    ToastUtils.showText(activity, "取消收藏成功");
                }

                // Returns null to satisfy exceptionally's Function returning Void; the error
                // itself is not shown.
                private Void onUnfavorError(Throwable ex) {
                    Runnable runnable = () -> showUnfavorFailed();
                    TalkbackplusApplication.getInstance().postToMain(runnable);
                    return null;
                }

                private void showUnfavorFailed() {
                    ToastUtils.showText(activity, "取消收藏失败");
                }
            });

            return;
        }
        adapter.setMarketResults(new ArrayMap<>());
        adapter.setMode(tabType);
        adapter.setData(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Login-gated; with no host nothing happens, and with the assistant disabled the host shows
     * its permission prompt instead. Otherwise the debug overlay intent, with CLEAR_TASK, the flow
     * id and the go-home flag, is delivered through the application's sendIntent.
     */
    public final void performShortcut(long id) {
        if (!checkLogin()) {
            return;
        }
        if (getShortcutHost() != null) {
            if (!getShortcutHost().isAssistantEnabled()) {
                getShortcutHost().showPermissionPrompt();
                return;
            }

            Intent intent = new Intent(activity, ShortcutDebugOverlay.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("custom_shortcut_id", id);
            intent.putExtra("need_perform_global_home", true);

            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        }
    }

    /**
     * Reloads only when the checked id differs from tabType, while the styles are reapplied on
     * every call; an id that is neither tab is stored, reloads to only the tip row, and leaves the
     * styles as they were.
     */
    private void onTabChecked(RadioGroup group, int checkedId) {
        if (tabType != checkedId) {
            tabType = checkedId;
            reloadShortcuts();
        }
        if (tabType == ResourceIds.tabMine) {
            binding.firstRadioButton.setTextAppearance(StyleRes.tabSelected);
            binding.secondRadioButton.setTextAppearance(StyleRes.tabNormal);
        } else if (tabType == ResourceIds.tabFavor) {
            binding.firstRadioButton.setTextAppearance(StyleRes.tabNormal);
            binding.secondRadioButton.setTextAppearance(StyleRes.tabSelected);
        }
    }


    /**
     * Shown through showMessage, so nothing appears when there is no host.
     */
    public void showDefaultError() {
        showMessage(activity.getString(StringRes.defaultErrorMessage));
    }

    /**
     * Needs launcher support for pin requests, otherwise only a toast appears. The pinned intent
     * targets LauncherActivity with the custom action, the flow id and the current uid, and a new
     * task per launch.
     */
    public void pinToHomeScreen(CustomShortcut shortcut) {
        ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
        if (shortcutManager.isRequestPinShortcutSupported()) {
            Intent shortcutIntent = new Intent(activity, LauncherActivity.class);
            shortcutIntent.setAction("com.velsatro.scanner.ACTION_CUSTOM_SHORTCUT");
            shortcutIntent.putExtra("shortcut_id", shortcut.id);
            shortcutIntent.putExtra("uid", AccountManager.getUid());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            // Icon choice: a non-empty string from the view model is decoded as base64; an empty
            // one gives a letter avatar from the alias; any exception leaves the bitmap null and
            // the bundled drawable is used.
            Bitmap originBitmap = null;
            try {
                String base64Image = viewModel.getShortcutName(shortcut.id);
                if (TextUtils.isEmpty(base64Image)) {
                    originBitmap = BitmapUtils.createLetterAvatar(activity, shortcut.alias);
                } else {
                    originBitmap = BitmapUtils.decodeBase64Bitmap(base64Image);
                }
            } catch (Exception e) {
            }

            // The shortcut id comes from the flow id, e.g. 42 gives "custom_shortcut_42", so
            // pinning the same flow again uses the same id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(activity, "custom_shortcut_" + shortcut.id)
                    .setShortLabel(shortcut.alias)
                    .setIntent(shortcutIntent);

            if (originBitmap != null) {
                Icon icon = Icon.createWithBitmap(originBitmap);
                builder.setIcon(icon);
            } else {
                builder.setIcon(Icon.createWithResource(activity, DrawableRes2.shortcutIcon));
            }

            ShortcutInfo shortcutInfo = builder.build();
            // No callback is passed, so success is never reported back; the dialog therefore only
            // says the add was attempted.
            shortcutManager.requestPinShortcut(shortcutInfo, null);
            if (getActivity() != null) {
                View overlay = new DialogOverlay(getActivity())
                        .setMode(2)
                        .setMessageText("已尝试添加到桌面")
                        .setContentLayout(LayoutRes2.pinShortcutTip)
                        .setTitleText("完成")
                        .show();

                // The tip layout's two texts open the shortcut-permission settings and the
                // shortcut help page.
                TextView getFirst = overlay.findViewById(ResourceIds.shortcutPermissionText);
                getFirst.setOnClickListener(this::openAccessibilitySettings);

                TextView getLazy = overlay.findViewById(ResourceIds.shortcutHelpText);
                getLazy.setOnClickListener(this::openWebView);

            }

        } else {
            if (getActivity() != null) {
                ToastUtils.showText(getActivity(), "当前桌面不支持");
            }
        }
    }

    /**
     * Opens a shortcut-permission screen in order of what the ROM offers: the vendor page, then
     * the launcher page, then the app's generic permission settings; exceptions are swallowed, so
     * a missing screen does nothing.
     */
    private void openAccessibilitySettings(View view) {
        try {
            if (RomInfo.hasVendorShortcutPermission()) {
                PermissionUtils.openVendorShortcutPermission(getActivity());
            } else if (RomInfo.hasLauncherShortcutPermission()) {
                PermissionUtils.openLauncherShortcutPermission(getActivity());
            } else {
                PermissionUtils.openAppPermissionSettings(getActivity());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the shortcut help page; exceptions are swallowed.
     */
    private void openWebView(View view) {
        try {
            WebViewActivity.openShortcutHelp(getActivity());
        } catch (Exception e) {
        }
    }

    /**
     * Login-gated like recording, setting needsRefresh on failure. The stored account supplies
     * user_id, and the author name falls back to a masked phone when the name is empty; a null
     * account gets a toast asking to log in again.
     */
    private void openPublishManage(View view) {
        // 检查登录
        if (!checkLoginQuiet()) {
            needsRefresh = true;
            return;
        }
        UserInfo user = new AccountManager(activity.getApplicationContext()).readStoredAccount();
        if (user == null) {
            ToastUtils.showText(activity, "账号异常，请退出后重新登录");
            return;
        }
        String name = user.getName();
        if (TextUtils.isEmpty(name)) {
            name = maskUserName(user.getPhone());
        }
        Intent intent = new Intent(activity, PublishManageActivity.class);
        intent.putExtra("user_id", user.getId());
        intent.putExtra("author_name", name);
        activity.startActivity(intent);
        TrackerManager.trackUiEvent("ScanTracker", "02010844", "", "click", "", new HashMap<>());
    }

    /**
     * Phones of 7 or more characters become "用户" plus the last four, e.g. "12345678" gives
     * "用户5678"; shorter or empty input returns "".
     */
    public final String maskUserName(String phone) {
        String result = "";
        if (!TextUtils.isEmpty(phone) && phone.length() >= 7) {
            result = "用户" + phone.substring(phone.length() - 4);
        }
        return result;
    }

    /**
     * Same uid test and login navigation as checkLogin.
     */
    public final boolean checkLoginQuiet() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login").withString("from_page", getTrackerPageName()).navigation();
            return false;
        }
        return true;
    }

    /**
     * The typed code is passed to AddressHandler unchanged, including empty input, once the user
     * is logged in.
     */
    public final void shareShortcut(String code) {
        if (!checkLoginQuiet()) {
            return;
        }

        AddressHandler.handle(code, activity);
    }


    /**
     * An empty message is replaced with the default text; without a host nothing is shown.
     */
    public void showMessage(String message) {
        String title = activity.getString(StringRes.messageTitle);
        if (TextUtils.isEmpty(message)) {
            message = activity.getString(StringRes.defaultMessage);
        }
        AccessibilityGuideController controller = getShortcutHost();
        if (controller != null) {
            controller.showConfirmDialog(title, message);
        }
    }

    /**
     * Opens the editor for the id; an edit that finishes reloads the list through the callback set
     * in onAttach.
     */
    public void openShortcutDetail(long shortcutId) {
        shareHelper.showEditor(shortcutId);
    }

    // 尝试观察app列表
    public final void queryInstalledPackages() {
        // The returned list is discarded; only the query itself is made.
        activity.getPackageManager().getInstalledPackages(0);
    }


    /**
     * Row key is the id as text, e.g. 42 gives "42", title is the alias, data is the shortcut
     * itself, and type 1 marks it as a shortcut row.
     */
    public static QuickAdapter.ListItemModel toListItem(CustomShortcut shortcut) {
        return new QuickAdapter.ListItemModel("" + shortcut.id, shortcut.alias)
                .setData(shortcut)
                .setType(1);
    }


    /**
     * Only TabHostActivity and CustomShortcutActivity provide a helper; for any other host this
     * returns null, and callers check for it.
     */
    public AccessibilityGuideController getShortcutHost() {
        if (activity instanceof TabHostActivity) {
            return ((TabHostActivity) activity).getAssistantHelper();
        } else if (activity instanceof CustomShortcutActivity) {
            return ((CustomShortcutActivity) activity).getShortcutHelper();
        }
        return null;
    }


    /**
     * Exports the ids of every shortcut row currently in the adapter, so the favor tab exports
     * favorites and the mine tab local flows, into the local process directory.
     */
    private void onExportClick(View view) {
        if (!checkStoragePermission()) {
            return;
        }
        // A count of 1 means only the tip row is present, e.g. an empty list.
        if (adapter == null || adapter.getItemCount() <= 1) {
            ToastUtils.showText(activity, "无数据");
            return;
        }
        File dir = ShortcutManager3.getLocalProcessDir(activity);
        List<Long> ids = adapter.getData()
                .stream()
                .filter(CustomShortcutFragment::isShortcutItem)
                .map(CustomShortcutFragment::getItemShortcutId)
                .collect(Collectors.toList());

        ShortcutUtils.getInstance().exportProcesses(ids, dir, true);

        ToastUtils.showText(activity, "导出成功");
    }

    /**
     * Narrows the dialog's list future to one file: the first picked file, null for an empty or
     * null list, or exceptional completion when the dialog fails.
     */
    public final CompletableFuture<File> pickImportFile(Pattern pattern) {
        CompletableFuture<File> future = new CompletableFuture<>();
        new ProcessImportDialog(activity)
                .pickImportFiles(pattern)
                .thenAccept(list -> completeWithFirstFile(future, list))
                .exceptionally(e -> failFuture(future, e));
        return future;
    }

    public static void completeWithFirstFile(CompletableFuture<File> future, List<File> list) {
        if (list != null && list.size() != 0) {
            future.complete(list.get(0));
        } else {
            future.complete(null);
        }
    }

    public static Void failFuture(CompletableFuture<File> future, Throwable e) {
        future.completeExceptionally(e);
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 数据上报
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String getTrackerPageName() {
        return "custom_shortcut";
    }

    /**
     * Only a RESULT_OK from the publish request is handled; "process_id" defaults to -1, and the
     * dialog's primary button closes it while the secondary opens the market detail for that id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == CustomShortcutDetailFragment.pushRequestCode) {
            long processId = data.getLongExtra("process_id", -1);
            new DialogOverlay(getActivity())
                    .setMode(1)
                    .setTitleText("关闭")
                    .setSubtitleText("查看发布")
                    .setMessageText("发布成功")
                    .setMessageAlignment(2)
                    .setContentAlignment(2)
                    .setContentText("恭喜发布成功！")
                    .setPrimaryListener(CustomShortcutFragment::dismissOverlay)
                    .setSecondaryListener(v -> openProcessDetail(processId, v))
                    .show();
        }
    }

    /**
     * Dialog listeners receive the dialog view itself, so it is cast back to DialogOverlay to
     * dismiss.
     */
    public static void dismissOverlay(View v) {
        ((DialogOverlay) v).dismissWithAnimation();
    }

    /**
     * Opens the market detail for the published process, then dismisses the dialog that was
     * clicked.
     */
    private void openProcessDetail(long id, View v) {
        Intent intent = new Intent(getActivity(), MarketShortcutDetailActivity.class);
        intent.putExtra("process_id", id);
        getActivity().startActivity(intent);
        ((DialogOverlay) v).dismissWithAnimation();
    }

}
