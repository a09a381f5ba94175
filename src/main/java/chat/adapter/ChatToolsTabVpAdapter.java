/*
 * Binds a pager of chat tool panels, one page per VpPanelData item. The item's type string picks a
 * view type from 0 to 4 in getItemViewType. getLayoutId turns that number into a layout, and
 * convert uses the same number to choose a bind method. Each bind method finds the panel view and
 * hands it the item, the shared suggestions and the listener. Set the listener and suggestions
 * before pages are bound, since each bind reads the fields at that moment.
 */
package chat.adapter;

import app.resources.ResourceIds;
import app.resources.StringRes;

import chat.ChatPanelListener;
import chat.model.SuggestData;
import chat.model.VpPanelData;
import chat.panel.ChatAnalyzerTypeTabPanel;
import chat.panel.ChatButtonsTypeTabPanel;
import chat.panel.ChatInputTypeTabPanel;
import chat.panel.ChatMoreTypeTabPanel;
import chat.panel.ChatTopicTypeTabPanel;

import com.velsatro.QuickAdapter;

import java.util.List;

public class ChatToolsTabVpAdapter extends QuickAdapter<VpPanelData> {
    /**
     * Passed to each panel when it is bound, so a later setListener reaches only pages bound after
     * that call.
     */
    public ChatPanelListener listener;
    public List<SuggestData> suggestions;

    public ChatToolsTabVpAdapter() {}

    @Override
    public void convert(VH holder, VpPanelData data, int position) {
        // Opts each page out of recycling, so its panel view is not handed to a page of another
        // type.
        holder.setIsRecyclable(false);
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindInput(holder, data, position);
        } else if (viewType == 1) {
            bindButtons(holder, data, position);
        } else if (viewType == 2) {
            bindTopic(holder, data, position);
        } else if (viewType == 3) {
            bindMore(holder, data, position);
        } else if (viewType == 4) {
            bindAnalyzer(holder, data, position);
        }
    }

    public final void bindAnalyzer(VH holder, VpPanelData data, int position) {
        ChatAnalyzerTypeTabPanel chatAnalyzerTypeTabPanel = (ChatAnalyzerTypeTabPanel) holder.findView(ResourceIds.analyzerPanel);
        chatAnalyzerTypeTabPanel.bind(data, suggestions, listener);
    }

    public final void bindButtons(VH holder, VpPanelData data, int position) {
        ChatButtonsTypeTabPanel chatButtonsTypeTabPanel = (ChatButtonsTypeTabPanel) holder.findView(ResourceIds.buttonsPanel);
        chatButtonsTypeTabPanel.bind(data, suggestions, listener);
    }

    /**
     * The input panel gets the page position instead of the suggestion list.
     */
    public final void bindInput(VH holder, VpPanelData data, int position) {
        ChatInputTypeTabPanel chatInputTypeTabPanel = (ChatInputTypeTabPanel) holder.findView(ResourceIds.inputPanel);
        chatInputTypeTabPanel.bind(position, data, listener);
    }

    /**
     * The more panel uses only the listener; the item data and position are not passed on.
     */
    public final void bindMore(VH holder, VpPanelData data, int position) {
        ChatMoreTypeTabPanel chatMoreTypeTabPanel = (ChatMoreTypeTabPanel) holder.findView(ResourceIds.morePanel);
        chatMoreTypeTabPanel.setButtonListener(listener);
    }

    public final void bindTopic(VH holder, VpPanelData data, int position) {
        ChatTopicTypeTabPanel chatTopicTypeTabPanel = (ChatTopicTypeTabPanel) holder.findView(ResourceIds.topicPanel);
        chatTopicTypeTabPanel.bindPanel(data, suggestions, listener);
    }

    public void setListener(ChatPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Maps the item's type string to a view type: input 0, buttons 1, topic 2, more 3, analyzer 4.
     * An unknown string such as "chart" falls through to 0 and is shown as an input page.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItemData(position).getType().equals("input")) {
            return 0;
        } else if (getItemData(position).getType().equals("buttons")) {
            return 1;
        } else if (getItemData(position).getType().equals("topic")) {
            return 2;
        } else if (getItemData(position).getType().equals("more")) {
            return 3;
        } else if (getItemData(position).getType().equals("analyzer")) {
            return 4;
        }
        return 0;
    }

    /**
     * Must stay in step with getItemViewType and convert: view type 2 yields the topic layout,
     * whose panel bindTopic then looks up. Any other number gets the input layout.
     */
    @Override
    public int getLayoutId(int viewType) {
        if (viewType == 0) {
            return StringRes.inputTabPanel;
        } else if (viewType == 1) {
            return StringRes.buttonsTabPanel;
        } else if (viewType == 2) {
            return StringRes.topicTabPanel;
        } else if (viewType == 3) {
            return StringRes.moreTabPanel;
        } else if (viewType == 4) {
            return StringRes.analyzerTabPanel;
        }
        return StringRes.inputTabPanel;
    }

    public void setSuggestions(List<SuggestData> suggestions) {
        this.suggestions = suggestions;
    }
}
