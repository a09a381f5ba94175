/*
 * Shows the detail page for one saved custom shortcut and wires up every action on it.
 * loadShortcut reads the shortcut id and tab id from the host activity's intent and fetches the
 * record through the view model. It then fills the title, icon and step list, and sets which
 * buttons show and what they do. Share, publish, edit, debug and step editing first pass through
 * ensureLoggedIn. Publish and update status come from two asynchronous API calls whose results are
 * posted back to the main thread. loadShortcut runs on a main-looper idle handler after every
 * onStart, so onAttach must already have created the view model and createContentView the binding.
 */
package pcg.talkbackplus.setting.shortcut;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.FragmentCustomShortcutDetailBinding;
import com.google.android.accessibility.talkback.databinding.OverlayLargeImagePreviewBinding;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.fragment.BaseFragment;
import com.velsatro.model.FlowItem;
import com.velsatro.model.RpaTemplate;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import app.api.ApiClient;
import app.service.AccountManager;
import app.service.ShortcutManager3;
import app.skill.SkillCallback;
import app.entry.Entry;
import app.util.BitmapUtils;
import app.util.ImageLoader2;
import guide.AccessibilityGuideController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import router.Router;

import market.FavorShortcutView;

import okhttp3.Response;

import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.setting.shortcut.adapter.ShortcutStepAdapter;
import pcg.talkbackplus.shortcut.ShortcutUtils;
import pcg.talkbackplus.shortcut.debug.ShortcutDebugOverlay;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;
import pcg.talkbackplus.shortcut.market.MarketShortcutPushActivity;
import pcg.talkbackplus.shortcut.market.ShareShortCutDialog;
import pcg.talkbackplus.skill.CustomShortcutSkill;

public class CustomShortcutDetailFragment extends BaseFragment {

    /**
     * Request code for MarketShortcutPushActivity; onActivityResult reacts only to results
     * carrying this code and RESULT_OK.
     */
    public static int pushRequestCode = 1;
    public final String tag = CustomShortcutDetailFragment.class.getSimpleName();
    public CustomShortcutViewModel viewModel;
    public FragmentCustomShortcutDetailBinding binding;
    public OverlayLargeImagePreviewBinding previewOverlayBinding;
    public ShortcutStepAdapter stepAdapter;
    /**
     * Created in onAttach; startDownload opens its editor, and its onEditFinished callback reloads
     * the whole page.
     */
    public ShortcutSimpleEditor screenshotLoader;
    public WindowManager windowManager;
    /**
     * Replaced on every onAttach, after the previous instance is released; runShortcutDebug does
     * nothing while this is null.
     */
    public AccessibilityGuideController serviceController;
    /**
     * Set by loadShortcut; the click handlers and refresh methods dereference it without a null
     * check, so they rely on a successful load first.
     */
    public CustomShortcut shortcut;
    public FavorShortcutView favorView;
    public int tabId;

    public CustomShortcutDetailFragment() {
    }

    private void openMarketDetail(View v) {
        Router.getInstance().build("/market/shortcutDetail")
                .withLong("process_id", shortcut.favor_market_id)
                .navigation(getActivity2());
    }

    /**
     * Favorited market shortcuts never open the editor; loadShortcut also removes this listener
     * for favorited or published shortcuts.
     */
    private void onDownloadClick(long shortcutId, View v) {
        if (!ensureLoggedIn()) {
            return;
        }
        if (shortcut.favor_market_id > 0) {
            return;
        }
        startDownload(shortcutId);
    }

    private void onShareClick(View v) {
        if (!ensureLoggedIn()) {
            return;
        }
        // A non-zero process_id means the shortcut is published, so sharing goes through
        // MarketShare, and its callback uploads the snapshot once that UI closes.
        if (shortcut.process_id != 0) {
            pcg.talkbackplus.shortcut.market.MarketShare.shareWithCallback(getActivity2(), shortcut.process_id, true,
                    new ShareSnapshotCallback(this));
        } else {
            shareShortcutSnapshot(getActivity2(), shortcut);
        }
    }

    private void onPushClick(View v) {
        if (!ensureLoggedIn()) {
            return;
        }
        Intent intent = new Intent(getActivity2(), MarketShortcutPushActivity.class);
        intent.putExtra("id", shortcut.id);
        // The result arrives in onActivityResult, which shows the publish-success dialog.
        startActivityForResult(intent, pushRequestCode);
    }

    private void onRunDebugClick(View v) {
        runShortcutDebug(shortcut);
    }

    private void onPerformClick(View v) {
        performShortcut(shortcut);
    }

    private void onFavorClick(View v) {
        // After the favorite is checked or updated, onReload rebuilds the page from the stored
        // record.
        favorView.checkAndUpdateShortcut(shortcut, getActivity2(), this::onReload);
    }

    private void onReload() {
        loadShortcut();
    }

    /**
     * Returning false makes the main looper drop this idle handler after one run, so the steps
     * load once per queue.
     */
    private boolean onIdleSaveSteps() {
        stepAdapter.loadShortcut(shortcut);
        return false;
    }

    private void onOpenProcessClick(View v) {
        Router.getInstance().build("/market/shortcutDetail")
                .withLong("process_id", shortcut.process_id)
                .navigation(getActivity2());
    }

    private boolean refreshStatusIdle() {
        refreshStatus();
        return false;
    }

    /**
     * Status 7 is sent by onCancelUpdateClick; on success the local process_id is cleared so the
     * shortcut counts as unpublished, and the refresh is queued on the main looper because this
     * callback runs on whatever thread completes the future.
     */
    private void onUnpublishResult(Boolean b) {
        if (b) {
            ShortcutManager3 manager = new ShortcutManager3(getActivity2());
            shortcut.process_id = 0;
            manager.updateCustom(shortcut);
            Looper.getMainLooper().getQueue().addIdleHandler(this::refreshStatusIdle);
        }
    }

    private void onCancelUpdateClick(RpaTemplate info, View v) {
        ApiClient.getInstance().updateProcessStatus2(info.getId(), 7)
                .thenAccept(this::onUnpublishResult);
    }

    /**
     * A null info or an id of 0 leaves the publish views as they are; a publish time of 0 hides
     * the section.
     */
    private void updatePublishStatus(RpaTemplate info) {
        if (info != null && info.getId() != 0) {
            if (info.getPublishTime() != 0) {
                binding.publishStatusText.setText(FlowItem.StatusTexts.describeSubmitStatus(info.getStatus()));
                // The publish time is a millisecond timestamp, formatted in the device's default
                // time zone.
                binding.publishTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getPublishTime()));
                binding.viewPublishButton.setOnClickListener(this::onOpenProcessClick);
                binding.viewPublishButton.setVisibility(View.VISIBLE);
                binding.publishInfoLayout.setVisibility(View.VISIBLE);
                // Only statuses 1 and 4 can be withdrawn
                if (info.getStatus() == 1 || info.getStatus() == 4) {
                    binding.viewPublishButton.setVisibility(View.GONE);
                    binding.publishCancelButton.setVisibility(View.VISIBLE);
                    binding.publishCancelButton.setOnClickListener(v -> onCancelUpdateClick(info, v));
                } else {
                    binding.publishCancelButton.setVisibility(View.GONE);
                }
            } else {
                binding.publishInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The API result arrives off the main thread, so the view update is posted to it.
     */
    private void postPublishStatus(RpaTemplate info) {
        TalkbackplusApplication.getInstance().postToMain(() -> updatePublishStatus(info));
    }

    private boolean refreshButtonsIdle() {
        refreshStatus();
        updatePublishButtons();
        return false;
    }

    /**
     * Equal publish and update times mean the pending request was the first publish, so
     * withdrawing it unpublishes the shortcut. Otherwise it was an update: process_id is kept,
     * check_change becomes 1 on the in-memory record (which makes updatePublishButtons show the
     * publish button again), and the shortcut is re-enabled by id.
     */
    private void onCancelUpdateResult(RpaTemplate info, Boolean b) {
        if (b) {
            ShortcutManager3 manager = new ShortcutManager3(getActivity2());
            if (info.getPublishTime() == info.getUpdateTime()) {
                shortcut.process_id = 0;
                manager.updateCustom(shortcut);
            } else {
                shortcut.check_change = 1;
                manager.setShortcutEnabled(shortcut.id, true);
            }
            Looper.getMainLooper().getQueue().addIdleHandler(this::refreshButtonsIdle);
        }
    }

    private void onCancelPublishClick(RpaTemplate info, View v) {
        ApiClient.getInstance().updateProcessStatus2(info.getId(), 7)
                .thenAccept(b -> onCancelUpdateResult(info, b));
    }

    /**
     * Statuses 1 and 4 show the update section. When publish and update times are equal the
     * request is the initial publish, so the publish section is hidden and the cancel button reads
     * "cancel publish" rather than "cancel update".
     */
    private void updateUpdateStatus(RpaTemplate info) {
        if (info != null && info.getId() != 0) {
            if (info.getStatus() == 1 || info.getStatus() == 4) {
                if (info.getPublishTime() == info.getUpdateTime()) {
                    binding.publishInfoLayout.setVisibility(View.GONE);
                }
                binding.updateInfoLayout.setVisibility(View.VISIBLE);
                binding.updateStatusText.setText(FlowItem.StatusTexts.describeSubmitStatus(info.getStatus()));
                // Status 1 with differing times is an update under review, so the generic status
                // text is replaced.
                if (info.getStatus() == 1 && info.getPublishTime() != info.getUpdateTime()) {
                    binding.updateStatusText.setText("更新审核中");
                }
                binding.updateTimeText.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(info.getUpdateTime()));
                binding.updateCancelButton.setText(info.getPublishTime() == info.getUpdateTime() ? "取消发布" : "取消更新");
                binding.updateCancelButton.setOnClickListener(v -> onCancelPublishClick(info, v));
            } else {
                binding.updateInfoLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted to the main thread for the same reason as postPublishStatus.
     */
    private void postUpdateStatus(RpaTemplate info) {
        TalkbackplusApplication.getInstance().postToMain(() -> updateUpdateStatus(info));
    }

    /**
     * Used as the primary listener of the publish-success dialog, whose callbacks receive the
     * DialogOverlay itself as the view.
     */
    public static void dismissOverlay(View view) {
        ((DialogOverlay)view).dismissWithAnimation();
    }

    /**
     * Opens the market detail of the process id just published, then closes the dialog.
     */
    private void openPublishedDetail(long processId, View view) {
        Intent intent = new Intent(getActivity2(), MarketShortcutDetailActivity.class);
        intent.putExtra("process_id", processId);
        getActivity2().startActivity(intent);
        ((DialogOverlay)view).dismissWithAnimation();
    }

    /**
     * Queued from onStart; returning false runs it once.
     */
    private boolean onStartIdle() {
        loadShortcut();
        return false;
    }

    /**
     * Static so ShareSnapshotCallback can call it with only a context. The context must be a
     * BaseActivity for the loading indicator. Only this shortcut's id is exported to the data file
     * named "share_data", then uploaded as multipart with the alias as name.
     */
    public static void shareShortcutSnapshot(Context context, CustomShortcut shortcut) {
        ((BaseActivity) context).showLoading();
        Map<String, Object> data = new HashMap<>();
        data.put("name", shortcut.alias);
        File outputFile = ShortcutManager3.getDataFile(context, "share_data");
        List<Long> processedShortcuts = new ArrayList<>();
        processedShortcuts.add(shortcut.id);
        File assignedFile = ShortcutUtils.getInstance().exportProcesses(processedShortcuts, outputFile, false);
        data.put("file", assignedFile);
        // thenAccept handles the response body; whenComplete runs after it on success or failure,
        // so the loading indicator is hidden either way.
        ApiClient.getInstance().postMultipart("/market/share-snap-shot", data, null)
                .thenAccept(response -> onShareSnapshotResponse(context, response))
                .whenComplete((unused, throwable) -> onShareSnapshotComplete(context, unused, throwable));
    }

    public static void showCopySuccessToast(Context context) {
        ToastUtils.showText(context, "复制成功");
    }

    /**
     * The title shows the server's response text, and the copy action confirms with a toast;
     * returning false makes this a one-shot idle handler.
     */
    public static boolean showShareDialog(Context context, String content) {
        ShareShortCutDialog dialog = new ShareShortCutDialog(context);
        dialog.setTitle(content);
        dialog.setContent("分享流程快照");
        dialog.setCopyCallback(() -> showCopySuccessToast(context));
        dialog.show();
        return false;
    }

    /**
     * The body is read on the callback thread and the dialog is queued on the main looper; if
     * reading throws, no dialog is shown.
     */
    public static void onShareSnapshotResponse(Context context, Response response) {
        try {
            String content = response.body().string();
            Looper.getMainLooper().getQueue().addIdleHandler(() -> showShareDialog(context, content));
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static void onShareSnapshotComplete(Context context, Void unused, Throwable throwable) {
        ((BaseActivity) context).hideLoading();
    }

    private void onCloseOverlayClick(View view) {
        hideLargeImagePreview();
    }

    /**
     * Requires login. If the assistant service is off, only the permission prompt shows; otherwise
     * the debug overlay is launched through the application with the shortcut id and a flag to go
     * home first.
     */
    public final void runShortcutDebug(CustomShortcut shortcut) {
        if (!ensureLoggedIn()) {
            return;
        }
        if (serviceController != null) {
            if (!serviceController.isAssistantEnabled()) {
                serviceController.showPermissionPrompt();
            } else {
                Intent intent = new Intent(getActivity2(), ShortcutDebugOverlay.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("custom_shortcut_id", shortcut.id);
                intent.putExtra("need_perform_global_home", true);
                TalkbackplusApplication.getInstance().sendIntent(intent, null);
            }
        }
    }

    /**
     * Returns silently when the activity is gone, and toasts "invalid flow" for a null shortcut.
     */
    public final void performShortcut(CustomShortcut shortcut) {
        if (getActivity2() == null || getActivity2().isDestroyed()) {
            return;
        }
        if (shortcut == null) {
            ToastUtils.showText(getActivity2(), "无效流程");
            return;
        }
        // onFinish always ends in either the permission prompt or a toast asking to enable
        // accessibility; onStart calls ensureLoggedIn, but its result does not stop the skill.
        SkillCallback callback = new SkillCallback() {
            @Override
            public void onFinish() {
                if (serviceController != null) {
                    serviceController.showPermissionPrompt();
                } else {
                    ToastUtils.showText(getActivity2(), "请先开启无障碍");
                }
            }

            @Override
            public void onStart() {
                CustomShortcutDetailFragment.this.ensureLoggedIn();
            }
        };
        // The skill is built without an entry and identified only by the shortcut's id and alias.
        CustomShortcutSkill skill = new CustomShortcutSkill((Entry) null);
        skill.setShortcutId(shortcut.id);
        skill.setServiceName(shortcut.alias);
        skill.perform(getActivity2(), callback);
    }

    /**
     * A published shortcut shows "update publish" only while check_change is 1; an unpublished one
     * always shows "publish".
     */
    public final void updatePublishButtons() {
        if (shortcut.process_id != 0) {
            binding.publishButtonText.setText("更新发布");
            if (shortcut.check_change == 1) {
                binding.publishButton.setVisibility(View.VISIBLE);
            } else {
                binding.publishButton.setVisibility(View.GONE);
            }
        } else {
            binding.publishButton.setVisibility(View.VISIBLE);
            binding.publishButtonText.setText("发布");
        }
    }

    public void startDownload(long shortcutId) {
        screenshotLoader.showEditor(shortcutId);
    }

    /**
     * The overlay view is inflated once and reused. It is added only when not already attached, so
     * a second call while the preview is showing keeps the earlier bitmap.
     */
    public final void showLargeImagePreviewView(Bitmap bitmap) {
        if (previewOverlayBinding == null) {
            previewOverlayBinding = OverlayLargeImagePreviewBinding.inflate(getActivity2().getLayoutInflater());
        }
        if (!previewOverlayBinding.getRoot().isAttachedToWindow()) {
            if (windowManager == null) {
                windowManager = getActivity2().getWindowManager();
            }
            // An attached-dialog window filling the screen, placed over the activity's window.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Tapping the image closes the preview.
            previewOverlayBinding.image.setOnClickListener(this::onCloseOverlayClick);
            // The bitmap is set on attach and cleared on detach, and the listener removes itself
            // on detach, so each add registers exactly one fresh listener.
            previewOverlayBinding.getRoot().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    previewOverlayBinding.image.setImageBitmap(bitmap);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    previewOverlayBinding.image.setImageBitmap(null);
                    previewOverlayBinding.getRoot().removeOnAttachStateChangeListener(this);
                }
            });
            windowManager.addView(previewOverlayBinding.getRoot(), params);
        }
    }

    /**
     * Removing only when attached keeps a second hide, or a hide before any show, from calling
     * removeView on a view that is not in the window.
     */
    public final void hideLargeImagePreview() {
        if (windowManager != null && previewOverlayBinding != null && previewOverlayBinding.getRoot().isAttachedToWindow()) {
            windowManager.removeView(previewOverlayBinding.getRoot());
        }
    }

    /**
     * An empty uid counts as logged out: the login page opens with this page's tracker name and
     * callers stop.
     */
    public final boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Router.getInstance().build("/user/login")
                    .withString("from_page", getTrackerPageName())
                    .navigation();
            return false;
        }
        return true;
    }

    public final void loadShortcut() {
        if (getActivity2().getIntent() == null) {
            return;
        }
        // Missing or non-positive ids skip the whole setup block below.
        long shortcutId = getActivity2().getIntent().getLongExtra("id", -1);
        if (shortcutId > 0) {
            shortcut = viewModel.getShortcut(shortcutId);
            // An id the view model cannot resolve leaves the page as it was.
            if (shortcut == null) {
                return;
            }
            // The tab the detail page was opened from decides which actions are shown
            tabId = getActivity2().getIntent().getIntExtra("tab_id", -1);
            if (tabId == ResourceIds.TAB_CREATED) {
                binding.publishButton.setVisibility(View.VISIBLE);
                binding.debugButton.setVisibility(View.VISIBLE);
                binding.favorUpdateButton.setVisibility(View.GONE);
                if (shortcut.process_id > 0) {
                    // Published shortcuts get their market record attached so the tag text below
                    // can use it.
                    shortcut.setPublishShortcut(viewModel.getPublishShortcut(shortcut.process_id));
                }
            } else if (tabId == ResourceIds.TAB_FAVORITE) {
                binding.publishButton.setVisibility(View.GONE);
                binding.debugButton.setVisibility(View.GONE);
                binding.favorUpdateButton.setVisibility(View.VISIBLE);
                if (shortcut.favor_market_id > 0) {
                    shortcut.setFavoriteShortcut(viewModel.getFavoriteShortcut(shortcut.favor_market_id));
                }
                // Created once per fragment and tied to the activity's lifecycle when the activity
                // is a LifecycleOwner.
                if (favorView == null) {
                    favorView = new FavorShortcutView(getActivity2());
                    favorView.setPageName(getTrackerPageName());
                    if (getActivity2() instanceof LifecycleOwner) {
                        ((LifecycleOwner) getActivity2()).getLifecycle().addObserver(favorView);
                    }
                }
            }
            binding.titleText.setText(shortcut.alias);
            // Reads "N steps in total".
            binding.stepCountText.setText("共" + shortcut.step_count + "个步骤");
            loadShortcutIcon(shortcut, binding.iconImage);
            // Set on every load; cleared further down when the shortcut is favorited or published.
            binding.editButton.setOnClickListener(v -> onDownloadClick(shortcutId, v));

            // The layout manager is kept across reloads, but a new adapter replaces the old one
            // each time.
            if (binding.stepList.getLayoutManager() == null) {
                LinearLayoutManager manager = new LinearLayoutManager(getActivity2());
                manager.setOrientation(LinearLayoutManager.VERTICAL);
                binding.stepList.setLayoutManager(manager);
            }
            stepAdapter = new ShortcutStepAdapter(getActivity2().getApplicationContext());
            stepAdapter.setUserId(7);
            stepAdapter.setDataDir(shortcut.id + "");
            stepAdapter.setListener(new ShortcutStepAdapter.StepListener() {

                // Runs only for a RESULT_OK result with data. It applies the edited graph from the
                // result to the adapter's config and recounts steps from the graph size. It then
                // saves the config as JSON with the app package names, stores the record and
                // reloads the list. Any exception ends the save without a message.
                private void saveSteps(long shortcutId, Gson gson, OverlayResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        try {
                            MixShortcutConfig shortcutConfig = stepAdapter.getShortcutConfig();
                            ShortcutUtils.applyGraphFromIntent(shortcutId, result.getData(), shortcutConfig);
                            // For example, a graph of 5 nodes after editing sets step_count to 5.
                            shortcut.step_count = shortcutConfig.getGraph().size();
                            shortcut.shortcut_data = gson.toJson(stepAdapter.getShortcutConfig());
                            shortcut.setPackageNameList(stepAdapter.getShortcutConfig().getOpenAppPackageNames());
                            viewModel.saveCustomShortcut(shortcut);
                            stepAdapter.loadShortcut(shortcut);
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onItemClick(View view, ShortcutPageRecord record, int position) {
                    if (!ensureLoggedIn()) {
                        return;
                    }
                    if (shortcut == null) {
                        Toast.makeText(getActivity2(), "流程已失效", Toast.LENGTH_SHORT).show();
                        getActivity2().finish();
                        return;
                    }
                    // Only @Expose fields are serialized, and the same Gson is reused when saving
                    // the edited config.
                    GsonBuilder builder = new GsonBuilder();
                    builder.excludeFieldsWithoutExposeAnnotation();
                    Gson gson = builder.create();
                    List<GNode> graph = stepAdapter.getShortcutConfig().getGraph();
                    Intent intent = new Intent(getActivity2(), CustomShortcutStepEditorOverlay.class);
                    intent.putExtra("custom_shortcut_id", shortcutId);
                    intent.putExtra("shortcut_page_record_data", gson.toJson(record));
                    // The editor receives the graph index of the node at this row, not the row
                    // position itself.
                    intent.putExtra("shortcut_page_graph_index", graph.get(position).getIndex());
                    intent.putExtra("shortcut_graph", gson.toJson(graph));
                    intent.putExtra("service_type", 7);
                    intent.putExtra("service_id", shortcut.id + "");
                    // Market shortcuts open the editor read-only, and its result is ignored.
                    if (shortcut.favor_market_id > 0) {
                        // Shortcuts taken from the market are opened read-only
                        intent.putExtra("editor_enable", false);
                        ComponentManager.startOverlayForResult(getActivity2(), intent, result -> { });
                    } else {
                        intent.putExtra("editor_enable", true);
                        try {
                            ComponentManager.startOverlayForResult(getActivity2(), intent, result -> saveSteps(shortcutId, gson, result));
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onBitmapReady(int position, Bitmap bitmap) {
                    // Screenshots of market shortcuts never open the large preview; a null bitmap
                    // is ignored too.
                    if (shortcut.favor_market_id > 0) {
                        return;
                    }
                    if (bitmap != null) {
                        showLargeImagePreviewView(bitmap);
                    }
                }
            });
            binding.stepList.setAdapter(stepAdapter);

            binding.shareButton.setOnClickListener(this::onShareClick);
            binding.publishButton.setOnClickListener(this::onPushClick);
            binding.debugButton.setOnClickListener(this::onRunDebugClick);
            binding.runButton.setOnClickListener(this::onPerformClick);
            binding.favorUpdateButton.setOnClickListener(this::onFavorClick);
            // Favorited or published shortcuts cannot be edited here. A favorite with no new
            // version gets a dimmed, disabled update button.
            if (shortcut.favor_market_id > 0 || shortcut.process_id > 0) {
                binding.editHint.setVisibility(View.GONE);
                binding.editButton.setOnClickListener(null);
                if (shortcut.getFavoriteShortcut() != null && !shortcut.getFavoriteShortcut().has_new_version) {
                    binding.favorUpdateButton.setEnabled(false);
                    binding.favorUpdateButton.setAlpha(0.3f);
                }
                if (shortcut.getFavoriteShortcut() != null && shortcut.getFavoriteShortcut().tag_type > 0) {
                    binding.tagText.setVisibility(View.VISIBLE);
                    binding.tagText.setText(FlowItem.StatusTexts.describeTagType(shortcut.getFavoriteShortcut().tag_type));
                }
            }
            // Steps are loaded into the adapter once the main queue is idle, after this setup
            // finishes.
            Looper.getMainLooper().getQueue().addIdleHandler(this::onIdleSaveSteps);
        }
        // Published shortcuts show their market tag and start the remote status requests.
        if (shortcut.process_id != 0) {
            if (shortcut.getPublishShortcut() != null && shortcut.getPublishShortcut().tag_type > 0) {
                binding.tagText.setVisibility(View.VISIBLE);
                binding.tagText.setText(FlowItem.StatusTexts.describeTagType(shortcut.getPublishShortcut().tag_type));
            }
            refreshStatus();
        }
        // Favorites show their author and link back to the market page of favor_market_id.
        if (shortcut.favor_market_id > 0) {
            binding.sourceLayout.setVisibility(View.VISIBLE);
            if (shortcut.getFavoriteShortcut() != null) {
                binding.sourceText.setText("来自   " + shortcut.getFavoriteShortcut().author_name);
            }
            binding.sourceButton.setOnClickListener(this::openMarketDetail);
        }
    }

    /**
     * The value from getShortcutName is used as an icon path. When it is set, the remote icon
     * loads and the tag becomes empty, so a later letter-avatar pass always redraws.
     */
    public final void loadShortcutIcon(CustomShortcut shortcut, ImageView imageView) {
        String iconPath = viewModel.getShortcutName(shortcut.id);
        if (!TextUtils.isEmpty(iconPath)) {
            ImageLoader2.getInstance().loadUrlTransformed(iconPath, imageView);
            imageView.setTag("");
        } else {
            String shortcutAlias = shortcut.alias;
            if (TextUtils.isEmpty(shortcutAlias)) {
                return;
            }
            // The tag holds the first letter of the alias the avatar was drawn for
            String tag;
            // A non-String tag, such as a null one, is treated as no previous avatar.
            if (imageView.getTag() instanceof String) {
                tag = imageView.getTag().toString();
            } else {
                tag = null;
            }
            // For example, an alias "Morning" with tag "M" keeps the current avatar; renaming it
            // to "Evening" redraws.
            if (!TextUtils.isEmpty(tag) && shortcutAlias.startsWith(tag)) {
                return;
            }
            Bitmap avatar = BitmapUtils.createLetterAvatar(getActivity2(), shortcut.alias);
            ImageLoader2.getInstance().loadBitmapTransformed(avatar, imageView);
            // Only the first character is remembered, so it must match startsWith above.
            imageView.setTag(shortcutAlias.substring(0, 1));
        }
    }

    @Override
    public String getTrackerPageName() {
        return "custom_shortcut_detail";
    }

    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before the binding is inflated; the action bar background is set to white.
        getActionBar().setBackgroundColor(Color.WHITE);
        binding = FragmentCustomShortcutDetailBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the request code and RESULT_OK must match; process_id defaults to -1 when absent.
        if (resultCode == Activity.RESULT_OK && requestCode == pushRequestCode) {
            long processId = data.getLongExtra("process_id", -1);
            new DialogOverlay(getActivity2())
                    .setMode(1)
                    .setTitleText("关闭")
                    .setSubtitleText("查看发布")
                    .setMessageText("发布成功")
                    .setMessageAlignment(2)
                    .setContentAlignment(2)
                    .setContentText("恭喜发布成功！")
                    .setPrimaryListener(CustomShortcutDetailFragment::dismissOverlay)
                    .setSecondaryListener(view -> openPublishedDetail(processId, view)).show();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity2() instanceof AppCompatActivity) {
            viewModel = new ViewModelProvider((AppCompatActivity) getActivity2()).get(CustomShortcutViewModel.class);
        } else {
            viewModel = new ViewModelProvider(this).get(CustomShortcutViewModel.class);
        }
        screenshotLoader = new ShortcutSimpleEditor(context)
                .setCallback(new ShortcutSimpleEditor.EditorCallback() {
                    @Override
                    public void onIconPicked(Bitmap bitmap) {

                    }

                    @Override
                    public void onEditFinished() {
                        loadShortcut();
                    }
                })
                .registerLaunchers(this);
        // A fragment attached again must release the old controller before it is replaced.
        if (serviceController != null) {
            serviceController.release();
        }
        serviceController = new AccessibilityGuideController(context, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (ComponentManager.getCurrentOverlay() != null) {
                ComponentManager.getCurrentOverlay().finishImmediate();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Looper.getMainLooper().getQueue().addIdleHandler(this::onStartIdle);
    }

    /**
     * Unpublished shortcuts hide both status sections. Published ones send two independent
     * requests whose results can arrive in either order, each posted to the main thread.
     */
    public final void refreshStatus() {
        if (shortcut.process_id == 0) {
            binding.publishInfoLayout.setVisibility(View.GONE);
            binding.updateInfoLayout.setVisibility(View.GONE);
        } else {
            ApiClient.getInstance().fetchProcessInfo(shortcut.process_id)
                    .thenAccept(this::postPublishStatus);
            ApiClient.getInstance().fetchRequestInfo(shortcut.process_id)
                    .thenAccept(this::postUpdateStatus);
        }
        // The buttons update right away from local fields, without waiting for either request.
        updatePublishButtons();
    }
}
