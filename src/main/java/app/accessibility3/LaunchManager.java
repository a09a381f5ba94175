/*
 * Routes a shortcut action key to the matching feature launch or skill run and gives vibration
 * feedback once it starts or finishes. handleShortcut picks a branch by action type and id, and
 * most branches post work to a main-looper handler. That work either starts an overlay or activity
 * directly, or hands it to the assistant service's task manager when that service is enabled.
 * Overlay launches routed through the service attach the current clipboard clip. Menu shortcut
 * runs report progress through automationCallback to the quick panel overlay, and delayed messages
 * tagged with the panel's hash code later hide its progress or close it via handleMessage.
 */
package app.accessibility3;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import actions.AutomationTask;
import player.ActionPlayer;

import app.automation.PageNode;

import app.entry.Entry;

import app.service.InstalledAppService;
import app.service.ShortcutManager2;
import app.service.ShortcutManager3;

import app.skill.SkillCallback;

import app.util.PermissionUtils;

import chat.ChatToolsOverlay;
import chat.ChatTopicOverlay;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.model.ActionKey;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.prefs.PreferenceHelper;

import java.util.List;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FeedbackInfo;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.shortcut.record.RecordOverlay;
import pcg.talkbackplus.skill.AppSkill;
import pcg.talkbackplus.skill.CustomShortcutSkill;
import pcg.talkbackplus.skill.FavorProcessSkill;
import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.OpenAppSkill;
import pcg.talkbackplus.view.ZoomImageActivity;

import scanner.ui.QuickPanelOverlay;
import scanner.ui.ScannerMainActivity;

public class LaunchManager implements Handler.Callback {
  public final String tag = "LaunchManager";

  /**
   * Type codes that launchEntry passes to the directive manager: action id 2 sends 1 and action id
   * 3 sends 2.
   */
  public final int sourceType = 1;

  public final int targetType = 2;

  public Context appContext;

  public ShortcutManager2 shortcutRepo;

  public ShortcutManager3 skillConfigStore;

  public ClipboardHelper clipboardHelper;

  /**
   * Bound to the main looper with this object as callback, so every posted runnable runs on the
   * main thread and messages 1 and 2 reach handleMessage.
   */
  public Handler handler;

  public Vibrator vibrator;

  public LaunchManager(Context context) {
    // Only the application context is stored, so the manager does not keep the caller's activity
    // or service context.
    appContext = context.getApplicationContext();
    shortcutRepo = new ShortcutManager2(appContext);
    skillConfigStore = new ShortcutManager3(appContext);
    vibrator = (Vibrator)appContext.getSystemService(Context.VIBRATOR_SERVICE);
    handler = new Handler(Looper.getMainLooper(), this);
    clipboardHelper = new ClipboardHelper(appContext);
  }

  /**
   * Dispatches one action key; a null key does nothing. Action types other than 0, 1, 4, 7, 8, 11
   * and 13, or type 0 with an id outside 0 to 5, fall through without effect. Branches are tested
   * in order, so the type 0 checks run before the type 8 and repository-backed cases.
   */
  public void handleShortcut(Context context, Entry entry, ActionKey key, Bundle options, final FeedbackInfo info) {
    if (key == null)
      return;
    // A fresh Bundle lets later branches call putExtras and putBoolean without null checks.
    if (options == null)
      options = new Bundle();

    // Scanner
    if (key.getActionType() == 0 && key.matchesActionId(0L)) {
      postScanner(context, options, info);
      return;
    }

    // Quick panel, refused while a flow is being recorded
    if (key.getActionType() == 0 && key.matchesActionId(1L)) {
      // An active recording drops the request with no message. A record overlay that is only shown
      // gets a toast, posted to the main looper, but only when the service is enabled.
      if (isRecordingInProgress()) {
        return;
      }
      if (isRecordOverlayShown()) {
        if (AssistantService.isServiceEnabled(context)) {
          handler.post(LaunchManager::showRecordingBusyToast);
        }
        return;
      }
      postQuickPanel(context, options, info);
      return;
    }

    if (key.getActionType() == 0 && key.matchesActionId(2L)) {
      launchEntry(context, sourceType, options, info);
      return;
    }

    if (key.getActionType() == 0 && key.matchesActionId(3L)) {
      launchEntry(context, targetType, options, info);
      return;
    }

    // ChatTopic
    if (key.getActionType() == 0 && key.matchesActionId(5L)) {
      postChatTopic(context, options, info);
      return;
    }

    // ChatTools
    if (key.getActionType() == 0 && key.matchesActionId(4L)) {
      postChatTools(context, options, info);
      return;
    }

    if (key.getActionType() == 8) {
      postZoomImage(context, key, info);
      return;
    }

    // The field is public and non-final, so it is rebuilt from the caller's context if it was
    // cleared.
    if (shortcutRepo == null) {
      shortcutRepo = new ShortcutManager2(context.getApplicationContext());
    }
    final int menuShortcutType = key.getActionType();
    // Menu shortcut: marks the options with accompany=true, then posts the quick panel launch and
    // after it the skill run. Both go to the same main-looper queue, so the panel launch runs
    // first and the skill can report progress to it through automationCallback.
    if (menuShortcutType == 1) {
      options.putBoolean("accompany", true);
      postQuickPanel(context, options, info);
      final MenuShortcutSkill skill = new MenuShortcutSkill();
      skill.setShortcutId(key.getLongActionId());
      skill.setShortcutDb(shortcutRepo);
      handler.post(() -> performMenuShortcut(skill, context));
    } else if (menuShortcutType == 7) {
      // The custom shortcut lookup and perform run on the caller's thread, not the handler. An
      // unknown id ends the call with no feedback.
      CustomShortcut customShortcut = shortcutRepo.findCustomShortcut(key.getLongActionId());
      if (customShortcut == null)
        return;
      CustomShortcutSkill customShortcutSkill = new CustomShortcutSkill(entry);
      customShortcutSkill.setShortcutStorage(skillConfigStore);
      customShortcutSkill.setShortcutId(customShortcut.getId());
      customShortcutSkill.setServiceName(customShortcut.alias);
      customShortcutSkill.perform(context, new SkillCallback() {
        @Override
        public void onComplete() {
          provideFeedback(LaunchManager.this, info);
        }
      });
    } else if (menuShortcutType == 11) {
      final OpenAppSkill skill = new OpenAppSkill();
      InstalledAppService installedAppService = new InstalledAppService(context.getApplicationContext());
      // The app is looked up now, on the caller's thread. performOpenApp later skips a null
      // result, so an unknown id gives no feedback.
      final InstalledApp installedApp = installedAppService.getInstalledApp(key.getActionId());
      handler.post(() -> performOpenApp(installedApp, skill, key, context, info));
    } else if (menuShortcutType == 4) {
      final AppSkill skill = new AppSkill();
      skill.setServiceId(key.getActionId());
      handler.post(() -> performAppSkill(skill, context, info));
    } else if (menuShortcutType == 13) {
      final FavorProcessSkill skill = new FavorProcessSkill();
      skill.setShortcutStore(skillConfigStore);
      skill.setProcessId(key.getLongActionId());
      handler.post(() -> performFavorProcess(skill, context, info));
    }
  }

  /**
   * Reads entry_name from the options, defaulting to an empty string, and forwards it with the
   * type code and options to the directive manager.
   */
  public final void launchEntry(Context context, int type, Bundle options, FeedbackInfo info) {
    String entry_name = "";
    if (options != null) entry_name = options.getString("entry_name", "");

    TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(context, entry_name, type, options);
  }

  public final void postChatTools(Context context, Bundle options, FeedbackInfo info) {
    handler.post(() -> launchChatToolsOverlay(context, options, info));
  }

  public final void postChatTopic(Context context, Bundle options, FeedbackInfo info) {
    handler.post(() -> launchChatTopic(context, options, info));
  }

  /**
   * Does nothing unless the repository holds a picture for the key's long id, so no activity
   * starts for a missing image.
   */
  public final void postZoomImage(Context context, ActionKey key, FeedbackInfo info) {
    if (shortcutRepo.getMyselfPic(key.getLongActionId()) == null)
      return;
    handler.post(() -> openZoomImage(context, key, info));
  }

  public final void postQuickPanel(Context context, Bundle options, FeedbackInfo info) {
    handler.post(() -> launchQuickPanel(context, options, info));
  }

  public final void postScanner(Context context, Bundle options, FeedbackInfo info) {
    handler.post(() -> launchScanner(context, options, info));
  }

  /**
   * Nothing vibrates when info or its effect is null. Any exception from the vibrator is
   * swallowed, so feedback failures never abort a launch.
   */
  public final void vibrateFeedback(FeedbackInfo info) {
    try {
      if (info == null || info.getVibrationEffect() == null)
        return;
      vibrator.vibrate(info.getVibrationEffect());
    } catch (Exception e) {
    }
  }

  /**
   * Handles the delayed messages sent from automationCallback.onError: what 1 closes the quick
   * panel with reason timeout, and what 2 hides its progress. arg1 carries the hash code of the
   * panel that was current when the message was sent, so a message for a panel that has since been
   * replaced or closed does nothing. Returning false lets the Handler's own handleMessage run as
   * well.
   */
  @Override
  public boolean handleMessage(@NonNull Message msg) {
    LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
    switch (msg.what) {
      case 1:
        if (currentOverlay instanceof QuickPanelOverlay && currentOverlay.hashCode() == msg.arg1) {
          QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
          panelOverlay.finish("timeout");
        }
        break;
      case 2:
        if (currentOverlay instanceof QuickPanelOverlay && currentOverlay.hashCode() == msg.arg1) {
          QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
          panelOverlay.hideProgress();
        }
        break;
    }
    return false;
  }

  /**
   * Runs on the service's task manager. It copies the current primary clip, if any, into the
   * intent as clip_data, then starts the overlay from the service and vibrates.
   */
  private void startChatTopicWithClip(Intent intent, FeedbackInfo info) {
    ClipData clipData = clipboardHelper.getClipboardManager().getPrimaryClip();
    if (clipData != null) {
      intent.putExtra("clip_data", clipData);
    }
    ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    vibrateFeedback(info);
  }

  /**
   * Same pattern as launchQuickPanel and launchChatToolsOverlay. With the service enabled, a quick
   * panel currently attached to a window blocks the launch; otherwise the start is queued on the
   * service's task manager with zero delay. Without the service, the overlay starts from the
   * application context, with no clip, only if overlay drawing is allowed. Any exception drops the
   * request silently.
   */
  private void launchChatTopic(Context context, Bundle options, FeedbackInfo info) {
    try {
      Intent intent = new Intent(context, ChatTopicOverlay.class);
      intent.putExtras(options);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      if (AssistantService.isServiceEnabled(context)) {
        LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
        if (currentOverlay instanceof QuickPanelOverlay && currentOverlay.getDecor() != null &&
            currentOverlay.getDecor().isAttachedToWindow())
          return;
        AssistantService.getInstance().getTaskManager().executeDelayed(
            () -> startChatTopicWithClip(intent, info), 0L);
      } else if (PermissionUtils.canDrawOverlays(context)) {
        ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
        vibrateFeedback(info);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Service-routed start of the zoom view; the id extra is the action id as a string.
   */
  private void startZoomImage(Context context, ActionKey key, FeedbackInfo info) {
    Intent intent = new Intent(context, ZoomImageActivity.class);
    intent.putExtra("id", "" + key.getActionId());
    // NEW_TASK is required because the given context may not be an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    vibrateFeedback(info);
  }

  private void openZoomImage(Context context, ActionKey key, FeedbackInfo info) {
    try {
      // With the service enabled, the start runs through its task manager; otherwise the activity
      // starts directly from the given context.
      if (AssistantService.isServiceEnabled(context)) {
        AssistantService.getInstance().getTaskManager().execute(() -> startZoomImage(context, key, info));
      } else {
        Intent intent = new Intent(context, ZoomImageActivity.class);
        intent.putExtra("id", "" + key.getActionId());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        vibrateFeedback(info);
      }
    } catch (Exception e) {
    }
  }

  private void startQuickPanelWithClip(Intent intent, FeedbackInfo info) {
    ClipData clipData = clipboardHelper.getClipboardManager().getPrimaryClip();
    if (clipData != null) {
      intent.putExtra("clip_data", clipData);
    }
    ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    vibrateFeedback(info);
  }

  /**
   * A second request while a quick panel is already attached to a window is ignored, so repeated
   * triggers do not stack panels.
   */
  private void launchQuickPanel(Context context, Bundle options, FeedbackInfo info) {
    try {
      Intent intent = new Intent(context, QuickPanelOverlay.class);
      intent.putExtras(options);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      if (AssistantService.isServiceEnabled(context)) {
        LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
        if (currentOverlay instanceof QuickPanelOverlay && currentOverlay.getDecor() != null &&
            currentOverlay.getDecor().isAttachedToWindow())
          return;
        AssistantService.getInstance().getTaskManager().executeDelayed(
            () -> startQuickPanelWithClip(intent, info), 0L);
      } else if (PermissionUtils.canDrawOverlays(context)) {
        ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
        vibrateFeedback(info);
      }
    } catch (Exception e) {
    }
  }

  private void runScannerAndFeedback(Context context, Bundle options, FeedbackInfo info) {
    startScannerActivity(context, options);
    vibrateFeedback(info);
  }

  /**
   * The scanner start goes through the service's task manager when the service is enabled, and
   * otherwise starts directly; exceptions are swallowed.
   */
  private void launchScanner(Context context, Bundle options, FeedbackInfo info) {
    try {
      if (AssistantService.isServiceEnabled(context)) {
        AssistantService.getInstance().getTaskManager().execute(() -> runScannerAndFeedback(context, options, info));
      } else {
        startScannerActivity(context, options);
        vibrateFeedback(info);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Starts the scanner through a one-shot immutable PendingIntent, recording in preference
   * astt_type how it was triggered before sending.
   */
  public final void startScannerActivity(Context context, Bundle options) {
    Intent intent = new Intent(context, ScannerMainActivity.class);
    // NEW_TASK together with CLEAR_TASK starts the scanner as the root of a fresh task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if (options != null) {
      intent.putExtras(options);
    }
    PendingIntent pendingIntent = PendingIntent
        .getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    try {
      SharedPreferences.Editor getter = PreferenceHelper.getPreferences(context).edit();
      // from_toptap wins when both flags are set. For example, from_toptap=false with
      // from_taptap=true stores taptap, and neither flag stores active.
      if (options.getBoolean("from_toptap", false) || options.getBoolean("from_taptap", false)) {
        if (options.getBoolean("from_toptap", false)) {
          getter.putString("astt_type", "toptap");
        } else if (options.getBoolean("from_taptap", false)) {
          getter.putString("astt_type", "taptap");
        }
      } else {
        getter.putString("astt_type", "active");
      }
      // apply writes to disk asynchronously, but it updates the in-memory preferences at once,
      // before the intent is sent.
      getter.apply();
      pendingIntent.send();
    } catch (PendingIntent.CanceledException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs a menu shortcut with the shared automationCallback, which drives the quick panel's
   * progress and touch state instead of vibrating.
   */
  private void performMenuShortcut(MenuShortcutSkill skill, Context context) {
    skill.perform(context, automationCallback);
  }

  private void performOpenApp(InstalledApp app, OpenAppSkill skill, ActionKey key, Context context,
                              FeedbackInfo info) {
    // An app id with no installed entry ends here with no feedback.
    if (app == null)
      return;
    skill.setServiceName(app.label);
    skill.setServiceId(key.getActionId());
    skill.perform(context, new OpenAppCallback(this, info));
  }

  private void performAppSkill(AppSkill skill, Context context, FeedbackInfo info) {
    skill.perform(context, new AppSkillCallback(LaunchManager.this, info));
  }

  private void performFavorProcess(FavorProcessSkill skill, Context context, FeedbackInfo info) {
    skill.perform(context, new FavorProcessCallback(LaunchManager.this, info));
  }

  private void launchChatToolsOverlay(Context context, Bundle options, FeedbackInfo info) {
    try {
      Intent intent = new Intent(context, ChatToolsOverlay.class);
      intent.putExtras(options);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
      if (AssistantService.isServiceEnabled(context)) {
        LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
        if (currentOverlay instanceof QuickPanelOverlay && currentOverlay.getDecor() != null &&
            currentOverlay.getDecor().isAttachedToWindow())
          return;
        AssistantService.getInstance().getTaskManager().executeDelayed(
            () -> startChatToolsWithClip(intent, info), 0L);
      } else if (PermissionUtils.canDrawOverlays(context)) {
        ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
        vibrateFeedback(info);
      }
    } catch (Exception e) {
    }
  }

  private void startChatToolsWithClip(Intent intent, FeedbackInfo info) {
    ClipData clipData = clipboardHelper.getClipboardManager().getPrimaryClip();
    if (clipData != null) {
      intent.putExtra("clip_data", clipData);
    }
    ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    vibrateFeedback(info);
  }

  /**
   * Shows a fixed busy message in the service's context; handleShortcut posts it to the main
   * looper.
   */
  public static void showRecordingBusyToast() {
    ToastUtils.showText(AssistantService.getInstance(), "\u6d41\u7a0b\u5f55\u5236\u4e2d\uff0c\u8bf7\u7ed3\u675f\u540e\u91cd\u8bd5");
  }

  public final boolean isRecordingInProgress() {
    // The recorder is the service's (AssistantService.getShortcutRecorder).
    if (AssistantService.getInstance() != null && AssistantService.getInstance().getShortcutRecorder() != null) {
      return AssistantService.getInstance().getShortcutRecorder().isRecording();
    }
    return false;
  }

  /**
   * A null result from findOverlay gives false, since instanceof is false for null.
   */
  public final boolean isRecordOverlayShown() {
    return ComponentManager.findOverlay(RecordOverlay.class) instanceof RecordOverlay;
  }

  /**
   * One callback instance is shared by every menu shortcut run, so totalSteps and completedSteps
   * carry over between runs until they are overwritten.
   */
  public SkillCallback automationCallback = new SkillCallback() {
    public int totalSteps;

    public int completedSteps;

    @Override
    public void onClickDown(ActionPlayer task, AccessibilityNodeInfo target, float x, float y) {
      // Makes the current quick panel ignore touches while the click is dispatched, then blocks
      // the calling thread for 200 ms.
      LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
      if (currentOverlay instanceof QuickPanelOverlay) {
        QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
        panelOverlay.setWindowTouchable(false);
      }
      try {
        Thread.sleep(200);
      } catch (Exception ex) {
      }
    }

    @Override
    public void onArray(PageNode[] array) {
      // Only the first page node is read: its depth is the step count and its index the current
      // step. Runs with fewer than two steps record totalSteps but show no progress.
      PageNode value = array[0];
      int depth = value.getDepth();
      int index = value.getIndex();
      totalSteps = depth;
      if (depth < 2) {
        return;
      }
      // Integer percentage: index 2 of depth 3 gives 66, and index 3 of 3 gives 100. Step 1 also
      // starts the panel's automation display.
      int progress = index * 100 / depth;
      LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
      if (currentOverlay instanceof QuickPanelOverlay) {
        QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
        if (index == 1)
          panelOverlay.onAutomationBegin(depth);
        panelOverlay.setProgress(progress, index, depth);
      }
      this.completedSteps = index;
    }

    @Override
    public void onError(int resultCode, String info, List<ShortcutLog.AutomationInfo> list) {
      this.completedSteps = 0;
      LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
      if (currentOverlay instanceof QuickPanelOverlay) {
        QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
        // Result 0 schedules the panel to close after 5 s, and a run of more than one step
        // schedules its progress to hide after 2 s. Both messages carry the panel's hash code, so
        // handleMessage acts only if that same panel is still current.
        if (resultCode == 0) {
          Message quickPanelFinishMessage = Message.obtain(handler, 1);
          quickPanelFinishMessage.arg1 = currentOverlay.hashCode();
          handler.sendMessageDelayed(quickPanelFinishMessage, 5000L);
        }
        if (this.totalSteps > 1) {
          Message progressHideMessage = Message.obtain(handler, 2);
          progressHideMessage.arg1 = currentOverlay.hashCode();
          handler.sendMessageDelayed(progressHideMessage, 2000L);
        }
        panelOverlay.onAutomationEnd(resultCode);
      }
    }

    @Override
    public void onStep(int step, ShortcutLog.AutomationInfo automationInfo, ShortcutPageRecord pageRecord, GNode currentLabel) {
      // Forwards each step's automation info to the current quick panel, if one is shown.
      LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
      if (currentOverlay instanceof QuickPanelOverlay) {
        QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
        panelOverlay.onAutomationEvent(step, automationInfo);
      }
    }

    // Restores touches that onClickDown disabled.
    @Override
    public void onClickUp(ActionPlayer task, AccessibilityNodeInfo target, float x, float y) {
      LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();
      if (currentOverlay instanceof QuickPanelOverlay) {
        QuickPanelOverlay panelOverlay = (QuickPanelOverlay)currentOverlay;
        panelOverlay.setWindowTouchable(true);
      }
    }
  };

  /**
   * Static entry that the skill callback classes use to vibrate through a given manager.
   */
  public static void provideFeedback(LaunchManager launchManager, FeedbackInfo info) {
    launchManager.vibrateFeedback(info);
  }
}
