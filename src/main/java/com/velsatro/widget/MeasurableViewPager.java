/*
 * Makes a ViewPager as tall as its tallest child instead of filling the available height. Each
 * child is measured against the padded width with no height limit, and the pager is then measured
 * again with an exact height.
 */
package com.velsatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MeasurableViewPager extends androidx.viewpager.widget.ViewPager {

    protected MeasurableViewPager() {
        super(null);
    }

    public MeasurableViewPager(Context context) {
        super(context);
    }

    public MeasurableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The width spec keeps the parent's mode, minus horizontal padding and clamped at 0, so
        // children are measured against the content width.
        int width = MeasureSpec.makeMeasureSpec(
                Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.getMode(widthMeasureSpec)
        );
        int maxHeight = 0;
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            View childView = getChildAt(childIndex);
            // A spec of 0 is UNSPECIFIED with size 0, so each child reports its natural height.
            childView.measure(width, 0);
            int childHeight = childView.getMeasuredHeight();
            if (childHeight > maxHeight) {
                maxHeight = childHeight;
            }
        }
        // With no children, or only zero-height ones, the original height spec is kept.
        if (maxHeight != 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
