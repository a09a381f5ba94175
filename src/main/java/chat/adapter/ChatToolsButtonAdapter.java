/*
 * Binds a list of tool buttons that all share one enabled or disabled look, chosen by selectMode.
 * Taps go through the shared rate limiter first, which shows a toast when it refuses. A tap
 * reaches the panel listener's onButtonClick only while selectMode is on and a listener is set.
 */
package chat.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import res.R;

import app.suggest.RequestLimiter;

import chat.model.ButtonsData;
import chat.ChatPanelListener;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.ToastUtils;

public class ChatToolsButtonAdapter extends QuickAdapter<ButtonsData> {

    public ChatPanelListener listener;

    /**
     * Read only while binding, so after setSelectMode the list must be rebound before the colors
     * change.
     */
    public boolean selectMode; // 是否为启用状态

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_chat_tools_button;
    }

    @Override
    public void convert(VH holder, final ButtonsData data, int position) {
        RelativeLayout mUtteranceToolsContainer = holder.findView(R.id.utteranceToolsContainer);
        TextView utteranceTools = holder.findView(R.id.utteranceTools);
        // A null or empty name shows as blank text.
        utteranceTools.setText(TextUtils.isEmpty(data.getName()) ? "" : data.getName());
        ImageView utteranceToolsStatus = holder.findView(R.id.utteranceToolsStatus);
        // This adapter never shows the status icon.
        utteranceToolsStatus.setVisibility(View.GONE);

        if (this.selectMode){
            mUtteranceToolsContainer.setBackgroundResource(R.drawable.shape_chat_tools_button);
            utteranceTools.setTextColor(Color.parseColor("#FFFFFF"));
        }else{
            mUtteranceToolsContainer.setBackgroundResource(R.drawable.shape_chat_tools_button_gray);
            utteranceTools.setTextColor(Color.parseColor("#AAAAAA"));
        }

        mUtteranceToolsContainer.setOnClickListener(v -> onItemClick(utteranceTools,data, v));
    }

    private void onItemClick(TextView utteranceTools ,final ButtonsData data, View v) {
        // The limiter is checked before the mode, so taps on disabled buttons can also raise the
        // toast.
        if (!RequestLimiter.allowRequest()) {
            ToastUtils.showText(utteranceTools.getContext(), "请勿提交过快");
            return;
        }
        if (listener != null && selectMode) {
            listener.onButtonClick(data.getName(), data.getType());
        }
    }

    public boolean isSelectMode() {
        return this.selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setListener(ChatPanelListener listener) {
        this.listener = listener;
    }
}
