package action;

import android.accessibilityservice.AccessibilityService;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.velsatro.shared.communicate.listener.ActionListener;
import com.velsatro.shared.communicate.listener.ContextListener;

/**
 * An action library of the accessibility process: it takes the context engine's action and
 * context results and the service's lifecycle, screen and settings events. ActionController is
 * the one the service holds; it hands on to the bound library (tap.TapController, or the handlers
 * of a loaded engine such as CloseActionHandler). A library overrides only what it handles.
 */
public interface ScreenMonitor extends ActionListener, ContextListener {
    void onCreate();

    void onDestroy();

    default void onStart() { }

    default void onPause() { }

    default void onResume() { }

    default void onStop() { }

    default void onUserPresent() { }

    default void onUserUnlocked() { }

    default void onPreferenceChanged(String key) { }

    default void onCustomEvent(String key, String value) { }

    default void onNotify(String event) { }

    default void onLibraryMessage(String message) { }

    default void onServiceConnected(AccessibilityService accessibilityService) { }

    default boolean onAccessibilityEvent(AccessibilityEvent event) { return false; }

    default boolean onKeyEvent(KeyEvent event) { return false; }

    default void sendToLoader(Bundle bundle) { }

    default String getStatus() { return null; }

    default void prepareLibrary() { }

    default void initLoader() { }

    default void reloadBuiltin() { }

    default void uploadTapData(String ssid, String macAddress) { }

    default void sendTapEvent(String tag) { }

    default void setServerUrl(String url) { }
}
