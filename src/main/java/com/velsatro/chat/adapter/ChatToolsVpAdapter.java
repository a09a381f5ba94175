/*
 * Feeds a pager whose pages are all the AI-provided tool panel, passing toolsListener into each
 * panel when it is bound.
 */
package com.velsatro.chat.adapter;

import com.velsatro.base.QuickAdapter;
import com.velsatro.chat.ButtonClickListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.panel.ChatProvidedByAiPanel;

/**
 * vp的adapter
 */
public class ChatToolsVpAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {

    public ButtonClickListener toolsListener;

    public void setToolsListener(ButtonClickListener listener) {
        this.toolsListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Both branches return 0, so every item takes view type 0 and the AI panel, whatever its
        // key.
        if (getItemData(position).getKey().equals("key_type_provided_by_ai")) {
            return 0;
        }
        return 0;
    }

    @Override
    public int getLayoutId(int position) {
        // Likewise, every position maps to the same AI panel layout.
        if (position == 0) {
            return LayoutRes2.vpAiLayout;
        }
        return LayoutRes2.vpAiLayout;
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        // The holder is kept out of recycling, and the panel receives toolsListener as it stands
        // at bind time.
        holder.setIsRecyclable(false);
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindProvidedByAiPanel(holder, item, position);
        }
    }

    public final void bindProvidedByAiPanel(VH holder, ListItemModel item, int position) {
        ((ChatProvidedByAiPanel) holder.getView(ResourceIds.providedByAiPanel)).setToolsListener(toolsListener);
    }
}
