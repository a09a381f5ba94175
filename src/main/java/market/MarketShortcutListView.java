/*
 * Shows marketplace flow items in a vertical RecyclerView and routes each item's menu actions
 * (report, favour, execute, share) to handlers, most of them inherited from MarketShortcutView.
 * setRecyclerView builds the adapter and layout manager on first use, then passes the last visible
 * position to the adapter on every scroll so it can prefetch pages. The adapter's page callbacks
 * are forwarded to an outside PageListener when one is set. Favouring first runs a version check,
 * then an asynchronous future chain whose results are posted to the main thread before the adapter
 * or toasts are touched. Every item action except report's listener pass-through first requires a
 * logged-in user.
 */
package market;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.activity.BaseActivity;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.model.FlowItem;
import com.velsatro.widget.ToastUtils;

import pcg.talkbackplus.TalkbackplusApplication;

import app.process.ProcessLoader;

import app.skill.SkillCallback;

import app.service.ShortcutManager2;

/**
 * 应用市场流程列表视图。
 * 负责列表展示、滚动预取、流程执行以及收藏状态同步。
 */
public class MarketShortcutListView extends MarketShortcutView {
    public final String tag = "MarketShortcutListView";
    public RecyclerView recyclerView;
    public MarketShortcutListAdapter adapter;
    public LinearLayoutManager layoutManager;
    public ShortcutManager2 shortcutStore;
    /**
     * Optional outside receiver of page events; while null, page events are dropped and
     * onItemAction returns false.
     */
    public MarketShortcutListAdapter.PageListener listener;
    /**
     * Kept in a field so a renderer set before the adapter exists is still applied when
     * ensureAdapter creates it.
     */
    public MarketShortcutListAdapter.ItemRenderer itemListener;

    /**
     * 创建列表视图实例。
     *
     * @param context 上下文
     */
    public MarketShortcutListView(Context context) {
        super(context);
        // Built from the application context rather than the view's context, which may be an
        // Activity.
        this.shortcutStore = new ShortcutManager2(getContext().getApplicationContext());
    }

    /**
     * 绑定 RecyclerView 并初始化适配器。
     *
     * @param recyclerView 列表控件
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Both ensure calls must come first, or null would be handed to setAdapter and
        // setLayoutManager below.
        ensureAdapter();
        ensureLayoutManager();

        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The scroll handler reads layoutManager, which the calls above guarantee is non-null by
        // this point.
        this.recyclerView.setOnScrollChangeListener(this::onScrollChanged);
    }

    /**
     * 确保适配器已创建。
     */
    public final void ensureAdapter() {
        // Idempotent, so setRecyclerView, refreshList and addShortcut can each call it in any
        // order and only one adapter is built.
        if (this.adapter != null) return;
        adapter = new MarketShortcutListAdapter(getContext());
        adapter.setPageListener(new MarketShortcutListAdapter.PageListener() {
            @Override
            public void onTotalChanged(int from, int size) {
                // The anonymous listener reads the listener field at call time, so a listener set
                // after the adapter was built is still reached.
                if (listener != null) listener.onTotalChanged(from, size);
            }

            @Override
            public void onLoadStart(MarketShortcutListAdapter adapter, int from, int size) {
                if (listener != null) listener.onLoadStart(adapter, from, size);
            }

            @Override
            public boolean onItemAction(int position, String action, FlowItem item) {
                // Known actions are handled here first; unknown actions skip straight to the outer
                // listener.
                if ("report".equals(action)) {
                    if (checkLogin()) {
                        WebViewActivity.startProcessReport(getContext(),
                                item.getId(), item.getType(), item.getCategory());
                    }
                } else if ("favour".equals(action)) {
                    toggleFavour(item, position);
                } else if ("execute".equals(action)) {
                    executeFromMenu(item, position);
                } else if ("share".equals(action)) {
                    shareFromMenu(item, position);
                }

                // The outer listener sees every action, including ones already handled above, and
                // its return value becomes the result.
                if (listener != null) {
                    return listener.onItemAction(position, action, item);
                }
                return false;
            }

            @Override
            public void onLoadFailed(MarketShortcutListAdapter adapter, int from, int size, Throwable t) {
                if (listener != null) listener.onLoadFailed(adapter, from, size, t);
            }
        });
        // itemListener may still be null here; setItemListener applies a later value directly to
        // the adapter.
        adapter.setItemRenderer(itemListener);
    }

    /**
     * 确保 LayoutManager 已创建。
     */
    public final void ensureLayoutManager() {
        if (this.layoutManager != null) return;
        this.layoutManager = new LinearLayoutManager(getContext());
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    /**
     * 监听滚动位置并触发预取。
     */
    private void onScrollChanged(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // 取最后一个可见条目的位置
        int last = layoutManager.findLastVisibleItemPosition();
        // With no visible rows, findLastVisibleItemPosition returns RecyclerView.NO_POSITION (-1),
        // which is passed to the adapter unchanged.
        adapter.onPrefetchPosition(last);
    }

    /**
     * 刷新列表与分页状态。
     */
    public void refreshList() {
        ensureAdapter();
        // Only asks the adapter to load another page if it decides one is needed; existing rows
        // are not cleared here.
        adapter.loadMoreIfNeeded();
    }

    /**
     * 设置分页监听器。
     */
    public void setListener(MarketShortcutListAdapter.PageListener listener) {
        this.listener = listener;
    }

    /**
     * 更新列表查询条件并刷新数据。
     */
    public void addShortcut(String titlePattern, String category, long minimumCount, int sortMode) {
        ensureAdapter();
        // Only hands the title pattern, category, minimum count and sort mode to the adapter; the
        // adapter decides how to reload.
        adapter.setQuery(titlePattern, category, minimumCount, sortMode);
    }

    /**
     * 设置条目渲染监听器。
     */
    public void setItemListener(MarketShortcutListAdapter.ItemRenderer itemListener) {
        this.itemListener = itemListener;
        if (adapter != null) {
            // When the adapter does not exist yet, ensureAdapter picks up the stored value
            // instead.
            adapter.setItemRenderer(itemListener);
        }
    }

    /**
     * 分享流程信息。
     */
    public final void shareFromMenu(FlowItem item, int position) {
        if (!checkLogin()) return;
        shareShortcut(item);
    }

    /**
     * 执行流程并处理无障碍授权提示。
     */
    public final void executeFromMenu(FlowItem item, int position) {
        if (!checkLogin()) return;

        // A null controller means no ON_CREATE has reached the base class yet, so the launch is
        // silently dropped.
        if (getController() == null) return;
        if (!getController().isAssistantEnabled()) {
            // Checking for an already visible dialog keeps repeated taps from stacking permission
            // prompts; the flow is not launched either way.
            if (!getController().isConfirmDialogShowing()) {
                getController().showPermissionPrompt();
            }
            return;
        }

        // An Activity context can launch directly; any other context gets a callback whose text
        // results are posted to the main thread before being toasted.
        if (getContext() instanceof Activity) {
            ProcessLoader.launch((Activity) getContext(), item, position);
        } else {
            ProcessLoader.launchWithCallback(getContext(), item, position, new SkillCallback() {
                @Override
                public void onText(String s) {
                    TalkbackplusApplication.getInstance().postToMain(() -> showTextToast(s));
                }

                @Override
                public void onSpeechResult(String s) {
                    TalkbackplusApplication.getInstance().postToMain(() -> showSpeechToast(s));
                }

                /**
                 * 显示文本 Toast。
                 *
                 * @param s 文本内容
                 */
                private void showTextToast(String s) { ToastUtils.showText(getContext(), s); }

                /**
                 * 显示结果 Toast。
                 *
                 * @param s 文本内容
                 */
                private void showSpeechToast(String s) { ToastUtils.showText(getContext(), s); }
            });
        }
    }

    /**
     * 切换收藏状态。
     *
     * @param item 流程对象
     * @param position 条目位置
     */
    public void toggleFavour(FlowItem item, int position) {
        if (!checkLogin()) return;

        // The adapter's own favoured state decides direction; favourShortcut in the base class
        // cancels the collection and deletes the local copy on success.
        if (adapter.isFavoured(item.getId())) {
            favourShortcut(item)
                    // 完成后在主线程更新列表
                    .thenAccept(status -> onCancelFavourDone(position, status))
                    // 出错时只做提示
                    .exceptionally(this::onCancelFavourError);
        } else {
            // Wrapped in a Runnable so the same favouring step can run at once or later after the
            // RPA dialog is confirmed.
            final Runnable favourAction = () -> favourWithCheck(item, position);

            // Both dialogs below need an Activity context, so they are shown only when the context
            // is an Activity.
            int cmp = compareVersion(item.getOwnerName());
            // compareVersion treats the owner name as the server version; code 1 never favours,
            // and with a non-Activity context it returns without any dialog.
            if (cmp == 1) {  // APP 版本过低
                if (getContext() instanceof Activity) {
                    MarketShortcutView.showUpdateRequiredDialog((Activity) getContext());
                }
                return;
            } else if (cmp == 2) {  // RPA 低版本
                if (getContext() instanceof Activity) {
                    // The dialog's future is true only when the user presses continue, so
                    // cancelling leaves the item unfavoured.
                    MarketShortcutView.showRpaUpdateDialog((Activity) getContext())
                            .thenAccept(status -> { if (status) favourAction.run(); });
                }
                return;
            }

            // case 0: apk or rpa 版本都正确
            favourAction.run();
        }
    }

    /**
     * 执行收藏操作并刷新状态。
     *
     * @param item 流程对象
     * @param position 条目位置
     */
    private void favourWithCheck(FlowItem item, int position) {
        // The loading indicator is shown only for BaseActivity contexts, matching the check in
        // hideLoadingIfNeeded.
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).showLoading();
        }

        // updateFavourState already turns its own failures into false, so the usual failure path
        // is the false branch of onFavourAdded; onFavourError covers exceptions raised by the
        // thenAccept step.
        updateFavourState(item)
                .thenAccept(status -> onFavourAddResult(position, status))
                .exceptionally(this::onFavourError)
                .whenComplete((unused, throwable) -> {
                    // whenComplete runs after both success and failure, so the loading indicator
                    // is always hidden, again via the main thread.
                    TalkbackplusApplication.getInstance().postToMain(this::hideLoadingIfNeeded);
                });
    }

    /**
     * 取消收藏完成后切回主线程处理结果。
     *
     * @param position 条目位置
     * @param status 是否取消成功
     */
    private void onCancelFavourDone(int position, Boolean status) {
        // status comes from the server cancel call; the hop to the main thread happens before the
        // adapter is changed.
        TalkbackplusApplication.getInstance().postToMain(() -> onCancelFavourResult(status, position));
    }

    /**
     * 取消收藏出错时提示失败。
     *
     * @param throwable 异常信息
     * @return Void 兜底返回
     */
    private Void onCancelFavourError(Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(this::showCancelFavourFailed);
        // Returning null lets the exceptionally stage complete normally with a Void value.
        return null;
    }

    /**
     * Updates UI to show cancel favour failure message.
     */
    private void showCancelFavourFailed() {
        ToastUtils.showText(getContext(), "取消收藏失败");
    }

    /**
     * Handles the cancel favour result and refreshes the list.
     */
    private void onCancelFavourResult(Boolean status, int position) {
        if (status) {
            // Uses the position captured when the menu was opened, so the adapter updates that
            // row.
            adapter.unfavourItem(position);
            ToastUtils.showText(getContext(), "取消收藏成功");
        } else {
            ToastUtils.showText(getContext(), "取消收藏失败");
        }
    }

    /**
     * 收藏出错时提示失败。
     *
     * @param throwable 异常信息
     * @return Void 兜底返回
     */
    private Void onFavourError(Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(this::showFavourFailed);
        return null;
    }

    /**
     * 收藏失败时更新界面提示。
     */
    private void showFavourFailed() {
        ToastUtils.showText(getContext(), "收藏失败");
    }

    /**
     * 收藏完成后切回主线程处理结果。
     */
    private void onFavourAddResult(int position, Boolean status) {
        TalkbackplusApplication.getInstance().postToMain(() -> onFavourAdded(status, position));
    }

    /**
     * 收藏成功后更新列表和视图状态。
     */
    private void onFavourAdded(Boolean status, int position) {
        if (status) {
            // As with cancelling, the row at the captured position is marked favoured only after
            // the server and download steps report true.
            adapter.favourItem(position);
            ToastUtils.showText(getContext(), "已添加到“流程”-“收藏”");
        } else {
            ToastUtils.showText(getContext(), "收藏失败");
        }
    }

    /**
     * 收藏操作结束时隐藏加载提示。
     */
    private void hideLoadingIfNeeded() {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).hideLoading();
        }
    }
}
