package component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import accessibility.IAutomationCallback;
import accessibility.IOverlayMessageCallback;
import accessibility.IOverlayResultCallback;

/**
 * What the main process asks of the accessibility side (the ":acc" process), as its callers use
 * it.
 */
public interface MainApplicationApi {
    Activity getActivity();

    Activity getForegroundActivity();

    void bindRemote(Intent intent, IOverlayResultCallback resultCallback, IOverlayMessageCallback messageCallback);

    int getServiceState();

    int getState();

    int getRemoteState();

    int getTaskCount();

    boolean isServiceActive();

    boolean isShortcutExecuting();

    boolean isRemoteReady();

    boolean isRemoteRunning();

    void reloadRemoteLib();

    void stop();

    void startRecording();

    void dispatchBundle(Bundle bundle);

    void dispatchDirective(int inputType, String text, Bundle data, IOverlayResultCallback callback);

    void startOverlayWithCallback(int type, Bundle data, IOverlayResultCallback callback);

    void showVoiceSidebar(Bundle data, IOverlayResultCallback callback);

    void showFloatBall(Bundle data);

    void wakeUp(Bundle bundle);

    void awake(Bundle bundle);

    void showToast(String text);

    void showMessage(String text);

    void announce(String text);

    void sendTextToOverlay(String text);

    void sendTextToOverlayType(int type, String text);

    void sendTextToVoiceOverlay(String text);

    void runShortcut(String shortcutJson, Bundle extras, IAutomationCallback callback);

    void performShortcut(String shortcutJson, Bundle extras, IAutomationCallback callback);

    void notifyVoiceInputStarted();

    void loadPreferenceContextLib();

    void onConfigChanged(String key);

    void onSettingChanged(String key);

    void onServerConfigChanged();

    void updateSetting(Bundle bundle);

    void setMacAddress(String mac);

    void setAssistantEnabled(boolean enabled);

    void setGuideStarted(boolean started);

    void setGuideSourcePage(String page);

    void setTrackerPage(String page);
}
