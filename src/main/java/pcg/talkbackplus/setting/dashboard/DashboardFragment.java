/*
 * Shows a settings dashboard: a vertical tab list of preference groups beside a scrolling page of
 * group cards, with the two kept in step in both directions. onAttach takes activity-scoped view
 * models, links them to one another, and registers on EventBus. onViewCreated then calls
 * bindViews, which builds the tab and page adapters once from the view model's groups and reuses
 * them when the view is created again. Scrolling the page selects the tab of the top card, and
 * tapping a tab scrolls the page. onResume queues a one-shot idle refresh, and onStop sends a
 * tracking event about scroll depth and time since the intro before closing the overlay.
 */
package pcg.talkbackplus.setting.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.LayoutRes2;
import app.resources.StringRes;

import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import com.velsatro.QuickAdapter;
import com.velsatro.QuickAdapter.ListItemModel;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.preference.PreferenceGroup;
import com.velsatro.widget.MyTextView;

import util.ListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tracking.TrackablePage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.viewmodel.DisplayShortcutViewModel;
import scanner.viewmodel.PermissionViewModel;

import event.Event;

public class DashboardFragment extends Fragment implements TrackablePage {

    public BaseActivity activity;
    public DashboardViewModel viewModel;
    public final String tag = "DashboardFragment";
    public DashboardTabAdapter tabAdapter;
    public DashboardPageAdapter pageAdapter;
    public RecyclerView.LayoutManager tabLayoutManager;
    public RecyclerView.LayoutManager pageLayoutManager;
    /**
     * Set in onAttach and cleared by refreshOnIdle, so the first idle pass after attaching skips
     * the fingerprint and permission refresh that later resumes perform.
     */
    public boolean justAttached;
    /**
     * Last pair emitted by the permission summary; null until the first emission, in which case
     * updateProgressText computes the summary itself.
     */
    public Pair<Integer, Integer> introProgress;
    public PermissionViewModel permissionViewModel;
    // use maxVisiblePosition to calculate proportion
    public int maxVisiblePosition;
    /**
     * Set in bindViews to the tab item count minus 2 and used as the divisor in onStop; if it is
     * 0, the float division gives Infinity or NaN and the section falls through to "?".
     */
    public int tabCount;
    /**
     * Page position last treated as the top card; onScrolled compares against it so a tab is
     * reselected only when the top card changes, and onTabSelected sets it to the tapped target.
     */
    public int lastTopPosition;

    // tip show count is limited to show three times
    public int tipShowCount;
    public DisplayShortcutViewModel shortcutViewModel;

    @Override
    public String getTrackerPageName() {
        return "skill_setting";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewModel != null) {
            if (requestCode == DashboardViewModel.REQUEST_LAUNCH_MANAGE) {
                viewModel.onFingerprintResult(resultCode, data);
            } else if (requestCode == DashboardViewModel.REQUEST_POCKET) {
                viewModel.onPageResult(resultCode, data);
            } else if (requestCode == DashboardViewModel.REQUEST_DIRECTIVE_LAUNCH) {
                viewModel.onLaunchTypeResult(resultCode, data);
            } else if (requestCode == DashboardViewModel.REQUEST_MY_DIRECTIVE) {
                viewModel.onMyDirectiveResult(resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
        viewModel = new ViewModelProvider(activity).get(DashboardViewModel.class);
        viewModel.setActivity(activity);
        viewModel.setFragment(this);
        shortcutViewModel = new ViewModelProvider(activity).get(DisplayShortcutViewModel.class);
        viewModel.setShortcutViewModel(shortcutViewModel);
        permissionViewModel = new ViewModelProvider(activity).get(PermissionViewModel.class);
        viewModel.setPermissionViewModel(permissionViewModel);
        permissionViewModel.getSummaryLive().observe(this, this::updateProgress);
        justAttached = true;

        // EventBus throws if the same subscriber registers twice, and onAttach can run again on a
        // fragment that is still registered, because unregistering happens only in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes2.dashboardLayout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Summary observers are removed on detach, which balances the observe call made in each
        // onAttach.
        if (permissionViewModel != null) {
            permissionViewModel.getSummaryLive().removeObservers(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler returns false, so it runs once on the next idle moment of the main queue,
        // after the resume work has finished.
        Looper.getMainLooper().getQueue().addIdleHandler(this::refreshOnIdle);
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Calendar calendar = Calendar.getInstance();
        long currentMillis = calendar.getTimeInMillis();
        // A missing intro_time reads as 0, which makes the interval the full epoch time and so
        // always lands in the 72 bucket.
        long previousMillis = preferences.getLong("intro_time", 0L);

        // to get proportion
        float proportion = (float) (maxVisiblePosition + 1) / tabCount;
        String section;
        if (proportion < 0.5f) {
            section = "50%";
        } else if (proportion < 0.8f) {
            section = "80%";
        } else if (proportion <= 1f) {
            section = "100%";
        } else {
            section = "?";
        }

        Map<String, Object> extras = new HashMap<>();
        // Example: 30 hours is 108,000,000 ms, which lies between 86,400,000 (24 h) and
        // 172,800,000 (48 h), so timeframe 24 is sent; under 24 hours nothing is sent and the
        // count does not grow.
        long interval = currentMillis - previousMillis;

        if (tipShowCount < 3) {
            if (interval >= 24 * 60 * 60 * 1000L && interval < 48 * 60 * 60 * 1000L) {
                extras.put("timeframe", 24);
                tipShowCount += 1;
                TrackerManager.trackUiEvent("ScanTracker", "1042", getTrackerPageName(), "show",
                        section, extras);
            } else if (interval >= 48 * 60 * 60 * 1000L && interval < 72 * 60 * 60 * 1000L) {
                extras.put("timeframe", 48);
                tipShowCount += 1;
                TrackerManager.trackUiEvent("ScanTracker", "1042", getTrackerPageName(), "show",
                        section, extras);
            } else if (interval >= 72 * 60 * 60 * 1000L) {
                extras.put("timeframe", 72);
                tipShowCount += 1;
                TrackerManager.trackUiEvent("ScanTracker", "1042", getTrackerPageName(), "show",
                        section, extras);
            }

        }
        // Runs on every stop, whether or not a tracking event was sent.
        viewModel.dismissOverlay();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateValue(Event<Bundle> event) {
        if (event.getType().equals("MESSAGE_ON_UPDATE_DASHBOARD_DATA")) {
            if (viewModel != null) {
                viewModel.loadPreferenceState(String.valueOf(event.getData()));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding comes before the optional library load, so the lists appear whether or not that
        // load is needed.
        bindViews();
        if (!LocalConfigManager.getBoolean("preference_context_lib_loaded", false)) {
            TalkbackplusApplication.getMainComponentApi().loadPreferenceContextLib();
        }
    }

    /**
     * Returns early until both the view and viewModel exist. Adapters are built only when there is
     * no tab adapter or it is empty, so a recreated view reuses the existing adapters, selection
     * and layout managers.
     */
    public final void bindViews() {
        View rootView = getView();
        if (rootView == null) return;
        if (viewModel == null) return;
        ((ViewGroup) rootView.findViewById(ResourceIds.permissionEntry)).setOnClickListener(this::onSkillClick);
        // progressText
        TextView progressText = rootView.findViewById(ResourceIds.progressText);
        // Uses the cached summary if one has arrived; otherwise updateProgressText computes it on
        // the spot.
        updateProgressText(progressText, introProgress);

        List<PreferenceGroup> childGroups = ListUtils.newList();
        if (tabAdapter == null || tabAdapter.getItemCount() == 0) {
            List<ListItemModel> tabList = new ArrayList<>();
            viewModel.loadPreferences();
            // Each parent group adds a header tab followed by its children's tabs, but only the
            // children are collected as pages, so tab positions and page positions differ.
            for (PreferenceGroup parentGroup : viewModel.getPreferenceGroups()) {
                tabList.add(new ListItemModel(parentGroup.getKey(), parentGroup.getName()).setType(DashboardTabAdapter.TYPE_GROUP));
                if (parentGroup.getChildren() != null) {
                    for (PreferenceGroup childGroup : parentGroup.getChildren()) {
                        childGroups.add(childGroup);
                        tabList.add(new ListItemModel(childGroup.getKey(), childGroup.getName()).setData(childGroup).setType(DashboardTabAdapter.TYPE_CHILD));
                    }
                }
            }

            tabAdapter = new DashboardTabAdapter(tabList);
            tabCount = tabAdapter.getItemCount() -2;

            // The page list has one item per child group plus a trailing footer spacer; an
            // existing page adapter is kept even when the tab adapter is rebuilt.
            if (pageAdapter == null) {
                List<DashboardPageAdapter.PageItem> pageItems = childGroups.stream()
                        .map(DashboardFragment::toPageItem)
                        .collect(Collectors.toList());
                pageItems.add(new DashboardPageAdapter.PageItem().setType(DashboardPageAdapter.TYPE_FOOTER));
                pageAdapter = new DashboardPageAdapter(pageItems);
                pageAdapter.setTrackerPageName(getTrackerPageName());
            }
            // Labels are refreshed on every rebuild, even when the page adapter is reused.
            pageAdapter.setLabelMap(viewModel.getSummaries());
            if (childGroups.size() > 0) {
                // The first child is selected by default; with no children, nothing is selected.
                tabAdapter.setSelectedKey(childGroups.get(0).getKey());
            }
        }

        RecyclerView tabRecycler = rootView.findViewById(ResourceIds.tabRecycler);
        // Layout managers are created once and then attached to each new RecyclerView instance.
        if (tabLayoutManager == null) {
            tabLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        }
        tabRecycler.setLayoutManager(tabLayoutManager);
        tabRecycler.setAdapter(tabAdapter);


        if (pageLayoutManager == null) {
            pageLayoutManager = new LinearLayoutManager(activity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        }
        RecyclerView pageRecycler = rootView.findViewById(ResourceIds.pageRecycler);
        pageRecycler.setLayoutManager(pageLayoutManager);
        pageRecycler.setAdapter(pageAdapter);
        // The recycler's height is known only after layout, so the footer sizing is posted to run
        // after the current layout pass.
        pageRecycler.post(() -> adjustPageHeight(pageRecycler));

        pageAdapter.setDashboardViewModel(viewModel);
        pageAdapter.setPermissionViewModel(permissionViewModel);
        // The page recycler is captured here so tab clicks can scroll or animate this particular
        // view.
        tabAdapter.setClickListener(((model, position) -> onTabSelected(pageRecycler, model, position)));

        pageRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        pageRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int firstVisiblePosition = ((LinearLayoutManager) pageLayoutManager).findFirstVisibleItemPosition();
                int lastCompletelyVisibleItemPosition = ((LinearLayoutManager) pageLayoutManager).findLastCompletelyVisibleItemPosition();

                // Only ever grows, so it records the deepest fully visible page position reached
                // while this fragment lives.
                maxVisiblePosition = maxVisiblePosition >= lastCompletelyVisibleItemPosition ? maxVisiblePosition : lastCompletelyVisibleItemPosition;

                View firstView = ((LinearLayoutManager) pageLayoutManager).findViewByPosition(firstVisiblePosition);
                // If less than 20% of the top item's height is still on screen (for example,
                // bottom 80 px of a 500 px card, below 100), that item counts as scrolled away and
                // the selection is left alone.
                if (firstView != null && firstView.getBottom() < firstView.getHeight() * 0.2F) {
                    return;
                }

                if (firstVisiblePosition != lastTopPosition) {
                    lastTopPosition = firstVisiblePosition;
                    // RecyclerView also calls onScrolled with zero deltas after layout, so the dy
                    // check lets only real scrolling change the tab; the footer has no group and
                    // never changes it.
                    if (dy != 0) {
                        DashboardPageAdapter.PageItem pageItem = pageAdapter.getItemData(firstVisiblePosition);
                        PreferenceGroup group = pageItem.getGroup();
                        if (group != null) {
                            tabAdapter.setSelectedKey(group.getKey());
                        }
                    }
                }
            }
        });
    }

    public static DashboardPageAdapter.PageItem toPageItem(PreferenceGroup g) {
        return new DashboardPageAdapter.PageItem().setGroup(g);
    }

    /**
     * Sets the footer's bottom margin to the recycler height minus 270 dp, padding the end of the
     * list. Example: 1800 px height at density 3 gives 1800 − 810 = 990 px. The footer is rebound
     * only when there are cards besides it.
     */
    private void adjustPageHeight(RecyclerView pageRecycler) {
        int height = pageRecycler.getHeight();
        pageAdapter.setBottomMargin(height - GestureHelper.dpToPx(activity.getApplicationContext(), 270.0F));
        if (pageAdapter.getItemCount() > 1) {
            pageAdapter.notifyItemChanged(pageAdapter.getItemCount() - 1);
        }
    }

    /**
     * Logs the tap, selects the tab, and moves the page to that group's position from
     * viewModel.getPosition. If the page is already at its bottom and the target lies below the
     * current top, scrolling cannot bring it up, so the visible items get a 200 ms, 10 px upward
     * nudge instead. Any exception is swallowed.
     */
    private void onTabSelected(RecyclerView pageRecycler, ListItemModel item, int pos) {
        try {
            Map<String, Object> extras = new HashMap<>();
            extras.put("skill", item.getText());
            TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click",
                    "nav", extras);

            int index = viewModel.getPosition(item.getKey());
            tabAdapter.setSelectedKey(item.getKey());

            int pageTopPosition = ((LinearLayoutManager) pageLayoutManager).findFirstVisibleItemPosition();
            if (!pageRecycler.canScrollVertically(1) && index > pageTopPosition && lastTopPosition != index) {
                int itemCount = pageAdapter.getItemCount();

                List<View> children = ListUtils.newList();

                TranslateAnimation hideAnimation = new TranslateAnimation(0, 0, 0, -10);
                hideAnimation.setDuration(200);
                for (int i = pageTopPosition; i < itemCount; i++) {
                    View view = ((LinearLayoutManager) pageLayoutManager).findViewByPosition(i);
                    if (view != null) {
                        children.add(view);
                        view.setAnimation(hideAnimation);
                    }
                }
                if (children.size() > 0) {
                    pageRecycler.invalidate();
                }
            } else {
                ((LinearLayoutManager) pageLayoutManager).scrollToPositionWithOffset(index, 0);
            }

            // Recorded so that the scroll this triggers does not reselect a different tab in
            // onScrolled.
            lastTopPosition = index;
        } catch (Exception e) {
        }
    }

    /**
     * Skips the refresh while the activity is gone or on the pass right after attaching; the flag
     * is cleared either way, and returning false removes the idle handler.
     */
    private boolean refreshOnIdle() {
        if (activity != null && !activity.isDestroyed()) {
            if (!justAttached) {
                if (viewModel != null) {
                    viewModel.refreshFingerprintItem();
                    viewModel.refreshPermissions();
                }
            }
        }
        justAttached = false;
        return false;
    }

    /**
     * Two row types: group header rows, which have no click action, and child rows, which show
     * selection, a new tag and a click callback.
     */
    public static class DashboardTabAdapter extends QuickAdapter<ListItemModel> {
        private static final int TYPE_GROUP = 1;
        private static final int TYPE_CHILD = 2;
        public String selectedKey;
        public OnItemClickListener clickListener;

        public DashboardTabAdapter(List<ListItemModel> list) {
            super(list);
        }

        @Override
        public int getLayoutId(int viewType) {
            if (viewType == TYPE_GROUP) {
                return LayoutRes2.tab_group_layout;
            } else {
                return LayoutRes2.tab_layout;
            }
        }

        @Override
        public int getItemViewType(int position) {
            ListItemModel item = getItemData(position);
            // A missing item maps to type 0, which getLayoutId treats like a child row.
            return item == null ? 0 : item.getType();
        }

        @Override
        public void convert(VH holder, ListItemModel item, int position) {
            TextView tabLabel = holder.findView(ResourceIds.tabLabel);
            tabLabel.setText(item.getText());

            if (item.getType() == TYPE_GROUP) {
                // Header holders may be recycled from nothing but headers, yet the listener is
                // cleared so a header row never fires a tab click.
                holder.itemView.setOnClickListener(null);
            } else {
                View indicator = holder.findView(ResourceIds.tabIndicator);

                if (item.getData() instanceof PreferenceGroup) {
                    View newTag = holder.findView(ResourceIds.newTag);
                    newTag.setVisibility(((PreferenceGroup) item.getData()).needShowNewTag() ? View.VISIBLE : View.GONE);
                }

                // Both branches set scale, color, indicator and stroke, because holders are
                // recycled and would otherwise keep a previous row's selected look.
                if (!TextUtils.isEmpty(selectedKey) && selectedKey.equals(item.getKey())) {
                    tabLabel.setScaleX(1.166f);
                    tabLabel.setScaleY(1.166f);
                    tabLabel.setTextColor(Color.parseColor("#000000"));
                    indicator.setSelected(true);
                    if (tabLabel instanceof MyTextView) {
                        ((MyTextView)tabLabel).setStrokeWidth(DeviceUtils.dpToPx(TalkbackplusApplication.getInstance(), 0.2f));
                    }
                } else {
                    tabLabel.setScaleX(1f);
                    tabLabel.setScaleY(1f);
                    tabLabel.setTextColor(Color.parseColor("#797979"));
                    indicator.setSelected(false);
                    if (tabLabel instanceof MyTextView) {
                        ((MyTextView)tabLabel).setStrokeWidth(0f);
                    }
                }

                // The position is captured at bind time; setSelectedKey rebinds all rows, which
                // refreshes it.
                holder.itemView.setOnClickListener((view) -> dispatchClick(item, position, view));
            }
        }

        private void dispatchClick(ListItemModel item, int position, View view) {
            if (clickListener != null) {
                clickListener.onItemClick(item, position);
            }

        }

        public void setSelectedKey(String selectedKey) {
            // A null key or the same key is ignored; otherwise every row is rebound so the old and
            // new selection both redraw.
            if (selectedKey != null && !selectedKey.equals(this.selectedKey)) {
                this.selectedKey = selectedKey;
                notifyDataSetChanged();
            }
        }

        public void setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ListItemModel item, int position);
    }

    /**
     * Logs the permission entry tap with a null skill value, then opens permission settings with
     * an empty argument.
     */
    private void onSkillClick(View view) {
        Map<String, Object> extras = new HashMap<>();
        extras.put("skill", null);
        TrackerManager.trackUiEvent("ScanTracker", "1041", getTrackerPageName(), "click",
                "auth", extras);
        viewModel.openPermissionSetting("");
    }

    private void updateProgress(Pair progress) {
        // The value is stored even when there is no view, so a later bindViews can show it.
        introProgress = progress;
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        TextView progressText = rootView.findViewById(ResourceIds.progressText);
        updateProgressText(progressText, progress);
    }

    /**
     * With null progress, granted flags are computed and the home summary is read synchronously.
     * The text turns red when the first count is 0 and black otherwise. Any exception leaves the
     * text unchanged.
     */
    public final void updateProgressText(TextView progressText, Pair<Integer, Integer> progress) {
        try {
            if (progress == null) {
                permissionViewModel.computeGrantedFlags();
                progress = permissionViewModel.computeHomeSummary();
            }
            progressText.setText(activity.getResources().getString(StringRes.progressFormat, progress.first, progress.second));
            if (progress.first == 0) {
                progressText.setTextColor(Color.parseColor("#F86363"));
            } else {
                progressText.setTextColor(Color.BLACK);
            }
        } catch (Exception e) {
        }

    }
}
