/*
 * Base for marketplace list views: it holds stores built from the application context, ties an
 * accessibility guide controller to lifecycle events, gates actions behind login, and implements
 * favour and unfavour as CompletableFuture chains over ApiClient, CloudService and the local
 * favourStore. The controller is created only when an ON_CREATE event reaches onStateChanged, so
 * until then getController returns null and the launch paths return early. Static helpers show two
 * update dialogs, each resolving a future when one of its buttons is pressed. compareVersion maps
 * a version comparison to codes 0, 1 or 2, which callers use to choose which dialog to show.
 */
package market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.alibaba.android.arouter.facade.Postcard;
import com.google.android.accessibility.utils.databinding.DialogRecommendUpdateRpaVersionBinding;
import com.velsatro.model.FlowItem;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import guide.AccessibilityGuideController;

import java.util.concurrent.CompletableFuture;

import router.RouteHelper;

import app.util.ActionChecker;
import app.util.DeviceUtils;

import router.Router;

import tracking.TrackablePage;

import app.api.ApiClient;

import pcg.talkbackplus.shortcut.market.MarketShare;

import app.process.ProcessLoader;

import cloud.CloudService;

import app.service.AccountManager;
import app.service.MarketProcessService;
import app.service.ShortcutManager3;
import app.service.VariableStoreManager;

/**
 * 应用市场流程视图基类。
 * 负责维护收藏、版本提示与流程执行所需的基础能力。
 */
public class MarketShortcutView implements LifecycleEventObserver, TrackablePage {

    /**
     * May or may not be an Activity; login, launching and the dialogs branch on that.
     */
    public Context context;

    /**
     * Local copy of favoured shortcuts; entries are deleted when a cancel succeeds or a favour
     * attempt fails.
     */
    public ShortcutManager3 favourStore;

    public VariableStoreManager recordStore;

    public MarketProcessService localStore;

    // App无障碍指引
    public AccessibilityGuideController controller;

    /**
     * When non-empty, overrides the tracker page name supplied by the context.
     */
    public String pageName;

    /**
     * 创建视图基类实例。
     *
     * @param context 上下文
     */
    public MarketShortcutView(Context context) {
        this.context = context;
        this.favourStore = new ShortcutManager3(context.getApplicationContext());
        this.localStore = new MarketProcessService(this.context.getApplicationContext());
        this.recordStore = new VariableStoreManager(this.context.getApplicationContext());
    }

    public Context getContext() {
        return context;
    }

    /**
     * 当前页面无障碍服务控制器
     */
    public AccessibilityGuideController getController() {
        return controller;
    }

    /**
     * 启动 App 无障碍指引
     */
    public void createController() {
        controller = new AccessibilityGuideController(context, this);
    }

    /**
     * 销毁 App 无障碍指引
     * 随生命周期销毁时调用
     */
    public void destroyController() {
        // The null check covers a destroy event arriving before any ON_CREATE created the
        // controller.
        if (controller != null) controller.release();
    }

    /**
     * 生命周期事件变更处理。
     */
    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // The create event creates the controller and events that lead to DESTROYED release it;
        // other events are ignored.
        if (event.getTargetState() == Lifecycle.State.DESTROYED) {
            destroyController();
        } else if (event == Lifecycle.Event.ON_CREATE) {
            createController();
        }
    }

    /**
     * 设置埋点页面名称。
     */
    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    /**
     * 检查是否已登录，未登录时跳转到登录页。
     */
    public boolean checkLogin() {
        // An empty or null uid counts as logged out; the route is completed here so its
        // destination class can be used to build a plain Intent.
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Postcard postcard = Router.getInstance()
                    .build("/user/login")
                    .withString("from_page", getTrackerPageName());

            RouteHelper.complete(postcard);

            Intent intent = new Intent(getContext(), postcard.getDestination());
            intent.putExtras(postcard.getExtras());
            // An Activity context starts login for result with request code 21; any other context
            // uses a plain startActivity.
            if (getContext() instanceof Activity) {
                ((Activity)getContext()).startActivityForResult(intent, 21);
            } else {
                getContext().startActivity(intent);
            }

            // Returns false so callers abort; the user has to repeat the action after logging in.
            return false;
        }
        return true;
    }

    /**
     * 获取埋点页面名称。
     */
    @Override
    public String getTrackerPageName() {
        // Precedence is the explicit pageName, then the context's own tracker name, then the
        // literal "unknown".
        if (!TextUtils.isEmpty(pageName)) return pageName;
        else if (context instanceof TrackablePage) {
            return ((TrackablePage) context).getTrackerPageName();
        } else {
            return "unknown";
        }
    }

    /**
     * 拉取收藏的流程到本地，失败时撤销收藏。
     *
     * @param item 流程对象
     */
    public final CompletableFuture<Boolean> queryFavourState(FlowItem item) {
        return CloudService.getInstance().downloadShortcut(item).thenApply(shortcut -> {
            // A null download means the favour failed, so the server collection and local entry
            // are rolled back before returning false.
            if (shortcut != null) {
                return true;
            } else {
                // The cancel future is not waited on, so the false result does not depend on the
                // rollback finishing.
                ApiClient.getInstance().cancelCollection(item.getId());
                favourStore.deleteShortcut(item.getId());
                ToastUtils.showText(getContext(), "收藏失败");
                return false;
            }
        });
    }

    /**
     * 收藏流程并同步状态。
     *
     * @param item 流程对象
     */
    public CompletableFuture<Boolean> updateFavourState(FlowItem item) {
        // The Boolean from collectProcess picks the branch; loadSampleShortcuts runs on both
        // outcomes before that choice is made.
        return ApiClient.getInstance().collectProcess(item.getId()).thenCompose(id -> {
            favourStore.loadSampleShortcuts();
            if (id) {
                return queryFavourState(item);
            } else {
                ApiClient.getInstance().cancelCollection(item.getId());
                return CompletableFuture.completedFuture(false);
            }
        }).exceptionally(throwable -> {
            ApiClient.getInstance().cancelCollection(item.getId());
            favourStore.deleteShortcut(item.getId());
            return false;
        });
    }

    /**
     * 取消收藏操作。
     *
     * @param item 流程对象
     */
    public CompletableFuture<Boolean> favourShortcut(FlowItem item) {
        return ApiClient.getInstance().cancelCollection(item.getId()).thenApply(status -> {
            // The local copy is removed only when the server confirms; a failed server call
            // propagates exceptionally to the caller.
            if (status) favourStore.deleteShortcut(item.getId());
            return status;
        });
    }

    /**
     * 分享流程信息。
     *
     * @param item 流程对象
     */
    public void shareShortcut(FlowItem item) {
        MarketShare.share(getContext(), item.getId());
    }

    /**
     * 执行流程并处理无障碍授权提示。
     *
     * @param activity 当前页面
     * @param item 流程对象
     */
    public void launchShortcut(Activity activity, FlowItem item) {
        if (!checkLogin()) return;

        if (getController() == null) return;
        if (!getController().isAssistantEnabled()) {
            if (!getController().isConfirmDialogShowing()) {
                getController().showPermissionPrompt();
            }
            return;
        }
        // Position -1 is passed because this path has no list row.
        ProcessLoader.launch(activity, item, -1);
    }

    /**
     * 显示版本过低的提示弹窗。
     */
    public static CompletableFuture<Boolean> showUpdateRequiredDialog(Activity activity) {
        // The primary button completes the future with false; the secondary tries the app market
        // and completes with true.
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        new DialogOverlay(activity)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("立即更新")
                .setMessageText("版本过低提示")
                .setContentText("该流程创建于一个更高版本，需要更新APP到最新版本方可继续。")
                .setPrimaryListener(view -> cancelUpdate(future, view))
                .setSecondaryListener(view -> openMarketForUpdate(activity, future, view))
                .show();

            return future;
    }

    private static void cancelUpdate(CompletableFuture<Boolean> future, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        future.complete(false);
    }

    private static void openMarketForUpdate(Activity activity, CompletableFuture<Boolean> future, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        // The future becomes true even when the market could not be opened; the toast tells the
        // user to update by hand.
        if (!ActionChecker.openAppMarket(activity, activity.getPackageName())) {
            ToastUtils.showText(activity, "打开应用市场失败，请手动进行更新");
        }
        future.complete(true);
    }

    /**
     * 显示 RPA 版本过低的提示弹窗。
     */
    public static CompletableFuture<Boolean> showRpaUpdateDialog(Activity activity) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        DialogRecommendUpdateRpaVersionBinding dialogBinding = DialogRecommendUpdateRpaVersionBinding
                .inflate(activity.getLayoutInflater());
        // Tapping the message text opens the market but neither closes the dialog nor completes
        // the future.
        dialogBinding.messageText.setOnClickListener(view -> openMarket(activity, view));

        new DialogOverlay(activity)
                .setMode(1)
                .setTitleText("取消")
                .setSubtitleText("继续")
                .setMessageText("版本过低提示")
                .setCustomContent(dialogBinding.getRoot())
                .setPrimaryListener(view -> continueWithoutUpdate(future, view))
                .setSecondaryListener(view -> confirmContinue(future, view))
                .show();

        return future;
    }

    private static void openMarket(Activity activity, View view) {
        if (!ActionChecker.openAppMarket(activity, activity.getPackageName())) {
            ToastUtils.showText(activity, "打开应用市场失败，请手动进行更新");
        }
    }

    private static void continueWithoutUpdate(CompletableFuture<Boolean> future, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        future.complete(false);
    }

    private static void confirmContinue(CompletableFuture<Boolean> future, View view) {
        ((DialogOverlay) view).dismissWithAnimation();
        future.complete(true);
    }

    /**
     * 对比本地版本与服务器版本。
     *
     * 0：无需更新
     * 1：服务器版本过高（更新APP）
     * 2：服务器RPA版本过高（更新RPA）
     * @param serverVersion 服务器版本
     */
    public int compareVersion(String serverVersion) {
        // Null or empty server versions are treated as needing no update.
        if (TextUtils.isEmpty(serverVersion)) return 0;
        try {
            // The local version is a fixed string here, so every comparison is made against 3.1.0.
            String localVersion = "3.1.0";
            int[] result = DeviceUtils.compareVersionDetail(localVersion, serverVersion);
            // result[0] is 1 when the major part differs and result[1] gives the order; for example
            // {1, -1} means the local app version is lower and returns 1, while {0, -1} means the
            // RPA part is lower and returns 2.
            if (result[0] == 1 && result[1] < 0) {
                return 1; // 低版本，apk更新
            } else if (result[0] == 0 && result[1] < 0) {
                return 2; // 低版本，rpa更新
            }
        } catch (Exception e) {
        }

        // Reached for equal or newer local versions too; for example, a result of {1, 1} returns
        // 0.
        return 0;
    }
}
