/*
 * Renders a list of ButtonsData entries as text-only buttons whose look and clickability depend on
 * one adapter-wide selected flag rather than on each item. convert fills in the name, hides the
 * icon, picks the background and colour from selected, and wires a click that goes through
 * handleClick. handleClick first asks ChatSessionManager.allowClick(). If it refuses, a toast is
 * shown; otherwise the name and type reach buttonListener, but only while selected is true.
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

/**
 * 按钮类型的分类
 */
public class ChatToolsButtonAdapter extends QuickAdapter<ButtonsData> {

    /**
     * Shared by every row and read only inside convert, so after setSelected the colours change
     * only for rows that are bound again.
     */
    public boolean selected = false;
    public ButtonClickListener buttonListener;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.buttonListener = listener;
    }

    @Override
    public int getLayoutId(int position){
        return LayoutRes2.buttonItemLayout;
    }

    @Override
    public void convert(VH holder, ButtonsData item, int position) {
        RelativeLayout layout = holder.getView(ResourceIds.buttonContainer);
        TextView text = holder.getView(ResourceIds.buttonText);
        // A null or empty name is shown as an empty string.
        String cardName = (TextUtils.isEmpty(item.getName())) ? "" : item.getName();
        text.setText(cardName);
        // not use icon
        ImageView icon = holder.getView(ResourceIds.buttonIcon);
        icon.setVisibility(View.GONE);

        if (selected) {
            layout.setBackgroundResource(DrawableRes2.buttonNormalBg);
            text.setTextColor(Color.parseColor("#FFFFFF"));
        } else {
            layout.setBackgroundResource(DrawableRes2.buttonUsedBg);
            text.setTextColor(Color.parseColor("#AAAAAA"));
        }

        layout.setOnClickListener(v -> {
            handleClick(text, item, v);
        });
    }

    private void handleClick(TextView text, ButtonsData item, View view) {
        if (ChatSessionManager.allowClick()) {
            // An unselected adapter ignores the click without any message, but the throttle toast
            // can still appear because the allowClick check comes first.
            if (buttonListener != null && selected) {
                buttonListener.onButtonClick(item.getName(), item.getType());
            }
        } else {
            ToastUtils.show(text.getContext(), "请勿提交过快");
        }
    }
}
