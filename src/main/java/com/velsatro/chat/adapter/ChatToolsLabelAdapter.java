/*
 * Presents ButtonsData entries as label buttons that can each be picked once, with the icon shown
 * as the mark of a used label. convert styles each row from its used flag. A click is first
 * checked with ChatSessionManager.allowClick(); if allowed, an unused item with a listener is set
 * used, its row is refreshed and its name and type are reported. A throttled click only shows a
 * toast.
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

public class ChatToolsLabelAdapter extends QuickAdapter<ButtonsData> {

    public ButtonClickListener listener;

    public void setListener(ButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId(int position) {
        return LayoutRes2.buttonItemLayout;
    }

    @Override
    public void convert(VH holder, ButtonsData item, int position) {
        RelativeLayout layout = holder.getView(ResourceIds.buttonContainer);
        TextView text = holder.getView(ResourceIds.buttonText);
        // Null or empty names are shown as an empty string.
        String cardName = (TextUtils.isEmpty(item.getName())) ? "" : item.getName();
        text.setText(cardName);
        ImageView icon = holder.getView(ResourceIds.buttonIcon);

        // 使用icon作为标识，点过后显示
        if(item.isUsed()) {
            icon.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(DrawableRes2.buttonUsedBg);
            text.setTextColor(Color.parseColor("#AAAAAA"));
        } else {
            icon.setVisibility(View.GONE);
            layout.setBackgroundResource(DrawableRes2.buttonNormalBg);
            text.setTextColor(Color.parseColor("#FFFFFF"));
        }

        layout.setOnClickListener(v -> {
            handleClick(text, item, position, v);
        });
    }

    private void handleClick(TextView text, ButtonsData item, int position, View view) {
        if (ChatSessionManager.allowClick()) {
            // A used item or a missing listener leaves the click without effect; for example, a
            // second tap on the same label does nothing.
            if (listener != null && !item.isUsed()) {
                // Marking the item before notifyItemChanged lets the rebind show the icon and grey
                // style right away.
                item.setUsed(true);
                notifyItemChanged(position);
                listener.onButtonClick(item.getName(), item.getType());
            }
        } else {
            ToastUtils.show(text.getContext(), "请勿提交过快");
        }
    }
}
