/*
 * Routes screen, lock and accessibility lifecycle events and user input to the directive overlays:
 * a float ball, a normal or unlock sidebar, and an unlock voice overlay. Most entry points first
 * hand the request to the main component API when it is non-null and return. Otherwise they build
 * or close the overlay themselves on the main thread through AssistantService, if that service is
 * enabled. The enabled flag gates startUnlockDirectives so that it runs once per lock cycle: it is
 * cleared after running on lock and set again on screen off or on an unlock that still finds the
 * device locked. Static helpers find the current overlay instances and close them with a reason
 * text.
 */
package pcg.talkbackplus.directive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import accessibility.IOverlayResultCallback;

import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import app.accessibility3.VoiceServiceController;

import chat.ChatPanelListener;

import com.velsatro.widget.DialogOverlay;
import com.velsatro.widget.ToastUtils;

import java.util.function.Consumer;

import pcg.talkbackplus.AssistantService;
import com.velsatro.base.overlay.OverlayResult;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.ResultListener;
import pcg.talkbackplus.setting.PermissionActivity;

import scanner.ui.QuickPanelOverlay;

public class DirectiveManager {
    public Context context;
    /**
     * Gate for startUnlockDirectives; cleared by onScreenLocked and resetUnlockState, set by
     * onScreenOff and by onScreenUnlocked when the device is still locked.
     */
    public boolean enabled = true;
    /**
     * Taken from the caller's context in the constructor; used only for the launch feedback in
     * launchOverlay.
     */
    public Vibrator vibrator;

    public DirectiveManager(Context context) {
        this.context = context.getApplicationContext();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /**
     * On the local path this closes the normal sidebar, the unlock voice overlay and the float
     * ball, each with the reason "acc_destroy".
     */
    public void onAccessibilityDestroyed() {
        sendTextToOverlayType(2, "acc_destroy");
        sendTextToVoiceOverlay("acc_destroy");
        sendTextToOverlay("acc_destroy");
    }

    /**
     * A real unlock (screen not locked and user unlocked) opens the broadside sidebar and float
     * ball; any other case only re-arms enabled.
     */
    public void onScreenUnlocked() {
        if(!TalkbackplusApplication.getInstance().isScreenLocked() && TalkbackplusApplication.getInstance().isUserUnlocked()){
            openBroadsideDirective();
            showFloatBall(null);
        } else {
            enabled = true;
        }
    }

    public void onScreenOff() {
        // Acts only while locked; enabled is re-armed before the API null check, so the flag
        // resets even when no overlays can be closed.
        if (!TalkbackplusApplication.getInstance().isScreenLocked()) return;
        enabled = true;
        if(TalkbackplusApplication.getAccComponentApi() == null) return;
        sendTextToVoiceOverlay("screen_off");
        sendTextToOverlayType(2, "screen_off");
        sendTextToOverlay("screen_off");
    }

    public void onScreenLocked() {
        // Runs the unlock directives only for an unlocked user, then disarms so a second lock
        // event in the same cycle does nothing.
        if (TalkbackplusApplication.getInstance().isUserUnlocked()) {
            startUnlockDirectives();
            enabled = false;
        }
    }

    /**
     * The voice sidebar needs preference_unlock_open_directive and is skipped while the top
     * activity name contains "AiChatActivity". The broadside sidebar is skipped on the
     * "DirectiveSidebarSetting" screen. The float ball is always requested, and its own preference
     * then decides.
     */
    public final void startUnlockDirectives() {
        if(!enabled) return;
        if(TalkbackplusApplication.getAccComponentApi() == null) return;
        if(LocalConfigManager.getBoolean2("preference_unlock_open_directive", false)) {
            // The top activity is read inside the posted task, so the chat check uses the activity
            // current when the task runs.
            TalkbackplusApplication.getInstance().postToMain(() -> {
                // 检查当前activity是否是聊天界面
                if (TalkbackplusApplication.getAccComponentApi().getTopActivityName() != null) {
                    if (TalkbackplusApplication.getAccComponentApi().getTopActivityName().contains("AiChatActivity")) {
                        return;
                    }
                }
                showVoiceSidebar(this.context, null, null);
            });
        }
        if(TalkbackplusApplication.getAccComponentApi() != null) {
            // A null top activity name counts as not being the settings screen, so the broadside
            // sidebar still opens.
            if(TalkbackplusApplication.getAccComponentApi().getTopActivityName() == null ||
                    !TalkbackplusApplication.getAccComponentApi().getTopActivityName().contains("DirectiveSidebarSetting")) {
                openBroadsideDirective();
            }
        }
        showFloatBall(null);
    }

    /**
     * Same as the lock path but without the isUserUnlocked check: runs the unlock directives if
     * still armed, then disarms.
     */
    public void resetUnlockState() {
        startUnlockDirectives();
        enabled = false;
    }

    /**
     * Bits of feedback_type: value 2 asks for toasts when a voice check fails, value 1 asks for
     * vibration on launch. Only inputType 1 runs canStartVoiceDirective; for example,
     * feedback_type 3 with inputType 1 toasts a missing microphone permission, or vibrates if the
     * overlay launches.
     */
    public void dispatchDirective(Context context, String text, int inputType, Bundle data) {
        int type = 0;
        if(data != null) {
            type = data.getInt("feedback_type");
        }
        if(inputType == 1) {
            if(!canStartVoiceDirective(context, (type & 2) > 0)) {
                return;
            }
        }

        Intent intent = new Intent(context, DirectiveOverlay.class);
        intent.putExtra("entry_name", text);
        intent.putExtra("input_type", inputType);
        if(data != null) {
            intent.putExtras(data);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // With the service on, the overlay is launched locally; otherwise the main component API
        // handles it, and nothing happens if that API is null.
        if (AssistantService.isServiceEnabled(context)) {
            runOnServiceOverlay(context, inputType, text, data, null);
        } else {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().dispatchDirective(inputType, text, data, null);
            }
        }
    }

    public void runOnServiceOverlay(Context context, int inputType, String text, Bundle data, IOverlayResultCallback callback) {
        if (!AssistantService.isServiceEnabled(context)) return;
        // The launch is posted to the main thread because it creates and shows overlay views.
        TalkbackplusApplication.getInstance().postToMain(() -> launchOverlay(data, context, text, inputType));
    }

    /**
     * Starts a new DirectiveOverlay only if there is no live current overlay, or if the current
     * one is neither a DirectiveOverlay nor a QuickPanelOverlay; an open directive or quick panel
     * stays, and this text is not delivered to it.
     */
    private void launchOverlay(Bundle data, Context context, String text, int inputType) {
        int type = 0;
        if (data != null) {
            type = data.getInt("feedback_type");
        }

        Intent dirIntent = new Intent(context, DirectiveOverlay.class);

        dirIntent.putExtra("entry_name", text);
        dirIntent.putExtra("input_type", inputType);
        if (data != null) dirIntent.putExtras(data);
        dirIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (ComponentManager.getCurrentOverlay() == null || ComponentManager.getCurrentOverlay().isDestroyed() ||
                (!(ComponentManager.getCurrentOverlay() instanceof DirectiveOverlay) &&
                        !(ComponentManager.getCurrentOverlay() instanceof QuickPanelOverlay))) {
            ComponentManager.startOverlayIntent(AssistantService.getInstance(), dirIntent);
            // Vibrates only when a new overlay was started and feedback bit 1 is set; the waveform
            // timings alternate off and on starting with off, so {100,100,100,100} gives two 100
            // ms pulses, and repeat -1 plays it once.
            if ((type & 1) > 0) {
                long[] pattern = {100, 100, 100, 100};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
        }
    }

    /**
     * Gated by preference_float_ball_directive; the main API path takes priority, otherwise the
     * local float ball is shown on the main thread when the service is enabled.
     */
    public void showFloatBall(Bundle data) {
        if (LocalConfigManager.getBoolean2("preference_float_ball_directive", false)) {
            if(TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().showFloatBall(data);
                return;
            }

            if (AssistantService.isServiceEnabled(context)) {
                TalkbackplusApplication.getInstance().postToMain(() -> showDirectiveOverlay(data));
            }
        }
    }

    /**
     * Type 1 selects the unlock sidebar and 2 the normal one; any other value leaves current null,
     * so a new sidebar is always built. If the matching sidebar is showing in a service with
     * non-null service info, the callback gets code -2 and nothing new opens; otherwise it is
     * finished with "disabled" and replaced. With the service off, the callback gets -3.
     */
    public void startOverlayWithCallback(Context context, int type, Bundle data, IOverlayResultCallback callback) {
        try {
            // show sidebar
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().startOverlayWithCallback(type, data, callback);
                return;
            }

            if (AssistantService.isServiceEnabled(context)) {
                DirectiveSideBar current = null;
                if (type == 1) current = DirectiveSideBar.getUnlockInstance();
                else if (type == 2) current = DirectiveSideBar.getNormalInstance();
                if (current != null && current.isShowing() &&
                        current.getContext() instanceof AssistantService) {
                    if (((AssistantService) current.getContext()).getServiceInfo() != null) {
                        if (callback != null) callback.onResult(new OverlayResult(-2, new Intent()));
                        return;
                    }
                    current.finishWithAction("disabled");
                }

                DirectiveSideBar sidebar = new DirectiveSideBar(AssistantService.getInstance());

                sidebar.setType(type);
                // Exceptions from the caller's callback are caught so they do not escape into the
                // sidebar's result dispatch.
                sidebar.addResultListenerList(new ResultListener() {
                    @Override
                    public void onResult(OverlayResult result) {
                        try {
                        if (callback != null)  callback.onResult(result);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });
                sidebar.show();
            } else {
                if (callback != null) callback.onResult(new OverlayResult(-3, new Intent()));
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Applies the same keep-or-replace rule as the sidebars to the float ball: a ball in a live
     * service is kept, a stale one is finished with "disabled", and a new ball gets data as
     * extras.
     */
    public final void showDirectiveOverlay(Bundle data) {
        DirectiveFloatBall current;
        current = DirectiveFloatBall.getInstance();
        if (current != null && current.isShown() &&
                current.getContext() instanceof AssistantService) {
            if (((AssistantService) current.getContext()).getServiceInfo() != null) {
                return;
            }
            current.finishWithReason("disabled");
        }

        current = new DirectiveFloatBall(AssistantService.getInstance());
        current.setExtras(data);
        current.show();
    }

    /**
     * The dialog asks whether to go and enable microphone/record permission; its secondary
     * listener closes it and opens the permission screen through requestAudioPermission.
     */
    public void showPermissionDialog(Context context) {
        DialogOverlay dlg = new DialogOverlay(context).setMessageText("提示").
                setContentText("语音输入需要麦克风/录音权限，是否去开启？").
                setTitleText("取消").setSubtitleText("确定").
                setSecondaryListener((View v) -> requestAudioPermission(context, v));
        dlg.show();
    }

    /**
     * Same dialog, but the panel callback's onFinishPanel runs before the permission screen opens.
     */
    public void showPermissionDialogWithCallback(Context context, ChatPanelListener callback) {
        DialogOverlay dlg = new DialogOverlay(context).setMessageText("提示").
                setContentText("语音输入需要麦克风/录音权限，是否去开启？").
                setTitleText("取消").setSubtitleText("确定").
                setSecondaryListener((View v) -> requestAudioPermissionWithCallback(callback, context, v));
        dlg.show();
    }

    /**
     * v must be the DialogOverlay itself, since it is cast. With the service on, the permission
     * activity starts through the service with NEW_TASK and CLEAR_TOP; otherwise it starts from
     * the current activity, and nothing opens if there is none.
     */
    public static void requestAudioPermissionWithCallback(ChatPanelListener callback, Context ctx, View v) {
        if (callback != null) callback.onFinishPanel();

        Intent dialogIntent = new Intent(ctx, PermissionActivity.class);
        dialogIntent.putExtra("handle_permission_key", "PERMISSION_KEY_AUDIO_RECORD");

        ((DialogOverlay) v).dismissWithAnimation();
        if (AssistantService.isServiceEnabled(ctx)) {
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AssistantService.getInstance().sendIntent(dialogIntent);
        } else {
            if (TalkbackplusApplication.getInstance().getCurrentActivity() != null) {
                TalkbackplusApplication.getInstance().getCurrentActivity().startActivity(dialogIntent);
            }
        }
    }

    /**
     * Same as requestAudioPermissionWithCallback without the panel callback.
     */
    public static void requestAudioPermission(Context ctx, View v) {
        Intent dialogIntent = new Intent(ctx, PermissionActivity.class);
        dialogIntent.putExtra("handle_permission_key", "PERMISSION_KEY_AUDIO_RECORD");

        ((DialogOverlay) v).dismissWithAnimation();

        if (AssistantService.isServiceEnabled(ctx)) {
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            AssistantService.getInstance().sendIntent(dialogIntent);
        } else {
            if (TalkbackplusApplication.getInstance().getCurrentActivity() != null) {
                TalkbackplusApplication.getInstance().getCurrentActivity().startActivity(dialogIntent);
            }
        }
    }

    /**
     * Gated by preference_broadside_open_directive; opens the normal sidebar (type 2) through the
     * main API, or locally on the main thread when the service is enabled.
     */
    public void openBroadsideDirective() {
        if (LocalConfigManager.getBoolean2("preference_broadside_open_directive", false)) {
            if(TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().startOverlayWithCallback(2, null, null);
                return;
            }
            if (AssistantService.isServiceEnabled(context)) {
                TalkbackplusApplication.getInstance().postToMain(this::showVoiceOverlay);
            }
        }
    }

    /**
     * Method-reference target for postToMain: opens the normal sidebar with no data and no
     * callback.
     */
    private void showVoiceOverlay() {
        startOverlayWithCallback(context, 2, null, null);
    }

    /**
     * Follows the sidebar pattern with the unlock voice overlay: the main API takes priority; a
     * live instance is kept with result -2, a stale one is closed with "disabled" and replaced,
     * and -3 is reported when the service is off.
     */
    public void showVoiceSidebar(Context context, Bundle data, IOverlayResultCallback callback) {
        try {
            // show unlock sidebar
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().showVoiceSidebar(data, callback);
                return;
            }

            if (AssistantService.isServiceEnabled(context)) {
                DirectiveUnlockOverlay current = DirectiveUnlockOverlay.getCurrentInstance();
                if (current != null && current.isShown() &&
                        current.getContext() instanceof AssistantService) {
                    if (((AssistantService) current.getContext()).getServiceInfo() != null) {
                        if (callback != null)
                            callback.onResult(new OverlayResult(-2, new Intent()));
                        return;
                    }
                    current.close("disabled");
                }

                DirectiveUnlockOverlay unlock_sidebar = new DirectiveUnlockOverlay(AssistantService.getInstance());

                unlock_sidebar.addResultListenerList(new ResultListener() {
                    @Override
                    public void onResult(OverlayResult result) {
                        try {
                            if (callback != null) callback.onResult(result);
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });
                unlock_sidebar.show();
            } else {
                if (callback != null) {
                    callback.onResult(new OverlayResult(-3, new Intent()));
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Checks run in order: record-audio permission, then assistant state equal to 0, then
     * VoiceServiceController.isInCall. The first failure shows its own message (only when toasts
     * are requested) and returns false.
     */
    public boolean canStartVoiceDirective(Context context, boolean toastCheckResult) {
        Consumer<String> showTip = m -> showToast(toastCheckResult,context,m);
        if (!PermissionUtils.hasRecordAudioPermission(context)) {
            showTip.accept("无麦克风/录音权限");
            return false;
        }
        if (TalkbackplusApplication.getInstance().getAssistantState() != 0) {
            showTip.accept("当前通话中，无法使用语音指令");
            return false;
        }
        if (VoiceServiceController.isInCall(context)) {
            showTip.accept("麦克风被占用，无法使用语音指令");
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless toastCheckResult is set. It prefers the service context; otherwise it
     * needs the main API, which shows the toast itself when assistant mode is STATE_RUNNING, else
     * the current undestroyed activity shows it. With neither service nor API, no toast appears.
     */
    public static void showToast(boolean toastCheckResult, Context context, String text) {
        if (!toastCheckResult) return;
        if (AssistantService.isServiceEnabled(context)) {
            ToastUtils.showText(AssistantService.getInstance(), text);
        } else if (TalkbackplusApplication.getMainComponentApi()!= null) {
            if(TalkbackplusApplication.getInstance().getAssistantMode()
                    == AssistantService.STATE_RUNNING){
                TalkbackplusApplication.getMainComponentApi().showToast(text);
            }else {
                Activity activity = TalkbackplusApplication.getInstance().getCurrentActivity();
                if (activity != null && !activity.isDestroyed()) {
                    ToastUtils.showText(activity, text);
                }
            }
        }
    }

    /**
     * Main API first; otherwise the float ball is closed locally on the main thread with text as
     * the reason.
     */
    public void sendTextToOverlay(String text) {
        if(TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().sendTextToOverlay(text);
            return;
        }

        if (AssistantService.isServiceEnabled(context)) {
            TalkbackplusApplication.getInstance().postToMain(() -> forwardToDirectiveOverlay(text));
        }
    }

    /**
     * Closes the float ball with text as its finish reason; does nothing when no ball exists.
     */
    public static void forwardToDirectiveOverlay(String text) {
        DirectiveFloatBall floatBall;
        floatBall = DirectiveFloatBall.getInstance();
        if (floatBall == null) return;
        floatBall.finishWithReason(text);
    }

    /**
     * Main API first; otherwise the sidebar of the given type is closed locally on the main
     * thread.
     */
    public void sendTextToOverlayType(int type, String text) {
        if(TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().sendTextToOverlayType(type, text);
            return;
        }

        if (AssistantService.isServiceEnabled(context)) {
            TalkbackplusApplication.getInstance().postToMain(() -> forwardToOverlayByType(type, text));
        }
    }

    /**
     * Type 2 maps to the normal sidebar and 1 to the unlock sidebar; any other type does nothing,
     * and a sidebar that is not showing is left alone.
     */
    public static void forwardToOverlayByType(int type, String text) {
        DirectiveSideBar current = null;
        if (type == 2) {
            current = DirectiveSideBar.getNormalInstance();
        } else if (type == 1) {
            current = DirectiveSideBar.getUnlockInstance();
        }
        if (current != null && current.isShowing()) {
            current.finishWithAction(text);
        }
    }

    /**
     * Main API first; otherwise the unlock voice overlay is closed locally on the main thread.
     */
    public void sendTextToVoiceOverlay(String text) {
        if(TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().sendTextToVoiceOverlay(text);
            return;
        }

        if (AssistantService.isServiceEnabled(context)) {
            TalkbackplusApplication.getInstance().postToMain(() -> forwardToVoiceOverlay(text));
        }
    }

    /**
     * Closes the unlock voice overlay with text as the reason, only if it exists and is shown.
     */
    public static void forwardToVoiceOverlay(String text) {
        DirectiveUnlockOverlay current = null;
        current = DirectiveUnlockOverlay.getCurrentInstance();
        if (current != null && current.isShown()) {
            current.close(text);
        }
    }
}
