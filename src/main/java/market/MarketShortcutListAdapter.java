/*
 * Shows a paged list of market shortcuts under a single header row, with per-row icons, counts, a
 * favourite star and action buttons. Paging starts from onPrefetchPosition or loadMoreIfNeeded,
 * which call loadPage; network results are posted to the main thread and applied only while their
 * request object is still activeRequest, which setQuery resets. Favourite ids live in favoriteIds,
 * seeded from the local shortcut store and replaced by a cloud fetch whenever the signed-in
 * account id changes. Row taps, button taps and the popup menu all go through dispatchAction to
 * the PageListener, except the row body, which opens the detail activity.
 */
package market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.ArraySet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.service.AccountManager;
import app.service.ShortcutManager2;
import app.util.BitmapUtils;
import app.util.DeviceUtils;
import app.util.ImageLoader;
import app.util.ImageLoader2;

import com.google.android.accessibility.talkback.databinding.RecycleItemMarketShortcutBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.QuickAdapter.VH;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.model.AppItem;
import com.velsatro.model.FlowItem;
import com.velsatro.model.PageResult;
import com.velsatro.model.UserInfo;

import util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;

import cloud.CloudService;

/**
 * Rows are ListItemModel entries: type 9 is the header built by resetItems and drawn by
 * itemRenderer, type 2 wraps a FlowItem built by toItemModel.
 */
public class MarketShortcutListAdapter extends QuickAdapter<ListItemModel> {
    public final String tag = "MarketShortcutListAdapter";
    public PageListener pageListener;

    /**
     * Page size used by loadMoreIfNeeded both as the request limit and as the prefetch distance.
     */
    public int pageSize = 15;
    public String groupId;
    /**
     * Counts only items from remote pages applied in onRemotePage; items appended by
     * appendFirstPage are not added here, and the value is the offset of the next request.
     */
    public int loadedCount;
    public int totalCount;
    /**
     * Set once loadedCount reaches the server total; blocks loadPage until setQuery clears it.
     */
    public boolean endReached;
    /**
     * True from loadPage until onPageFailed runs on the main thread, so at most one page request
     * is in flight.
     */
    public boolean loading;
    public boolean firstPageLoaded;
    public String keyword;
    public int sortType = 1;
    public long userId;
    public ItemRenderer itemRenderer;
    public Set<Long> favoriteIds;
    /**
     * Furthest position reported by onPrefetchPosition; it only ever grows, because of Math.max,
     * and setQuery does not reset it.
     */
    public int prefetchPosition;
    public ShortcutManager2 shortcutStore;
    public Context context;
    public Calendar calendar;
    public SimpleDateFormat dateFormat;
    public ListPopupWindow popupWindow;
    public PopupAdapter popupAdapter;
    /**
     * Account id whose cloud favourites were last requested; compared in refreshOnAccountChange so
     * each account triggers one fetch.
     */
    public String lastAccountId;
    /**
     * Identity token for the page in flight; callbacks compare their own request with it by
     * reference, and setQuery sets it to null so every older callback fails the check.
     */
    private PageResult.PageRequest activeRequest;

    /**
     * Builds the single-entry popup (keyed "report"), 60dp wide and aligned to the anchor's end,
     * installs the default renderer and seeds favourites from the local store. The header row is
     * not created here; appendItems or setQuery creates it.
     */
    public MarketShortcutListAdapter(Context context) {
        this.context = context;
        this.calendar = Calendar.getInstance();
        this.dateFormat = new SimpleDateFormat("MM-dd");
        popupWindow = new ListPopupWindow(context);
        popupAdapter = new PopupAdapter(context);
        popupAdapter.setItems(ListUtils.listOf(new ListItemModel[]{
                new ListItemModel("report", "举报")
        }));
        popupWindow.setAdapter(
                popupAdapter
        );
        popupWindow.setWidth(DeviceUtils.dpToPx(context, 60));

        popupWindow.setDropDownGravity(Gravity.END); // 右对齐

        favoriteIds = new ArraySet<>();
        shortcutStore = new ShortcutManager2(this.context.getApplicationContext());
        setItemRenderer(null);
        loadFavoriteIds();
    }

    /**
     * Returns the model's own type, so the header gives 9 and each shortcut row gives 2, matching
     * the switches in getLayoutId and getLayoutView.
     */
    @Override
    public int getItemViewType(int position) {
        ListItemModel listItemModel = getItemData(position);
        return listItemModel.getType();
    }

    @Override
    public int getLayoutId(int viewType) {
        switch (viewType) {
            case 2:
                return ResourceIds.recycle_item_market_shortcut;
        }
        return 0;
    }

    @Override
    public View getLayoutView(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 9:
                if (itemRenderer != null) {
                    return itemRenderer.createItemView(parent, viewType);
                }
        }
        return null;
    }

    /**
     * The key is the item id as a string and type 2 selects the shortcut layout.
     */
    public static QuickAdapter.ListItemModel toItemModel(FlowItem item) {
        return new QuickAdapter.ListItemModel(item.getId() + "", item.getName())
                .setType(2).setData(item);
    }

    /**
     * Appends at the current end of the list, after the header row that resetItems creates when
     * there is no data yet. An empty or null list still creates the header but inserts nothing.
     */
    public void appendItems(List<FlowItem> items) {
        if (getData() == null) {
            resetItems();
        }
        if (items == null || items.size() == 0) return;
        // With only the header present this is 1, so three new items go to positions 1 to 3 and
        // notifyItemRangeInserted(1, 3) matches them.
        int start = getItemCount();
        start = Math.max(start, 0);
        List<QuickAdapter.ListItemModel> models = items.stream()
                .map(i -> toItemModel(i))
                .collect(Collectors.toList());
        getData().addAll(start, models);
        notifyItemRangeInserted(start, items.size());
    }

    @Override
    public void convert(VH holder, ListItemModel item, int index) {
        if (item.getType() == 9) {
            if (itemRenderer != null) {
                itemRenderer.bindItem(holder, item, index);
            }
            return;
        }

        RecycleItemMarketShortcutBinding binding = RecycleItemMarketShortcutBinding.bind(holder.itemView);
        Context context = binding.getRoot().getContext();
        final FlowItem data = (FlowItem) item.getData();
        {
            loadProcessIcon(binding.processIcon, data);

            // Views are recycled, so the icons added by an earlier bind must be removed before
            // adding the new ones.
            binding.appIcons.removeAllViews();
            if (data.getAppInfoList() != null && data.getAppInfoList().size() > 0) {
                binding.appIcons.setVisibility(View.VISIBLE);
                addIconViews(data.getAppInfoList(), binding.appIcons);
            } else {
                binding.appIcons.setVisibility(View.GONE);
            }
        }
        if (data.getPriority() > 0) {
            binding.priorityLabel.setVisibility(View.VISIBLE);
            String priorityText = FlowItem.StatusTexts.describeTagType(data.getPriority());
            binding.priorityLabel.setText(priorityText);
        } else {
            binding.priorityLabel.setVisibility(View.GONE);
        }
        binding.nameText.setText(data.getName());
        {
            String time = formatTime(data.getTagText(), data.getExpireTime());
            binding.publishText.setText(time);
        }
        binding.stepCountText.setText(data.getStepCount() + "个步骤");
        // A positive tag type is shown as a count through formatCount; zero or below shows the
        // plain execute label.
        binding.executeCountText.setText(data.getTagType() > 0 ? formatCount(data.getTagType()) : context.getString(StringRes.execute));
        {
            // Star state comes from favoriteIds, not from the item, so refreshFavorites and
            // favourItem change it by updating the set and re-binding.
            binding.favourIcon.setSelected(isFavoured(data.getId()));
        }
        // After favourItem sets iconStatus to 1 this shows "1"; after unfavourItem sets it to -1
        // it falls back to the favour label.
        binding.favourCountText.setText(data.getIconStatus() > 0 ? formatCount(data.getIconStatus()) : context.getString(StringRes.favour));
        // the menu is only offered on shortcuts published by other users
        if (getCurrentUserId() != data.getUpdateTime2()) {
            binding.moreButton.setVisibility(View.VISIBLE);
            binding.moreButton.setOnClickListener(view -> showPopup(binding, index, view));
        } else
            binding.moreButton.setVisibility(View.GONE);
        binding.shareButton.setOnClickListener(view -> onShareClick(index, view));
        binding.favourButton.setOnClickListener(view -> onFavourClick(index, view));
        binding.executeButton.setOnClickListener(view -> onExecuteClick(index, view));
        holder.itemView.setOnClickListener(view -> onDetailClick(index, view));

    }

    /**
     * The popup is shared by all rows; re-anchoring and replacing the click listener on each show
     * ties the chosen entry to this row's index.
     */
    private void showPopup(RecycleItemMarketShortcutBinding binding, int index, View view) {
        popupWindow.setAnchorView(binding.moreIcon);
        popupWindow.setModal(true);
        popupWindow.setOnItemClickListener((parent, view1, position, id) -> {
            onPopupItemClick(index, parent, view1, position, id);
        });
        popupWindow.show();
    }

    /**
     * The entry's key ("report") is sent as the action name, and the popup closes whether or not
     * the entry was a ListItemModel.
     */
    private void onPopupItemClick(int index, AdapterView<?> parent, View view, int position, long id) {
        {
            Object item = popupAdapter.getItem(position);
            if (item instanceof ListItemModel) {
                ListItemModel listItemModel = (ListItemModel) item;
                dispatchAction(index, listItemModel.getKey());
            }
        }
        popupWindow.dismiss();
    }

    private void onShareClick(int index, View view) {
        dispatchAction(index, "share");
    }

    private void onFavourClick(int index, View view) {
        dispatchAction(index, "favour");
    }

    private void onExecuteClick(int index, View view) {
        dispatchAction(index, "execute");
    }

    private void onDetailClick(int index, View view) {
        openDetail(index);
    }

    public static void loadProcessIcon(ImageView imageView, FlowItem data) {
        // Icon types 1 and 2 with a non-empty icon are loaded directly. Otherwise, when a name
        // exists, the server URL is built from id, type and category, with a provider that draws a
        // letter avatar from the name; with neither, the view is left unchanged.
        if (!TextUtils.isEmpty(data.getIcon()) && (data.getIconType() == 1 || data.getIconType() == 2)) {
            ImageLoader2.getInstance().loadUrlTransformed(data.getIcon(), imageView);
        } else if (!TextUtils.isEmpty(data.getName())) {
            String url = ApiClient.getInstance().getBaseUrl() + "/market/get-process-icon?process_id=" + data.getId() + "&file_version=" + data.getType() + "&msg_version=" + data.getCategory();
            ImageLoader2.getInstance().loadUrlTransformedWithProvider(url, imageView, () -> loadIconBitmap(imageView, data));
        }
    }

    public static Bitmap loadIconBitmap(ImageView imageView, FlowItem item) {
        return BitmapUtils.createLetterAvatar(imageView.getContext(), item.getName());
    }

    /**
     * Each icon is a 16dp square, with a 1dp left gap after the first. The view is added before
     * its image loads, so it stays even when a URL icon is empty.
     */
    public static void addIconViews(List<AppItem> appList, LinearLayout layout) {
        if (appList == null) return;
        Context context = layout.getContext();
        PackageManager packageManager = context.getPackageManager();
        for (int i = 0; i < appList.size(); i++) {
            AppItem app = appList.get(i);
            ImageView imageView = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(context, 16), DeviceUtils.dpToPx(context, 16));
            if (i != 0) {
                lp.leftMargin = DeviceUtils.dpToPx(context, 1);
            }
            layout.addView(imageView, lp);
            if (app.getIconType() == AppItem.ICON_TYPE_URL || app.getIconType() == AppItem.ICON_TYPE_BASE64) {
                String url = app.getIcon();
                if (!TextUtils.isEmpty(url)) {
                    ImageLoader2.getInstance().loadUrlTransformed(url, imageView);
                }
            } else {
                String packageName = app.getPackageName();
                // For package icons the order is cached bitmap, then the PackageManager icon, then
                // ImageLoader.loadAppIcon as the last fallback.
                Bitmap bitmap = ImageLoader.getCachedIcon(context, packageName);
                Drawable drawable = null;
                if (bitmap == null) {
                    try {
                        ApplicationInfo builtinAppInfo = packageManager.getApplicationInfo(packageName, 0);
                        Drawable d = builtinAppInfo.loadIcon(packageManager);
                        // Only bitmap icons are cached; other drawables, such as adaptive icons,
                        // are shown directly and looked up again on the next bind.
                        if (d instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) d).getBitmap();
                            ImageLoader.cacheIcon(context.getApplicationContext(), packageName, bitmap);
                        } else
                            drawable = d;
                    } catch (Exception ignore) {
                    }
                }
                if (drawable != null) {
                    ImageLoader2.getInstance().loadDrawable(drawable, imageView);
                } else if (bitmap != null) {
                    ImageLoader2.getInstance().loadBitmap(bitmap, imageView);
                } else {
                    ImageLoader.loadAppIcon(context, packageName, imageView);
                }
            }
            // at most three app icons are shown
            if (i == 2) break;
        }
    }

    /**
     * Below 10000 the number is shown as is. Up to a million it shows one decimal in units of ten
     * thousand: 12345 gives 12/10f = 1.2, and 10000 gives "1.0", trimmed to "1". Below 1e8 it
     * shows whole units: 2500000 gives 250. Negative input gives an empty string.
     */
    public static String formatCount(int execCount) {
        String count;
        if (execCount < 0) count = "";
        else if (execCount < 10000) {
            count = "" + execCount;
        } else if (execCount < 1000 * 1000) {
            count = execCount / 1000 / 10f + "万";
            count = count.replace(".0", "");
        } else if (execCount < Math.pow(10, 8)) {
            count = "" + (execCount / 10000) + "万";
        } else { // >= 1亿
            count = "999万+";
        }
        return count;
    }

    /**
     * Loads when the prefetch point comes within one page of what is loaded: with 30 loaded,
     * position 16 gives 31 > 30 and loads, position 10 gives 25 and does not. It also checks for
     * an account change on every call.
     */
    public void loadMoreIfNeeded() {
        if (endReached) return;
        if (prefetchPosition + pageSize > loadedCount) {
            // 接近列表末尾，加载更多
            loadPage(pageSize);
        }
        refreshOnAccountChange();
    }

    /**
     * Skips when signed out or when this account was already requested. The id is recorded before
     * the fetch, so repeated calls during the fetch do not start another.
     */
    public final void refreshOnAccountChange() {
        if (TextUtils.isEmpty(AccountManager.getUid())) return;
        if (AccountManager.getUid().equals(lastAccountId))
            return;
        lastAccountId = AccountManager.getUid();
        CloudService.getInstance().fetchFavoriteShortcuts()
                .thenAccept(this::onFavoritesLoaded)
                .exceptionally(this::onFavoritesError);
    }

    /**
     * Resetting the id on the main thread makes the next call retry, because a non-empty uid never
     * equals "".
     */
    private Void onFavoritesError(Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(this::clearLastAccountId);
        return null;
    }

    private void clearLastAccountId() {
        lastAccountId = "";
    }

    /**
     * A null result leaves the current favourites untouched and does not reset lastAccountId, so
     * no retry follows.
     */
    private void onFavoritesLoaded(List<FavoriteShortcut> shortcuts) {
        if (shortcuts != null) {
            TalkbackplusApplication.getInstance().postToMain(() -> refreshFavorites(shortcuts));
        }
    }

    /**
     * Replaces the whole set with the cloud list, then redraws only rows whose id is in the new
     * set; rows that are no longer favourites keep their old star until they are bound again.
     */
    private void refreshFavorites(List<FavoriteShortcut> shortcuts) {
        favoriteIds.clear();
        for (FavoriteShortcut s : shortcuts) {
            favoriteIds.add(s.market_id);
        }
        {
            StringBuilder sb = new StringBuilder();
            sb.append("favor count: ").append(favoriteIds.size());
        }
        if (getData() != null) {
            for (int i = 0; i < getItemCount(); i++) {
                ListItemModel item = getItemData(i);
                if (item == null) continue;
                if (item.getData() instanceof FlowItem) {
                    FlowItem flowItem = (FlowItem) item.getData();
                    if (favoriteIds.contains(flowItem.getId())) {
                        notifyItemChanged(i);
                    }
                }
            }
        }

    }

    /**
     * Reads favourites from the local store; a null result keeps the current set instead of
     * clearing it.
     */
    public final void loadFavoriteIds() {
        List<FavoriteShortcut> all = shortcutStore.getFavoriteShortcuts();
        if (all != null) {
            favoriteIds.clear();
            for (FavoriteShortcut r : all) {
                favoriteIds.add(r.market_id);
            }
        }
    }

    /**
     * Captures the offset from loadedCount and makes the request the active one before any async
     * work. The first step calls fetchProcessList2 only while the first page is not loaded and
     * groupId parses to a positive number; otherwise it completes with null.
     */
    public final void loadPage(int limit) {
        if (loading || endReached) return;

        final PageResult.PageRequest pageRequest = new PageResult.PageRequest();
        int offset = loadedCount;
        pageRequest.offset = offset;
        pageRequest.limit = limit;
        activeRequest = pageRequest;
        loading = true;
        if (pageListener != null) {
            pageListener.onLoadStart(this, offset, limit);
        }
        CompletableFuture<PageResult<FlowItem>> request1 = CompletableFuture
                .completedFuture(null);
        if (!firstPageLoaded) {
            try {
                // A non-numeric or null groupId throws here and is swallowed, so the first step
                // stays null and the load goes on to the remote list.
                long processId = Long.parseLong(groupId);
                if (processId > 0) {
                    request1 = ApiClient.getInstance().fetchProcessList2(processId, pageRequest, keyword, userId, sortType == 1);
                }
            } catch (Exception e) {

            }
        }
        // Every completion, successful or not, reaches onRequestComplete, which is the only place
        // that clears the loading flag.
        request1
                .thenCompose(firstPage -> requestNextPage(pageRequest, firstPage))
                .whenComplete((pr, throwable) -> onRequestComplete(pageRequest, pr, throwable));
    }

    /**
     * Runs after the first step: it posts that result (or null) for appending, then fetches the
     * list for the same request. Both posts are dropped if setQuery replaced the request in the
     * meantime.
     */
    private CompletionStage<Void> requestNextPage(PageResult.PageRequest pageRequest, PageResult firstPage) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            if (pageRequest == activeRequest) appendFirstPage(firstPage);
        });
        return ApiClient.getInstance().fetchProcessList(groupId, pageRequest, keyword, userId, sortType == 1)
                .thenAccept(nextPage -> TalkbackplusApplication.getInstance().postToMain(() -> {
                    if (pageRequest == activeRequest) onRemotePage(nextPage);
                }));
    }

    private void onRemotePageOnUiThread(PageResult pr) {
        TalkbackplusApplication.getInstance().postToMain(()
                -> onRemotePage(pr));
    }

    /**
     * Results without pageInfo are ignored and change no counters. With a total of 40 and pages of
     * 15, loadedCount goes 15, 30, 40, and the third page sets endReached; an empty first result
     * with total 0 ends at once.
     */
    private void onRemotePage(PageResult pr) {
        if (pr != null && pr.pageInfo != null) {
            appendItems(pr.data);
            if (pr.data != null) {
                loadedCount += pr.data.size();
            }
            int newTotal = pr.pageInfo.total;
            // The listener gets the new total first and the previous one second, before totalCount
            // is overwritten.
            if (totalCount != newTotal) {
                if (pageListener != null) {
                    pageListener.onTotalChanged(newTotal, totalCount);
                }
            }
            totalCount = newTotal;
            if (loadedCount >= totalCount) {
                endReached = true;
            }
        }
    }

    /**
     * Marks the first page as loaded even when the result is null, so later loadPage calls skip
     * fetchProcessList2 until setQuery resets the flag.
     */
    private void appendFirstPage(PageResult pr) {
        firstPageLoaded = true;
        if (pr != null) {
            if (pr.data != null) {
                appendItems(pr.data);
            }
        }
    }

    /**
     * The Void value is ignored and the throwable is passed on as is, so after a success
     * onLoadFailed gets a null error.
     */
    private void onRequestComplete(PageResult.PageRequest pageRequest, Void aVoid, Throwable throwable) {
        TalkbackplusApplication.getInstance().postToMain(() -> {
            onPageFailed(pageRequest, throwable);
        });
    }

    /**
     * Must run on the main thread because it changes loading, which loadPage reads there.
     */
    private void onPageFailed(PageResult.PageRequest pageRequest, Throwable throwable) {
        loading = false;
        if (pageListener != null) {
            pageListener.onLoadFailed(this, pageRequest.offset, pageRequest.limit, throwable);
        }
        // A request that setQuery superseded loaded nothing for the new query, so it loads now.
        if (pageRequest != activeRequest) {
            loadMoreIfNeeded();
        }
    }

    /**
     * Only the in-memory item and set change; the local store and the cloud are not written here.
     */
    public void unfavourItem(int index) {
        ListItemModel item = getItemData(index);
        if (item != null) {
            if (item.getData() instanceof FlowItem) {
                FlowItem flowItem = (FlowItem) item.getData();
                flowItem.setIconStatus(-1);
                favoriteIds.remove(flowItem.getId());
            }
        }
        notifyItemChanged(index);
    }

    /**
     * Setting iconStatus to 1 makes the row's count read "1" instead of the favour label when it
     * is redrawn.
     */
    public void favourItem(int index) {
        ListItemModel item = getItemData(index);
        if (item != null) {
            if (item.getData() instanceof FlowItem) {
                FlowItem flowItem = (FlowItem) item.getData();
                flowItem.setIconStatus(1);
                favoriteIds.add(flowItem.getId());
            }
        }
        notifyItemChanged(index);
    }

    /**
     * Relative text up to 30 days, using whole units: a delta of 90 minutes gives 1 hour, 45 hours
     * gives 1 day. Older times show MM-dd, prefixed by the year when it differs from the current
     * year. A future timestamp gives a negative delta and so the just-now text.
     */
    public final String formatTime(String prefix, long updateTs) {
        long current = System.currentTimeMillis();
        long delta = current - updateTs;
        String updateText;
        if (delta < 60 * 1000) {
            updateText = "刚刚";
        } else if (delta < 60 * 60 * 1000) {
            delta = delta / 1000 / 60;
            updateText = delta + "分钟前";
        } else if (delta < 24 * 60 * 60 * 1000) {
            delta = delta / 1000 / 60 / 60;
            updateText = delta + "小时前";
        } else if (delta < 30 * 24 * 60 * 60 * 1000L) {
            delta = delta / 1000 / 60 / 60 / 24;
            updateText = delta + "天前";
        } else {
            {
                // The shared calendar is reused for both years, so this method relies on being
                // called from one thread at a time.
                calendar.setTimeInMillis(updateTs);
                int previousYear = calendar.get(Calendar.YEAR);
                calendar.setTimeInMillis(System.currentTimeMillis());
                int year = calendar.get(Calendar.YEAR);
                if (year == previousYear) {
                    updateText = dateFormat.format(updateTs);
                } else {
                    updateText = previousYear + " " + dateFormat.format(updateTs);
                }
            }
        }
        // A null or empty prefix adds nothing between the time and the published suffix.
        return updateText + " " + (TextUtils.isEmpty(prefix) ? "" : prefix) + "发布";
    }

    /**
     * Called with positions reached while scrolling; going back up never lowers the prefetch
     * point.
     */
    public void onPrefetchPosition(int pos) {
        prefetchPosition = Math.max(prefetchPosition, pos);
        loadMoreIfNeeded();
    }

    public int getLoadedCount() {
        return loadedCount;
    }

    public long getCurrentUserId() {
        UserInfo userAccount = AccountManager.getCurrentAccount();
        return userAccount == null ? 0 : userAccount.getId();
    }

    /**
     * All callbacks have empty defaults, so listeners override only what they need. onLoadStart
     * receives the request's offset and limit.
     */
    public interface PageListener {
        default void onTotalChanged(int total, int previousTotal) {
        }

        default void onLoadStart(MarketShortcutListAdapter adapter, int page, int pageSize) {
        }

        default void onLoadFailed(MarketShortcutListAdapter adapter, int offset, int limit, Throwable error) {
        }

        /**
         * dispatchAction ignores the returned boolean.
         */
        default boolean onItemAction(int index, String action, FlowItem data) {
            return false;
        }
    }

    /**
     * The default createItemView gives an empty horizontal row that fills the width, so a renderer
     * may only implement bindItem.
     */
    public interface ItemRenderer {
        default View createItemView(ViewGroup parent, int viewType) {
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT);

            LinearLayout layout = new LinearLayout(parent.getContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(lp);
            return layout;
        }

        void bindItem(VH holder, ListItemModel item, int position);
    }

    /**
     * Assumes the row holds a FlowItem; calling it for the header at position 0 would fail on the
     * cast or on the null data.
     */
    public final void openDetail(int position) {
        FlowItem data = ((FlowItem) getItemData(position).getData());
        Intent intent = new Intent(context, MarketShortcutDetailActivity.class);
        intent.putExtra("process_id", data.getId());
        context.startActivity(intent);
    }

    /**
     * The share, favour, execute and popup actions all arrive here as strings, and nothing happens
     * without a listener.
     */
    public final void dispatchAction(int index, String action) {
        FlowItem item = (FlowItem) getItemData(index).getData();
        if (pageListener != null) {
            pageListener.onItemAction(index, action, item);
        }
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    /**
     * Setting a query resets paging and the item list to the header row alone; it does not clear
     * the loading flag, so a page still in flight keeps new loads blocked until it completes, is
     * dropped, and then starts the new query's load.
     */
    public void setQuery(String serverId, String keyword, long userId, int sortType) {
        this.groupId = serverId;
        this.keyword = keyword;
        this.userId = userId;
        this.sortType = sortType;
        this.endReached = false;
        this.loadedCount = 0;
        this.firstPageLoaded = false;
        this.activeRequest = null;
        resetItems();
        // Reloading from the local store rebuilds the star state for the new list; a null store
        // result keeps the previous set.
        loadFavoriteIds();
        notifyDataSetChanged();
    }

    /**
     * Null installs a renderer that draws an empty row and binds nothing, so the header row always
     * exists and has a view.
     */
    public void setItemRenderer(ItemRenderer itemRenderer) {
        if (itemRenderer != null) {
            this.itemRenderer = itemRenderer;
        } else {
            this.itemRenderer = new ItemRenderer() {
                @Override
                public void bindItem(VH holder, ListItemModel item, int index) {

                }
            };
        }
    }

    /**
     * The header row is always the first row; every reset, and the first append, starts from it.
     */
    public final void resetItems() {
        List<ListItemModel> models = ListUtils.newArrayList();
        models.add(new ListItemModel("top", "top")
                .setType(9));
        setData(models);
    }

    public boolean isFavoured(long id) {
        return favoriteIds.contains(id);
    }

    /**
     * Backs the shared popup; item ids are plain positions.
     */
    public static class PopupAdapter extends BaseAdapter {
        public Context context;

        public PopupAdapter(Context context) {
            this.context = context;
        }

        public List<ListItemModel> items;

        public void setItems(List<ListItemModel> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            if (items != null)
                return items.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view only when it is a TextView; new views are one line, centred,
         * 12sp, with 12dp by 6dp padding. With no items an empty TextView is returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (items != null) {
                ListItemModel item = items.get(position);
                TextView textView;
                if (convertView instanceof TextView) {
                    textView = (TextView) convertView;
                } else {
                    textView = new TextView(parent.getContext());
                    textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setLines(1);
                    textView.setPadding(DeviceUtils.dpToPx(context, 12), DeviceUtils.dpToPx(context, 6),
                            DeviceUtils.dpToPx(context, 12), DeviceUtils.dpToPx(context, 6));
                }
                textView.setText(item.getText());
                return textView;
            }
            return new TextView(parent.getContext());
        }
    }
}
