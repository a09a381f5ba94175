/*
 * Draws a full-screen dialog by adding this view straight to the WindowManager instead of to an
 * activity's view tree. The constructor inflates a fixed layout, wires each child's click to a
 * replaceable listener that by default dismisses, and applies a button mode. showWithListener
 * builds cached full-screen window parameters and adds the view. Attach and detach callbacks play
 * the enter animation and keep a static list of weakly held overlays, which dismissAll and the
 * query methods read. dismissWithAnimation plays an exit animation and then removes the view and
 * calls the DismissListener; hideImmediately and an AppCompatActivity's ON_DESTROY remove it
 * without animation.
 */
package com.velsatro.widget;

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

import app.util.DeviceUtils;

import app.resources2.AnimationIds;
import app.resources.IdRes2;
import app.resources.LayoutRes2;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DialogOverlay extends LinearLayout implements LifecycleEventObserver {
  public final String tag = "DialogOverlay";
  public Context context;
  public LayoutInflater inflater;
  public WindowManager windowManager;
  public View scrim;
  public LinearLayout dialogContainer;
  public TextView titleText;
  public TextView messageView;
  public TextView subtitleView;
  public CharSequence messageText;
  public CharSequence contentText;
  public String titleString;
  public String subtitleString;
  public String footerText;
  public OnClickListener primaryListener;
  public OnClickListener bottomListener;
  public OnClickListener secondaryListener;
  public TextView contentView;
  public FrameLayout contentFrame;  // Frame for custom content
  public LinearLayout secondaryLayout;
  public boolean cancelable;
  public LinearLayout primaryLayout;
  public OnClickListener closeListener;
  public View footerPanel;
  public TextView footerView;
  public View bottomDivider;
  public TextView headerText;
  public ImageView iconView;
  /**
   * 1 shows the primary button row, 2 the secondary row, 3 the primary row with a fixed subtitle
   * colour, and 4 the primary row plus the footer button and a 320 dp width; see applyMode.
   */
  public int mode = 1;

  /**
   * Starts at 0, which matches neither portrait (1) nor landscape (2), so the first real
   * configuration change always resizes the window.
   */
  public int orientation;
  /**
   * showing follows the last show or dismiss request, while attached follows the real window
   * attachment reported by the attach listener.
   */
  public boolean showing;
  public boolean attached;
  public WindowManager.LayoutParams layoutParams;
  public DisplayMetrics metrics;
  public DismissListener dismissListener;
  /**
   * Milliseconds; values below 100, including the default 0, turn auto-dismiss off.
   */
  public long autoDismissDelay = 0;
  public OnClickListener iconListener;

  /**
   * Once true, applyMode hides both button rows whatever the mode is; nothing in this class sets
   * it back to false.
   */
  public boolean buttonsHidden;
  
  // Layout resource last inflated into the content frame
  public int contentLayoutRes;

  // overlays: hold current DialogOverlay in the screen
  public static List<WeakReference<DialogOverlay>> overlays = new LinkedList<>();

  // a utility function to dismiss all overlays
  public static void dismissAll() {
    // Every read and write of the static overlays list is synchronized on the class. The list does
    // not change during this loop, because dismissWithAnimation only starts the exit animation and
    // the entry is removed later in onViewDetachedFromWindow.
    synchronized (DialogOverlay.class) {
      Iterator<WeakReference<DialogOverlay>> iterator = overlays.iterator();
      while (iterator.hasNext()) {
        WeakReference<DialogOverlay> ref = iterator.next();
        if (ref.get() != null) {
          ref.get().dismissWithAnimation();
        }
      }
    }
  }

  public static boolean hasShowingDialogs() {
    synchronized (DialogOverlay.class) {
      // Counts every entry, including references whose overlay has been collected, until the next
      // detach prunes them.
      return overlays.size() > 0;
    }
  }

  public static boolean hasDialogFor(Activity activity) {
    synchronized (DialogOverlay.class) {
      Iterator<WeakReference<DialogOverlay>> iterator = overlays.iterator();
      while (iterator.hasNext()) {
        WeakReference<DialogOverlay> ref = iterator.next();
        // Matches by identity between the overlay's context and the given activity.
        if (ref.get() != null && ref.get().getContext() == activity) {
          return true;
        }
      }
    }
    return false;
  }

  public OnAttachStateChangeListener attachListener = new OnAttachStateChangeListener() {
    @Override
    public void onViewAttachedToWindow(View v) {
      // Fires after windowManager.addView succeeds: marks the view attached, shows it with the
      // enter animation and registers it.
      attached = true;

      setVisibility(VISIBLE);
      scrim.setVisibility(VISIBLE);
      Animation anim = AnimationUtils.loadAnimation(DialogOverlay.this.getContext(), AnimationIds.dialogEnter);
      dialogContainer.startAnimation(anim);

      synchronized (DialogOverlay.class) {
        overlays.add(new WeakReference<>(DialogOverlay.this));
      }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      attached = false;
      setVisibility(GONE);

      synchronized (DialogOverlay.class) {
        // Prunes this overlay, cleared references and overlays no longer attached; i-- makes the
        // loop check the element that shifted into the removed slot, so with [A, B, C] and B
        // removed at i = 1, C is checked next at i = 1.
        for (int i = 0; i < overlays.size(); i++) {
          WeakReference<DialogOverlay> ref = overlays.get(i);
          DialogOverlay dialogOverlay = ref.get();
          if (dialogOverlay == null || !dialogOverlay.attached || dialogOverlay == DialogOverlay.this) {
            overlays.remove(ref);
            i--;
          }
        }
      }
    }
  };

  public DialogOverlay(Context context) {
    this(context, null);
  }

  public DialogOverlay(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public DialogOverlay(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // default button listeners dismiss the dialog
    primaryListener = this::onDismissClick;
    secondaryListener = this::onOverlayDismissClick;
    closeListener = this::onBodyDismissClick;
    iconListener = this::onIconDismissClick;
    // Defaults: the four button listeners dismiss, while the scrim listener dismisses only when
    // cancelable, so by default a scrim tap on a non-cancelable overlay does nothing.
    bottomListener = this::onScrimClick;
    this.context = context;
    // initViews must come first because applyMode sets the visibility of views it finds.
    initViews();
    applyMode();

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    addOnAttachStateChangeListener(attachListener);

    // Only AppCompatActivity contexts get automatic removal on ON_DESTROY; overlays with other
    // contexts stay until dismissed.
    if (this.context instanceof AppCompatActivity) {
      AppCompatActivity activity = (AppCompatActivity) this.context;
      activity.getLifecycle().addObserver(this);
    }
  }

  /**
   * Listeners receive the overlay itself as their view, not the child that was tapped.
   */
  private void onCloseClick(View v) {
    if (closeListener != null) {
      closeListener.onClick(DialogOverlay.this);
    }
  }

  private void onPrimaryClick(View v) {
    if (primaryListener != null) {
      primaryListener.onClick(DialogOverlay.this);
    }
  }

  private void onSecondaryClick(View v) {
    if (secondaryListener != null) {
      secondaryListener.onClick(DialogOverlay.this);
    }
  }

  /**
   * Bound to the whole secondaryLayout in initViews, so in mode 2 tapping that row runs
   * primaryListener.
   */
  private void onTitleClick(View v) {
    if (primaryListener != null) {
      primaryListener.onClick(DialogOverlay.this);
    }
  }

  private void onIconClick(View v) {
    if (iconListener != null) {
      iconListener.onClick(DialogOverlay.this);
    }
  }

  /**
   * A cancelable overlay closes on a scrim tap; otherwise the tap goes to bottomListener.
   */
  private void onBottomClick(View v) {
    if (cancelable) {
      dismissWithAnimation();
    } else if (bottomListener!=null) {
      bottomListener.onClick(DialogOverlay.this);
    }
  }

  private void onDismissClick(View v) {
    dismissWithAnimation();
  }

  private void onOverlayDismissClick(View v) {
    dismissWithAnimation();
  }

  private void onBodyDismissClick(View v) {
    dismissWithAnimation();
  }

  private void onIconDismissClick(View v) {
    dismissWithAnimation();
  }

  private void onScrimClick(View v) {
    if (cancelable) {
      dismissWithAnimation();
    }
  }

  /**
   * Target of the auto-dismiss timer posted in showWithListener.
   */
  private void dismissDelayed() {
    dismissWithAnimation();
  }

  public final void initViews() {
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // attachToRoot is true, so the layout's children are added to this LinearLayout.
    inflater.inflate(LayoutRes2.dialogOverlay, this, true);

    messageView = findViewById(IdRes2.message);
    // The title and subtitle fields are bound to the left and right buttons, so setTitleText and
    // setSubtitleText label those buttons.
    titleText = findViewById(IdRes2.leftButton);
    subtitleView = findViewById(IdRes2.rightButton);
    primaryLayout = findViewById(IdRes2.primaryLayout);
    contentFrame = findViewById(IdRes2.contentFrame);
    dialogContainer = findViewById(IdRes2.dialogContainer);
    contentView = findViewById(IdRes2.content);
    secondaryLayout = findViewById(IdRes2.secondaryLayout);
    headerText = findViewById(IdRes2.headerText);
    iconView = findViewById(IdRes2.icon);
    footerPanel = findViewById(IdRes2.footerPanel);
    scrim = findViewById(IdRes2.scrim);
    footerView = findViewById(IdRes2.footerButton);
    bottomDivider = findViewById(IdRes2.bottomDivider);

    // Makes the dialog body consume taps, so they are not delivered to views underneath it.
    dialogContainer.setClickable(true);
    titleText.setOnClickListener(this::onPrimaryClick);
    subtitleView.setOnClickListener(this::onSecondaryClick);
    secondaryLayout.setOnClickListener(this::onTitleClick);
    iconView.setOnClickListener(this::onIconClick);
    scrim.setOnClickListener(this::onBottomClick);

    footerView.setOnClickListener(this::onCloseClick);
  }

  /**
   * Static accessors used by the exit animation's listener in animateOut.
   */
  public static LinearLayout containerOf(DialogOverlay overlay) {
    return overlay.dialogContainer;
  }

  public static View scrimOf(DialogOverlay overlay) {
    return overlay.scrim;
  }

  public static void removeOf(DialogOverlay overlay) {
    overlay.removeFromWindow();
  }

  public boolean isShowing() {
    return showing;
  }

  public DialogOverlay setContainerBackground(int resId) {
    dialogContainer.setBackgroundResource(resId);
    return this;
  }

  public DialogOverlay setContentText(CharSequence text) {
    if (contentView != null) {
      contentView.setText(text);
      contentView.setVisibility(VISIBLE);
    }
    // The text is stored even when the content view is missing.
    this.contentText = text;
    return this;
  }

  public DialogOverlay setContentAlignment(int alignment) {
    contentView.setTextAlignment(alignment);
    return this;
  }

  // Set content layout from resource
  public DialogOverlay setContentLayout(int layoutRes) {
    // Each call replaces whatever the frame held, so views looked up from an earlier layout no
    // longer belong to the dialog.
    this.contentLayoutRes = layoutRes;
    contentFrame.removeAllViews();
    inflater.inflate(layoutRes, contentFrame, true);
    return this;
  }

  // Set custom view as content
  public DialogOverlay setCustomContent(View customView) {
    contentFrame.removeAllViews();
    // customView must not already have a parent, or addView throws IllegalStateException.
    contentFrame.addView(customView);
    return this;
  }

  // Set custom view with layout parameters
  public DialogOverlay setCustomContentWithParams(View customView, FrameLayout.LayoutParams params) {
    contentFrame.removeAllViews();
    contentFrame.addView(customView, params);
    return this;
  }

  /**
   * Writes the same text to both the left button and the header.
   */
  public DialogOverlay setTitleText(String text) {
    if (titleText != null) {
      titleText.setText(text);
    }
    if (headerText != null) {
      headerText.setText(text);
    }
    this.titleString = text;
    return this;
  }

  public DialogOverlay setTitleColor(int color) {
    titleText.setTextColor(color);
    headerText.setTextColor(color);
    return this;
  }

  public DialogOverlay setTitleVisibility(int visibility) {
    titleText.setVisibility(visibility);
    return this;
  }

  public DialogOverlay setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
    return this;
  }

  public DialogOverlay setPrimaryListener(OnClickListener listener) {
    this.primaryListener = listener;
    return this;
  }

  public DialogOverlay setBottomListener(OnClickListener listener) {
    this.bottomListener = listener;
    return this;
  }

  public DialogOverlay setSecondaryListener(OnClickListener listener) {
    this.secondaryListener = listener;
    return this;
  }

  public DialogOverlay setCloseListener(OnClickListener listener) {
    this.closeListener = listener;
    return this;
  }

  public DialogOverlay setSubtitleText(String text) {
    if (subtitleView != null) {
      subtitleView.setText(text);
    }
    this.subtitleString = text;
    return this;
  }

  public TextView getContentTextView() {
    return contentView;
  }

  public LinearLayout getDialogContainer() {
    return dialogContainer;
  }

  public ViewGroup.LayoutParams getDialogLayoutParams() {
    return dialogContainer.getLayoutParams();
  }

  /**
   * Built once and cached; later calls return the same object, whose width and height
   * onConfigurationChanged updates. The size comes from the real display metrics, so the window
   * spans the full physical screen.
   */
  public WindowManager.LayoutParams getWindowLayoutParams() {
    if (layoutParams == null) {
      metrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getRealMetrics(metrics);

      if (layoutParams == null) {
        layoutParams = new WindowManager.LayoutParams();
      }

      layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
          | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
          | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

      // Top-left gravity with x = y = 0 and the full pixel size covers the whole display.
      layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
      layoutParams.width = metrics.widthPixels;
      layoutParams.height = metrics.heightPixels;
      layoutParams.x = 0;
      layoutParams.y = 0;
      // The window type follows the context: an activity gives an attached dialog, an
      // accessibility service its own overlay type, and any other context an application overlay,
      // which needs the system overlay permission.
      if (context instanceof Activity) {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
      } else if (context instanceof AccessibilityService) {
        layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
      } else {
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
      }
      // A translucent format lets see-through parts of the layout show the screen behind it.
      layoutParams.format = PixelFormat.TRANSLUCENT;
    }
    return layoutParams;
  }

  public DialogOverlay setSubtitleColor(int color) {
    subtitleView.setTextColor(color);
    return this;
  }

  public DialogOverlay setSubtitleVisibility(int visibility) {
    subtitleView.setVisibility(visibility);
    return this;
  }

  public DialogOverlay setFooterText(String text) {
    if (footerView != null) {
      footerView.setText(text);
    }
    this.footerText = text;
    return this;
  }

  public DialogOverlay setMessageText(CharSequence text) {
    if (messageView != null) {
      messageView.setText(text);
      messageView.setVisibility(VISIBLE);
    }
    this.messageText = text;
    return this;
  }

  public DialogOverlay setMessageAlignment(int alignment) {
    messageView.setTextAlignment(alignment);
    return this;
  }

  public DialogOverlay setMode(int mode) {
    this.mode = mode;
    applyMode();
    return this;
  }

  public DialogOverlay show() {
    // Passing null also clears any DismissListener set by an earlier show.
    return showWithListener(null);
  }

  public DialogOverlay hideMessage() {
    messageView.setVisibility(GONE);
    return this;
  }

  public DialogOverlay hideFooter() {
    footerPanel.setVisibility(GONE);
    return this;
  }

  public DialogOverlay hideButtons() {
    this.buttonsHidden = true;
    applyMode();
    return this;
  }

  /**
   * showing becomes true even when the activity is already destroyed and nothing is added. Any
   * exception from addView, such as adding a view that is already in the window, is swallowed.
   */
  public synchronized DialogOverlay showWithListener(DismissListener listener) {
    showing = true;
    dismissListener = listener;
    try {
      if (context instanceof Activity && ((Activity) context).isDestroyed()) {
        return this;
      }
      WindowManager.LayoutParams layoutParams = getWindowLayoutParams();
      windowManager.addView(this, layoutParams);
      // For example, a delay of 3000 dismisses three seconds later, while 50 schedules nothing.
      if (autoDismissDelay >= 100) {
        new Handler(Looper.getMainLooper()).postDelayed(this::dismissDelayed, autoDismissDelay);
      }
    } catch (Exception ignored) {}
    return this;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only a change of orientation resizes the window, and only when params exist and the view is
    // attached.
    if (newConfig.orientation == orientation) {
      return;
    }
    try {
      orientation = newConfig.orientation;
      metrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getRealMetrics(metrics);
      if (layoutParams != null && isAttachedToWindow()) {
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = metrics.heightPixels;
        windowManager.updateViewLayout(this, layoutParams);
      }
    } catch (Exception ignored) {}
  }

  @Override
  public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
    // Removes the view without animation; the detach callback then prunes the view from the
    // overlays list.
    if (event.equals(Lifecycle.Event.ON_DESTROY)) {
      removeFromWindow();
      showing = false;
      attached = false;
    }
  }

  /**
   * Each call only sets visibilities and sizes for the current mode; the footer, width and colour
   * changes from modes 3 and 4 are not undone when the mode changes later. The buttonsHidden check
   * runs last so it overrides every mode.
   */
  public final void applyMode() {
    switch (mode) {
      case 1:
        primaryLayout.setVisibility(VISIBLE);
        secondaryLayout.setVisibility(GONE);
        break;
      case 2:
        primaryLayout.setVisibility(GONE);
        secondaryLayout.setVisibility(VISIBLE);
        break;
      case 3:
      case 4:
        primaryLayout.setVisibility(VISIBLE);
        secondaryLayout.setVisibility(GONE);
        break;
    }
    if (mode == 4) {
      footerView.setVisibility(VISIBLE);
      bottomDivider.setVisibility(VISIBLE);
      ViewGroup.LayoutParams params = dialogContainer.getLayoutParams();
      if (params != null) {
        params.width = DeviceUtils.dpToPx(context, 320);
        dialogContainer.setLayoutParams(params);
      }
    }
    if (mode == 3) {
      this.setSubtitleColor(Color.parseColor("#ffff6565"));
    }
    if (buttonsHidden) {
      primaryLayout.setVisibility(GONE);
      secondaryLayout.setVisibility(GONE);
    }
  }

  private void runAnimateOut() {
    animateOut();
  }

  private void runRemoveFromWindow() {
    removeFromWindow();
  }

  /**
   * The same Animation instance runs on both the body and the scrim; the scrim is hidden when it
   * starts, and the view is removed from the window when it ends.
   */
  public final void animateOut() {
    Animation anim = AnimationUtils.loadAnimation(getContext(), AnimationIds.dialogExit);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        DialogOverlay.scrimOf(DialogOverlay.this).setVisibility(GONE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        DialogOverlay.removeOf(DialogOverlay.this);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    dialogContainer.startAnimation(anim);
    scrim.startAnimation(anim);
  }

  /**
   * Removal is synchronous, and the DismissListener is called only when the view was attached.
   */
  public final void removeFromWindow() {
    try {
      if (isAttachedToWindow()) {
        windowManager.removeViewImmediate(this);
        if (dismissListener != null) {
          dismissListener.onDismissed(this);
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Animations must start on the main thread, so calls from other threads are posted to this
   * view's queue. If the view is not attached, only showing is cleared.
   */
  public synchronized DialogOverlay dismissWithAnimation() {
    showing = false;
    if (!attached) {
      return this;
    }
    if (Looper.getMainLooper().isCurrentThread()) {
      animateOut();
    } else {
      post(this::runAnimateOut);
    }
    return this;
  }

  /**
   * Same thread handling as dismissWithAnimation, but the view is removed at once, without the
   * exit animation.
   */
  public synchronized DialogOverlay hideImmediately() {
    showing = false;
    if (!attached) {
      return this;
    }
    if (Looper.getMainLooper().isCurrentThread()) {
      removeFromWindow();
    } else {
      post(this::runRemoveFromWindow);
    }
    return this;
  }

  /**
   * Called from removeFromWindow after the view has been removed from the WindowManager.
   */
  public interface DismissListener {
    void onDismissed(DialogOverlay overlay);
  }
}
