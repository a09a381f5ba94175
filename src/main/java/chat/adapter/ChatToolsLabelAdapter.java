/*
 * Binds label buttons that can each be chosen once, like ChatToolsButtonEditAdapter, but a used
 * label turns gray and shows the status icon. Taps pass the rate limiter first. Then an unused
 * label is marked used, its row rebound and its name and type sent to onButtonClick.
 */
package chat.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import res.R;

import chat.model.ButtonsData;
import chat.ChatPanelListener;

import com.velsatro.QuickAdapter;
import com.velsatro.widget.ToastUtils;

import app.suggest.RequestLimiter;

public class ChatToolsLabelAdapter extends QuickAdapter<ButtonsData> {

    public ChatPanelListener listener;

    @Override
    public int getLayoutId(int type) {
        return R.layout.item_chat_tools_button;
    }

    @Override
    public void convert(VH holder, final ButtonsData data, int position) {
        RelativeLayout mUtteranceToolsContainer = holder.findView(R.id.utteranceToolsContainer);
        TextView utteranceTools = holder.findView(R.id.utteranceTools);
        utteranceTools.setText(TextUtils.isEmpty(data.getName()) ? "" : data.getName());
        ImageView utteranceToolsStatus = holder.findView(R.id.utteranceToolsStatus);

        // Visibility is set in both branches because a reused row view may still show the previous
        // item's state.
        if (data.isUsed()) {
            utteranceToolsStatus.setVisibility(View.VISIBLE);
            mUtteranceToolsContainer.setBackgroundResource(R.drawable.shape_chat_tools_button_gray);
            utteranceTools.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            utteranceToolsStatus.setVisibility(View.GONE);
            mUtteranceToolsContainer.setBackgroundResource(R.drawable.shape_chat_tools_button);
            utteranceTools.setTextColor(Color.parseColor("#FFFFFF"));
        }

        mUtteranceToolsContainer.setOnClickListener(v -> onItemClick(utteranceTools,data, position, v));
    }

    private void onItemClick(TextView utteranceTools ,final ButtonsData data, int position, View v) {
        if (!RequestLimiter.allowRequest()) {
            ToastUtils.showText(utteranceTools.getContext(), "请勿提交过快");
            return;
        }
        // A used label or a null listener turns the tap into a no-op after the limiter check; the
        // flag is set before the rebind so the gray style appears at once.
        if (listener != null && !data.isUsed()) {
            data.setUsed(true);
            notifyItemChanged(position);
            listener.onButtonClick(data.getName(), data.getType());
        }
    }

    public void setListener(ChatPanelListener listener) {
        this.listener = listener;
    }
}
