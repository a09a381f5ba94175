/*
 * Shows one user's shortcuts in a list, with a radio filter that switches between collect mode 1
 * and mode 0. On creation it reads the author name and user id from the launching intent, shows
 * the filter only when that id belongs to the signed-in account, builds the list view once, and
 * then checks the collect tab. Checking a tab recolors the screen, reissues the list query for the
 * new mode, refreshes it, and fetches usage stats asynchronously. The stats are posted back to the
 * main thread to fill the header widget. EventBus registration between onCreate and onDestroy lets
 * refresh events reload the list in the current mode.
 */
package market.publish;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.google.android.accessibility.talkback.databinding.ActivityPublishManageBinding;
import com.google.android.accessibility.talkback.databinding.WidgetPublishTopBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.AppUsageStat;
import com.velsatro.model.UserInfo;

import market.MarketShortcutListAdapter;
import market.MarketShortcutListView;

import app.api.ApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.TalkbackplusApplication;

import event.Event;

import app.service.AccountManager;

public class PublishManageActivity extends BaseActivity {
    public ActivityPublishManageBinding binding;
    public int scrollOffset = 0;
    public MarketShortcutListView shortcutListView;
    /**
     * Starts at 0, so the first check of the collect tab always counts as a change and loads mode
     * 1.
     */
    public int collectMode;
    /**
     * Stays 0 when the intent has no "user_id" extra.
     */
    public long userId;
    public WidgetPublishTopBinding topBinding;

    @Override
    public String getTrackerPageName() {
        return "publish_manage";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        binding = ActivityPublishManageBinding.inflate(getLayoutInflater());
        topBinding = WidgetPublishTopBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        getToolbar().setTitleTextColor(Color.WHITE);
        getToolbar().setHeaderBackForegroundColor(Color.WHITE);
        // The listener is attached before the tab is checked below, so that check runs
        // onCollectChecked and performs the first load.
        binding.filterGroup.setOnCheckedChangeListener((group, checkedId) -> onCollectChecked(group, checkedId));
        Intent intent = getIntent();
        // With no intent, the list view is never created and no tab is checked, so nothing loads.
        if (intent != null) {
            String authorName = intent.getStringExtra("author_name");
            userId = intent.getLongExtra("user_id", 0);
            getToolbar().setTitleText(authorName);
            if (isOwnProfile()) {
                binding.filterGroup.setVisibility(View.VISIBLE);
            } else {
                binding.filterGroup.setVisibility(View.GONE);
            }
            initShortcutList();
            binding.filterGroup.check(ResourceIds.collectTab);
        }
        binding.recyclerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Moves the container along with the list's vertical scroll.
                scrollOffset += dy;
                binding.bottomContainer.setTranslationY(-scrollOffset);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 21 && resultCode == RESULT_OK) {
            shortcutListView.addShortcut(null, "collect_num", userId, collectMode);
        }
    }

    public final void initShortcutList() {
        // Makes repeated calls harmless, because the list view and its listeners are only set up
        // once.
        if (shortcutListView != null) return;
        shortcutListView = new MarketShortcutListView(this);
        shortcutListView.setRecyclerView(binding.recyclerList);
        // Registered as a lifecycle observer so the list view receives this activity's lifecycle
        // callbacks.
        this.getLifecycle().addObserver(shortcutListView);

        shortcutListView.setListener(new MarketShortcutListAdapter.PageListener() {
            @Override
            public void onTotalChanged(int before, int after) {
                topBinding.footerText.setText(before + "");
            }
        });

        shortcutListView.setItemListener(new MarketShortcutListAdapter.ItemRenderer() {
            @Override
            public View createItemView(ViewGroup parent, int viewType) {
                return topBinding.getRoot();
            }

            @Override
            public void bindItem(QuickAdapter.VH holder, QuickAdapter.ListItemModel model, int position) {
                // Each bound item is forced to full width with its height wrapped to its content.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                holder.itemView.setLayoutParams(params);
            }
        });
    }

    private void onCollectChecked(RadioGroup group, int checkedId) {
        // The theme is applied before the null check, so the colors change even when no list
        // exists.
        applyTheme(checkedId == ResourceIds.collectTab);
        if (shortcutListView == null) return;
        if (checkedId == ResourceIds.collectTab) {
            // Re-selecting the current mode returns early and skips the reload and the stats
            // fetch.
            if (collectMode == 1) return;
            collectMode = 1;
            shortcutListView.addShortcut(null, "collect_num", userId, collectMode);
        } else {
            if (collectMode == 0) return;
            collectMode = 0;
            shortcutListView.addShortcut(null, "collect_num", userId, collectMode);
        }
        // The accumulated offset restarts at zero for the new content.
        scrollOffset = 0;
        shortcutListView.refreshList();
        // The future may complete off the main thread, so the result goes through postApplyStats
        // before any view is touched.
        ApiClient.getInstance().fetchUserData(userId, collectMode)
                .thenAccept(this::postApplyStats);
    }

    /**
     * Returns false when no account is signed in; otherwise it compares ids, so a missing extra
     * (0) matches only an account whose id is 0.
     */
    public final boolean isOwnProfile() {
        UserInfo userInfo = AccountManager.getCurrentAccount();
        if (userInfo == null) return false;
        return userId == userInfo.getId();
    }

    private void bindStats(AppUsageStat stats) {
        applyStats(stats);
    }

    private void postApplyStats(AppUsageStat stats) {
        TalkbackplusApplication.getInstance().postToMain(() -> bindStats(stats));
    }

    public final void applyStats(AppUsageStat stats) {
        topBinding.titleText.setText(formatCount(stats.getRunCount(), 9999));
        topBinding.leftText.setText(formatCount(stats.getCollectNum(), 9999));
    }

    /**
     * A negative count gives an empty string, and a count above max is capped with "+". For
     * example, with max 9999: 12000 gives "9999+", 42 gives "42", and -1 gives "".
     */
    public static String formatCount(int count, int max) {
        if (count < 0) return "";
        if (count > max) return max + "+";
        return count + "";
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMarketShortcutRefresh(Event<Bundle> event) {
        // Ignored while finishing, for any other action, and before the list view exists; it is
        // delivered on the main thread.
        if (isFinishing()) return;
        if (!event.getAction().equals("MESSAGE_ON_SHORTCUT_REFRESH")) return;
        if (shortcutListView == null) return;
        // The query is reissued only when the mode is 0 or 1, but the refresh below runs in every
        // case that passes the guards.
        if (collectMode == 1) {
            shortcutListView.addShortcut(null, "collect_num", userId, collectMode);
        } else if (collectMode == 0) {
            shortcutListView.addShortcut(null, "collect_num", userId, collectMode);
        }
        shortcutListView.refreshList();
    }

    public final void applyTheme(boolean isCollect) {
        // Green is used for the collect tab and gray for any other tab. The same color is applied
        // to the toolbar, status bar, bottom container and footer.
        int color = Color.parseColor(isCollect ? "#27C393" : "#555555");
        getToolbar().setBackgroundColor(color);
        getWindow().setStatusBarColor(color);
        Drawable bottomBackground = binding.bottomContainer.getBackground();
        // The bottom container may have no background, so tinting is skipped in that case.
        if (bottomBackground != null) {
            DrawableCompat.setTint(bottomBackground, color);
        }
        binding.footerContainer.setBackgroundColor(color);
    }
}
