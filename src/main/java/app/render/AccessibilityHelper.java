package app.render;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.velsatro.rpa.model.ElementInfo;

import app.shortcut.DrawableIds;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class AccessibilityHelper {

    /**
     * The Gson instance is created lazily on first JSON use. Nothing synchronizes this.
     */
    public static Gson gson = null;

    public static final Integer zero = Integer.valueOf(0);

    public static boolean speaking = false;
    public static UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {

        }

        @Override
        public void onDone(String utteranceId) {
            // Both completion and error clear speaking, so a failed utterance still releases the
            // flag.
            speaking = false;
        }

        @Override
        public void onError(String utteranceId) {
            speaking = false;
        }
    };
    public static Deque<String> speechQueue = new LinkedList<>();
    public static long lastGestureTime = -1;
    public static boolean showTouchFeedback = true;

    public static void appendIntAttribute(String tag, int attribute, StringBuilder sb) {
        sb.append(tag);
        sb.append("=\"");
        sb.append(attribute);
        sb.append("\" ");
    }

    public static void appendTextAttribute(String tag, CharSequence text, StringBuilder sb) {
        sb.append(tag);
        sb.append("=\"");
        if (text == null) {
            text = "";
        }
        sb.append(escapeXml(text));
        sb.append("\" ");
    }

    public static void appendJsonAttribute(String tag, Object object, StringBuilder sb) {
        if (object == null) {
            return;
        }
        if (gson == null) {
            gson = new Gson();
        }
        String json = gson.toJson(object);
        sb.append(tag);
        sb.append("=\"");
        sb.append(escapeXml(json));
        sb.append("\" ");
    }

    public static void appendStringAttribute(String tag, String content, StringBuilder sb) {
        sb.append(tag);
        sb.append("=\"");
        if (content == null) {
            content = "";
        }
        sb.append(escapeXml(content));
        sb.append("\" ");
    }

    public static void appendBooleanAttribute(String tag, boolean attribute, StringBuilder sb) {
        sb.append(tag);
        sb.append("=\"");
        sb.append(attribute ? "true" : "false");
        sb.append("\" ");
    }

    /**
     * Only the first point is used. The path runs 1 pixel vertically, upward when p1y exceeds 1
     * and downward otherwise. A non-zero stroke length combined with a 50 ms minimum duration
     * produces a valid tap. Negative coordinates are clamped to 0.
     */
    public static GestureDescription buildTapGesture(float p1x, float p1y, float p2x, float p2y, long duration) {
        if (p1x < 0) {
            p1x = 0;
        }
        if (p1y < 0) {
            p1y = 0;
        }
        Path path = new Path();
        path.moveTo(p1x, p1y);
        path.lineTo(p1x, p1y - 1 > 0 ? p1y - 1 : p1y + 1);
        GestureDescription.StrokeDescription strokeDescription = new GestureDescription.StrokeDescription(path,
                0, Math.max(50, duration));
        GestureDescription.Builder builder = new GestureDescription.Builder();
        builder.addStroke(strokeDescription);
        return builder.build();
    }

    public static WindowManager.LayoutParams createOverlayParams(
            Context myContext, int width, int height) {
        WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(display);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                (myContext instanceof AccessibilityService) ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT);
        params.width = width;
        params.height = height;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Any exception during dispatch is reported as false, not thrown. The visual feedback is shown
     * before the gesture is dispatched.
     */
    public static boolean performTap(AccessibilityService service, float x, float y, long duration,
                                     boolean show) {
        try {
            AccessibilityService.GestureResultCallback resultCallback =
                    new AccessibilityService.GestureResultCallback() {
                        @Override
                        public void onCompleted(GestureDescription gestureDescription) {
                            super.onCompleted(gestureDescription);
                        }

                        @Override
                        public void onCancelled(GestureDescription gestureDescription) {
                            super.onCancelled(gestureDescription);
                        }
                    };
            if (show) showTapFeedback(service, (int) x, (int) y, duration);
            // Since buildTapGesture only uses the first point, the tap lands at x-1.
            return service.dispatchGesture(buildTapGesture(x - 1, y, x + 1, y, duration),
                    resultCallback, null);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This is the same as performTap with a fixed 100 ms duration.
     */
    public static boolean performQuickTap(AccessibilityService service, float x, float y, boolean show) {
        try {
            AccessibilityService.GestureResultCallback resultCallback =
                    new AccessibilityService.GestureResultCallback() {
                        @Override
                        public void onCompleted(GestureDescription gestureDescription) {
                            super.onCompleted(gestureDescription);
                        }

                        @Override
                        public void onCancelled(GestureDescription gestureDescription) {
                            super.onCancelled(gestureDescription);
                        }
                    };
            if (show) showTapFeedback(service, (int) x, (int) y, 100);
            return service.dispatchGesture(buildTapGesture(x - 1, y, x + 1, y, 100),
                    resultCallback, null);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean clickNodeWithDuration(AccessibilityService service,
                                                AccessibilityNodeInfo node, long duration, boolean wannaShow) {
        return performNodeClick(service, node, false, duration, wannaShow);
    }

    public static boolean clickNode(AccessibilityService service, AccessibilityNodeInfo node, boolean wannaShow) {
        return clickNodeWithFlags(service, node, false, wannaShow);
    }

    public static boolean performNodeClick(AccessibilityService service, AccessibilityNodeInfo node,
                                           boolean clickAncestor, long duration, boolean wannaShow) {
        // This walks up the tree from a copy of node to the first clickable ancestor and sends
        // ACTION_CLICK to it. It returns false if it reaches the active window root or runs out of
        // parents.
        if (clickAncestor) {
            // 向上查找可点击的节点并对其执行点击
            AccessibilityNodeInfo parent = AccessibilityNodeInfo.obtain(node);
            // getRootInActiveWindow is queried again on every step. If it returns null, equals
            // throws.
            while (!service.getRootInActiveWindow().equals(parent)) {
                if (parent == null) {
                    break;
                }
                if (parent.isClickable()) {
                    return parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
                parent = parent.getParent();
            }
            return false;
        } else {
            Rect rect = new Rect();
            node.getBoundsInScreen(rect);
            //对元素获取焦点
            node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            return performTap(service, rect.centerX(), rect.centerY(), duration, wannaShow);
        }
    }

    public static boolean clickNodeWithFlags(AccessibilityService service, AccessibilityNodeInfo node,
                                             boolean clickAncestor, boolean wannaShow) {
        return performNodeClick(service, node, clickAncestor, 100, wannaShow);
    }

    /**
     * Any exception stops the dump silently, so sb may be left holding a partial, unclosed XML
     * fragment.
     */
    public static void dumpNodeXml(AccessibilityNodeInfo node, int nodeIndex, StringBuilder sb) {
        try {
            int depth = 1;
            dumpNode(node, nodeIndex, sb, depth);
        } catch (Exception e) {
            // 忽略导出过程中的异常
        }
    }

    public static void dumpNode(AccessibilityNodeInfo node, int nodeIndex, StringBuilder sb, int depth) {
        if (node == null) {
            return;
        }
        // Depth is capped at 30 levels. Deeper subtrees are dropped without any marker.
        if (depth > 30) {
            return;
        }
        sb.append("<node ");
        appendIntAttribute("index", nodeIndex, sb);
        appendTextAttribute("text", node.getText(), sb);
        appendStringAttribute("resource-id", node.getViewIdResourceName(), sb);
        appendTextAttribute("class", node.getClassName(), sb);
        appendTextAttribute("package", node.getPackageName(), sb);
        appendTextAttribute("content-desc", node.getContentDescription(), sb);
        appendBooleanAttribute("checkable", node.isCheckable(), sb);
        appendBooleanAttribute("checked", node.isChecked(), sb);
        appendBooleanAttribute("clickable", node.isClickable(), sb);
        appendBooleanAttribute("enabled", node.isEnabled(), sb);
        appendBooleanAttribute("focusable", node.isFocusable(), sb);
        appendBooleanAttribute("focused", node.isFocused(), sb);
        appendBooleanAttribute("scrollable", node.isScrollable(), sb);
        appendBooleanAttribute("long-clickable", node.isLongClickable(), sb);
        appendBooleanAttribute("password", node.isPassword(), sb);
        appendBooleanAttribute("selected", node.isSelected(), sb);
        appendBooleanAttribute("editable", node.isEditable(), sb);
        appendBooleanAttribute("accessibilityFocused", node.isAccessibilityFocused(), sb);
        appendBooleanAttribute("dismissable", node.isDismissable(), sb);
        if (node.getCollectionInfo() != null) {
            appendJsonAttribute("collection-info", node.getCollectionInfo(), sb);
        }
        if (node.getCollectionItemInfo() != null) {
            appendJsonAttribute("collection-item-info", node.getCollectionItemInfo(), sb);
        }
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        // No space is written after the bounds attribute, and the tag closes directly against it.
        // This only works because bounds is always the last attribute.
        sb.append("bounds=\"");
        sb.append('[').append(rect.left).append(',').append(rect.top).append(']');
        sb.append('[').append(rect.right).append(',').append(rect.bottom).append(']');
        sb.append('\"');
        if (node.getChildCount() == 0) {
            sb.append("/>");
        } else {
            sb.append(">");
            // Null children are skipped, but each child keeps its original index, so the indices
            // can have gaps.
            for (int i = 0; i < node.getChildCount(); i++) {
                if (node.getChild(i) != null) {
                    dumpNode(node.getChild(i), i, sb, depth + 1);
                }
            }
            sb.append("</node>");
        }
    }

    public static void dumpElementXml(ElementInfo element, int nodeIndex, StringBuilder sb) {
        try {
            int depth = 1;
            dumpElement(element, nodeIndex, sb, depth);
        } catch (Exception e) {
            // 忽略导出过程中的异常
        }
    }

    public static void dumpElement(ElementInfo element, int nodeIndex, StringBuilder sb, int depth) {
        if (element == null) {
            return;
        }
        if (depth > 30) {
            return;
        }
        sb.append("<node ");
        appendIntAttribute("index", nodeIndex, sb);
        appendStringAttribute("text", element.text, sb);
        appendStringAttribute("resource-id", element.resourceId, sb);
        appendStringAttribute("class", element.className, sb);
        appendStringAttribute("package", element.packageName, sb);
        appendStringAttribute("content-desc", element.contentDescription, sb);
        appendBooleanAttribute("checkable", element.checkable, sb);
        appendBooleanAttribute("checked", element.checked, sb);
        appendBooleanAttribute("clickable", element.clickable, sb);
        appendBooleanAttribute("enabled", element.enabled, sb);
        appendBooleanAttribute("focusable", element.focusable, sb);
        appendBooleanAttribute("focused", element.focused, sb);
        appendBooleanAttribute("scrollable", element.scrollable, sb);
        appendBooleanAttribute("long-clickable", element.longClickable, sb);
        appendBooleanAttribute("password", element.password, sb);
        appendBooleanAttribute("selected", element.selected, sb);
        appendBooleanAttribute("editable", element.editable, sb);
        appendBooleanAttribute("accessibilityFocused", element.accessibilityFocused, sb);
        appendBooleanAttribute("dismissable", element.dismissable, sb);
        if (element.collectionInfo != null) {
            appendJsonAttribute("collection-info", element.collectionInfo, sb);
        }
        if (element.collectionItemInfo != null) {
            appendJsonAttribute("collection-item-info", element.collectionItemInfo, sb);
        }
        Rect rect = element.bounds.toGraphicsRect();
        sb.append("bounds=\"");
        sb.append('[').append(rect.left).append(',').append(rect.top).append(']');
        sb.append('[').append(rect.right).append(',').append(rect.bottom).append(']');
        sb.append('\"');
        List<ElementInfo> children = element.children;
        // A null or empty child list both produce a self-closing tag.
        if (children == null || children.size() == 0) {
            sb.append("/>");
        } else {
            sb.append(">");
            for (int i = 0; i < element.children.size(); i++) {
                if (element.children.get(i) != null) {
                    dumpElement(element.children.get(i), i, sb, depth + 1);
                }
            }
            sb.append("</node>");
        }
    }

    public static PointF getCenterPoint(AccessibilityNodeInfo node) {
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        return new PointF(rect.centerX(), rect.centerY());
    }

    /**
     * Newlines and '#' become spaces rather than being escaped. '&' is replaced first, so the
     * entities added afterwards are not escaped a second time.
     */
    public static String escapeXml(Object in) {
        if (in == null) {
            return "";
        }
        String content = String.valueOf(in);
        return content.replace("\n", " ").replace("&", "&amp;")
                .replace("\'", "&apos;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;")
                .replace("#", " ");
    }

    public static void removeOverlay(ImageView imgView, WindowManager wm) {
        try {
            // The view is removed only while it is still attached. Any exception from
            // WindowManager is swallowed.
            if (imgView.isAttachedToWindow()) {
                wm.removeView(imgView);
            }
        } catch (Exception e) {
            // Ignore if Window View does not exist
        }
    }

    public static void showTapIndicator(AccessibilityService service, int x, int y, Handler h,
                                        long duration) {
        try {
            ImageView img = new ImageView(service);
            img.setVisibility(ImageView.VISIBLE);
            img.setImageResource(DrawableIds.iconDrawable);
            // The indicator is 50x50 and offset by 25, which centres it on (x, y). The overlay is
            // not touchable, so it does not intercept the dispatched gesture.
            WindowManager.LayoutParams params = createOverlayParams(service, 50, 50);
            params.x = x - 25;
            params.y = y - 25;
            WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
            wm.addView(img, params);
            // The indicator stays up for the tap duration, with a 50 ms floor, which matches the
            // gesture stroke length.
            h.postDelayed(() -> removeOverlay(img, wm), Math.max(50, duration));
        } catch (Exception ignore) {
        }
    }

    public static void showTapFeedback(AccessibilityService service, int x, int y, long duration) {
        if (!showTouchFeedback) {
            return;
        }
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        // Overlay views have to be added on the main thread, so the work is posted to the main
        // looper's handler, which is also used for the delayed removal.
        mainThreadHandler.post(() -> showTapIndicator(service, x, y, mainThreadHandler, duration));
    }
}
