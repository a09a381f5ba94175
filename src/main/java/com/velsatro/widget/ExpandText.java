package com.velsatro.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.util.DeviceUtils;

/**
 * A text that shows its first lines only, ending in "展开"; a tap shows it all (ending in "收起")
 * and a second tap folds it again. The cut is measured for the width given by setShowWidth.
 */
public class ExpandText extends AppCompatTextView {
    public static final int FOLDED_LINES = 3;

    public String content = "";
    public int showWidth;
    public boolean expanded;

    public ExpandText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            expanded = !expanded;
            render();
        });
    }

    public static int getScreenWidth(Context context) {
        return DeviceUtils.getScreenWidth(context);
    }

    public static int dp2px(Context context, float dp) {
        return DeviceUtils.dp2px(context, dp);
    }

    public void setShowWidth(int width) {
        showWidth = width;
        render();
    }

    public void setContent(String text) {
        content = text == null ? "" : text;
        expanded = false;
        render();
    }

    public void render() {
        int width = showWidth > 0 ? showWidth : getScreenWidth(getContext());
        Layout layout = StaticLayout.Builder.obtain(content, 0, content.length(), getPaint(), width).build();
        if (layout.getLineCount() <= FOLDED_LINES) {
            setText(content);
        } else if (expanded) {
            setText(content + " 收起");
        } else {
            // Leaves room on the last shown line for the ellipsis and the word.
            int end = Math.max(0, layout.getLineEnd(FOLDED_LINES - 1) - 4);
            setText(content.substring(0, end) + "… 展开");
        }
    }
}
