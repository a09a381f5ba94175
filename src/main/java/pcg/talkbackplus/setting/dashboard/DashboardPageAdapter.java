/*
 * Backs the dashboard page list, with one card per preference group and a trailing spacer item.
 * Each card shows a nested list driven by a PreferenceCardAdapter. These adapters are cached in
 * the dashboard view model by group key, so rebinding or rebuilding the page reuses them. Before
 * the page binds, the fragment must supply the view models, labels and bottom margin through the
 * setters.
 */
package pcg.talkbackplus.setting.dashboard;

import android.text.TextUtils;
import android.util.Pair;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes2;

import com.velsatro.QuickAdapter;
import com.velsatro.model.preference.PreferenceDataItem;
import com.velsatro.model.preference.PreferenceGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tracking.TrackablePage;

import scanner.viewmodel.PermissionViewModel;

public class DashboardPageAdapter extends QuickAdapter<DashboardPageAdapter.PageItem> implements TrackablePage {
    public final String tag = "DashboardPageAdapter";

    public PermissionViewModel permissionViewModel;
    public DashboardViewModel dashboardViewModel;
    public int bottomMargin;
    public String trackerPageName;
    /**
     * Starts empty so card adapters always get a map; setLabelMap ignores null.
     */
    public Map<String, Pair<String, String>> labelMap = new HashMap<>();

    public DashboardPageAdapter(List<PageItem> list) {
        super(list);
    }

    @Override
    public void convert(VH vh, PageItem item, int position) {
        if (item.getType() == TYPE_TITLE) {
            bindGroupCard(vh, item.getGroup(), position);
        } else if (item.getType() == TYPE_FOOTER) {
            bindSpacer(vh, item, position);
        }
    }

    public static class PageItem {
        /**
         * Defaults to a card, so toPageItem sets only the group, and only the footer sets a type.
         */
        public int type = TYPE_TITLE;
        public PreferenceGroup group;

        public PreferenceGroup getGroup() {
            return group;
        }

        public int getType() {
            return type;
        }

        public PageItem setGroup(PreferenceGroup group) {
            this.group = group;
            return this;
        }

        public PageItem setType(int type) {
            this.type = type;
            return this;
        }
    }

    /**
     * Applies the margin last given to setBottomMargin on every bind, so a changed margin takes
     * effect once the footer is rebound.
     */
    public void bindSpacer(VH vh, PageItem item, int position) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) vh.itemView.getLayoutParams();
        lp.bottomMargin = bottomMargin;
        vh.itemView.setLayoutParams(lp);
    }

    @Override
    public int getItemViewType(int position) {
        PageItem item = getItemData(position);
        // Unlike the tab adapter, this assumes every position has an item.
        return item.getType();
    }

    public void bindGroupCard(VH vh, PreferenceGroup group, int position) {
        final PreferenceCardView cardView = (PreferenceCardView) vh.itemView;
        String lastKey = cardView.getGroupKey();
        // Skipped when the group key is empty or equals the key the card view reports. A new card
        // adapter lists only configs whose isShow is true, and it keeps the label map instance
        // current at its creation.
        if (!TextUtils.isEmpty(group.getKey()) && !group.getKey().equals(lastKey)) {
            PreferenceCardAdapter cardAdapter = dashboardViewModel.getAdapter(group.getKey());
            if (cardAdapter == null) {
                cardAdapter = new PreferenceCardAdapter(group.getConfigs().stream()
                        .filter(PreferenceDataItem::isShow).collect(Collectors.toList()));
                cardAdapter.setPageName(getTrackerPageName());
                cardAdapter.setStatusMap(labelMap);
                dashboardViewModel.registerAdapter(group.getKey(), cardAdapter);
            }
            // The permission view model and listener are set on every bind, even for a cached
            // adapter, so the current view models replace older ones.
            cardAdapter.setPermissionViewModel(permissionViewModel);
            cardAdapter.setListener(dashboardViewModel);
            LinearLayoutManager layoutManager = new LinearLayoutManager(cardView.getContext());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            cardView.setLayoutManager(layoutManager);
            cardView.setAdapter(cardAdapter);
        }
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    public void setDashboardViewModel(DashboardViewModel dashboardViewModel) {
        this.dashboardViewModel = dashboardViewModel;
    }

    public void setPermissionViewModel(PermissionViewModel permissionViewModel) {
        this.permissionViewModel = permissionViewModel;
    }

    @Override
    public String getTrackerPageName() {
        // An empty or null name is reported as "UNKNOWN".
        return (TextUtils.isEmpty(trackerPageName)) ? "UNKNOWN" : trackerPageName;
    }

    public void setTrackerPageName(String trackerPageName) {
        this.trackerPageName = trackerPageName;
    }

    public void setLabelMap(Map<String, Pair<String, String>> labelMap) {
        if (labelMap != null) {
            this.labelMap = labelMap;
        }
    }

    @Override
    public int getLayoutId(int viewType) {
        // Unknown view types fall back to the card layout.
        if (viewType == TYPE_TITLE) {
            return LayoutRes2.item_layout;
        } else if (viewType == TYPE_FOOTER) {
            return LayoutRes2.spacer_layout;
        } else {
            return LayoutRes2.item_layout;
        }
    }

    static final int TYPE_TITLE = 1;
    static final int TYPE_FOOTER = 2;
}
