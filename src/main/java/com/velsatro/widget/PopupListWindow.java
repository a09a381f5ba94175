/*
 * Full-screen overlay window that dims the screen, can show a bitmap snapshot of an anchor view at
 * a given point, and lists PopupItems in a rounded card placed by gravity. The constructor reads
 * screen metrics into the window parameters, builds the view tree once and binds a single adapter;
 * setItems swaps lists into that adapter. showAtGravity adds the root view to the WindowManager
 * and dismiss removes it; both return at once off the main thread. Selecting a row calls the
 * listener and, if closeAfterSelect is set, dismisses; tapping the dimmed background or pressing
 * back also dismisses.
 */
package com.velsatro.widget;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsatro.QuickAdapter;

import app.resources2.AnimationIds;
import app.resources.IdRes2;
import app.resources.LayoutRes2;

import util.ListUtils;

import java.util.List;

import app.util.BitmapUtils;
import app.util.DeviceUtils;

public class PopupListWindow {

    /**
     * One row of the popup; the list adapter here displays only subtitle, while the other fields
     * are carried for callers and are not read by this class.
     */
    static public class PopupItem {
        public String title;
        public String subtitle;
        public Integer iconRes;
        public Integer badgeRes;
        public boolean checkable;
        public Object tag;
        public boolean visible = true;

        /**
         * Shorter constructors chain down with iconRes 0, badgeRes 0 and checkable true.
         */
        public PopupItem(String title, String subtitle) {
            this(title, subtitle, 0);
        }

        public PopupItem(String title, String subtitle, Integer iconRes) {
            this(title, subtitle, iconRes, 0);
        }

        public PopupItem(String title, String subtitle, Integer iconRes, Integer badgeRes) {
            this(title, subtitle, iconRes, badgeRes, true);
        }

        public PopupItem(String title, String subtitle, Integer iconRes, Integer badgeRes, boolean checkable) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            this.badgeRes = badgeRes;
            this.checkable = checkable;
        }

        public Object getTag() {
            return tag;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        /**
         * Returns this so a tag can be attached while building a list inline.
         */
        public PopupItem withTag(Object tag) {
            this.tag = tag;
            return this;
        }
    }

    public interface OnItemSelectListener {
        void onItemSelected(PopupItem item);
    }

    public OnItemSelectListener listener;

    public FrameLayout root;
    public FrameLayout cardContainer;
    public RecyclerView recyclerView;
    public Context context;

    /**
     * Shared with the adapter by reference; after changing it in place, call refreshAdapter to
     * redraw.
     */
    public List<PopupItem> items;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public QuickAdapter<PopupItem> adapter;
    /**
     * Read during each row bind, so setTextStyle affects rows bound afterwards, not rows already
     * on screen.
     */
    public int textSize = 16;
    public int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
    public boolean closeAfterSelect;

    public PopupListWindow(Context context) {
        this.context = context;
        this.items = ListUtils.newList();
        // Must be set before initLayoutParams, which queries the default display through it.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
        // Runs after the window params exist; buildLayout also creates and attaches the adapter
        // through refreshAdapter.
        buildLayout(this.context);
    }

    private void onBackgroundClick(View view) {
        dismiss();
    }

    /**
     * Sits inside the dim background, behind the card, and holds the anchor capture.
     */
    public ImageView snapshotView;

    private void onAnchorReady(View view, Point point) {
        updateSnapshot(view, point);
    }

    /**
     * Clears the snapshot bitmap before removing the root; calling when already detached does
     * nothing, and exceptions are swallowed. Items, adapter and listener stay in place, so the
     * same instance can be shown again.
     */
    public void dismiss() {
        try {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                return;
            }
            if ((root != null) && root.isAttachedToWindow()) {
                snapshotView.setImageDrawable(null);
                windowManager.removeView(root);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Offsets the capture by point from the background's top-left and sizes it to the anchor's
     * measured size so it lies over the anchor; point must be non-null.
     */
    public final void updateSnapshot(View view, Point point) {
        snapshotView.setTranslationX(point.x);
        snapshotView.setTranslationY(point.y);
        Bitmap bitmap = BitmapUtils.captureView(view);
        snapshotView.setImageBitmap(bitmap);
        ViewGroup.LayoutParams params = snapshotView.getLayoutParams();
        params.width = view.getMeasuredWidth();
        params.height = view.getMeasuredHeight();
        snapshotView.setLayoutParams(params);
    }

    public final void buildLayout(Context context) {
        FrameLayout frameLayout = new FrameLayout(context) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Back dismisses, yet the event is still passed on to the superclass.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        FrameLayout background = new FrameLayout(context);
        // Semi-transparent black filling the window; it catches taps outside the card.
        background.setBackgroundColor(Color.parseColor("#80000000"));
        frameLayout.addView(background, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        snapshotView = new ImageView(context);
        background.addView(snapshotView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The card is added after the background, so it draws above both the dim layer and the
        // snapshot.
        CardView cardView = new CardView(context);
        cardView.setRadius(DeviceUtils.dpToPx(context, 4));
        this.cardContainer = cardView;

        recyclerView = new RecyclerView(context);
        FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listLayoutParams.topMargin =  DeviceUtils.dpToPx(context, 10);
        listLayoutParams.bottomMargin =  DeviceUtils.dpToPx(context, 10);
        cardContainer.addView(recyclerView, listLayoutParams);

        FrameLayout.LayoutParams cardLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Default placement only; showAtGravity overwrites gravity and bottom margin on each call.
        cardLayoutParams.gravity = Gravity.BOTTOM;
        cardLayoutParams.bottomMargin =  DeviceUtils.dpToPx(context, 30);
        cardLayoutParams.leftMargin =  DeviceUtils.dpToPx(context, 10);
        cardLayoutParams.rightMargin =  DeviceUtils.dpToPx(context, 10);
        frameLayout.addView(cardContainer, cardLayoutParams);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);

        HorizontalDividerDecoration decoration = new HorizontalDividerDecoration(context);
        int padding =  DeviceUtils.dpToPx(context, 12);
        decoration.setPadding(padding, 0, padding, 0);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setLayoutManager(layoutManager);

        root = frameLayout;

        // recyclerView exists by now, so this call attaches the adapter.
        refreshAdapter();
        background.setOnClickListener(this::onBackgroundClick);
    }

    public final void initLayoutParams() {
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();
        }

        layoutParams.x = 0;
        layoutParams.y = 0;

        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(dm);
        // Real metrics include system bar areas, so together with the no-limits flag the window
        // spans the whole physical screen.
        layoutParams.width = dm.widthPixels;
        layoutParams.height = dm.heightPixels;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // OR-ed in so flags already set on a reused params object are kept.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        // Window type follows the context: an Activity gets an attached dialog type, an
        // AccessibilityService an accessibility overlay, and anything else a plain application
        // window.
        if (context instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
        } else if (context instanceof AccessibilityService) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }
    }

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing before the card exists; width is in pixels or a LayoutParams constant such as
     * MATCH_PARENT.
     */
    public void setWidth(int width) {
        if (cardContainer != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
            lp.width = width;
            cardContainer.setLayoutParams(lp);
        }
    }

    public void setItems(List<PopupItem> items) {
        // Null becomes a new empty list, so the adapter never receives null.
        if (items == null) {
            this.items = ListUtils.newList();
        } else {
            this.items = items;
        }
        refreshAdapter();
    }

    /**
     * Unit is a TypedValue COMPLEX_UNIT constant; nothing is redrawn here.
     */
    public void setTextStyle(int textSizeUnit, int textSize) {
        this.textSize = textSize;
        this.textSizeUnit = textSizeUnit;
    }

    public void setCloseAfterSelect(boolean closeAfterSelect) {
        this.closeAfterSelect = closeAfterSelect;
    }

    /**
     * Shows without an anchor snapshot.
     */
    public void show(int gravity) {
        showAtGravity(gravity, null, null);
    }

    public void showAtGravity(int gravity, View anchor, Point point) {
        try {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                return;
            }
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cardContainer.getLayoutParams();
            params.gravity = gravity;
            // Gravity.BOTTOM gives a 50dp bottom margin; any other gravity, such as TOP or CENTER,
            // gets 0, replacing the 30dp set in buildLayout.
            if (gravity == Gravity.BOTTOM) {
                params.bottomMargin = DeviceUtils.dpToPx(context, 50);
            } else {
                params.bottomMargin = 0;
            }
            cardContainer.setLayoutParams(params);
            // The entry animation is set before the root is added, so it plays on the first
            // layout.
            Animation animation = AnimationUtils.loadAnimation(context, AnimationIds.popup_in);
            cardContainer.setAnimation(animation);
            // Adding only when detached lets a second call reposition the card without adding the
            // same view twice.
            if ((root != null) && !root.isAttachedToWindow()) {
                windowManager.addView(root, layoutParams);
            }
            if ((root != null) && (anchor != null)) {
                // Posted so the capture runs after the root's attach has been processed; anchor
                // and point are passed through unchanged.
                root.post(() -> {
                    onAnchorReady(anchor, point);
                });
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Creates the adapter on the first call and only swaps data afterwards; it is attached only if
     * the RecyclerView has no adapter yet, so a call before recyclerView exists just prepares the
     * adapter.
     */
    public final void refreshAdapter() {
        if (adapter != null) {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new QuickAdapter<PopupItem>(items) {
                @Override
                public int getLayoutId(int position) {
                    return LayoutRes2.popup_list_item;
                }

                // The listener runs before dismissal, while the window is still shown.
                private void onItemClick(PopupItem item, View view) {
                    if (listener != null) {
                        listener.onItemSelected(item);
                    }

                    if (closeAfterSelect) {
                        dismiss();
                    }
                }

                @Override
                public void convert(VH holder, PopupItem item, int position) {
                    TextView titleView = holder.findView(IdRes2.text);
                    // The row shows subtitle rather than title, sized with the window's current
                    // style values.
                    titleView.setText(item.getSubtitle());
                    titleView.setTextSize(textSizeUnit, textSize);

                    // Each bind sets a fresh listener that captures this row's item, so recycled
                    // rows report the item they now show.
                    holder.itemView.setOnClickListener((v) -> onItemClick(item, v));
                }
            };
        }
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }
}
