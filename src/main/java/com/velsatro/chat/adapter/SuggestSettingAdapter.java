/*
 * Draws a group's setting buttons in a checked or unchecked style and toggles them on tap,
 * reporting each change with the setting's text and new state. When multiSelect is false, its
 * default, checking a new item first asks ChatSuggestService how many settings are already
 * selected. At three or more it refuses and calls onLimitReached instead. Unchecking a checked
 * item is never blocked by the cap.
 */
package com.velsatro.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velsatro.base.QuickAdapter;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import session.ChatSuggestService;

/**
 * 配置项按钮，非多选时最多选中3个
 */
public class SuggestSettingAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    public boolean multiSelect;

    public SettingClickListener listener;

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setListener(SettingClickListener listener) {
        this.listener = listener;
    }

    public interface SettingClickListener {
        void onSettingChanged(String settingName, boolean on);
        default void onLimitReached() {}
    }

    @Override
    public int getLayoutId(int position) {
        return LayoutRes2.settingItemLayout;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        TextView setting = holder.getView(ResourceIds.settingText);
        setting.setText(item.getText());

        if (item.isChecked()) {
            setting.setTextColor(Color.parseColor("#27C393"));
            setting.setBackgroundResource(DrawableRes2.settingSelectedBg);
        } else {
            setting.setTextColor(Color.parseColor("#CCCCCC"));
            setting.setBackgroundResource(DrawableRes2.settingNormalBg);
        }

        holder.itemView.setOnClickListener(v -> handleClick(item, position, holder, v));
    }

    private void handleClick(ListItemModel item, int position, VH holder, View view) {
        // Without a listener nothing toggles, which also keeps toggleItem from calling a null
        // listener.
        if (listener != null) {
            if (multiSelect) {
                toggleItem(item, position);
            } else {
                if (item.isChecked()) {
                    // 若点过，直接取消
                    toggleItem(item, position);
                } else {
                    // The count comes from the stored selected settings, not from this list. For
                    // example, three stored selections block a fourth here even if none are
                    // checked in this group.
                    if (countSelected(holder.itemView.getContext()) >= 3) {
                        // 已选数量达到上限，通知外部
                        listener.onLimitReached();
                    } else {
                        // 未达上限，可以选中
                        toggleItem(item, position);
                    }
                }
            }
        }
    }

    public final void toggleItem(ListItemModel item, int position) {
        // Flip, redraw, then report, so the listener sees the new checked state.
        item.setChecked(!item.isChecked());
        notifyItemChanged(position);
        listener.onSettingChanged(item.getText(), item.isChecked());
    }

    public final int countSelected(Context context) {
        ChatSuggestService suggestService = new ChatSuggestService(context);
        // A null selected list counts as zero, so the cap cannot be reached.
        if (suggestService.getSelectedSettings() == null) {
            return 0;
        }
        return suggestService.getSelectedSettings().size();
    }


}
