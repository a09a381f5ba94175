/*
 * Records a single-finger stroke from raw touch events, both as an android Path and as a text path
 * of the form "Mx,yLx,y…". It also classifies the gesture as a tap, a long press or a finished
 * stroke and reports it to a GestureListener. onTouch first feeds each event to an inner
 * GestureDetector, whose callbacks set the flung and longPressed flags. onTouch's up or cancel
 * branch reads those flags later, so the detector must see the event before the switch runs. The
 * owner routes a view's touch events into onTouch; the callback is optional, and every
 * notification is skipped while it is null.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PathGestureDetector {
    public final String tag = "CustomShortcutGestureDetector";
    public GestureDetector detector;
    public Context context;

    /**
     * Returns true only for ACTION_DOWN, so the view keeps receiving the rest of the gesture;
     * every other action returns false.
     */
    public boolean onTouch(View v, MotionEvent event) {
        // Runs before the switch so that onDown has already cleared longPressed and flung by the
        // time ACTION_DOWN resets the rest of the stroke state.
        detector.onTouchEvent(event);
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                lastX = event.getRawX();
                lastY = event.getRawY();
                startX = event.getRawX();
                startY = event.getRawY();
                downTime = lastSampleTime = System.currentTimeMillis();
                moveDistX = 0;
                moveDistY = 0;

                pathBuilder = new StringBuilder();
                pathBuilder.append("M").append(startX).append(",").append(startY);

                path = new Path();
                path.moveTo(startX, startY);
                if (callback != null) {
                    callback.onGestureStart(event, path);
                }

                return true;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    moveDistX += Math.abs(event.getRawX() - lastX);
                    moveDistY += Math.abs(event.getRawY() - lastY);

                    // Points are sampled at most once per 30 ms, yet skipped moves still add to
                    // moveDistX and moveDistY. For example, with moves every 10 ms, the move at 40
                    // ms is added and the ones at 50, 60 and 70 ms are skipped.
                    if(System.currentTimeMillis() - lastSampleTime > 30L) {
                        pathBuilder.append("L").append(event.getRawX()).append(",").append(event.getRawY());
                        path.lineTo(event.getRawX(), event.getRawY());
                        lastSampleTime = System.currentTimeMillis();
                        if (callback != null) {
                            callback.onGestureMove(event, path);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (drawing) {
                    // The lift point is always appended, so even a tap's path ends with a line
                    // segment from the down point to the up point.
                    pathBuilder.append("L").append(event.getRawX()).append(",").append(event.getRawY());
                    path.lineTo(event.getRawX(), event.getRawY());
                    long duration = System.currentTimeMillis() - downTime;

                    if (callback != null) {
                        if(longPressed) { // 长按事件会产生一个UP事件，这里也需要区别对待一下
                            callback.onLongPressAt((int) event.getRawX(), (int) event.getRawY());
                        } else if(duration > 500 || flung) {
                            callback.onStrokeFinished(pathBuilder.toString(), System.currentTimeMillis() - downTime);
                        }
                        callback.onGestureEnd(event, path, pathBuilder.toString(), duration);
                    }
                }
                drawing = false;
                break;
        }
        return false;
    }

    public PathGestureDetector(Context context) {
        this.context = context;
        // Taps come from the inner detector rather than from onTouch, so onTap arrives separately
        // from the onGestureEnd that the same tap produces.
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
                // 确保双击会响应到的时候不产生点击事件
                if (callback != null) {
                    callback.onTap((int) e.getRawX(), (int) e.getRawY());
                }
                return true;
            }

            @Override
            public boolean onDown(@NonNull MotionEvent e) {
                // Reset at the start of each gesture; this runs inside onTouch's first call to the
                // detector, before the ACTION_DOWN branch.
                longPressed = false;
                flung = false;
                return true;
            }

            @Override
            public boolean onFling(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float velocityX, float velocityY) {
                flung = true;
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                longPressed = true;
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

        });
    }

    public interface GestureListener {
        default void onTap(int x, int y) {}
        default void onLongPressAt(int x, int y) {}

        default void onGestureStart(MotionEvent event, Path paths) {
        }
        default void onGestureMove(MotionEvent event, Path paths) {}

        default void onGestureEnd(MotionEvent event, Path paths, String pathStr, long duration) {
        }

        default void onStrokeFinished(String path, long duration) {}
    }

    public void setCallback(GestureListener callback) {
        this.callback = callback;
    }

    public GestureListener callback;

    public float startX, startY, lastX, lastY, moveDistX, moveDistY;
    public Path path;
    public long downTime, lastSampleTime;
    public boolean drawing;
    public boolean flung;
    public StringBuilder pathBuilder;
    public boolean longPressed;
}
