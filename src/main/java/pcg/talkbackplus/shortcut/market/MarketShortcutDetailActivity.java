/*
 * Shows one market process in an Android screen and lets the user favour, run, share, copy or, as
 * its author, manage it. The first load starts in bindClickListeners and goes through ApiClient to
 * handleShortcutLoaded, then to bindShortcut. bindShortcut either reuses a matching local
 * MarketProcess or loads one through ProcessLoader, and then fills the step list. Results from
 * CompletableFuture callbacks are posted to the main thread before they touch views or the shared
 * shortcut and process fields. Click handlers that read shortcut assume a load has already bound
 * it.
 */
package pcg.talkbackplus.shortcut.market;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;

import org.greenrobot.eventbus.EventBus;
import app.exception.ApiException;
import event.Event;
import router.Router;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.android.accessibility.talkback.databinding.MarketShortcutDetailLayoutBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.model.AppInfoHolder;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.model.RpaTemplate;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ExpandText;
import com.velsatro.widget.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import app.util.DeviceUtils;

import market.FavorShortcutView;
import market.MarketShortcutListAdapter;
import market.MarketShortcutView;
import market.publish.PublishManageActivity;

import app.api.ApiClient;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.shortcut.CustomShortcutDetailFragment;
import pcg.talkbackplus.setting.shortcut.CustomShortcutStepEditorOverlay;
import pcg.talkbackplus.setting.shortcut.adapter.ShortcutStepAdapter;
import pcg.talkbackplus.setting.variate.VariateManageOverlay;
import pcg.talkbackplus.shortcut.ShortcutUtils;

import app.process.ProcessLoader;

import app.service.AccountManager;
import app.service.MarketProcessService;
import app.service.ShortcutManager3;

/**
 * Opened through the router or by Intent; the market id arrives as the long extra process_id.
 */
@Route(path = "/market/shortcutDetail")
public class MarketShortcutDetailActivity extends BaseActivity {
    public MarketShortcutDetailLayoutBinding binding;
    public ExpandText expandText;
    public MarketProcessService processRepository;
    public ShortcutManager3 shortcutRepository;
    /**
     * Market id taken from the intent, 0 when the extra is absent. It keys every API call and the
     * local lookups, and overlays receive it as a string.
     */
    public long processId = 0;
    /**
     * Server template bound by bindShortcut; stays null until a load returns one with a nonzero
     * id, and each reload replaces it.
     */
    public RpaTemplate shortcut;
    /**
     * Local copy of the process, either from the repository or from ProcessLoader; setupStepList
     * does nothing while it is null.
     */
    public MarketProcess process;
    public ShortcutStepAdapter stepAdapter;
    /**
     * Future callbacks may run off the UI thread, so view work is posted through this handler.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public FavorShortcutView favorView;
    /**
     * Rebuilt from scratch on each setupStepSummary call.
     */
    public List<String> stepSummaries = new ArrayList<>();
    /**
     * Created lazily on the first more-menu tap and then reused, so its menu view and listeners
     * are built once.
     */
    public PopupWindow popupWindow;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processId = getIntent().getLongExtra("process_id", 0);

        binding = MarketShortcutDetailLayoutBinding.inflate(getLayoutInflater());
        processRepository = new MarketProcessService(getApplicationContext());
        shortcutRepository = new ShortcutManager3(getApplicationContext());
        setContentView(binding.getRoot());
        getToolbar().setBackgroundColor(Color.WHITE);
        // bindClickListeners also starts the first load, so binding must exist before this call;
        // favorView is created afterwards, and the load path through bindShortcut never reads it.
        bindClickListeners();
        favorView = new FavorShortcutView(this);
        // Registering as an observer ties favorView to this activity's lifecycle.
        getLifecycle().addObserver(favorView);
    }

    public final void bindClickListeners() {
        binding.textHint.setOnClickListener(o -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // textStatus is set to "ID:<id>" in bindShortcut, so the part after the colon is the
            // id: "ID:42" copies "42".
            ClipData clip = ClipData.newPlainText("text", binding.textStatus.getText().toString().split(":")[1]);
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText(this, "复制成功");
        });

        // Opens the publisher screen with the template's update-time-2 value as user_id and its
        // tag text as the name; bindShortcut hides this row when the tag text is empty.
        binding.layoutSection.setOnClickListener(o -> {
            Intent intent = new Intent(this, PublishManageActivity.class);
            intent.putExtra("user_id", shortcut.getUpdateTime2());
            intent.putExtra("author_name", shortcut.getTagText());
            startActivity(intent);
        });

        // Same screen, but for the source author; the row is hidden when the source author name is
        // empty.
        binding.layoutFooter.setOnClickListener(o -> {
            Intent intent = new Intent(this, PublishManageActivity.class);
            intent.putExtra("user_id", shortcut.getSourceAuthorId());
            intent.putExtra("author_name", shortcut.getSourceAuthorName());
            startActivity(intent);
        });

        // Only the layoutSwitch and layoutOptions handlers go through login checks of favorView
        // before acting; layoutRow checks login inside openAuthorDetail.
        binding.layoutRow.setOnClickListener(this::openAuthorDetail);
        binding.layoutSwitch.setOnClickListener(this::onPublishClick);
        binding.layoutOptions.setOnClickListener(this::onRunClick);

        // Starts the network load whose result binds shortcut; every handler above that reads
        // shortcut relies on it having finished.
        loadFavorStatus();
    }

    /**
     * Builds the step list for the current process. It is called from bindShortcut or postProcess,
     * always on the main thread.
     */
    public final void setupStepList() {
        if (process == null) {
            return;
        }
        // The variables button appears only when the variate data is longer than five characters;
        // nothing here hides it again on a later call.
        if (!TextUtils.isEmpty(process.getVariateData()) && process.getVariateData().length() > 5) {
            binding.layoutBottom.setVisibility(View.VISIBLE);
            binding.layoutBottom.setOnClickListener(this::onVariateClick);
        }
        binding.recyclerItems.setHasFixedSize(true);
        binding.recyclerItems.setNestedScrollingEnabled(false);
        // The layout manager is installed only once, so later calls after a reload keep the
        // existing one.
        if (binding.recyclerItems.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            binding.recyclerItems.setLayoutManager(layoutManager);
        }
        // A fresh adapter is made on every call and replaces the previous one below.
        stepAdapter = new ShortcutStepAdapter(getApplicationContext());
        stepAdapter.setUserId(10);
        // The adapter's data directory is named by the process id.
        stepAdapter.setDataDir(process.getId() + "");
        stepAdapter.setListener(new ShortcutStepAdapter.StepListener() {
            @Override
            public void onItemClick(
                    View view, ShortcutPageRecord shortcutPageRecord, int position) {
                // Opening a step requires login; without one the user is routed to the login page.
                if (!MarketShortcutDetailActivity.this.checkLoggedIn()) {
                    return;
                }
                GsonBuilder builder = new GsonBuilder();
                // Only fields marked @Expose are written to the JSON extras.
                builder.excludeFieldsWithoutExposeAnnotation();
                Gson gson = builder.create();

                // Any exception while building or starting the overlay ends the tap without
                // effect.
                try {
                    List<GNode> gnodes =
                            stepAdapter.getShortcutConfig().getGraph();
                    Intent intent =
                            new Intent(
                                    MarketShortcutDetailActivity.this,
                                    CustomShortcutStepEditorOverlay.class);
                    intent.putExtra("service_type", 10);
                    intent.putExtra("service_id", "" + processId);
                    intent.putExtra("shortcut_page_record_data", gson.toJson(shortcutPageRecord));
                    // The graph node at the tapped row position supplies the index the editor
                    // opens at.
                    intent.putExtra("shortcut_page_graph_index", gnodes.get(position).getIndex());
                    intent.putExtra("shortcut_graph", gson.toJson(gnodes));
                    // The step editor is opened read-only.
                    intent.putExtra("editor_enable", false);
                    ComponentManager.startOverlayForResult(
                            MarketShortcutDetailActivity.this,
                            intent,
                            result -> {});
                } catch (Exception exception) {
                }
            }

            @Override
            public void onBitmapReady(int index, Bitmap bitmap) {}
        });
        binding.recyclerItems.setAdapter(stepAdapter);
        // Loading starts after the adapter is attached, so rows appear once the adapter has data.
        stepAdapter.loadShortcut(process);
    }

    /**
     * Returns true when a uid is stored; otherwise it navigates to the login route, tagging it
     * with this page's tracker name, and returns false.
     */
    public final boolean checkLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login").withString("from_page", getTrackerPageName()).navigation();
            return false;
        }
        return true;
    }

    private void onPublishClick(View view) {
        publishShortcut();
    }

    private void onRunClick(View view) {
        // Running a process requires login as favorView judges it.
        if (!favorView.checkLogin()){
            return;
        }
        runShortcut();
    }

    private void onVariateClick(View view) {
        openVariateManage();
    }

    /**
     * Shows the full summary at up to ten lines and hides the expand link, so expanding is one-way
     * until the next bind.
     */
    private void expandSummary(String summary, View view) {
        binding.textSummary.setMaxLines(10);
        binding.textSummary.setText(summary);
        binding.textDetail.setVisibility(View.GONE);
    }

    /**
     * Builds one line per app as label, space and version, e.g. label "Camera" with version "2.1"
     * gives "Camera 2.1"; an empty version leaves a trailing space. Each line ends with a newline.
     * More than three lines collapse the text to two visible lines with an expand link; three or
     * fewer show in full.
     */
    public final void setupStepSummary(List<AppItem> actions) {
        stepSummaries.clear();
        for (AppItem action : actions) {
            stepSummaries.add(action.getLabel() + " " + (!TextUtils.isEmpty(action.getVersion()) ? action.getVersion() : ""));
        }
        String summaryText = "";
        for (String item : stepSummaries) {
            summaryText += item + "\n";
        }

        binding.textSummary.setText(summaryText);
        if (stepSummaries != null && stepSummaries.size() > 3) {
            binding.textSummary.setMaxLines(2);
            binding.textDetail.setVisibility(View.VISIBLE);
        }
        // The lambda needs an effectively final copy of the accumulated string.
        String finalSummaryText = summaryText;
        binding.textDetail.setOnClickListener(o -> expandSummary(finalSummaryText, o));
    }

    /**
     * Guests use the public endpoint and logged-in users the other; both paths end in
     * handleShortcutLoaded. Besides the first load, it is re-run after favour, public or private
     * and push results to refresh shortcut.
     */
    public void loadFavorStatus() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            ApiClient.getInstance().fetchPublicProcessInfo(processId).thenAccept(this::onLocalShortcutLoaded);
        } else {
            ApiClient.getInstance().fetchProcessInfo(processId).thenAccept(this::onRemoteShortcutLoaded);
        }
    }

    private void onLocalShortcutLoaded(RpaTemplate shortcut) {
        handleShortcutLoaded(shortcut);
    }

    private void onRemoteShortcutLoaded(RpaTemplate shortcut) {
        handleShortcutLoaded(shortcut);
    }

    /**
     * Toggles the favourite: an already collected template goes through favourShortcut, whose
     * outcome the unfavour handlers report; otherwise the app version is checked before favouring.
     */
    public final void publishShortcut() {
        if (!favorView.checkLogin()){
            return;
        }
        if (shortcut.isCollectionResult()) {
            favorView.favourShortcut(shortcut).thenAccept(this::onUnfavorResult).exceptionally(this::onUnfavorException);
        } else {
            Runnable task = this::favorShortcut;
            int state = favorView.compareVersion(shortcut.getOwnerName());
            // For compareVersion, 1 means the app is too old and only the update dialog is shown, 2 asks
            // to confirm the version prompt before favouring, and any other value favours at once.
            if (state == 1) {
                MarketShortcutView.showUpdateRequiredDialog(this);
            } else if (state == 2) {
                // Favouring proceeds only if the user confirms the version prompt.
                MarketShortcutView.showRpaUpdateDialog(this).thenAccept(confirmed -> runIfConfirmed(task, confirmed));
            } else {
                task.run();
            }
        }
    }

    /**
     * The loading indicator is hidden in whenComplete, which runs after either the result or the
     * exception handler, so it never stays up.
     */
    private void favorShortcut() {
        showLoading();
        favorView.updateFavourState(shortcut).thenAccept(this::postFavorResult).exceptionally(this::onFavorException).whenComplete(this::onFavorComplete);
    }

    private void showMoreMenu(View view) {
        showMoreMenuPopup();
    }

    /**
     * Requires login, then shares the template by its id; nothing happens before a template is
     * bound.
     */
    private void openAuthorDetail(View view) {
        if (!favorView.checkLogin()){
            return;
        }
        if (shortcut != null) {
            MarketShare.share(this, shortcut.getId());
        }
    }

    /**
     * Called from bindShortcut only when the user is the author, so only authors get the more
     * menu.
     */
    public final void setupMoreMenu() {
        getToolbar().setmMoreDotImg(IdRes2.ic_more_dot);
        getToolbar().setMoreItemsVisibility(View.VISIBLE);
        getToolbar().setMoreItemsClickListener(this::showMoreMenu);
    }

    /**
     * Inflates the author menu once for the popup. The public or private label reflects the sort
     * order at build time, and onConvertResult updates it later.
     */
    public View createMoreMenuView() {
        View menuView = LayoutInflater.from(this).inflate(StringRes.market_more_menu, null);
        TextView pushText = menuView.findViewById(ResourceIds.menu_push);
        TextView convertText = menuView.findViewById(ResourceIds.menu_convert);
        TextView copyText = menuView.findViewById(ResourceIds.menu_copy);
        TextView deleteText = menuView.findViewById(ResourceIds.menu_delete);
        // Sort order 1 offers "转为私密", any other value offers "转为公开".
        convertText.setText(shortcut.getSortOrder() == 1 ? "转为私密" : "转为公开");
        pushText.setOnClickListener(this::openPushActivity);
        convertText.setOnClickListener(o -> toggleShortcutPublic(convertText, o));
        copyText.setOnClickListener(o -> confirmDownload(o));
        deleteText.setOnClickListener(o -> confirmDeletePublish(o));
        return menuView;
    }

    private void openPushActivity(View view) {
        // Dismissal is posted so it runs on the main thread after the click is handled.
        mainHandler.post(() -> {
            popupWindow.dismiss();
        });
        Intent intent = new Intent(this, MarketShortcutPushActivity.class);
        intent.putExtra("process_id", processId);
        startActivityForResult(intent, CustomShortcutDetailFragment.pushRequestCode);
    }

    private void toggleShortcutPublic(TextView convertText, View view) {
        mainHandler.post(() -> {
            popupWindow.dismiss();
        });
        // Sends 1 when the sort order is 0 and 0 otherwise, e.g. sort order 1 sends 0.
        ApiClient.getInstance().updateProcessStatus(processId, shortcut.getSortOrder() == 0 ? 1 : 0)
                .thenAccept(result -> onConvertResult(convertText, result))
                .exceptionally(this::onConvertException);
    }

    /**
     * The dialog's secondary button triggers the actual deletion.
     */
    private void confirmDeletePublish(View o) {
        mainHandler.post(() -> {
            popupWindow.dismiss();
        });
        new DialogOverlay(MarketShortcutDetailActivity.this)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("删除发布")
                .setMessageText("删除发布提示")
                .setContentText("删除发布后无法撤销，其他用户无法再访问该页面。积累的使用数据也会清空，确定删除吗？")
                .setSecondaryListener(this::deletePublished).show();
    }

    /**
     * The listener receives the dialog itself, hence the cast. The dialog closes at once, without
     * waiting for the server result.
     */
    private void deletePublished(View o) {
        ApiClient.getInstance()
                .deleteProcess(processId)
                .thenAccept(this::onDeleteResult);
        ((DialogOverlay) o).dismissWithAnimation();
    }

    /**
     * If a local custom shortcut is already linked to this market id, the user is asked before it
     * is replaced; otherwise the file is downloaded and imported directly.
     */
    private void confirmDownload(View o) {
        mainHandler.post(() -> {
            popupWindow.dismiss();
        });
        // This local variable shadows the shortcut field within this method.
        CustomShortcut shortcut = shortcutRepository.getCustomShortcutByMarket(processId);
        if (shortcut != null) {
            new DialogOverlay(MarketShortcutDetailActivity.this)
                    .setMode(1)
                    .setTitleText("取消")
                    .setSubtitleText("覆盖")
                    .setContentText("检测本地已有该流程，是否覆盖？")
                    .setSecondaryListener(v -> overwriteShortcut(shortcut, v)).show();
        } else {
            downloadShortcutFile().thenAccept(this::onDownloadResult);
        }
    }

    public void runShortcut() {
        ProcessLoader.runProcess(this, shortcut, -1);
    }

    /**
     * Opens a read-only variables overlay grouped by process, global and system. When the
     * assistant service reports running, the intent goes through the application; otherwise this
     * activity starts the overlay.
     */
    public final void openVariateManage() {
        Intent intent = new Intent(this, VariateManageOverlay.class);
        intent.putExtra("scope", 0);
        intent.putExtra("service_id", processId + "");
        intent.putExtra("service_type", 10);
        intent.putExtra("editable", false);
        intent.putExtra("title", "使用的变量");
        intent.putExtra("default_expand_group", new String[] {
                "process", "global", "system"
        });
        if(TalkbackplusApplication.getInstance().getAssistantMode() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getInstance().sendIntent(intent, null);
        } else {
            ComponentManager.startOverlayIntent(this, intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The popup is built once and reshown each time, anchored to the content root's top-end corner
     * with 14dp and 90dp offsets.
     */
    public final void showMoreMenuPopup() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(createMoreMenuView(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setElevation(DeviceUtils.dpToPx(this, 6));
        }
        popupWindow.showAtLocation((View) findViewById(ResourceIds.content_root), Gravity.END|Gravity.TOP, DeviceUtils.dpToPx(this, 14), DeviceUtils.dpToPx(this, 90));
    }

    /**
     * A false result shows nothing; a failed request is not handled here.
     */
    private void onDeleteResult(Boolean result) {
        if (result) {
            mainHandler.post(this::onDeleteSuccess);
        }
    }

    private void onDownloadResult(Boolean result) {
        if (result) {
            mainHandler.post(() -> ToastUtils.showText(this, "加载成功"));
        }
    }

    private void overwriteShortcut(CustomShortcut shortcut, View v) {
        // Removes the local data once the download and import succeeded; if either fails, the old
        // copy is kept.
        downloadShortcutFile().thenAccept(result -> {
            // The id comes from the local shortcut found before the download started.
            if (result) shortcutRepository.deleteShortcutData(shortcut.id);
            onOverwriteResult(result);
        });
        ((DialogOverlay) v).dismissWithAnimation();
    }

    private void onOverwriteResult(Boolean result) {
        if (result) {
            mainHandler.post(() -> ToastUtils.showText(this, "已覆盖"));
        }
    }

    /**
     * On success it reloads the template, updates the menu label and posts a refresh event for
     * list screens; on false it only shows a failure toast.
     */
    private void onConvertResult(TextView convertText, Boolean result) {
        if (result) {
            loadFavorStatus();
            // The mapping is the reverse of createMoreMenuView, because shortcut still holds the
            // sort order from before the toggle unless the reload started just above has already
            // rebound it.
            TalkbackplusApplication.getInstance().postToMain(() -> convertText.setText(shortcut.getSortOrder() == 1 ? "转为公开" : "转为私密"));
            EventBus.getDefault().post(new Event<>("MESSAGE_ON_SHORTCUT_REFRESH"));
        } else {
            TalkbackplusApplication.getInstance().postToMain(() -> ToastUtils.showText(this, "转换失败"));
        }
    }

    // Code 510 carries a server message that is shown as is
    private Void onConvertException(Throwable e) {
        // exceptionally on a dependent stage receives a CompletionException, so the server's
        // ApiException is found in getCause.
        if (e.getCause() != null && e.getCause() instanceof ApiException) {
            ApiException cause = (ApiException) e.getCause();
            TalkbackplusApplication.getInstance().postToMain(() -> ToastUtils.showText(this, cause.getCode() == 510 ? cause.getMessage() : "转换失败"));
        } else {
            TalkbackplusApplication.getInstance().postToMain(() -> ToastUtils.showText(this, "转换失败"));
        }
        return null;
    }

    /**
     * Unlinks any local copy from the deleted market entry by zeroing its process_id, tells other
     * screens to refresh and closes this screen.
     */
    private void onDeleteSuccess() {
        ToastUtils.showText(this, "删除成功");
        CustomShortcut shortcut = shortcutRepository.getCustomShortcutByMarket(processId);
        if (shortcut != null && shortcut.process_id != 0) {
            shortcut.process_id = 0;
            shortcutRepository.updateCustom(shortcut);
        }
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_SHORTCUT_REFRESH"));
        finish();
    }

    /**
     * Reports the result of the request sent for an already collected template; all view and field
     * updates run on the main thread.
     */
    private void onUnfavorResult(Boolean result) {
        TalkbackplusApplication.getInstance().postToMain(()-> {
            if (result) {
                ToastUtils.showText(this, "取消收藏成功");
            } else {
                ToastUtils.showText(this, "取消收藏失败");
            }
            loadFavorStatus();
            // A cancelled favour clears the star; a failed cancel keeps it. The reload started
            // above later brings the server state.
            shortcut.setCollectionResult(!result);
            binding.iconStart.setSelected(!result);
        });
    }

    /**
     * Unlike a false result, an exception clears the star.
     */
    private Void onUnfavorException(Throwable e) {
        TalkbackplusApplication.getInstance().postToMain(()-> {
            ToastUtils.showText(this, "取消收藏失败");
            shortcut.setCollectionResult(false);
            binding.iconStart.setSelected(false);
        });
        return null;
    }

    /**
     * A true result sets the star and a false one clears it; the reload then fetches the server's
     * state.
     */
    private void postFavorResult(Boolean result) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            if (result) {
                ToastUtils.showText(this, "已添加到“流程”-“收藏”");
            } else {
                ToastUtils.showText(this, "收藏失败");
            }
            loadFavorStatus();
            shortcut.setCollectionResult(result);
            binding.iconStart.setSelected(result);
        });
    }

    /**
     * A failed request always leaves the star cleared.
     */
    private Void onFavorException(Throwable e) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            ToastUtils.showText(this, "收藏失败");
            shortcut.setCollectionResult(false);
            binding.iconStart.setSelected(false);
        });
        return null;
    }

    /**
     * Runs on every outcome, because the preceding exceptionally turns failures into a normal
     * completion.
     */
    private void onFavorComplete(Void v, Throwable e) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            hideLoading();
        });
    }

    /**
     * Prepares the loaded template on the main thread, then binds it. The screen-size JSON becomes
     * a Size, e.g. {"width":1080,"height":2340} gives 1080 by 2340. The open-app info is parsed
     * only when that screen-size text is present. A template with id 0 is treated as missing and
     * only shows a toast.
     */
    public void handleShortcutLoaded(RpaTemplate shortcut) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            if (!TextUtils.isEmpty(shortcut.getScreenSizeText())) {
                JsonObject json = new Gson().fromJson(shortcut.getScreenSizeText(), JsonObject.class);
                if (json != null) {
                    shortcut.setScreenSize(
                            new Size(
                                    json.get("width").getAsInt(),
                                    json.get("height").getAsInt()
                            )
                    );
                }
                AppInfoHolder infoHolder =
                        new Gson().fromJson(shortcut.getOpenAppInfo(), AppInfoHolder.class);
                if (infoHolder != null)
                    shortcut.setOpenAppInfoList(infoHolder.getAppInfoList());
            }
            if (shortcut.getId() != 0) {
                bindShortcut(shortcut);
            } else {
                mainHandler.post(() -> ToastUtils.showText(this, "暂无数据"));
            }
        });
    }

    /**
     * Stores the template and fills every view from it, then makes sure a local MarketProcess
     * exists for the step list. It is called on each reload, so views are reset rather than
     * appended.
     */
    public final void bindShortcut(RpaTemplate shortcut) {
        this.shortcut = shortcut;
        setTitle(shortcut.getName());

        MarketShortcutListAdapter.loadProcessIcon(binding.iconEnd, shortcut);
        // Old icons are removed first, so repeated binds do not duplicate them.
        binding.layoutHeader.removeAllViews();
        if (shortcut.getAppInfoList() != null && shortcut.getAppInfoList().size() > 0) {
            binding.layoutHeader.setVisibility(View.VISIBLE);
            MarketShortcutListAdapter.addIconViews(shortcut.getAppInfoList(), binding.layoutHeader);
        } else {
            binding.layoutHeader.setVisibility(View.INVISIBLE);
        }

        binding.textStatus.setText("ID:" + shortcut.getId());

        // The tag is shown only for sort order 0.
        if (shortcut.getSortOrder() == 0) {
            binding.textTag.setVisibility(View.VISIBLE);
        } else {
            binding.textTag.setVisibility(View.GONE);
        }
        // The pattern uses the default locale and time zone.
        binding.textBadge.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(shortcut.getUpdateTime()));

        binding.textLeft.setText(shortcut.getStepCount() + "个步骤");

        // A non-empty takedown reason shows the takedown banner with that reason.
        if (!TextUtils.isEmpty(shortcut.undercarriage_reason)) {
            binding.textName.setText("已下架。\n下架原因：" + shortcut.undercarriage_reason);
            binding.textName.setVisibility(View.VISIBLE);
        } else {
            binding.textName.setVisibility(View.GONE);
        }

        expandText = binding.expandDescription;
        // The width available for the description is the screen width minus 40dp.
        expandText.setShowWidth(
                ExpandText.getScreenWidth(this)
                        - ExpandText.dp2px(this, 40));
        if (!TextUtils.isEmpty(shortcut.getDescription())) {
            expandText.setContent(shortcut.getDescription());
        }

        if (!TextUtils.isEmpty(shortcut.getTagText())) {
            binding.textLabel.setText(shortcut.getTagText());
        } else {
            binding.layoutSection.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(shortcut.getSourceAuthorName())) {
            binding.textCounter.setText(shortcut.getSourceAuthorName());
        } else {
            binding.layoutFooter.setVisibility(View.GONE);
        }
        binding.textFooter.setText(shortcut.getSubtitle());

        binding.textCaption.setText(shortcut.getCoverUrl());
        // Shown as width*height, e.g. 1080*2340.
        binding.textAdvice.setText(
                "" + shortcut.getIconSize().getWidth() + "*" + shortcut.getIconSize().getHeight());
        binding.textAction.setText("" + shortcut.getOwnerName());

        if (shortcut.getAppInfoList() != null && shortcut.getAppInfoList().size() > 0) {
            setupStepSummary(shortcut.getAppInfoList());
        } else {
            binding.layoutBody.setVisibility(View.GONE);
        }

        binding.iconStart.setSelected(shortcut.isCollectionResult());
        binding.textExpandHint.setText(MarketShortcutListAdapter.formatCount(shortcut.favourCount));
        binding.textValue.setText(MarketShortcutListAdapter.formatCount(shortcut.executeCount));

        if (shortcut.getTagType() > 0) {
            binding.textCenter.setVisibility(View.VISIBLE);
            binding.textCenter.setText(FlowItem.StatusTexts.describeTagType(shortcut.getTagType()));
        } else {
            binding.textCenter.setVisibility(View.GONE);
        }

        // The more menu is never removed here, so a later bind where the user is not the author
        // keeps an earlier menu.
        if (shortcut.isAuthor) {
            setupMoreMenu();
        }

        // Reuse the local copy only when it is downloaded and matches both versions
        process = processRepository.getProcess(processId);
        if (process != null
                && process.data_download
                && process.file_version == shortcut.getType()
                && process.msg_version == shortcut.getCategory()) {
            setupStepList();
        } else {
            // Otherwise ProcessLoader fetches the process, and postProcess receives it on a
            // background stage.
            ProcessLoader.loadProcess(processRepository, shortcut)
                    .thenAccept(this::postProcess);
        }
    }

    /**
     * Stores the loaded process and builds the step list on the main thread; a null process leaves
     * the list empty and shows a failure toast.
     */
    private void postProcess(MarketProcess process) {
        mainHandler.post(
                () -> {
                    this.process = process;
                    if (process != null) {
                        setupStepList();
                    } else {
                        ToastUtils.showText(this, "加载失败");
                    }
                });
    }

    /**
     * Always resolves to true or false and never completes exceptionally, so callers only need
     * thenAccept. The import runs on a worker thread, as its version prompt waits on the main
     * thread, and the result is delivered on the main thread.
     */
    public final CompletableFuture<Boolean> downloadShortcutFile() {
        // The caller's future is separate from the fetch chain, so both the fetch path and the
        // failure path complete it.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        ApiClient.getInstance().fetchProcessFile(processId)
                .thenAcceptAsync(file -> installDownloadedFile(future, file))
                .exceptionally(e -> completeFutureFalse(future, e));
        return future;
    }

    private void installDownloadedFile(CompletableFuture<Boolean> future, File file) {
        // A null or missing file completes the future with false after showing the failure toast.
        if (file != null && file.exists()) {
            // Blocks this worker thread until the import, including any version prompt, finishes.
            boolean result = ShortcutUtils.getInstance().importWithVersionCheck(this, file, shortcut);
            mainHandler.post(() -> completeDownload(result, future));
        } else {
            mainHandler.post(() -> completeDownload(false, future));
        }
    }

    /**
     * Runs on the main thread; only failures show a toast before the future completes.
     */
    private void completeDownload(boolean result, CompletableFuture<Boolean> future) {
        if (result) {
            future.complete(true);
        } else {
            ToastUtils.showText(this, "加载失败");
            future.complete(false);
        }
    }

    /**
     * Static, so it touches only the given future; it returns null to satisfy exceptionally's
     * function type.
     */
    private static Void completeFutureFalse(CompletableFuture<Boolean> future, Throwable throwable) {
        future.complete(false);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the push screen triggers a reload.
        if (resultCode == Activity.RESULT_OK
                && requestCode == CustomShortcutDetailFragment.pushRequestCode) {
            loadFavorStatus();
        }
    }

    /**
     * Runs the task only when the version prompt was confirmed.
     */
    private static void runIfConfirmed(Runnable task, Boolean confirmed) {
        if (confirmed) {
            task.run();
        }
    }
}
