/*
 * Detects the soft keyboard appearing and disappearing by watching the visible window height of a
 * root view. Each global layout pass measures the visible frame and compares it with the last
 * recorded height. A drop or rise of more than 200 pixels is reported to the listener as shown or
 * hidden with the difference, and only then becomes the new baseline.
 */
package chat;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardHeightWatcher {

    /**
     * Zero means no layout has been measured yet; the first pass stores a baseline and reports
     * nothing.
     */
    public int lastVisibleHeight = 0; // 上次可视区域高度
    public View rootView;

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden(int keyboardHeight);
    }

    public KeyboardListener listener;

    // 创建监听对象并设置回调
    public static void attach(View rootView, KeyboardListener listener) {
        // The watcher is not returned, but the layout listener registered in its constructor keeps
        // it reachable, and nothing here removes that listener.
        KeyboardHeightWatcher watcher = new KeyboardHeightWatcher(rootView);
        watcher.setListener(listener);
    }

    public KeyboardHeightWatcher(View rootView) {
        this.rootView = rootView;  // 保存传入的 rootView


        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                KeyboardHeightWatcher.this.rootView.getWindowVisibleDisplayFrame(rect);

                int visibleHeight = rect.height();

                System.out.println(visibleHeight + "");

                // 首次调用，保存初始高度
                if (lastVisibleHeight == 0) {
                    lastVisibleHeight = visibleHeight;
                    return;
                }

                if (lastVisibleHeight == visibleHeight) {
                    return; // 高度没有变化
                }

                // Changes of 200 or less are ignored without moving the baseline, so small steps
                // add up: 2000 to 1900 is skipped, then 1750 reports onKeyboardShown(250) against
                // 2000.
                if (lastVisibleHeight - visibleHeight > 200) {
                    // 可视高度减少，键盘弹出
                    if (listener != null) {
                        listener.onKeyboardShown(lastVisibleHeight - visibleHeight);
                    }
                    lastVisibleHeight = visibleHeight;
                } else if (visibleHeight - lastVisibleHeight > 200) {
                    // 可视高度增加，键盘收起
                    if (listener != null) {
                        listener.onKeyboardHidden(visibleHeight - lastVisibleHeight);
                    }
                    lastVisibleHeight = visibleHeight;
                }
            }
        });
    }

    /**
     * The listener can be swapped or cleared at any time, because the layout callback checks for
     * null before each call.
     */
    public final void setListener(KeyboardListener listener) {
        this.listener = listener;
    }
}
