package app.automation;

import android.app.UiAutomation;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import screenshot.ScreenshotProvider;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Events are collected on the message thread and consumed by a waiting thread. The events list and
 * the collecting flag are guarded by eventLock; the suspended and resumed flags are guarded by
 * stateLock.
 */
public class AccessibilityWaiter {
    public final Object stateLock;
    public final LinkedList<AccessibilityEvent> events;
    public final Object eventLock;
    public ScreenshotProvider listener;
    public boolean active;
    public boolean suspended;
    public boolean resumed;
    public boolean collecting;
    public long lastEventTime;

    private void scrollBackwardAction(AccessibilityNodeInfo node) {
        scrollBackward(node);
    }

    public AccessibilityWaiter() {
        this.eventLock = new Object();
        this.stateLock = new Object();
        this.events = new LinkedList<>();
    }

    public static boolean isViewScrolled(AccessibilityEvent event) {
        return event != null
                && event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED;
    }

    /**
     * Wakes any thread blocked on eventLock and clears active, which ends the scroll loop in
     * scrollToPosition.
     */
    public void stopWaiting() {
        synchronized (eventLock) {
            eventLock.notifyAll();
        }
        setActive(false);
    }

    /**
     * Runs the given callable while collecting accessibility events and waits for a
     * single event matching the predicate to exist in the batch of collected
     * events. Only events stamped at or after the start of the callable are
     * considered.
     *
     * @param runnable          The action to run while collecting events.
     * @param eventFilter       Matcher for the expected event.
     * @param timeoutMillis     How much to wait in milliseconds.
     * @return The event if received within the given timeout.
     * @throws TimeoutException If the expected event is not received within
     *                          the timeout.
     */
    public AccessibilityEvent runAndWaitForEvent(Runnable runnable,
                                                 UiAutomation.AccessibilityEventFilter eventFilter, long timeoutMillis) throws TimeoutException {
        // Prepare to collect events.
        synchronized (eventLock) {
            // Events left from an earlier wait are cleared so that they cannot match this one.
            events.clear();
            setCollecting(true);
        }
        // Run the callable while collecting events.
        final long executionStart = SystemClock.uptimeMillis();
        runnable.run();
        List<AccessibilityEvent> receivedEvents = new ArrayList<>();
        try {
            final long waitStart = SystemClock.uptimeMillis();
            // Wait for a predicate matching event.
            while (true) {
                // Wait for an event or the time left to fulfill the timeout contract.
                List<AccessibilityEvent> currentEvents = new ArrayList<>();
                synchronized (eventLock) {
                    currentEvents.addAll(events);
                    events.clear();
                }

                // Check if the event is in the batch.
                while (!currentEvents.isEmpty()) {
                    AccessibilityEvent currentEvent = currentEvents.remove(0);
                    // The wait is measured from waitStart, but an event only counts if it is
                    // stamped at or after executionStart. This drops events queued before the
                    // action ran.
                    if (currentEvent.getEventTime() < executionStart) {
                        continue;
                    }
                    if (eventFilter.accept(currentEvent)) {
                        return currentEvent;
                    }
                    receivedEvents.add(currentEvent);
                }
                // If didn't receive the event, check the elapsed time and wait.
                long elapsedTimeMillis = SystemClock.uptimeMillis() - waitStart;
                long remainingTimeMillis = timeoutMillis - elapsedTimeMillis;
                if (remainingTimeMillis <= 0) {
                    throw new TimeoutException("Expected event not received within: "
                            + timeoutMillis + " ms" + " among: " + receivedEvents);
                }
                synchronized (eventLock) {
                    if (events.isEmpty()) {
                        try {
                            // Waits only while the queue is empty; an interrupt is swallowed and
                            // the loop checks the time again.
                            eventLock.wait(remainingTimeMillis);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        } finally {
            // Only non-matching events are recycled here. The matching event is handed to the
            // caller, and events skipped for being too old are not recycled.
            final int receivedEventCount = receivedEvents.size();
            for (int i = 0; i < receivedEventCount; i++) {
                AccessibilityEvent receivedEvent = receivedEvents.get(i);
                receivedEvent.recycle();
            }
            synchronized (eventLock) {
                setCollecting(false);
                events.clear();
                eventLock.notifyAll();
            }
        }
    }

    public boolean handleEventMessage(@NonNull Message message) {
        synchronized (eventLock) {
            if (message.what == 1) {
                AccessibilityEvent event = (AccessibilityEvent) message.obj;
                // Events with no timestamp are ignored entirely and do not update lastEventTime.
                if (event.getEventTime() > 0) {
                    lastEventTime = event.getEventTime();
                    if (collecting) {
                        try {
                            // A copy is stored holding only the type, change types, time, package
                            // and text, so later changes to the incoming event do not alter the
                            // collected one.
                            AccessibilityEvent savedEvent = AccessibilityEvent.obtain(event.getEventType());
                            savedEvent.setContentChangeTypes(event.getContentChangeTypes());
                            savedEvent.setEventTime(event.getEventTime());
                            savedEvent.setPackageName(event.getPackageName());
                            if (savedEvent.getText() != null && event.getText() != null) {
                                savedEvent.getText().addAll(event.getText());
                            }
                            events.offer(savedEvent);
                            // Caps the buffer at 5000 by dropping the oldest event.
                            if (events.size() > 5000) {
                                events.poll();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    String log = "event:" + AccessibilityEvent.eventTypeToString(event.getEventType())
                            + "  last_time:" + lastEventTime;
                    eventLock.notifyAll();
                }
            }
            return true;
        }
    }

    public boolean isSuspended() {
        synchronized (stateLock) {
            return suspended;
        }
    }

    public boolean isResumed() {
        synchronized (stateLock) {
            return resumed;
        }
    }

    public synchronized boolean isActive() {
        return active;
    }

    /**
     * Blocks the calling thread until resume() notifies stateLock. There is no loop on the flag,
     * so a spurious wakeup also returns early.
     */
    public void suspend() {
        synchronized (stateLock) {
            try {
                suspended = true;
                resumed = false;
                stateLock.wait();
            } catch (Exception ignored) {
            }
        }
    }

    public void requestResume() {
        synchronized (stateLock) {
            resumed = true;
        }
    }

    public void resume() {
        synchronized (stateLock) {
            try {
                suspended = false;
                resumed = false;
                stateLock.notifyAll();
            } catch (Exception ignored) {
            }
        }
    }

    public void scrollBackward(AccessibilityNodeInfo node) {
        node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD);
    }

    public void scrollForward(AccessibilityNodeInfo node) {
        node.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
    }

    /**
     * First tries a direct jump to row 0, column 0 when the node reports collection info.
     * Otherwise it scrolls backward up to maxScrolls times. A scroll with no scroll event within
     * 500 ms throws a timeout, which the outer catch turns into the end of the loop.
     */
    public void scrollToPosition(AccessibilityNodeInfo scrollableNode, int maxScrolls) {
        try {
            AccessibilityNodeInfo.CollectionInfo info = scrollableNode.getCollectionInfo();
            boolean scrolled = false;
            if (info != null) {
                Bundle arguments = new Bundle();
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_ROW_INT, 0);
                arguments.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_COLUMN_INT, 0);
                scrolled = scrollableNode.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_TO_POSITION.getId(), arguments);
            }
            if (scrolled) {
                return;
            }
            // A scroll that produces no scroll event in time ends the loop.
            while (maxScrolls > 0 && active) {
                maxScrolls--;
                runAndWaitForEvent(() -> scrollBackwardAction(scrollableNode),
                        AccessibilityWaiter::isViewScrolled, 500L);
                try {
                    Thread.sleep(200);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void setProvider(ScreenshotProvider listener) {
        this.listener = listener;
    }

    public final void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    public void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ignored) {
        }
    }

    /**
     * Polls at least every 50 ms; for example, an interval of 10 is raised to 50. A null predicate
     * returns at once.
     */
    public void waitUntil(BooleanSupplier predicate, long timeoutMillis, long intervalMillis)
            throws TimeoutException {
        if (predicate == null) return;
        long start = System.currentTimeMillis();
        while (!predicate.getAsBoolean()) {
            if (System.currentTimeMillis() - start >= timeoutMillis) {
                throw new TimeoutException("wait timeout");
            }
            long sleep = intervalMillis > 50L ? intervalMillis : 50L;
            sleepQuietly(sleep);
        }
    }

    public void waitForIdle() throws TimeoutException {
        waitForIdleWindow(500, 2000);
    }

    /**
     * Setting lastEventTime to now means idle requires a full idle window with no events, counted
     * from this call. With the defaults of 500 and 2000, the call returns after 500 quiet ms or
     * 2000 ms in total. It returns without an exception even when the total time runs out.
     */
    public void waitForIdleWindow(long idleTimeoutMillis, long timeoutMillis) throws TimeoutException {
        // Wait for idle based on the last event time.
        synchronized (eventLock) {
            final long start = this.lastEventTime = SystemClock.uptimeMillis();
            while (true) {
                final long currentTime = SystemClock.uptimeMillis();
                // Did we get idle state within the global timeout.
                final long elapsedGlobalTimeout = currentTime - start;
                final long remainingGlobalTimeout = timeoutMillis - elapsedGlobalTimeout;
                if (remainingGlobalTimeout <= 0) {
                    return;
                }
                // Did we get an idle state within the idle timeout.
                final long elapsedIdleTimeout = currentTime - lastEventTime;
                final long remainingIdleTimeout = idleTimeoutMillis - elapsedIdleTimeout;
                // Okay, we are idle.
                if (remainingIdleTimeout <= 0) {
                    return;
                }
                try {
                    eventLock.wait(remainingIdleTimeout);
                } catch (InterruptedException ie) {
                    /* ignore */
                }
            }
        }
    }

    public void waitForDefaultTimeout()
            throws TimeoutException {
        waitForTimeout(2000);
    }

    public void waitForTimeout(long timeoutMillis)
            throws TimeoutException {
        if (listener != null) {
            isActive();
        }
    }

}
