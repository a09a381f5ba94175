/*
 * Builds a header bar from an inflated layout: a back button, a title that can be swapped for any
 * centre view, start and end containers for extra views, and a "more" item. The constructor calls
 * initView, which inflates the layout into this frame and caches each child view; the other
 * methods rely on those fields being set. Clicks on the back button and the more item go to
 * whichever listener is stored at click time, so listeners can be replaced at any time.
 * setupActionBarWithNavController links the bar to navigation: destination changes retitle it and
 * the back button pops the back stack.
 */
package com.velsatro.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import res.R;

public class ActionBar extends FrameLayout {
    public final String TAG = "ActionBar";
    public LayoutInflater inflater;
    public @Nullable OnClickListener headerBackClickListener;
    public @Nullable OnClickListener moreItemsClickListener;
    public View rootView;
    public View headerView;
    public ImageView backView;
    public TextView titleView;
    public FrameLayout centerSlot;
    public FrameLayout moreItemsContainer;
    public LinearLayout startContainer;

    public LinearLayout endContainer;
    public ImageView moreDotImage;

    public ActionBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBar(
            @NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs);
    }

    /**
     * Colours only the inflated header view and does not call super, so this frame's own
     * background is left as it was.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        headerView.setBackgroundColor(color);
    }

    /**
     * Null becomes an empty title, so the title view never receives null.
     */
    public void setTitleText(@Nullable CharSequence title) {
        setTitleText(title == null ? "" : title.toString());
    }

    /**
     * Undoes setCenterSlotView: the centre slot is emptied and the title is made visible again
     * with the new text.
     */
    public void setTitleText(String title) {
        titleView.setText(title);
        centerSlot.removeAllViews();
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Has the shape of NavController's destination-changed callback. A non-null "title" string in
     * the arguments takes priority over the destination label. For example, with label "Home",
     * arguments holding title "Details" show "Details", while null arguments show "Home".
     */
    public final void onDestinationChanged(NavController controller, NavDestination destination, Bundle arguments){
        // getLabel() may return null for unlabelled destinations; those get an empty display name.
        String displayName = destination.getLabel() == null ? "" : destination.getLabel().toString();
        String title = null;
        if(arguments!=null && arguments.getString("title") != null){
            title = arguments.getString("title");
        }
        else {
            title = displayName;
        }
        setTitleText(title);
        controller.getGraph();
    }

    public void setTitleTextColor(@ColorInt int color) {
        titleView.setTextColor(color);
    }

    /**
     * Same effect as setTitleTextColor, without the ColorInt annotation.
     */
    public void setTitleColor(int color){
        titleView.setTextColor(color);
    }

    /**
     * The size is in scaled pixels, the unit TextView.setTextSize(float) uses.
     */
    public void setTitleSize(float size){
        titleView.setTextSize(size);
    }


    /**
     * Hides the title and leaves view as the only child of the centre slot, at full width and
     * wrapped height; setTitleText reverses this.
     */
    public void setCenterSlotView(@NonNull View view) {
        titleView.setVisibility(GONE);
        centerSlot.removeAllViews();
        centerSlot.addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setHeaderBackClickListener(
            @Nullable OnClickListener headerBackClickListener
    ) {
        this.headerBackClickListener = headerBackClickListener;
    }

    public void setHeaderBackVisibility(boolean isShow) {
        backView.setVisibility(isShow ? VISIBLE : GONE);
    }
    public ImageView getBackView(){
        return this.backView;
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE) rather than a boolean, unlike
     * setHeaderBackVisibility.
     */
    public void setMoreItemsVisibility(int visibility) {
        moreItemsContainer.setVisibility(visibility);
    }

    public void showEndContainer(){
        endContainer.setVisibility(VISIBLE);
    }

    public void hideEndContainer(){
        endContainer.setVisibility(GONE);
    }

    public void addEndView(View child){endContainer.addView(child);}

    public void addEndViewWithParams(View child, LinearLayout.LayoutParams params){endContainer.addView(child, params);}
    public void removeEndView(View child){endContainer.removeView(child);}

    public void showStartContainer(){
        startContainer.setVisibility(VISIBLE);
    }
    public void hideStartContainer(){
        startContainer.setVisibility(GONE);
    }
    public void addStartView(View child, LinearLayout.LayoutParams params){startContainer.addView(child, params);}

    public void setMoreItemsClickListener(
            @Nullable OnClickListener moreItemsClickListener
    ) {
        this.moreItemsClickListener = moreItemsClickListener;
    }

    /**
     * Registers onDestinationChanged so the title follows navigation. It also replaces any stored
     * back listener with one that pops this controller's back stack.
     */
    public void setupActionBarWithNavController(@NonNull NavController controller) {
        controller.addOnDestinationChangedListener(this::onDestinationChanged);

        setHeaderBackClickListener(view -> navigateBack(controller, view));
    }

    /**
     * Pops the top destination off the controller's back stack; the view parameter is there only
     * to match the click-listener shape.
     */
    public static void navigateBack(NavController controller, View view) {
        controller.popBackStack();
    }

    /**
     * Registered once in initView; the null check lets the back button be clicked when no listener
     * is set.
     */
    private void onHeaderBackClick(View view) {
        if (headerBackClickListener != null) headerBackClickListener.onClick(view);
    }

    private void onMoreItemsClick(View view) {
        if (moreItemsClickListener != null) moreItemsClickListener.onClick(view);
    }

    /**
     * Inflates action_bar_layout with attachToRoot true, so rootView is this frame, then looks up
     * each child by id. The click handlers are the private forwarders rather than the stored
     * listeners, so later setter calls take effect without registering again.
     */
    public void initView(Context context, AttributeSet attrs) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rootView = inflater.inflate(R.layout.action_bar_layout, this, true);

        headerView = rootView.findViewById(R.id.header);
        backView = rootView.findViewById(R.id.header_back_view);
        titleView = rootView.findViewById(R.id.title_text_view);
        centerSlot = rootView.findViewById(R.id.center_slot);
        moreItemsContainer = rootView.findViewById(R.id.more_item);
        moreDotImage = rootView.findViewById(R.id.more_dot);

        backView.setOnClickListener(this::onHeaderBackClick);
        moreItemsContainer.setOnClickListener(this::onMoreItemsClick);

        endContainer = rootView.findViewById(R.id.end_container);
        startContainer = rootView.findViewById(R.id.start_container);

    }

    /**
     * Tints the back icon's drawable. Nothing happens when the image has no drawable, and any
     * exception thrown while tinting is swallowed.
     */
    public void setHeaderBackForegroundColor(@ColorInt int color) {
        try {
            Drawable drawable = backView.getDrawable();
            if (drawable != null) drawable.setTint(color);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the resource as the background of the more-dot image, not as its image source.
     */
    public void setmMoreDotImg(@DrawableRes int ResId){
        moreDotImage.setBackgroundResource(ResId);
    }


}
