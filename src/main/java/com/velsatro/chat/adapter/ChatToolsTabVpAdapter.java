/*
 * Backs a swipeable pager of tool panels, one per VpPanelData, choosing the panel kind from the
 * item's type string. getItemViewType turns the type into a number, and getLayoutId maps the same
 * numbers to panel layouts. convert then calls the bind method for that number, which finds the
 * panel view in the holder and hands it the item along with the shared suggestions and
 * buttonListener. Each panel receives those fields as they stand at bind time, so later calls to
 * the setters reach a panel only when it is bound again.
 */
package com.velsatro.chat.adapter;

import com.velsatro.base.QuickAdapter;
import com.velsatro.chat.ButtonClickListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.VpPanelData;
import com.velsatro.chat.panel.ChatAnalyzerTypeTabPanel;
import com.velsatro.chat.panel.ChatButtonsTypeTabPanel;
import com.velsatro.chat.panel.ChatInputTypeTabPanel;
import com.velsatro.chat.panel.ChatMoreTypeTabPanel;
import com.velsatro.chat.panel.ChatTopicTypeTabPanel;

import java.util.List;

/**
 * tab滑动的adapter
 */
public class ChatToolsTabVpAdapter extends QuickAdapter<VpPanelData> {

    public List<SuggestData> suggestions;
    public ButtonClickListener buttonListener;

    public void setSuggestions(List<SuggestData> suggestions) {
        this.suggestions = suggestions;
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Types map as input 0, buttons 1, topic 2, more 3 and analyzer 4; any other string falls
        // back to 0 and so gets the input panel.
        if (getItemData(position).getType().equals("input")) {
            return 0;
        } else if (getItemData(position).getType().equals("buttons")) {
            return 1;
        } else if (getItemData(position).getType().equals("topic")) {
            return 2;
        }  else if (getItemData(position).getType().equals("more")) {
            return 3;
        } else if (getItemData(position).getType().equals("analyzer")) {
            return 4;
        }
        return 0;
    }

    @Override
    public int getLayoutId(int position) {
        // The numbers follow the view types above, and any other value takes the input layout.
        if (position == 0) {
            return LayoutRes2.vpInputLayout;
        } else if (position == 1) {
            return LayoutRes2.vpButtonsLayout;
        } else if (position == 2) {
            return LayoutRes2.vpTopicLayout;
        } else if (position == 3) {
            return LayoutRes2.vpMoreLayout;
        } else if (position == 4) {
            return LayoutRes2.vpAnalyzerLayout;
        }
        return LayoutRes2.vpInputLayout;
    }

    @Override
    public void convert(VH holder, VpPanelData item, int position) {
        // Panel holders are kept out of recycling, so a panel view is not reused for another page.
        holder.setIsRecyclable(false);
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            bindInputPanel(holder, item, position);
        } else if (viewType == 1) {
            bindButtonsPanel(holder, item, position);
        } else if (viewType == 2) {
            bindTopicPanel(holder, item, position);
        } else if (viewType == 3) {
            bindMorePanel(holder, item, position);
        } else if (viewType == 4) {
            bindAnalyzerPanel(holder, item, position);
        }
    }

    /**
     * The analyzer, buttons and topic panels each receive the item, the suggestions list and the
     * listener.
     */
    public final void bindAnalyzerPanel(VH holder, VpPanelData item, int position) {
        ((ChatAnalyzerTypeTabPanel) holder.getView(ResourceIds.analyzerPanel)).bind(item,
                this.suggestions, this.buttonListener);
    }
    /**
     * The input panel is the only one told its position.
     */
    public final void bindInputPanel(VH holder, VpPanelData item, int position) {
        ((ChatInputTypeTabPanel) holder.getView(ResourceIds.inputPanel)).bind(position, item, buttonListener);
    }

    public final void bindButtonsPanel(VH holder, VpPanelData item, int position) {
        ((ChatButtonsTypeTabPanel) holder.getView(ResourceIds.buttonsPanel)).bind(item, this.suggestions, buttonListener);
    }

    public final void bindTopicPanel(VH holder, VpPanelData item, int position) {
        ((ChatTopicTypeTabPanel) holder.getView(ResourceIds.topicPanel)).bind(item,
                this.suggestions, this.buttonListener);
    }

    /**
     * The more panel receives only the listener; the item is not passed on.
     */
    public final void bindMorePanel(VH holder, VpPanelData item, int position) {
        ((ChatMoreTypeTabPanel) holder.getView(ResourceIds.morePanel)).setButtonListener(buttonListener);
    }
}
