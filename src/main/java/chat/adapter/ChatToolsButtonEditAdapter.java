/*
 * Binds tool buttons that can each be pressed once: a used button gets the green used style and an
 * unused one the normal white style. A tap that passes the rate limiter marks an unused button as
 * used, rebinds that row and reports its name and type to onButtonClick.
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

public class ChatToolsButtonEditAdapter extends QuickAdapter<ButtonsData> {

    /**
     * This class has no setter, so callers assign the public field directly; while it is null,
     * taps do nothing, not even mark the button used.
     */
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
        utteranceToolsStatus.setVisibility(View.GONE);

        if (data.isUsed()) {
            mUtteranceToolsContainer.setBackgroundResource(R.drawable.shape_chat_tools_button_used);
            utteranceTools.setTextColor(Color.parseColor("#27C393"));
        } else {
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
        if (listener != null && !data.isUsed()) {
            // Marking before notifying makes the rebind pick the used style, and the isUsed check
            // then ignores later taps.
            data.setUsed(true);
            // This is the position captured at bind time, so it must still match the row when the
            // tap arrives.
            notifyItemChanged(position);
            listener.onButtonClick(data.getName(), data.getType());
        }
    }

}
