/*
 * Binds a row of tabs whose look follows each item's isSelect flag: green text on the selected
 * background, or white text on the plain one. A tap only reports the row position to
 * OnTabSelectListener. The adapter never changes the flags itself, so whoever handles the tap must
 * update them and rebind.
 */
package chat.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import res.R;

import chat.model.ShowTabsData;

import com.velsatro.QuickAdapter;

public class ChatToolsTabAdapter extends QuickAdapter<ShowTabsData> {

    public OnTabSelectListener listener;

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_chat_tools_tab;
    }

    @Override
    public void convert(VH holder, final ShowTabsData data, int position) {
        TextView utteranceToolsTab = holder.findView(R.id.utteranceToolsTab);
        // A null or empty tab name shows as blank.
        utteranceToolsTab.setText(TextUtils.isEmpty(data.getTabName()) ? "" : data.getTabName());

        if (data.isSelect()) {
            utteranceToolsTab.setTextColor(Color.parseColor("#27C393"));
            utteranceToolsTab.setBackgroundResource(R.drawable.shape_chat_tools_tab_select_status);
        } else {
            utteranceToolsTab.setTextColor(Color.parseColor("#FFFFFF"));
            utteranceToolsTab.setBackgroundResource(R.drawable.shape_chat_tools_tab_status);
        }

        // The position is captured at bind time, so it stays correct only while the list is
        // unchanged since that bind.
        holder.itemView.setOnClickListener(v -> onTabClick(position, v));
    }

    private void onTabClick(int position, View v) {
        if (listener != null) {
            listener.onTabSelected(position);
        }
    }

    public interface OnTabSelectListener {
        void onTabSelected(int position);
    }

    public void setListener(ChatToolsTabAdapter.OnTabSelectListener listener) {
        this.listener = listener;
    }
}
