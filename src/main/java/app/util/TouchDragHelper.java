/*
 * Turns a host view into a drag surface that also sends clicks to registered child views. attachTo
 * installs the shared touch listener and empties both registries, so addView and setClickListener
 * must be called after it. On a press, the first registered child under the finger is picked.
 * Moves advance the drag anchor only when Callback2 allows it. On release, a click fires if the
 * finger stayed within touchSlop, then onRelease runs.
 */
package app.util;

import android.graphics.Rect;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Map;

import util.ListUtils;

public class TouchDragHelper {
    public View targetView;
    /**
     * Pixels of travel from the press point, on either axis, beyond which the pending click is
     * dropped.
     */
    public int touchSlop = 10;
    public Map<View, View.OnClickListener> clickListeners = new ArrayMap<>();
    /**
     * Checked in list order on press; addView prepends, so the most recently added view wins where
     * children overlap.
     */
    public List<View> views = ListUtils.newList();
    public Callback2 callback;

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public float downRawX;
        public float downRawY;
        public float lastRawX;
        public float lastRawY;
        public boolean down;
        public boolean clickPending;
        public View pressedView;

        // Only views with a non-null click listener can be hit; the child's screen rect is shifted
        // by the host's visible origin to match the host-relative getX/getY.
        private boolean isInside(Rect rect, MotionEvent event, View view) {
            if (clickListeners.containsKey(view) && clickListeners.get(view) != null) {
                Rect childRect = new Rect();
                view.getGlobalVisibleRect(childRect);
                childRect.offset(-rect.left, -rect.top);
                return childRect.contains((int) event.getX(), (int) event.getY());
            }
            return false;
        }

        private void selectView(View view) {
            pressedView = view;
            clickPending = true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    down = true;
                    downRawX = lastRawX = event.getRawX();
                    downRawY = lastRawY = event.getRawY();
                    Rect rect = new Rect();
                    v.getGlobalVisibleRect(rect);
                    // If no child is hit, clickPending stays false from the last release and no
                    // click can fire.
                    views.stream().filter(view -> isInside(rect, event, view)).findFirst().ifPresent(this::selectView);
                    if (callback != null) {
                        callback.onDragEvent(event);
                    }
                    // Returning true claims the gesture, so later MOVE and UP events reach this
                    // listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float deltaY = event.getRawY() - lastRawY;
                        float deltaX = event.getRawX() - lastRawX;
                        // The anchor advances only when the drag is allowed, so refused deltas add
                        // up: with lastRawX 100, a refused move to 103 and then a move to 106 asks
                        // canDrag for 6.
                        if (canMove(deltaX, deltaY)) {
                            lastRawX = event.getRawX();
                            lastRawY = event.getRawY();
                        }
                        // Moving beyond the slop cancels the pending click
                        if (Math.abs(event.getRawX() - downRawX) > touchSlop || Math.abs(event.getRawY() - downRawY) > touchSlop) {
                            clickPending = false;
                        }
                        return false;
                    }
                    // Only UP and CANCEL get here; the click goes to the view chosen on press, not
                    // the one under the finger now.
                    if (clickPending && clickListeners.containsKey(pressedView)) {
                        View.OnClickListener listener = clickListeners.get(pressedView);
                        if (listener != null) {
                            listener.onClick(pressedView);
                        }
                    }
                    notifyRelease();
                    down = false;
                    clickPending = false;
                    break;
            }
            return false;
        }
    };

    public void addView(View v) {
        views.add(0, v);
    }

    public void attachTo(View v) {
        targetView = v;
        v.setOnTouchListener(touchListener);
        clickListeners.clear();
        views.clear();
    }

    public final boolean canMove(float dx, float dy) {
        if (callback != null) {
            return callback.canDrag(dx, dy);
        }
        return true;
    }

    public final void notifyRelease() {
        if (callback != null) {
            callback.onRelease();
        }
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    public void setClickListener(View view, View.OnClickListener listener) {
        clickListeners.put(view, listener);
    }

    /**
     * canDrag gates anchor updates on move, onDragEvent sees only the press, and onRelease runs on
     * UP and CANCEL.
     */
    public interface Callback2 {
        boolean canDrag(float dx, float dy);

        default void onDragEvent(MotionEvent event) {
        }

        void onRelease();
    }
}
