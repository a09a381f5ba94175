/*
 * Shows ButtonsData entries as one-shot buttons: each item's used flag picks a green used style or
 * the normal style. A click on an unused item marks it used, refreshes that row and then passes
 * its name and type to listener. Clicks pass through ChatSessionManager.allowClick() first, and a
 * refusal shows a toast instead. The listener field is public and has no setter here, so it is
 * assigned directly.
 */
package com.velsatro.chat.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsatro.base.QuickAdapter;
import com.velsatro.base.widget.ToastUtils;
import com.velsatro.chat.ButtonClickListener;
import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.model.ButtonsData;

import session.ChatSessionManager;

public class ChatToolsButtonEditAdapter extends QuickAdapter<ButtonsData> {

    public ButtonClickListener listener;

    @Override
    public int getLayoutId(int position) {
        return LayoutRes2.buttonItemLayout;
    }

    @Override
    public void convert(VH holder, ButtonsData item, int position) {
        RelativeLayout layout = holder.getView(ResourceIds.buttonContainer);
        TextView text = holder.getView(ResourceIds.buttonText);
        String cardName = (TextUtils.isEmpty(item.getName())) ? "" : item.getName();
        text.setText(cardName);
        // not use icon
        ImageView icon = holder.getView(ResourceIds.buttonIcon);
        icon.setVisibility(View.GONE);

        if (item.isUsed()) {
            layout.setBackgroundResource(DrawableRes2.buttonUsedGreenBg);
            text.setTextColor(Color.parseColor("#27C393"));
        } else {
            layout.setBackgroundResource(DrawableRes2.buttonNormalBg);
            text.setTextColor(Color.parseColor("#FFFFFF"));
        }

        layout.setOnClickListener(v -> {
            handleClick(text, item, position, v);
        });
    }

    private void handleClick(TextView text, ButtonsData item, int position, View view) {
        if (ChatSessionManager.allowClick()) {
            // A used item ignores further clicks, so each item reaches the listener at most once;
            // without a listener the item stays unused.
            if (listener != null && !item.isUsed()) {
                // The flag is set before notifyItemChanged so the rebound row already draws the
                // green used style.
                item.setUsed(true);
                notifyItemChanged(position);
                listener.onButtonClick(item.getName(), item.getType());
            }
        } else {
            ToastUtils.show(text.getContext(), "请勿提交过快");
        }
    }
}
