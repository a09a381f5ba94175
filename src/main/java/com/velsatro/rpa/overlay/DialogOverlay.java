/*
 * Shows a full-screen dialog by adding itself directly to the WindowManager, with chainable
 * setters that fill its inflated title, message, content and button views. The constructor
 * inflates the layout, wires each child view to an internal click handler that forwards to a
 * replaceable listener, and applies the dialog type, which picks whether the button row or the
 * header row shows. show() adds the view using cached full-screen window params, and dismiss()
 * plays an exit animation before removing it. An attach-state listener keeps the attached flag and
 * a static list of live overlays current, and an activity lifecycle observer removes the view when
 * its activity is destroyed.
 */
package com.velsatro.rpa.overlay;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import res.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import app.render.AccessibilityHelper;

public class DialogOverlay extends LinearLayout implements LifecycleEventObserver {
    public TextView messageView;
    public CharSequence message;
    public TextView titleView;
    public String title;
    public TextView primaryActionView;
    public String primaryActionText;
    public LinearLayout buttonsLayout;
    public FrameLayout customContainer;
    public ViewGroup dialogContent;
    public TextView contentView;
    public CharSequence content;
    public LinearLayout autoHeaderLayout;
    public TextView autoTitleView;
    public ImageView closeButton;
    public TextView headerTitleView;
    public View headerDivider;
    /**
     * Read by applyDialogType: 1, 3 and 4 show the button row, 2 shows the auto header, and any
     * other value leaves both rows as they are.
     */
    public int dialogType = 1;

    /**
     * dialog的TIME_OUT信息
     */
    public long timeout = 0;
    /**
     * When true, applyDialogType hides both the button row and the auto header, whatever the type.
     */
    public boolean hideButtons;
    /**
     * When true, a tap on the background view dismisses the dialog directly and
     * backgroundClickListener is not called.
     */
    public boolean cancelOnOutside;
    /**
     * Each listener is invoked with the overlay itself as the View argument, not with the child
     * view that was tapped.
     */
    public View.OnClickListener titleClickListener;
    public View.OnClickListener primaryActionListener;
    public View.OnClickListener headerClickListener;
    public View.OnClickListener closeClickListener;
    public View.OnClickListener backgroundClickListener;

    public View backgroundView;
    public View autoContentArea;
    /**
     * Starts at 0, the undefined orientation, so the first configuration change that reports any
     * real orientation resizes the window.
     */
    public int orientation;
    public DisplayMetrics displayMetrics;

    public LayoutInflater inflater;
    /**
     * Set by show and cleared by dismiss, independent of whether the view actually reached the
     * window.
     */
    public boolean showing;
    public Context context;
    public WindowManager windowManager;
    public WindowManager.LayoutParams windowParams;
    /**
     * Mirrors the attach-state callbacks; dismiss checks it to decide whether there is anything to
     * animate away.
     */
    public boolean attached;

    /**
     * Shared by all instances and guarded by the DialogOverlay class lock; weak references let
     * overlays that are no longer referenced be collected.
     */
    public static List<WeakReference<DialogOverlay>> activeOverlays = new LinkedList<>();

    public DialogOverlay(Context ctx) {
        this(ctx, null);
    }

    public DialogOverlay(Context ctx, AttributeSet attrs) {
        this(ctx, attrs, 0);
    }

    public DialogOverlay(Context ctx, AttributeSet attrs, int defStyleAttr) {
        super(ctx, attrs, defStyleAttr);
        // Defaults are set before initViews so every wired button already has a listener; each
        // default simply dismisses.
        titleClickListener = this::onPrimaryAction;
        primaryActionListener = this::onSecondaryAction;
        headerClickListener = this::onTertiaryAction;
        closeClickListener = this::onCancelAction;
        backgroundClickListener = this::onOutsideClick;
        context = ctx;
        // initViews must run before applyDialogType, because that method reads the layouts found
        // here.
        initViews();
        applyDialogType();
        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // attachStateListener is a field initializer, so it is already assigned by this point,
        // after the super constructor and before the body.
        addOnAttachStateChangeListener(attachStateListener);
        // Only an AppCompatActivity context gives a lifecycle to observe; any other context gets
        // no automatic removal on destroy.
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getLifecycle().addObserver(this);
        }
    }

    private void onCloseClicked(View v) {
        if (closeClickListener != null) {
            closeClickListener.onClick(this);
        }
    }

    private void onBackgroundClicked(View v) {
        // With the default backgroundClickListener, a tap here while cancelOnOutside is false
        // reaches onOutsideClick, which then does nothing.
        if (cancelOnOutside) {
            dismiss();
        } else if (backgroundClickListener != null) {
            backgroundClickListener.onClick(this);
        }
    }

    private void onPrimaryAction(View v) {
        dismiss();
    }

    private void onSecondaryAction(View v) {
        dismiss();
    }

    private void onTertiaryAction(View v) {
        dismiss();
    }

    private void onCancelAction(View v) {
        dismiss();
    }

    private void onOutsideClick(View v) {
        if (cancelOnOutside) {
            dismiss();
        }
    }

    private void onTimeout() {
        dismiss();
    }

    /**
     * The text is stored even when the view is missing, and setting it also makes the view
     * visible.
     */
    public DialogOverlay setContent(CharSequence content) {
        if (contentView != null) {
            contentView.setText(content);
            contentView.setVisibility(View.VISIBLE);
        }
        this.content = content;
        return this;
    }

    /**
     * Replaces whatever the container held before, so only the latest custom view is shown.
     */
    public DialogOverlay setCustomView(View view, FrameLayout.LayoutParams lp) {
        customContainer.removeAllViews();
        customContainer.addView(view, lp);
        return this;
    }

    /**
     * Writes the same text to both the button-row title and the auto-header title, so either
     * dialog type shows it.
     */
    public DialogOverlay setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        if (autoTitleView != null) {
            autoTitleView.setText(title);
        }
        this.title = title;
        return this;
    }

    public DialogOverlay setCancelOnOutside(boolean isClick) {
        this.cancelOnOutside = isClick;
        return this;
    }

    public DialogOverlay setOnTitleClickListener(View.OnClickListener listener) {
        titleClickListener = listener;
        return this;
    }

    public DialogOverlay setOnPrimaryActionClickListener(View.OnClickListener listener) {
        primaryActionListener = listener;
        return this;
    }

    public DialogOverlay setPrimaryActionText(String primaryTxt) {
        if (primaryActionView != null) {
            primaryActionView.setText(primaryTxt);
        }
        primaryActionText = primaryTxt;
        return this;
    }

    /**
     * Uses primaryActionView without a null check; applyDialogType calls this for type 3.
     */
    public DialogOverlay setPrimaryActionColor(int color) {
        primaryActionView.setTextColor(color);
        return this;
    }

    public DialogOverlay setMessage(CharSequence msg) {
        if (messageView != null) {
            messageView.setText(msg);
            messageView.setVisibility(View.VISIBLE);
        }
        message = msg;
        return this;
    }

    /** The steps' names: cancelable is cancel on outside, the type the dialog type. */
    public DialogOverlay setCancelable(boolean cancelable) {
        return setCancelOnOutside(cancelable);
    }

    public DialogOverlay setType(int dialogType) {
        return setDialogType(dialogType);
    }

    /** The first button is the title view, the second the primary action view. */
    public DialogOverlay setPrimaryClickListener(View.OnClickListener listener) {
        return setOnTitleClickListener(listener);
    }

    public DialogOverlay setSecondaryClickListener(View.OnClickListener listener) {
        return setOnPrimaryActionClickListener(listener);
    }

    public DialogOverlay setActionText(String actionText) {
        return setPrimaryActionText(actionText);
    }

    /**
     * Changes only the visible text; the title field keeps its earlier value.
     */
    public DialogOverlay setNegativeText(String text) {
        if (titleView != null) {
            titleView.setText(text);
        }
        return this;
    }

    public DialogOverlay setNegativeListener(View.OnClickListener listener) {
        return setOnTitleClickListener(listener);
    }

    public DialogOverlay setPositiveText(String text) {
        return setPrimaryActionText(text);
    }

    public DialogOverlay setPositiveListener(View.OnClickListener listener) {
        return setOnPrimaryActionClickListener(listener);
    }

    public DialogOverlay setContentView(View view, FrameLayout.LayoutParams lp) {
        return setCustomView(view, lp);
    }

    public DialogOverlay setDialogType(int dialogType) {
        this.dialogType = dialogType;
        applyDialogType();
        return this;
    }

    public DialogOverlay show() {
        return showWithListener(null);
    }

    /**
     * The callback argument is not used in the shown code.
     */
    public synchronized DialogOverlay showWithListener(final DialogOverlay.ShowListener callback) {
        showing = true;
        try {
            // A destroyed activity returns early without adding the view.
            if (context instanceof Activity && ((Activity) context).isDestroyed()) {
                return this;
            }
            WindowManager.LayoutParams params = getWindowLayoutParams();
            windowManager.addView(this, params);
            // The delay is in milliseconds; values under 100, including the default 0, schedule
            // nothing, so for example a timeout of 50 never auto-dismisses.
            if (timeout >= 100) {
                new Handler(Looper.getMainLooper()).postDelayed(this::onTimeout, timeout);
            }
        } catch (Exception e) {
        }
        return this;
    }

    public TextView getContentTextView() {
        return contentView;
    }

    public ViewGroup.LayoutParams getDialogLayoutParams() {
        return dialogContent.getLayoutParams();
    }

    /**
     * The params are built once and cached; later calls return the same object, which
     * onConfigurationChanged then resizes in place.
     */
    public WindowManager.LayoutParams getWindowLayoutParams() {
        if (windowParams == null) {
            displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            WindowManager.LayoutParams wlp = windowParams;
            if (wlp == null) {
                wlp = new WindowManager.LayoutParams();
            }
            windowParams = wlp;
            wlp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            wlp.gravity = Gravity.LEFT | Gravity.TOP;

            // Covers the whole physical display, taken from real metrics that include the system
            // bars, with the origin at the top-left corner.
            wlp.width = displayMetrics.widthPixels;
            wlp.height = displayMetrics.heightPixels;

            wlp.x = 0;
            wlp.y = 0;

            // The window type follows the context: an Activity gets an attached dialog window, an
            // accessibility service gets an accessibility overlay, and any other context needs the
            // application-overlay type.
            if (context instanceof Activity) {
                wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            } else if (context instanceof AccessibilityService) {
                wlp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            } else {
                wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }
            wlp.format = PixelFormat.TRANSLUCENT;
        }
        return windowParams;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            int tb = newConfig.orientation;
            // Only an orientation change triggers a resize; for example, a 1080x2400 portrait
            // screen becomes 2400x1080 in landscape.
            if (tb != orientation) {
                orientation = tb;
                displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
                // Params built before the view was attached are left alone until the next
                // orientation change.
                if (windowParams != null && isAttachedToWindow()) {
                    WindowManager.LayoutParams wlp = windowParams;
                    wlp.width = displayMetrics.widthPixels;
                    wlp.height = displayMetrics.heightPixels;
                    windowManager.updateViewLayout(this, windowParams);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        // Removing the view immediately, without the exit animation, avoids leaving it in the
        // window of a destroyed activity.
        if (event.equals(Lifecycle.Event.ON_DESTROY)) {
            removeFromWindow();
            showing = false;
            attached = false;
        }
    }

    /**
     * Shows either the button row or the auto header, depending on the dialog type.
     */
    public final void applyDialogType() {
        if (this.dialogType == 1) {
            buttonsLayout.setVisibility(View.VISIBLE);
            autoHeaderLayout.setVisibility(View.GONE);
        } else if (this.dialogType == 2) {
            buttonsLayout.setVisibility(View.GONE);
            autoHeaderLayout.setVisibility(View.VISIBLE);
        } else if (this.dialogType == 3 || this.dialogType == 4) {
            buttonsLayout.setVisibility(View.VISIBLE);
            autoHeaderLayout.setVisibility(View.GONE);
        }

        if (this.dialogType == 4) {
            headerTitleView.setVisibility(View.VISIBLE);
            headerDivider.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = dialogContent.getLayoutParams();
            if (lp != null) {
                // Type 4 fixes the dialog width at 320dp converted to pixels; if the content has
                // no layout params yet, the width stays unchanged.
                lp.width = AccessibilityHelper.dpToPx(context, 320.0F);
                dialogContent.setLayoutParams(lp);
            }
        }

        if (this.dialogType == 3) {
            int red = Color.parseColor("#ffff6565");
            setPrimaryActionColor(red);
        }

        // Applied last so that it overrides the row visibility any type chose above.
        if (hideButtons) {
            buttonsLayout.setVisibility(View.GONE);
            autoHeaderLayout.setVisibility(View.GONE);
        }
    }

    public final void animateDismiss() {
        // The same animation instance runs on both the content and the background, so its listener
        // fires once per run.
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_default_content_exit);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Hiding the background at the start lets taps pass through at once instead of
                // after the exit animation finishes.
                backgroundView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view leaves the window only once the exit animation has ended.
                removeFromWindow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialogContent.startAnimation(anim);
        backgroundView.startAnimation(anim);
    }

    public final void removeFromWindow() {
        try {
            if (isAttachedToWindow()) {
                // The isAttachedToWindow check makes repeated calls harmless; removeViewImmediate
                // detaches synchronously, so the detach callback runs before this returns.
                windowManager.removeViewImmediate(this);
            }
        } catch (Exception e) {

        }
    }

    /**
     * @return instance of the dialog.
     */
    public synchronized DialogOverlay dismiss() {
        showing = false;
        // Before the view is attached there is nothing to animate, so only the showing flag
        // changes.
        if (!attached) return this;
        // Animations must start on the main thread; from any other thread the work is posted to
        // the view's message queue.
        if (Looper.getMainLooper().isCurrentThread()) {
            animateDismiss();
        } else {
            post(this::onDismissPosted);
        }
        return this;
    }

    private void onDismissPosted() {
        animateDismiss();
    }

    public final void initViews() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into this LinearLayout itself, so all child lookups below search
        // this view.
        inflater.inflate(R.layout.main, this, true);
        messageView = this.findViewById(R.id.message);
        titleView = this.findViewById(R.id.title);
        primaryActionView = this.findViewById(R.id.primary_action);
        buttonsLayout = this.findViewById(R.id.buttons);
        customContainer = this.findViewById(R.id.custom_container);
        dialogContent = this.findViewById(R.id.dialog_content);
        contentView = this.findViewById(R.id.content_message_simple);
        autoHeaderLayout = this.findViewById(R.id.auto_header_layout);
        autoTitleView = this.findViewById(R.id.auto_dialog_title);
        closeButton = this.findViewById(R.id.auto_dialog_close);
        autoContentArea = this.findViewById(R.id.auto_dialog_content_area);
        this.backgroundView = this.findViewById(R.id.style_background_view);
        headerTitleView = this.findViewById(R.id.header_title);
        headerDivider = this.findViewById(R.id.header_divider);

        // A clickable content area consumes taps inside the dialog, so they are not passed on to
        // views behind it.
        dialogContent.setClickable(true);

        titleView.setOnClickListener(this::onContentClicked);
        primaryActionView.setOnClickListener(this::onActionClicked);
        // The auto header row forwards to titleClickListener, the same listener the title view
        // uses.
        autoHeaderLayout.setOnClickListener(this::onHeaderClicked);
        closeButton.setOnClickListener(this::onCloseClicked);
        this.backgroundView.setOnClickListener(this::onBackgroundClicked);
        headerTitleView.setOnClickListener(this::onExtraClicked);
    }

    private void onExtraClicked(View v) {
        if (headerClickListener != null) {
            headerClickListener.onClick(this);
        }
    }

    private void onContentClicked(View v) {
        if (titleClickListener != null) {
            titleClickListener.onClick(this);
        }
    }

    private void onActionClicked(View v) {
        if (primaryActionListener != null) {
            primaryActionListener.onClick(this);
        }
    }

    private void onHeaderClicked(View v) {
        if (titleClickListener != null) {
            titleClickListener.onClick(this);
        }
    }

    public final String TAG = "DialogOverlay";
    public View.OnAttachStateChangeListener attachStateListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            // Each attach plays the enter animation and registers this overlay in the shared list.
            attached = true;
            setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.VISIBLE);
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_default_content_enter);
            dialogContent.startAnimation(anim);
            synchronized (DialogOverlay.class) {
                activeOverlays.add(new WeakReference<>(DialogOverlay.this));
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            attached = false;
            setVisibility(View.GONE);
            synchronized (DialogOverlay.class) {
                // Walks the list by index and steps back after each removal so the next element is
                // not skipped; it drops cleared references, overlays that are no longer attached,
                // and this overlay.
                for (int i = 0; i < activeOverlays.size(); i++) {
                    WeakReference<DialogOverlay> item = activeOverlays.get(i);
                    DialogOverlay overlay = item.get();
                    if (overlay == null || overlay.attached == false || overlay == DialogOverlay.this) {
                        activeOverlays.remove(item);
                        i--;
                    }
                }
            }
        }
    };

    public interface ShowListener {
    }
}
