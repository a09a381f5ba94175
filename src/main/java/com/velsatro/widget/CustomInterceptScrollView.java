/*
 * ScrollView whose interception of touches is controlled by a flag set through setIsIntercept:
 * false, the default, never intercepts, so gestures go to children; true hands them to the scroll
 * view.
 */
package com.velsatro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CustomInterceptScrollView extends ScrollView {

    public boolean intercepting = false;

    public CustomInterceptScrollView(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return intercepting;
    }

    public void setIsIntercept(boolean intercepting) {
        this.intercepting = intercepting;
    }
}
