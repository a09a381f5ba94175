/*
 * Shows short text messages as floating overlay windows when overlays are allowed, otherwise as a
 * timed dialog for an Activity, and as a system Toast on request. Floating toasts are tracked in a
 * static list of weak references; each new one is placed below the last one shown, and when one
 * detaches, repositionToasts drops it and animates the rest into a stack from the top. register
 * dismisses the oldest tracked toast once the list holds more than maxToasts entries. Each toast
 * is removed by a delayed runnable once its duration has passed.
 */
package com.velsatro.widget;

import android.accessibilityservice.AccessibilityService;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import app.resources.IdRes2;
import app.resources.LayoutRes2;
import app.resources.StyleRes;

import app.util.PermissionUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ToastUtils {

    /**
     * One overlay toast; show2 creates a fresh view and window on each call, and view becomes null
     * once removed.
     */
    public static class FloatingToast {
        public Context context;
        public String text;
        public long duration = 2500;
        public View view;
        public WindowManager windowManager;
        public WindowManager.LayoutParams layoutParams;
        public boolean attached;

        /**
         * Measured size, filled after the first layout pass; zero until then.
         */
        public int width, height;

        public FloatingToast(Context context) {
            this.context = context;
        }

        public FloatingToast setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Also serves as the offsetY property setter for repositionToasts' animators; moves the
         * window vertically relative to its centered gravity and does nothing once the view is
         * gone.
         */
        public FloatingToast setOffsetY(int top) {
            if (view == null) {
                return this;
            }

            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            lp.y = top;
            windowManager.updateViewLayout(view, lp);

            return this;
        }

        public int getHeight() {
            return height;
        }

        /**
         * Built from the window params plus the cached size; an empty Rect when there is no view.
         */
        public Rect getBounds() {
            if (view == null) {
                return new Rect();
            }
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();

            return new Rect(lp.x, lp.y, lp.x + width, lp.y + height);
        }

        public FloatingToast setText(String text) {
            this.text = text;
            if (view != null) {
                TextView textView = view.findViewById(IdRes2.text);
                textView.setText(text);
            }
            return this;
        }

        /**
         * Removing the view triggers onViewDetachedFromWindow, which restacks the other toasts;
         * nulling view turns later setOffsetY, setText and getBounds calls into no-ops.
         */
        public Runnable removeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if ((windowManager != null) && (view != null) && view.isAttachedToWindow()) {
                        windowManager.removeView(view);
                        view = null;
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
        };

        /**
         * Removes now only if already attached; the delayed removal still runs later and does
         * nothing once the view is gone.
         */
        public FloatingToast dismiss2() {
            dismissed = true;
            if (attached) {
                removeRunnable.run();
            }
            return this;
        }

        public boolean dismissed;

        /**
         * Must run on a thread with a Looper, since new Handler() binds to the current thread's
         * looper; x is an offset from the screen center, and the vertical position is set later
         * from the stack.
         */
        public FloatingToast show2(int x, int y) {
            if (windowManager == null) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    (context instanceof AccessibilityService)?
                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY :
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.CENTER;
            lp.x = x;

            layoutParams = lp;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(LayoutRes2.toast, null);
            TextView textView = view.findViewById(IdRes2.text);
            textView.setText(text);

            windowManager.addView(view, lp);

            // Assigns the shared static handler; each toast's removal is posted separately, so
            // earlier posts still run.
            handler = new Handler();
            handler.postDelayed(removeRunnable, duration);

            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                // Runs once the view is laid out, so width and height are real sizes.
                private void updateLayout(View view) {
                    width = view.getWidth();
                    height = view.getHeight();

                    // stack below the most recently shown toast
                    int y = getLastBounds().bottom;
                    // Example: if the last toast's bounds end at y 100, this one moves to 110 with
                    // spacing 10; with no tracked toast the bottom is 0 and it stays at 0.
                    if (y != 0) {
                        y += spacing;
                    }
                    setOffsetY(y);

                    attached = true;
                    // Registered after reading the last bounds, so getLastBounds saw the previous
                    // toast, not this one.
                    register(FloatingToast.this);
                }

                @Override
                public void onViewAttachedToWindow(View view) {
                    view.post(() -> updateLayout(view));
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // This toast is taken out of the list inside repositionToasts before attached
                    // is cleared.
                    ToastUtils.repositionToasts(FloatingToast.this);
                    attached = false;
                }
            });

            return this;
        }
    }

    public static LinkedList<WeakReference<FloatingToast>> toasts = new LinkedList<>();
    public static Handler handler;
    public static int spacing = 10;
    /**
     * At register time, the oldest toast is dismissed when the list already holds more than this
     * many entries.
     */
    public static int maxToasts = 2;

    /**
     * The dismissed toast leaves the list only through its detach callback, not here.
     */
    public static void register(FloatingToast toast) {
        if (toasts.size() > maxToasts) {
            WeakReference<FloatingToast> weakReference = toasts.peekFirst();
            FloatingToast toast1 = weakReference.get();
            if (toast1 != null) {
                toast1.dismiss2();
            }
        }

        toasts.add(new WeakReference<>(toast));
    }

    /**
     * Empty Rect, with bottom 0, when the list is empty or the last toast has been collected.
     */
    public static Rect getLastBounds() {
        WeakReference<FloatingToast> weakReference = toasts.peekLast();
        if (weakReference == null) return new Rect();
        FloatingToast toast = weakReference.get();
        if (toast == null) return new Rect();
        return toast.getBounds();
    }

    public static boolean canShowOverlay(Context context) {
        // An accessibility service can add windows of the accessibility overlay type without the
        // overlay permission.
        if (context instanceof AccessibilityService) {
            return true;
        }
        return PermissionUtils.hasOverlayPermission(context);
    }

    /**
     * Walks the list in order, dropping cleared references and toastToRemove, and steps the index
     * back after each removal so the next entry is not skipped. Example: remaining heights 40 and
     * 60 with spacing 10 give target tops 0 and 50.
     */
    public static void repositionToasts(FloatingToast toastToRemove) {
        List<Animator> as = new LinkedList<>();

        int offsetY = 0;

        for (int i = 0; i < toasts.size(); ++i) {
            WeakReference<FloatingToast> weakReference = toasts.get(i);
            FloatingToast toast = weakReference.get();
            if ((toast == null) || (toast == toastToRemove)) {
                toasts.remove(weakReference);
                --i;
            } else {
                // Animates a property named "offsetY" on the toast, starting from its current top.
                ObjectAnimator animator = ObjectAnimator.ofInt(toast, "offsetY",
                        toast.getBounds().top, offsetY);
                as.add(animator);
                offsetY += toast.getHeight() + spacing;
            }
        }

        if (as.size() > 0) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(as);
            // All moves run together over 300 ms.
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }


    public static String tag = "ToastUtils";
    /**
     * Dialog fallback that dismisses itself after duration; the attached flag prevents dismissing
     * a dialog whose window is already gone.
     */
    public static class ToastDialog extends AppCompatDialog {
        public Context context;
        public long duration = 2500;

        public ToastDialog setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public boolean attached;

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }

        private void dismissIfAttached() {
            try {
                if (attached) {
                    dismiss();
                }
            } catch (Exception e) {
                // ignored
            }
        }

        /**
         * Bound to the main looper, so the delayed dismiss runs on the UI thread whichever thread
         * created the dialog.
         */
        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void show() {
            // A zero or negative duration shows nothing at all.
            if (duration <= 0) {
                return;
            }
            try {
                super.show();
                handler.postDelayed(() -> {
                    dismissIfAttached();
                }, duration);
            } catch (Exception ignore) {

            }
        }

        public ToastDialog(@NonNull Context context) {
            this(context, StyleRes.Dialog2);
        }

        public ToastDialog(@NonNull Context context, int themeResId) {
            super(context, themeResId);
            this.context = context;
        }
    }

    public static void showText(Context context, String text) {
        showTextAt(context, text, 0, 0);
    }

    public static void show(Context context, String text) {
        showText(context, text);
    }

    /** The toast for a refused input: shown the same way as showText. */
    public static void e(Context context, String text) {
        showText(context, text);
    }

    public static void showTextAt(Context context, String text, int x, int y) {
        showWithDuration(context, text, x, y, 2500);
    }

    /**
     * Uses an overlay if allowed, else a dialog for an Activity; any other context shows nothing,
     * and overlay errors are swallowed.
     */
    public static void showWithDuration(Context context, String text, int x, int y, long duration) {
        if (canShowOverlay(context)) {
            try {
                new FloatingToast(context).setText(text)
                        .setDuration(duration)
                        .show2(x, y);
            } catch (Exception e) {
                // ignored
            }
        } else if (context instanceof Activity) {
            ToastDialog dialog = new ToastDialog(context).setDuration(duration);
            dialog.setContentView(LayoutRes2.toast);
            TextView textView = dialog.findViewById(IdRes2.text);
            if (textView != null) {
                textView.setText(text);
            }
            // Lets touches outside the dialog reach windows behind it, so the message does not
            // block the screen.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dialog.show();
        }
    }

    /**
     * Platform Toast with a custom view, short length and center gravity; it is not part of the
     * floating stack.
     */
    public static void showSystemToast(Context context, String text) {
        Toast toast =  Toast.makeText(context, text, Toast.LENGTH_SHORT);
        View view = View.inflate(context, LayoutRes2.toast, null);
        TextView textView = view.findViewById(IdRes2.text);
        if (textView != null) {
            textView.setText(text);
        }
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
