/*
 * Binds a pager whose only page kind is the provided-by-AI panel: every item maps to view type 0
 * and its layout, and convert passes the adapter's listener to that panel.
 */
package chat.adapter;

import app.resources.ResourceIds;
import app.resources.StringRes;

import chat.ChatPanelListener;
import chat.panel.ChatProvidedByAiPanel;

import com.velsatro.QuickAdapter;

public class ChatToolsVpAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    public ChatPanelListener listener;

    public ChatToolsVpAdapter() {}

    @Override
    public void convert(VH holder, ListItemModel model, int position) {
        holder.setIsRecyclable(false);
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindProvidedByAi(holder, model, position);
        }
    }

    /**
     * Both branches return 0, so the key check does not change the result; a new page kind needs
     * its own number here, in getLayoutId and in convert.
     */
    @Override
    public int getItemViewType(int position) {
        String key = getItemData(position).getKey();
        if (key.equals("key_type_provided_by_ai")) {
            return 0;
        }
        return 0;
    }

    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 0) {
            return StringRes.providedByAiPanel;
        }
        return StringRes.providedByAiPanel;
    }

    public void setListener(ChatPanelListener listener) {
        this.listener = listener;
    }

    public final void bindProvidedByAi(VH holder, ListItemModel model, int position) {
        ChatProvidedByAiPanel providedByAiPanel = (ChatProvidedByAiPanel) holder.findView(ResourceIds.providedByAiPanel);
        providedByAiPanel.setToolsListener(listener);
    }
}
