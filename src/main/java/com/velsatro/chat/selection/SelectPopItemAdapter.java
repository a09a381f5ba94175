/*
 * Shows SelectPopItem entries as list rows with a title and subtitle, and passes a tapped row's
 * value to the listener.
 */
package com.velsatro.chat.selection;

import android.content.Context;
import android.view.View;

import com.velsatro.base.QuickAdapter;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import selectpop.SelectPopItem;
import selectpop.SelectPopItemListener;

public class SelectPopItemAdapter extends QuickAdapter<SelectPopItem> {
    public Context context;
    public SelectPopItemListener clickListener;

    public SelectPopItemAdapter(Context context, SelectPopItemListener listener) {
        super();
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int getLayoutId(int type) {
        // The view type is ignored, so every row uses the same layout.
        return LayoutRes2.selectPopItem;
    }

    @Override
    public void convert(VH holder, SelectPopItem data, int position) {
        holder.setText(ResourceIds.title, data.getTitle());
        holder.setSubText(ResourceIds.subtitle, data.getSubtitle());
        // Each bind sets a new listener that captures this row's data, so a recycled view reports
        // its current item, not one it showed earlier.
        holder.itemView.setOnClickListener((v) -> { handleItemClick(data, v); });
    }

    private void handleItemClick(SelectPopItem data, View v) {
        // With no listener set, taps do nothing instead of failing.
        if (clickListener != null) {
            clickListener.onItemSelected(data.getValue());
        }
    }
}
