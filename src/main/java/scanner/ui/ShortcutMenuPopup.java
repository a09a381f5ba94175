/*
 * Shows a two-item action menu for a MenuItem next to an anchor view. In mode 1 it uses a
 * PopupWindow; in any other mode it adds a full-screen root view to the WindowManager, with a
 * snapshot of the anchor drawn at the anchor's place. The top and bottom items report actions 1
 * and 2 with the current item to the listener, while a tap on the dim area or a MENU or HOME key
 * dismisses the menu. Detaching the root view logs a cancel event, notifies dismissListener and
 * clears currentItem, so show must set the item again before each display.
 */
package scanner.ui;

import android.accessibilityservice.AccessibilityService;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;
import app.resources.ResourceIds;
import app.resources.StringRes;
import app.resources.StyleRes;
import app.util.BitmapUtils;

import app.menu.MenuItem;

import java.util.HashMap;
import java.util.Map;

public class ShortcutMenuPopup {
    public final String tag = "ShortcutManageMenu";
    public Context context;
    public PopupWindow popupWindow;
    public WindowManager windowManager;
    public OnMenuActionListener listener;

    public View rootView;
    public @NonNull LinearLayout menuContainer;
    public LinearLayout topItem, bottomItem;
    public ImageView iconView;
    public View dismissArea;
    public ImageView snapshotView;
    public DisplayMetrics displayMetrics;
    public WindowManager.LayoutParams layoutParams;

    /**
     * 1 selects the PopupWindow path; any other value selects the WindowManager overlay. dismiss
     * reads it too, so it should not change while the menu is shown.
     */
    public int mode = 1;

    /**
     * Set by show; position is the zero-based index and total the item count, both reported by
     * trackCancel.
     */
    public MenuItem currentItem;
    public int position;
    public int total;


    public ShortcutMenuPopup(Context ctx, OnMenuActionListener l) {
        this.context = ctx;
        this.listener = l;

        // 1. 加载主布局，并拿到各个子 View
        rootView = LayoutInflater.from(ctx)
                .inflate(StringRes.shortcut_manage_menu, null);
        // Focus in touch mode lets the root view receive the key events that onKey handles.
        rootView.setFocusableInTouchMode(true);

        menuContainer = rootView.findViewById(ResourceIds.menu_container);
        topItem = rootView.findViewById(ResourceIds.top_item);
        bottomItem = rootView.findViewById(ResourceIds.bottom_item);
        iconView = rootView.findViewById(ResourceIds.icon);
        dismissArea = rootView.findViewById(ResourceIds.dismiss_area);
        snapshotView = rootView.findViewById(ResourceIds.snapshot);


        // 2. 点击事件绑定

        topItem.setOnClickListener(this::onTopItemClick);
        bottomItem.setOnClickListener(this::onBottomItemClick);
        rootView.setOnKeyListener((v, keyCode, event) -> onKey(v, keyCode, event));
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The snapshot is visible only while the root is attached, and the dim layer fades
                // in over 200 ms on each attach.
                snapshotView.setVisibility(View.VISIBLE);
                // 蒙层淡入
                ObjectAnimator.ofFloat(dismissArea, "alpha", 0f, 1f)
                        .setDuration(200)
                        .start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                snapshotView.setVisibility(View.GONE);
                // trackCancel reads currentItem, so the root must not detach unless show has set
                // an item.
                trackCancel();
            }
        });
        dismissArea.setOnClickListener(this::onDismissClick);

        // 3. 创建 PopupWindow
        popupWindow = new PopupWindow(rootView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        // The true focus flag passed above lets the popup take key events; outside touch lets a
        // tap outside the popup reach it.
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);

        windowManager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * 上方菜单项：以动作 1 回调 listener。
     */
    private void onTopItemClick(View v) {
        listener.onAction(1, currentItem);
    }

    /**
     * 下方菜单项：以动作 2 回调 listener。
     */
    private void onBottomItemClick(View v) {
        listener.onAction(2, currentItem);
    }

    // 菜单显示时收到 MENU 或 HOME 键，就把菜单关掉
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        // Both checks are needed because mode 1 shows through the PopupWindow while other modes
        // attach the root view directly.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME)
                && (popupWindow.isShowing() || isShowing())) {
            dismiss();
            return true;
        }
        return false;
    }

    // 点击灰色蒙层，就把菜单关掉
    private void onDismissClick(View v) {
        dismiss();
    }

    /**
     * Returns the menu's top-left corner in screen pixels after measuring the menu without limits.
     * If the menu is wider than the room from the anchor's left edge to the screen's right edge,
     * it is right-aligned with the anchor; for example, with screen 1080, anchor x 900, width 150
     * and menu 300, x becomes 900 + 150 - 300 = 750. Otherwise x is the anchor's left edge. y
     * places the menu's bottom 7 dp above the anchor's top.
     */
    public final int[] computePosition(View anchor, View menu) {
        int[] outMenuPos = new int[2];
        int[] anchorLoc = new int[2];
        anchor.getLocationOnScreen(anchorLoc);
        int anchorWidth = anchor.getMeasuredWidth();
        int anchorHeight = anchor.getMeasuredHeight();
        DisplayMetrics dm = getDisplayMetrics();
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int menuHeight = menu.getMeasuredHeight();
        int menuWidth = menu.getMeasuredWidth();

        boolean rightSpaceEnough = menuWidth <= screenWidth - anchorLoc[0];
        boolean leftSpaceEnough = anchorLoc[0] <= 0;
        if (!rightSpaceEnough) {
            outMenuPos[0] = anchorLoc[0] + anchorWidth - menuWidth;
        } else if (leftSpaceEnough) {
            outMenuPos[0] = anchorLoc[0];
            int leftMenuMargin = anchorWidth / 2 - iconView.getMeasuredWidth() / 2;
        } else outMenuPos[0] = anchorLoc[0];

        outMenuPos[1] = anchorLoc[1] - menuHeight - GestureHelper.dpToPx(context, 0);
        outMenuPos[1] = anchorLoc[1] - menuHeight - GestureHelper.dpToPx(context, 7);
        return outMenuPos;
    }

    /**
     * Built once and cached; its size is set again on each call, so it follows a rotation. The
     * window type depends on the context: an accessibility overlay, a dialog attached to the
     * Activity's window token, or an app overlay.
     */
    public final WindowManager.LayoutParams getLayoutParams() {
        if (layoutParams == null) {
            if (context instanceof AccessibilityService) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
            } else if (context instanceof Activity) {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
                layoutParams.token = ((Activity) context).getWindow().getDecorView().getWindowToken();
            } else {
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
            // The layout-in-screen and no-limits flags let the full-screen overlay start at the
            // physical top-left, so the screen coordinates from computePosition can be used
            // directly as margins.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.format = PixelFormat.TRANSPARENT;
            layoutParams.y = 0;
            layoutParams.x = 0;
            // With start-top gravity and x and y at 0, the window origin is the screen origin.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
        }
        layoutParams.width = getDisplayMetrics().widthPixels;
        layoutParams.height = getDisplayMetrics().heightPixels;
        return layoutParams;
    }

    public void dismiss() {
        // The removal path follows the current mode. On the overlay path the view is removed only
        // if it is attached, and any exception from removeView is swallowed.
        if (mode == 1) {
            popupWindow.dismiss();
        } else {
            try {
                if (windowManager != null && rootView.isAttachedToWindow())
                    windowManager.removeView(rootView);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Uses the real display metrics, including system bars, to match getLocationOnScreen. The
     * cached object is read again on each call, so it follows a rotation.
     */
    public final DisplayMetrics getDisplayMetrics() {
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    public interface OnMenuActionListener {
        void onAction(int action, MenuItem menuItem);
    }

    public boolean isShowing() {
        // True only while the root view is in a window, which covers both display paths.
        return rootView != null ? rootView.isAttachedToWindow() : false;
    }

    public final void trackCancel() {
        Map<String, Object> extraParams = new HashMap<>();
        // currentItem and its skill must be non-null here. The position is reported one-based, so
        // index 0 is sent as 1.
        extraParams.put("dis_code_name", currentItem.getSkill().getServiceName());
        extraParams.put("dis_code_id", currentItem.getSkill().getId());
        extraParams.put("dis_code_pos", position + 1);
        extraParams.put("dis_code_total", total);
        TrackerManager.trackUiEvent("ScanTracker", "1005",
                "scan",
                "click",
                "cancel", extraParams
        );
        // The dismiss listener runs before currentItem is cleared, so it can still read the item.
        if (dismissListener != null) dismissListener.onDismiss();
        currentItem = null;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @SuppressLint("WrongConstant")
    public void show(@NonNull View anchor, int[] position, @NonNull MenuItem menuItem, int index, int total) {
        // Item, index and total are stored first, for the action callbacks and trackCancel. Any
        // exception during display is swallowed, so show never throws to the caller.
        try {
            this.currentItem = menuItem;
            this.position = index;
            this.total = total;
            if (mode == 1) {
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                int[] outMenuPos = computePosition(anchor, menuContainer);
                popupWindow.setAnimationStyle(StyleRes.menu_popup_animation);
                popupWindow.showAtLocation(anchor, Gravity.START | Gravity.TOP,
                        outMenuPos[0],
                        outMenuPos[1]);
            } else {
                // A repeated show while attached returns early, but the fields above have already
                // been replaced.
                if (rootView.isAttachedToWindow()) return;
                WindowManager.LayoutParams layoutParams = getLayoutParams();

                int[] outMenuPos = computePosition(anchor, menuContainer);
                {
                    // The menu is placed by margins inside the full-screen root, so its parent
                    // must be a ConstraintLayout for this cast to succeed.
                    ConstraintLayout.LayoutParams menuLayoutParams = (ConstraintLayout.LayoutParams) menuContainer.getLayoutParams();
                    menuLayoutParams.leftMargin = outMenuPos[0];
                    menuLayoutParams.topMargin = outMenuPos[1];
                    menuContainer.setLayoutParams(menuLayoutParams);
                }

                // 在锚点原位置显示其截图
                int[] xy = new int[2];
                anchor.getLocationOnScreen(xy);
                // The snapshot is moved to the anchor's screen position, so the captured image
                // covers the anchor above the dim layer.
                snapshotView.setTranslationX(xy[0]);
                snapshotView.setTranslationY(xy[1]);
                Bitmap bitmap = BitmapUtils.captureView(anchor);
                snapshotView.setImageBitmap(bitmap);
                // Adding the view fires onViewAttachedToWindow, which shows the snapshot and
                // starts the fade.
                windowManager.addView(rootView, layoutParams);
            }
        } catch (Exception e) {

        }
    }

    public PopupWindow.OnDismissListener dismissListener;

}
