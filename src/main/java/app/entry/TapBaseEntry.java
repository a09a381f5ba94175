/*
 * Handles a tap gesture from detection to launch. onStart records the foreground package, then
 * branches. On a locked screen it saves the tap's event and id in LocalConfigManager and vibrates;
 * before policy agreement it shows a prompt a limited number of times. On guide or settings pages
 * it dispatches the event. Otherwise it runs the checks asynchronously and hands off to
 * handleFeedback, which tracks app info and calls launch. Subclasses supply the event name and
 * whether the tap is enabled.
 */
package app.entry;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import app.accessibility3.GestureHelper;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.FeedbackInfo;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.guide.TapGuideActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.entry.VirtualEntry;

import tap.CheckerDispatcher;

public abstract class TapBaseEntry extends GestureEntry {
  public final String entryTag = "TapEntry";

  public final Context appContext;
  public String currentPackage;
  public String currentPage;
  public boolean skipCheck;
  public boolean enabled = true;


  public Vibrator vibrator;
  /** The tracking id of the tap that was deferred until unlock, kept by its later launch. */
  public String trackId;

  /**
   * Keeps the application context rather than the one passed in, so the entry holds no
   * shorter-lived context.
   */
  public TapBaseEntry(Context context) {
    this.appContext = context.getApplicationContext();
  }

  @Override
  public String getAwakeBy() {
    return currentPage;
  }

  public Context getAppContext() {
    return appContext;
  }

  public abstract String getEventName();

  public abstract boolean isTapEnabled();

  /**
   * The unlock event, track id, flag and time are all written together by onStart when a tap lands
   * on a locked screen.
   */
  public static String getUnlockEvent() {
    return LocalConfigManager.getString("trigger_tap_screen_unlock_event", "");
  }

  public static String getUnlockTrackId() {
    return LocalConfigManager.getString("trigger_tap_screen_unlock_track_id", "");
  }

  public static void setScreenUnlock(boolean screenUnlock) {
    LocalConfigManager.putBoolean2("trigger_tap_screen_unlock", screenUnlock);
  }

  /**
   * A pending fingerprint-unlock launch clears the flag and reports false. Otherwise the flag
   * counts only within 30000 ms of the stored time: saved 12 s ago gives true, 31 s ago false, and
   * a missing time of 0 is far outside the window.
   */
  public static boolean isScreenUnlocked() {
    if (LocalConfigManager.getBoolean2("need_fingerprint_unlock_launch", false)) {
      setScreenUnlock(false);
      return false;
    }
    boolean unlocked = LocalConfigManager.getBoolean2(
        "trigger_tap_screen_unlock", false);
    long time = LocalConfigManager
        .getLong("trigger_tap_screen_unlock_time", 0L);
    return unlocked && System.currentTimeMillis() - time < 30000L;
  }

  public void setTrackId(String trackId) {
    this.trackId = trackId;
  }

  @Override
  public String getEventId() {
    // A track id carried over from a tap deferred by the lock screen takes priority over the
    // inherited event id.
    return trackId != null ? trackId : super.getEventId();
  }

  public boolean isSkipCheck() {
    return skipCheck;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public final void sendEvent(String eventName, Bundle args) {
    if (TalkbackplusApplication.getAccComponentApi() != null) {
      TalkbackplusApplication.getAccComponentApi().dispatchEvent(eventName, args);
    }
  }

  /**
   * Fills "app" with the label, or "no_value" for an empty package or any failure while reading
   * the label, then sends the map to trackAsId.
   */
  public final void putAppInfo(String pkg, Map<String, Object> statParams) {
    if (statParams ==null) return;
    try {
      if (TextUtils.isEmpty(pkg)) {
        statParams.put("app", "no_value");
      } else {
        statParams.put("app", getAppLabel(appContext, pkg));
      }
    } catch (Exception e) {
      statParams.put("app", "no_value");
    }
    trackAsId(statParams);
  }

  private void handleFeedback(String pkg, Bundle args, Boolean checkResult) {
    // A failed check ends here with no tracking and no launch.
    if (!checkResult) return;
    if (PermissionUtils.hasPhoneStatePermission(appContext)) {
      TelephonyManager tm = (TelephonyManager) appContext
          .getSystemService(Context.TELEPHONY_SERVICE);
      // Without phone-state permission the call check is skipped; with it, any non-idle call state
      // stops the launch.
      if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
        return;
      }
    }
    if (isTracked()) {
      putAppInfo(pkg, createStatParams());
    }

    // A disabled entry passes null feedback, which vibrate ignores, so it launches without
    // vibrating.
    FeedbackInfo feedbackInfo =  isEnabled() ? new FeedbackInfo().setVibrationEffect(
        VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)): null;
    launch(appContext, args, feedbackInfo);
  }

  /**
   * Turns any failure in the check or in handleFeedback into null so the future chain finishes
   * without rethrowing.
   */
  private Void handleError(Throwable throwable) {
    return null;
  }

  public Map<String, Object> createStatParams() {
    return new HashMap<>();
  }

  /**
   * The vibrator is fetched once and reused, and any exception while vibrating is ignored.
   */
  public final void vibrate(FeedbackInfo feedbackInfo) {
    if (feedbackInfo == null) return;
    try {
      if (vibrator == null) {
        vibrator = (Vibrator) getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
      }
      if (feedbackInfo.getVibrationEffect() != null) {
        vibrator.vibrate(feedbackInfo.getVibrationEffect());
      }
    } catch (Exception ignored) {
    }
  }

  public TapBaseEntry setSkipCheck(boolean skipCheck) {
    this.skipCheck = skipCheck;
    return this;
  }

  public TapBaseEntry setEnabled(boolean enabled) {
    this.enabled = enabled;
    return this;
  }

  @Override
  public String getPackageName() {
    return currentPackage;
  }

  @Override
  public void onStart(Bundle args) {
    // Read on every tap, because getPackageName returns this value.
    currentPackage = getCurrentPackage(appContext);
    String appPackageName = appContext.getPackageName();
    // Continues when this app is in the foreground or the subclass's tap setting is on; a null
    // currentPackage makes equals false.
    if (appPackageName.equals(currentPackage) || isTapEnabled()) {
      if (args == null) args = new Bundle();
      // Attached before the branches below, so every dispatched or launched bundle carries the
      // entry copy.
      args.putParcelable("entry", VirtualEntry.copyOf(this));
      // 锁屏时记录本次触发并提示解锁
      if (DeviceUtils.isKeyguardLocked3(appContext)) {
        // The flag, time, event name and track id saved here are what isScreenUnlocked,
        // getUnlockEvent and getUnlockTrackId read back later.
        setScreenUnlock(true);
        LocalConfigManager.putLong("trigger_tap_screen_unlock_time",
            System.currentTimeMillis());
        LocalConfigManager.putString("trigger_tap_screen_unlock_event",
            getEventName());
        LocalConfigManager.putString("trigger_tap_screen_unlock_track_id",
            getEventId());
        vibrate(
            new FeedbackInfo().setVibrationEffect(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)));
        if (AssistantService.isServiceEnabled(getAppContext())) {
          Rect screenRect = AssistantService.getInstance().getScreenBounds();
          // 在屏幕水平中线上做一次滑动手势
          float centerX = screenRect.right / 2F;
          float middleY = screenRect.bottom * 0.5f;
          float quarterY = (screenRect.bottom - middleY) / 2;
          GestureHelper.performSwipe(AssistantService.getInstance(), centerX, middleY + quarterY, quarterY);
        }
        // Nothing is checked or launched while locked; the tap is only recorded.
        return;
      }

      if (!LocalConfigManager.isPolicyAgreed()) {
        // Tapping inside this app before agreement does nothing.
        if (currentPackage != null && currentPackage.equals(appContext.getPackageName())) {
          return;
        }
        int count = LocalConfigManager.getInt("tap_launch_before_agree_count", 0);
        // Stored counts 0, 1 and 2 show the prompt; from 3 on, taps before agreement are silently
        // dropped.
        if (count < 3) {
          showAsync(appContext);
          LocalConfigManager.putInt("tap_launch_before_agree_count", count + 1);
        }
        return;
      }

      currentPage = getActivityName();
      // On the guide page the tap goes to the accessibility component as an event instead of
      // launching.
      if (currentPage != null && currentPage.contains(TapGuideActivity.class.getName())) {
        sendEvent(getEventName(), args);
        return;
      }
      if(!AssistantService.isServiceEnabled(appContext) && currentPage != null && currentPage.contains(TabHostActivity.class.getName())){
        //助手未开启时，敲击设置界面
          sendEvent(getEventName(), args);
          return;
      }

      // Locals are used because args is reassigned above and so cannot be captured by the lambda;
      // pkg fixes this tap's package even if a later tap changes currentPackage.
      final String pkg = currentPackage;
      Bundle bundle = args;
      // check before launching, unless the check is skipped
      CompletableFuture<Boolean> future = isSkipCheck()
          ? CompletableFuture.completedFuture(Boolean.TRUE)
          : new CheckerDispatcher(appContext).checkAll(getEventName());
      future
          .thenAccept(checkResult -> handleFeedback(pkg, bundle, checkResult))
          .exceptionally(this::handleError);
    }
  }

}
