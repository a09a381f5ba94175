package component;

import android.os.Bundle;

import action.ScreenMonitor;

import app.automation.PlaybackController;
import event.Event;
import pcg.talkbackplus.directive.AppRecommender;
import pcg.talkbackplus.directive.InputDispatcher;

/**
 * What the accessibility side (the ":acc" process) offers to the code running there, as its
 * callers use it.
 */
public interface AccApplicationApi {
    int getTaskCount();

    int getMode();

    long getTime();

    void start();

    String getTopActivityName();

    default String getTopActivity() {
        return getTopActivityName();
    }

    /** Starts recording a shortcut; the bundle holds the screen-capture grant, or is null. */
    void dispatchBundle(Bundle bundle);

    default void handleEvent(Bundle bundle) {
        dispatchBundle(bundle);
    }

    /** Posts an event to this process's listeners. */
    void dispatch(Event<?> event);

    /** Hands an event of this process (a tap that TapBaseEntry gives to an in-app screen) to the main process. */
    void dispatchEvent(String name, Bundle args);

    /** How the quick panel was left (the panel's leave reason). */
    void onPanelLeave(String leaveBy);

    AppRecommender getAppRecommender();

    InputDispatcher getInputDispatcher();

    Controller getController();

    /** The same settings, as the main process's component takes them. */
    default Controller getComponentApi() {
        return getController();
    }

    DataChannel getDataChannel();

    /** The action library of this process (action.ActionController), or null before it is made. */
    ScreenMonitor getScreenMonitor();

    /** Stops watching a package. */
    void removePackage(String pkg);

    /** Runs the shortcut in the extras ("shortcut", as JSON) after the delay. */
    void scheduleTask(long delayMs, Bundle extras, PlaybackController.PlaybackListener listener);

    /** The settings and watched packages the main process sets through CoreService. */
    interface Controller {
        void setConfig(Bundle bundle);

        void addPackage(String pkg);

        void clearTarget(String pkg);

        /** Reloads what the settings load (the scene package). */
        void connect();

        /** As MainApplicationImp.setMacAddress sends it. */
        default void setMacAddress(String mac) {
            Bundle bundle = new Bundle();
            bundle.putString("setting", "mac_address");
            bundle.putString("value", mac);
            setConfig(bundle);
        }
    }

    /** Hands data to the main process, which uploads it. */
    interface DataChannel {
        void send(Bundle data);
    }
}
