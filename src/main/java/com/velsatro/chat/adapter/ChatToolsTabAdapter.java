/*
 * Draws ShowTabsData tabs as text, highlighting the item whose isSelect is true, and passes a
 * tapped position to TabSelectListener. The adapter never changes isSelect itself, so the
 * highlight moves only after the caller updates the data and the rows are bound again.
 */
package com.velsatro.chat.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velsatro.base.QuickAdapter;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.model.ShowTabsData;

/**
 * tab列表，选中项高亮
 */
public class ChatToolsTabAdapter extends QuickAdapter<ShowTabsData> {

    public TabSelectListener listener;

    public void setListener(TabSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId(int position){
        return LayoutRes2.tabItemLayout;
    }

    @Override
    public void convert(VH holder, ShowTabsData item, int position) {
        TextView textView = holder.getView(ResourceIds.tabText);
        // A null or empty tab name becomes an empty string.
        String tabName = TextUtils.isEmpty(item.getTabName()) ? "" : item.getTabName();
        textView.setText(tabName);

        if (item.isSelect()) {
            textView.setTextColor(Color.parseColor("#27C393"));
            textView.setBackgroundResource(DrawableRes2.tabSelectedBg);
        } else {
            textView.setTextColor(Color.parseColor("#FFFFFF"));
            textView.setBackgroundResource(DrawableRes2.tabNormalBg);
        }

        holder.itemView.setOnClickListener(v -> {
            onItemClicked(position, v);
        });
    }

    /**
     * With no listener set, taps do nothing; the position is the one captured when the row was
     * bound.
     */
    private void onItemClicked(int position, View view) {
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    public interface TabSelectListener {
        void onTabSelected(int position);
    }
}
