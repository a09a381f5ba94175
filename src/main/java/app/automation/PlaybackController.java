package app.automation;

import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.accessibility2.AccessibilityHost;

import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import player.ActionPlayer;

import java.util.List;

/**
 * Owns at most one playback thread at a time; starting a new script aborts the one still running.
 */
public class PlaybackController {
    public AccessibilityHost service;
    public boolean running;
    public AutomationThread task;
    public EventManager context;

    /**
     * Maps a playback status code to its label; any code outside 0 to 6 yields an empty string.
     */
    public static String describeResult(int status) {
        switch (status) {
            case 0: return "success";
            case 1: return "fail";
            case 2: return "interrupt";
            case 3: return "timeout";
            case 4: return "invalid";
            case 5: return "no_app";
            case 6: return "no_accessibility";
            default: return "";
        }
    }

    public PlaybackController(AccessibilityHost service) {
        this.service = service;
        this.context = service.getServiceDelegate();
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Events are forwarded only while running, so events arriving after stop or after an error are
     * dropped.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!isRunning()) return;
        if (task != null) {
            task.postEvent(event);
        }
    }

    /**
     * pause() calls task.resume() while resume() calls task.resumeTask(), so the two must stay
     * paired with the thread's own methods.
     */
    public void pause() {
        if (task != null) {
            task.resume();
        }
    }

    public void resume() {
        if (task != null) {
            task.resumeTask();
        }
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * The running flag is set before the thread starts so that events posted during start-up are
     * forwarded. The aborted thread is not joined, so for a short time the old and new threads can
     * both be alive.
     */
    public void startScript(List<AutomationTask> gestures, Bundle params, PlaybackListener listener,
                     boolean holdFocus) {
        if (isRunning() && task != null) {
            task.abortExecution();
        }
        setRunning(true);
        task = new AutomationThread(service, gestures);
        task.setExecuteParams(params);
        task.setListening(holdFocus);
        task.setListener(wrapListener(listener));
        task.start();
    }

    public void stop() {
        setRunning(false);
        if (task != null) {
            task.abortExecution();
        }
    }

    /**
     * Every callback goes first to the caller's listener and then to the event manager; either may
     * be null. onError also clears the running flag before anything is notified, so later
     * accessibility events are ignored.
     */
    public final PlaybackListener wrapListener(PlaybackListener listener) {
        return new PlaybackListener() {

            @Override
            public void onListReady(List<AutomationTask> nodes) {
                if (listener != null) {
                    listener.onListReady(nodes);
                }
                if (context != null) {
                    context.publishList(nodes);
                }
            }

            @Override
            public void onArray(PageNode[] array) {
                if (listener != null) {
                    listener.onArray(array);
                }
                if (context != null) {
                    context.publishArray(array);
                }
            }

            @Override
            public void onStep(int currentIndex, ShortcutLog.AutomationInfo info, ShortcutPageRecord record, GNode node) {
                if (listener != null) {
                    listener.onStep(currentIndex, info, record, node);
                }
                if (context != null) {
                    context.publishPageEvent(currentIndex, info, record, node);
                }
            }

            @Override
            public void onError(int statusCode, String extra, List<ShortcutLog.AutomationInfo> infos) {
                setRunning(false);
                if (listener != null) {
                    listener.onError(statusCode, extra, infos);
                }
                if (context != null) {
                    context.publishText(statusCode, extra, infos);
                }
            }

            @Override
            public void onTouch(ActionPlayer current, AccessibilityNodeInfo node,
                                float x, float y) {
                if (listener != null) {
                    listener.onTouch(current, node, x, y);
                }
                if (context != null) {
                    context.publishTouch(current, node, x, y);
                }
            }

            @Override
            public void onScroll(ActionPlayer current, AccessibilityNodeInfo node) {
                if (listener != null) {
                    listener.onScroll(current, node);
                }
                if (context != null) {
                    context.publishScroll(current, node);
                }
            }

            @Override
            public void onLongClick(ActionPlayer current, AccessibilityNodeInfo node) {
                if (listener != null) {
                    listener.onLongClick(current, node);
                }
                if (context != null) {
                    context.publishLongClick(current, node);
                }
            }

            @Override
            public void onSwipe(ActionPlayer current, AccessibilityNodeInfo node, float x,
                                float y) {
                if (listener != null) {
                    listener.onSwipe(current, node, x, y);
                }
                if (context != null) {
                    context.publishSwipe(current, node, x, y);
                }
            }
        };
    }

    public interface PlaybackListener extends ActionPlayer.TaskListener {

        default void onListReady(List<AutomationTask> list) {
        }

        default void onArray(PageNode[] array) {
        }

        default void onError(int statusCode, String extra, List<ShortcutLog.AutomationInfo> infos) {
        }
    }
}
