package actions;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutPageRecord;

import app.accessibility2.AccessibilityHost;

import app.automation.AccessibilityWaiter;

import app.render.AccessibilityHelper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Taps inside a recorded area, either at random points (action 15) or on a grid (action 16).
 */
public class ClickAreaAction extends AutomationTask {
    public ClickAreaAction(ShortcutPageRecord pageRecord, AccessibilityHost service, AccessibilityWaiter waiter, GNode node) {
        super(pageRecord, service, waiter, node);
    }
    /**
     * Suspends the controller and notifies listeners with event 5, but only while the controller
     * is resumed and this step is enabled.
     */
    public void checkPause() {
        if (getController().isResumed() && isEnabled()) {
            if (listener != null) {
                notifyListener(5, null);
            }
            getController().suspend();
        }
    }

    @Override
    public boolean isReady() {
        return clickArea();
    }

    public final boolean clickArea() {
        try {
            if (!isRunning()) {
                return false;
            }

            float[][] clickArea;
            clickArea = scaleCoordinates(getPageRecord().getClickArea(), getPageRecord());
            AtomicReference<Float> clickX = new AtomicReference<>((float) 0);
            AtomicReference<Float> clickY = new AtomicReference<>((float) 0);
            int clickCount = getPageRecord().getClickCount();

            // Taps run on a worker thread that is joined at once, so the caller still blocks until
            // all taps are done.
            Thread thread = new Thread(() -> {
                if (clickArea != null && getPageRecord().getAction() == ShortcutPageRecord.ACTION_AREA_RANDOM) {
                    // random points inside the area
                    for (int i = 0; i < clickCount && isRunning(); i++) {
                        checkPause();
                        // Random values fall between the left and right and the top and bottom
                        // edges.
                        float leftX = clickArea[0][0];
                        float rightX = clickArea[1][0];
                        float randomX = (float) (leftX + (rightX - leftX) * Math.random());
                        float topY = clickArea[0][1];
                        float bottomY = clickArea[2][1];
                        float randomY = (float) (topY + (bottomY - topY) * Math.random());
                        clickX.set(randomX);
                        clickY.set(randomY);
                        if (clickCount > 1) {
                            if (i != 0) {
                                try {
                                    Thread.currentThread().sleep(Math.max(getPageRecord().getClickInterval(), 50));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onClickDown(this, null, clickX.get(), clickY.get());
                        }
                        AccessibilityHelper.performTap(getEnvironment().getService(), clickX.get(), clickY.get(), getClickPressDuration(getPageRecord()), isRestartable());
                        if (listener != null) {
                            listener.onClickUp(this, null, clickX.get(), clickY.get());
                        }
                    }
                } else if (clickArea != null && getPageRecord().getAction() == ShortcutPageRecord.ACTION_AREA_ORDER) {
                    // evenly spaced grid of points across the area
                    int widthCount = getPageRecord().getIntegerParams("widthCount", 2);
                    int heightCount = getPageRecord().getIntegerParams("heightCount", 2);
                    // The whole grid is repeated clickCount times, with a pause of at least 50 ms
                    // before every tap, including the first.
                    for (int k = 0; k < clickCount; ++k) {
                        for (int i = 0; i < heightCount; ++i) {
                            for (int j = 0; j < widthCount && isRunning(); ++j) {
                                checkPause();
                                float leftX = clickArea[0][0];
                                float rightX = clickArea[1][0];
                                // With 3 columns across 100..500 the spacing is 200, giving x =
                                // 100, 300, 500. A count of 1 divides by zero in float, which
                                // gives NaN or infinite coordinates.
                                float widthIntervalDistance = (rightX - leftX) / (widthCount - 1);
                                float topY = clickArea[0][1];
                                float bottomY = clickArea[2][1];
                                float heightIntervalDistance = (bottomY - topY) / (heightCount - 1);
                                float gridX = leftX + j * widthIntervalDistance;
                                float gridY = topY + i * heightIntervalDistance;
                                clickX.set(gridX);
                                clickY.set(gridY);
                                try {
                                    Thread.currentThread().sleep(Math.max(getPageRecord().getClickInterval(), 50));
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                if (listener != null) {
                                    listener.onClickDown(this, null, clickX.get(), clickY.get());
                                }
                                AccessibilityHelper.performTap(getEnvironment().getService(), clickX.get(), clickY.get(), getClickPressDuration(getPageRecord()), isRestartable());
                                if (listener != null) {
                                    listener.onClickUp(this, null, clickX.get(), clickY.get());
                                }
                            }
                        }
                    }
                }

            });
            thread.start();
            thread.join();

            // Returns true even when the action is neither 15 nor 16, or the area is null, and no
            // tap was made.
            return true;

        } catch (Exception e) {
            e.getMessage();
            return false;
        }
    }
}
