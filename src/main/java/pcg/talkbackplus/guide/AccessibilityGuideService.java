package pcg.talkbackplus.guide;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.resources.GuideCallback;
import app.resources.GuideService;
import pcg.talkbackplus.AssistantService;

/**
 * Bound by AccessibilityGuideController: sets the guide up for the screen it is given, reports it
 * started, and finishes it once the assistant is enabled (or stops it when it is closed).
 */
public class AccessibilityGuideService extends Service {

  static AccessibilityGuideService running;

  GuideCallback callback;
  boolean ready;
  int screenWidth;
  int screenHeight;
  int densityDpi;
  int statusBarHeight;

  final GuideService.Stub binder = new GuideService.Stub() {
    @Override
    public void registerCallback(GuideCallback guideCallback) {
      callback = guideCallback;
    }

    @Override
    public boolean isReady() {
      return ready;
    }

    @Override
    public void initGuide(int width, int height, int dpi, int statusBar) {
      screenWidth = width;
      screenHeight = height;
      densityDpi = dpi;
      statusBarHeight = statusBar;
      ready = true;
      if (callback != null) callback.onGuideStarted();
    }
  };

  /** Ends the running guide: finished when the assistant is now enabled, else stopped. */
  public static void finishGuide(boolean enabled) {
    AccessibilityGuideService service = running;
    if (service == null || service.callback == null || !service.ready) return;
    service.ready = false;
    if (enabled || AssistantService.isServiceEnabled(service)) {
      service.callback.onGuideFinished();
    } else {
      service.callback.onGuideStopped();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onDestroy() {
    if (running == this) running = null;
    super.onDestroy();
  }
}
