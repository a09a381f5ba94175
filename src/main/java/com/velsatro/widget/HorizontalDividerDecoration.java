/*
 * Draws a thin horizontal line between the visible rows of a RecyclerView and reserves room for
 * it. getItemOffsets adds dividerHeight below each row when position is 1, or above it when
 * position is 2. onDrawOver then draws one line per visible row except the last, spanning the
 * list's inner width less the left and right paddings, at that row's bottom or top edge shifted by
 * paddingBottom or paddingTop. The Paint is built once, and its stroke width follows
 * dividerHeight.
 */
package com.velsatro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.DeviceUtils;

public class HorizontalDividerDecoration extends RecyclerView.ItemDecoration {

    public Context context;
    /**
     * 1 places the divider under each row and 2 above it; any other value reserves no space.
     */
    public int position = 1;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int dividerHeight = 0;
    public int dividerColor;
    public Paint paint;

    public HorizontalDividerDecoration(Context context) {
        this.context = context;
        this.dividerHeight = DeviceUtils.dpToPx(context, 0.5f);
        this.dividerColor = Color.parseColor("#EFF1F7");
        updatePaint();
    }

    /**
     * Left and right shorten the line; top and bottom only move it vertically and do not change
     * the reserved offsets.
     */
    public void setPadding(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
        updatePaint();
    }

    public void updatePaint() {
        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
        }
        // The stroke width equals dividerHeight, so the drawn band, which is centred on its y, is
        // as thick as the space reserved for it.
        paint.setStrokeWidth(dividerHeight);
        paint.setColor(Color.parseColor("#EFF1F7"));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // With dividerHeight 2 and position 1, each row gets 2 px of space below it.
        if (this.position == 1) {
            outRect.bottom = this.dividerHeight;
        } else if (this.position == 2) {
            outRect.top = this.dividerHeight;
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int left = parent.getPaddingLeft() + this.paddingLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - this.paddingRight;

        int childCount = parent.getChildCount();

        // Stops one short so that no line follows the last visible row; for example, 5 attached
        // children get 4 lines.
        for (int i = 0; i < childCount - 1; i++) {
            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int parentPosition = 0;
            if (this.position == 1) {
                // The row's bottom plus its bottom margin, moved down by paddingBottom.
                final int top = child.getBottom() + params.bottomMargin;
                parentPosition = top + this.paddingBottom;
            } else if (this.position == 2) {
                final int bottom = child.getTop() + params.topMargin;
                parentPosition = bottom + this.paddingTop;
            }
            c.drawLine(left, parentPosition, right, parentPosition, paint);
        }
    }
}
