package app.entry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.analytics.TrackerManager;
import pcg.talkbackplus.AssistantService;

/**
 * Where a launch came from (a gesture, a screen, an overlay): its tracking ids, the package and page
 * it was started over, and the parent entry it was reached through.
 */
public interface Entry {

  String getId();

  String getScanId();

  int getType();

  String getPackageName();

  String getEventId();

  boolean isTracked();

  Entry getParent();

  String getAwakeByName();

  default String getAwakeBy() {
    return getActivityName();
  }

  default String getName() {
    return EntryTypeNames.nameOf(getType());
  }

  default int getInstanceIdentify() {
    return System.identityHashCode(this);
  }

  /** The page the accessibility service last saw in front, or null while it is off. */
  default String getActivityName() {
    AssistantService service = AssistantService.getInstance();
    return service != null ? service.getCurrentPage() : null;
  }

  default String getCurrentPackage(Context context) {
    AssistantService service = AssistantService.getInstance();
    return service != null ? service.getCurrentPackageName() : null;
  }

  default String getAppLabel(Context context, String pkg) {
    try {
      PackageManager pm = context.getPackageManager();
      ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
      return String.valueOf(pm.getApplicationLabel(info));
    } catch (Exception e) {
      return pkg;
    }
  }

  default String newInstanceId() {
    return UUID.randomUUID().toString();
  }

  default void trackAsId(Map<String, Object> params) {
    track(getId(), params);
  }

  default void trackAsScanId(Map<String, Object> params) {
    track(getScanId(), params);
  }

  default void track(String id, Map<String, Object> params) {
    if (!isTracked()) return;
    Map<String, Object> data = params != null ? new HashMap<>(params) : new HashMap<>();
    data.put("id", id);
    data.put("track_id", getEventId());
    data.put("entry", getName());
    data.put("awake_by", getAwakeByName());
    TrackerManager.trackSelfDescribing("ScanTracker", data);
  }
}
