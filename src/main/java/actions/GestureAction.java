/*
 * Replays the page record's recorded gesture strokes through the accessibility service.
 * dispatchStrokes picks an anchor rectangle from the first matched element and scales each
 * GestureStrokeConfig to the current screen width through addStrokes. It then keeps the non-empty
 * stroke groups, orders them by start time and plays the earliest group one stroke at a time,
 * sleeping after each so that continued strokes follow in order. isReady wraps all of that in the
 * listener's start and end callbacks.
 */
package actions;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.accessibilityservice.GestureDescription.StrokeDescription;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import app.accessibility2.AccessibilityHost;
import app.automation.AccessibilityWaiter;
import app.overlay.PathOverlayLayout;
import app.render.ElementSelectorUtils;
import com.velsatro.rpa.model.ElementInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.GestureStrokeConfig;
import com.velsatro.rpa.model.ShortcutPageRecord;
import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GestureAction extends AutomationTask {

    public Handler handler;
    public PathOverlayLayout pendingTask;
    /**
     * Dismisses the overlay held in pendingTask, if there is one, and clears the field so a second
     * run does nothing. An exception from dismiss is swallowed before the field is cleared, so the
     * field stays set in that case.
     */
    public Runnable pendingTaskRunner = new Runnable() {
        @Override
        public void run() {
            try {
                if (pendingTask != null) {
                    pendingTask.dismiss();
                    pendingTask = null;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    };

    public GestureAction(ShortcutPageRecord pageRecord, AccessibilityHost environment, AccessibilityWaiter controller, GNode node) {
        super(pageRecord, environment, controller, node);
        // Uses the main looper, so anything posted to this handler runs on the UI thread, where
        // overlay views are handled.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean isReady() {
        if (listener != null) {
            listener.onActionStart(this, null);
        }
        // The listener's end callback fires once dispatch returns, whether it succeeded or not;
        // only the return value carries the outcome.
        boolean success = dispatchStrokes();

        if (listener != null) {
            listener.onActionEnd(this, null);
        }

        return success;
    }

    /**
     * Appends one stroke list per config to result, even an empty one when the path data yields no
     * segments; dispatchStrokes drops empty lists later. Each segment gets an equal share of the
     * config's duration, e.g. 300 ms over 3 segments gives 100 ms each.
     */
    private void addStrokes(float ratio, Rect elementRect, List result, GestureStrokeConfig config) {
        List<Path> paths = ElementSelectorUtils.buildSegmentPaths(config.getPathData(), ratio, getPageRecord().getRelativePos(), elementRect);

        List<StrokeDescription> strokes = ListUtils.newList();
        result.add(strokes);
        StrokeDescription last = null;
        for (int i = 0; i < paths.size(); i ++) {
            Path p = paths.get(i);

            if (last == null) {
                // Only the first segment uses the config's start time. willContinue is true for
                // every segment but the last, so the pointer stays down between segments.
                last = new StrokeDescription(p, config.getStartTime(), config.getDuration() / paths.size(), i != paths.size() - 1);
            } else {
                // A continuation starts at 0 relative to the previous piece, which chains the
                // segments into one unbroken gesture.
                last = last.continueStroke(p, 0, config.getDuration() / paths.size(), i != paths.size() - 1);
            }

            strokes.add(last);
        }
    }

    public final boolean dispatchStrokes() {
        Rect elementRect = null;
        // The anchor rectangle comes from the first initially matched element and falls back to
        // the first current element. It stays null when neither list has an element.
        if (getInitialElements() != null && getInitialElements().size() > 0) {
            ElementInfo av = getInitialElements().get(0);
            if (av != null) {
                elementRect = av.bounds.toGraphicsRect();
            }
        }

        if (elementRect == null && getElements() != null && getElements().size() > 0) {
            ElementInfo av = getElements().get(0);
            if (av != null) {
                elementRect = av.bounds.toGraphicsRect();
            }
        }

        int width = getPageRecord().getScreenWidth();

        int screenWidth = getEnvironment().getScreenBounds().width();
        // A non-positive live width falls back to the recorded width, which gives a ratio of 1.
        if (screenWidth <= 0) {
            screenWidth = width;
        }

        // Scales recorded coordinates to the current screen, e.g. a recorded width of 1080 and a
        // current width of 720 give about 0.667.
        float ratio = screenWidth / (float) width;

        List<List<StrokeDescription>> result = ListUtils.newList();

        if (getPageRecord().getGestureStrokeConfigList() != null) {
            Rect rect = elementRect;
            // rect is an effectively final copy of elementRect so that the lambda can capture it.
            getPageRecord().getGestureStrokeConfigList().forEach(config -> addStrokes(ratio, rect, result, config)
            );
        }

        // Groups are ordered by the start time of their first stroke. The filter ensures every
        // group has a first stroke, which compareStartTime needs.
        List<List<StrokeDescription>> strokes = result.stream().filter(stroke -> isNonEmpty(stroke)).sorted(GestureAction::compareStartTime).collect(Collectors.toList());
        if (strokes.size() == 0) {
            return false;
        }

        List<Path> pathList = ListUtils.newList();

        // Only the earliest-starting group is dispatched.
        List<StrokeDescription> firstStrokes = strokes.get(0);

        for (int i = 0; i < firstStrokes.size(); i++) {
            StrokeDescription strokeDescription = firstStrokes.get(i);
            pathList.add(strokeDescription.getPath());

            GestureDescription.Builder builder = new GestureDescription.Builder();
            // Each stroke goes out as its own gesture, which is how a continueStroke chain is
            // played: every later piece is sent in a new gesture after the previous one.
            builder.addStroke(strokeDescription);
            GestureDescription gestureDescription = builder.build();

            getEnvironment().getService().dispatchGesture(gestureDescription, new AccessibilityService.GestureResultCallback() {
                @Override
                public void onCompleted(GestureDescription gestureDescription) {
                    super.onCompleted(gestureDescription);
                }

                @Override
                public void onCancelled(GestureDescription gestureDescription) {
                    super.onCancelled(gestureDescription);
                }
            }, null);

            // Blocks for the stroke's start offset plus its duration before sending the next
            // piece, e.g. 0 + 100 ms, so each continuation is queued only after its predecessor.
            getController().sleepQuietly(strokeDescription.getStartTime() + strokeDescription.getDuration());

            // Passes a copy of every path sent so far, so later additions don't reach the
            // receiver.
            onPathDispatched(new ArrayList<>(pathList));
        }

        return true;
    }

    public final void onPathDispatched(List<Path> paths) {
        // nothing is shown for dispatched paths
    }

    public static boolean isNonEmpty(List<StrokeDescription> strokes) {
        return strokes != null && strokes.size() > 0;
    }

    /**
     * Sorts ascending by the start time of each list's first stroke; both lists must be non-empty.
     */
    public static int compareStartTime(List<StrokeDescription> a, List<StrokeDescription> b) {
        long ca = a.get(0).getStartTime();
        long cb = b.get(0).getStartTime();

        if (ca < cb) {
            return -1;
        } else if (ca > cb) {
            return 1;
        } else {
            return 0;
        }
    }
}
