/*
 * Shows selectable suggestion buttons and toggles them on click. A click flips the item's checked
 * flag, redraws that position and reports the new state to the ItemListener. When multiSelect is
 * false, as it starts, an item can be newly checked only while ChatSuggestManager's default config
 * list holds fewer than 3 entries; otherwise onLimitReached fires instead.
 */
package chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.resources.DrawableRes2;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.suggest.ChatSuggestManager;

import com.velsatro.QuickAdapter;

public class SuggestSettingAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    public ItemListener listener;
    public boolean multiSelect;

    public SuggestSettingAdapter() {
    }

    @Override
    public void convert(VH holder, QuickAdapter.ListItemModel data, int position) {
        TextView settingItemText = (TextView) holder.findView(ResourceIds.settingItemText);
        settingItemText.setText(data.getText());
        if (data.isChecked()) {
            settingItemText.setTextColor(Color.parseColor("#27C393"));
            settingItemText.setBackgroundResource(DrawableRes2.suggestCheckedBg);
        } else {
            settingItemText.setTextColor(Color.parseColor("#CCCCCC"));
            settingItemText.setBackgroundResource(DrawableRes2.suggestUncheckedBg);
        }
        // The click handler keeps the position from this bind.
        holder.itemView.setOnClickListener(v -> onItemClick(data, position, holder, v));
    }

    private void onItemClick(QuickAdapter.ListItemModel data, int position, VH holder, View v) {
        // Without a listener, clicks change nothing, including the checked state.
        if (listener == null) return;
        if (multiSelect) {
            toggleItem(data, position);
        } else {
            if (data.isChecked()) {
                toggleItem(data, position);
            } else if (countSelected(holder.itemView.getContext()) < 3) {
                toggleItem(data, position);
            } else {
                listener.onLimitReached();
            }
        }
    }

    /**
     * Builds a new ChatSuggestManager per call and returns the size of its default config list, or
     * 0 when that list is null.
     */
    public final int countSelected(Context context) {
        ChatSuggestManager manager = new ChatSuggestManager(context);
        int count = 0;
        if (manager.getDefaultConfigList() != null) {
            count = manager.getDefaultConfigList().size();
        }
        return count;
    }

    public final void toggleItem(QuickAdapter.ListItemModel data, int position) {
        data.setChecked(!data.isChecked());
        notifyItemChanged(position);
        listener.onItemChanged(data.getText(), data.isChecked());
    }

    @Override
    public int getLayoutId(int viewType) {
        return StringRes.suggestSettingItem;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    public interface ItemListener {
        void onItemChanged(String itemName, boolean isAdd);
        default void onLimitReached() {}
    }
}
