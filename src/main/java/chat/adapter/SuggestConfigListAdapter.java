/*
 * Shows suggestion settings as groups. Each row sets the group name and fills a nested flexbox
 * list with a new SuggestSettingAdapter over that group's buttons. Item events from the nested
 * adapter are forwarded to the GroupListener with the group's name added, so one listener can tell
 * which group an item belongs to.
 */
package chat.adapter;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.StringRes;
import app.util.DeviceUtils;

import chat.model.SuggestConfigListData;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.velsatro.GridLayoutItemRBDecoration;
import com.velsatro.QuickAdapter;

public class SuggestConfigListAdapter extends QuickAdapter<SuggestConfigListData> {

    /**
     * Read when an event fires, not when a row is bound, so setting it after binding still takes
     * effect.
     */
    public GroupListener listener;

    public SuggestConfigListAdapter() {}

    @Override
    public void convert(VH holder, SuggestConfigListData data, int position) {
        TextView groupNameText = (TextView) holder.findView(ResourceIds.groupNameText);
        RecyclerView settingRecycler = (RecyclerView) holder.findView(ResourceIds.settingRecycler);
        groupNameText.setText(data.getConfigGroupName());

        // A new layout manager and inner adapter are made on every bind.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(settingRecycler.getContext());
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        settingRecycler.setLayoutManager(layoutManager);
        // Adds an 8dp gap on the right and bottom of each button. A reused row keeps its
        // existing decoration, so it is added only once.
        if (settingRecycler.getItemDecorationCount() == 0) {
            settingRecycler.addItemDecoration(new GridLayoutItemRBDecoration(DeviceUtils.dpToPx(settingRecycler.getContext(), 8.0F), DeviceUtils.dpToPx(settingRecycler.getContext(), 8.0F)));
        }
        SuggestSettingAdapter suggestSettingAdapter = new SuggestSettingAdapter();
        // The callback captures this row's data, so a change to item "A" in group "G" reaches the
        // outer listener as ("G", "A", isAdd). With no outer listener set, events are dropped.
        suggestSettingAdapter.setListener(new SuggestSettingAdapter.ItemListener() {
            @Override
            public void onItemChanged(String itemName, boolean isAdd) {
                if (listener != null) {
                    listener.onItemChanged(data.getConfigGroupName(), itemName, isAdd);
                }
            }

            @Override
            public void onLimitReached() {
                if (listener != null) {
                    listener.onLimitReached();
                }
            }
        });

        suggestSettingAdapter.setData(data.getConfigButtons());
        settingRecycler.setAdapter(suggestSettingAdapter);
    }

    @Override
    public int getLayoutId(int viewType) {
        return StringRes.suggestConfigListItem;
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    /**
     * Receives item toggles tagged with their group; onLimitReached is optional and does nothing
     * unless overridden.
     */
    public interface GroupListener {
        void onItemChanged(String groupName, String itemName, boolean isAdd);
        default void onLimitReached() {}
    }
}
