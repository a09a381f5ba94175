/*
 * Manages favorited market shortcuts: removing a favorite, copying it into a new local shortcut,
 * and checking for and applying a newer remote version. Network futures from ApiClient and
 * CloudService complete off the UI thread, so every toast, dialog and loading change is posted
 * back with postToMain. The shortcutStore field holds the local records that the unfavor, copy and
 * update paths read or delete. For updates, checkAndUpdateShortcut fetches process info and shows
 * a dialog; its buttons pass through a compatibility check before either launching the fetched
 * flow or running updateShortcut, which downloads it through fetchRemoteShortcut.
 */
package market;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.resources.ResourceIds;

import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.model.FlowItem;
import com.velsatro.model.RpaTemplate;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;

import app.service.ShortcutManager3;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.ShortcutUtils;

import app.process.ProcessLoader;

import cloud.CloudService;

public class FavorShortcutView extends MarketShortcutView {

    /**
     * Built from the application context rather than the view's own context; all local lookups and
     * deletions in this class go through it.
     */
    public ShortcutManager3 shortcutStore;

    public FavorShortcutView(Context context) {
        super(context);
        shortcutStore = new ShortcutManager3(getContext().getApplicationContext());
    }

    /**
     * The local record is deleted only after the cloud cancel request, keyed by favor_market_id,
     * has completed.
     */
    public CompletableFuture<Boolean> unfavorAsync(CustomShortcut favorShortcut) {
        return ApiClient.getInstance().cancelCollection(favorShortcut.favor_market_id).thenApply(x -> removeFavorShortcut(favorShortcut, x));
    }

    /**
     * The cloud result is ignored. The local record is deleted and true is returned whenever the
     * cancel request completes normally. If it fails, the returned future fails and nothing is
     * deleted.
     */
    private Boolean removeFavorShortcut(CustomShortcut favorShortcut, Boolean cloudResult) {
        shortcutStore.deleteShortcut(favorShortcut.favor_market_id);
        return true;
    }

    public void forkShortcut(CustomShortcut favorShortcut, Activity activity) {
        FavoriteShortcut fs = favorShortcut.getFavoriteShortcut();
        if(fs == null) {
            ToastUtils.showText(activity, "流程信息错误");
            return;
        }
        if(!fs.enable_fork) {
            ToastUtils.showText(activity, "该流程不允许被复制");
            return;
        }
        // The copy source is the stored custom shortcut looked up by id, not the favorite record
        // passed in.
        CustomShortcut shortcut = shortcutStore.getCustomShortcut(favorShortcut.id);
        if(shortcut == null) {
            ToastUtils.showText(activity, "未找到该流程");
            return;
        }
        // A positive comparison result blocks the copy and shows the update-required dialog
        // instead.
        if(compareVersion(fs.rpa_version) > 0) {
            showUpdateRequiredDialog(activity);
        } else {
            CustomShortcut s = new CustomShortcut();
            // Keeps the earliest market origin across repeated copies: with origin_market_id 12
            // the copy gets 12, and with 0 and favor_market_id 57 it gets 57.
            if (shortcut.origin_market_id > 0) {
                s.origin_market_id = shortcut.origin_market_id;
            } else {
                s.origin_market_id = shortcut.favor_market_id;
            }
            boolean suc = ShortcutUtils.getInstance().duplicateShortcut(shortcut, s);
            if (suc) {
                ToastUtils.showText(activity, "创建副本成功");
            } else {
                ToastUtils.showText(activity, "创建副本失败");
            }
        }
    }

    public void checkAndUpdateShortcut(CustomShortcut favorShortcut, Activity activity, Runnable onUpdateSuccess) {
        // Without favorite info nothing is fetched and no dialog appears.
        if(favorShortcut.getFavoriteShortcut() == null) return;
        ApiClient.getInstance().fetchProcessInfo(favorShortcut.favor_market_id)
                .thenAccept(fs -> TalkbackplusApplication.getInstance().postToMain(() -> {
                    // the activity may be gone by the time the info arrives
                    if (activity == null || activity.isDestroyed()) {
                        return;
                    }
                    // The secondary listener runs the fetched version without storing it, while
                    // the close listener takes the update path.
                    new DialogOverlay(activity)
                            .setMode(4)
                            .setTitleText("取消")
                            .setSubtitleText("运行新版")
                            .setFooterText("更新")
                            .setMessageText("更新提示")
                            .setContentText(activity.getText(ResourceIds.update_prompt_message))
                            .setSecondaryListener(
                                    view -> onUpdateClick(fs, activity, view)
                            )
                            .setCloseListener(view -> onUpgradeClick(fs, activity, onUpdateSuccess, view))
                            .show();
                }))
                .exceptionally(throwable -> {
                    TalkbackplusApplication.getInstance().postToMain(() -> ToastUtils.showText(activity, "更新失败"));
                    return null;
                });
    }

    /**
     * The dialog passes itself as the view, which is why the cast works. For level 1 only the
     * upgrade guide is shown, for level 2 the update runs only if the user confirms, and for any
     * other level it runs at once.
     */
    private void onUpgradeClick(RpaTemplate fs, Activity activity, Runnable onUpdateSuccess, View view) {
        ((DialogOverlay)view).dismissWithAnimation();
        if (ProcessLoader.getCompatibilityLevel(fs) == 1){
            ProcessLoader.showAppUpgradeGuide(activity);
        } else if (ProcessLoader.getCompatibilityLevel(fs) ==2){
            MarketShortcutView.showRpaUpdateDialog(activity).thenAccept(c -> {
                if (c)
                    updateShortcut(fs, activity, onUpdateSuccess);
            });
        }else {
            updateShortcut(fs, activity, onUpdateSuccess);
        }
    }

    /**
     * Same compatibility routing as onUpgradeClick, but it ends in launchShortcut, so nothing is
     * downloaded or saved.
     */
    private void onUpdateClick(RpaTemplate fs, Activity activity,  View view) {
        ((DialogOverlay)view).dismissWithAnimation();
        if (ProcessLoader.getCompatibilityLevel(fs) == 1){
            ProcessLoader.showAppUpgradeGuide(activity);
        } else if (ProcessLoader.getCompatibilityLevel(fs) ==2){
            MarketShortcutView.showRpaUpdateDialog(activity).thenAccept(c -> {
                if (c)
                    launchShortcut(activity, fs);
            });
        }else {
            launchShortcut(activity, fs);
        }
    }

    public void updateShortcut(FlowItem item, Activity activity, Runnable onUpdateSuccess) {
        if(activity instanceof BaseActivity) {
            ((BaseActivity)activity).showLoading();
        }
        // onUpdateSuccess runs only for a true result, on the main thread.
        fetchRemoteShortcut(item).thenAccept(result -> TalkbackplusApplication.getInstance().postToMain(() -> {
            if(result) {
                ToastUtils.showText(activity, "更新成功");
                onUpdateSuccess.run();
            } else {
                ToastUtils.showText(activity, "更新失败，请重试");
            }
        })).exceptionally(throwable -> {
            TalkbackplusApplication.getInstance().postToMain(() -> ToastUtils.showText(activity, "更新失败，请重试"));
            return null;
        }).whenComplete((result, throwable) -> {
            TalkbackplusApplication.getInstance().postToMain(() -> {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).hideLoading();
                }
            });
        });
    }

    public CompletableFuture<Boolean> fetchRemoteShortcut(FlowItem item) {
        // Without a local favorite record for this id the download is skipped and false is
        // returned. Otherwise true means the download produced a non-null result.
        FavoriteShortcut s = shortcutStore.getFavoriteShortcut(item.getId());
        if(s == null) return CompletableFuture.completedFuture(false);
        return CloudService.getInstance().downloadShortcut(item).thenApply(Objects::nonNull);
    }
}
