/*
 * Supplies the crash reporter with one extra field, perm, holding a JSON map of permission states.
 * getExtraInfo ignores its arguments and calls buildPermissionJson. That method uses the same keys
 * and 0/-1/-2 encoding as CrashInfoCollector.getPermissionJson.
 */
package app.accessibility3;

import android.os.Build;
import android.os.Environment;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import app.util.PermissionUtils;
import app.util.RomInfo;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

import crash.CrashReporter;

public class PermissionStatusCollector extends CrashReporter.ExtraInfoProvider {
  @Override
  public synchronized Map<String, String> getExtraInfo(int type, String typeName, String message, String stackTrace) {
    Map<String, String> info = new HashMap<>();
    info.put("perm", buildPermissionJson());
    return info;
  }

  public final String buildPermissionJson() {
    try {
      int status;
      Map<String, Integer> map = new HashMap<String, Integer>();
      Gson gson = new Gson();
      map.put("camera", TalkbackplusApplication.getInstance()
          .checkSelfPermission("android.permission.CAMERA"));
      // Before Android 11, storage reflects the write permission; from 11 on, it reflects
      // all-files access via Environment.isExternalStorageManager.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        map.put("storage", TalkbackplusApplication.getInstance()
            .checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
      } else {
        map.put("storage", Environment.isExternalStorageManager() ? 0 : -1);
      }
      // bk_alert is left out when the ROM has neither setting; popup state 1 and start state 0
      // count as allowed.
      if (RomInfo.hasBackgroundPopupSetting()) {
        map.put("bk_alert", PermissionUtils.getBackgroundPopupState(TalkbackplusApplication.getInstance()) == 1 ? 0 : -1);
      } else if (RomInfo.hasBackgroundStartSetting()) {
        map.put("bk_alert", PermissionUtils.getBackgroundStartState(TalkbackplusApplication.getInstance()) == 0 ? 0 : -1);
      }
      map.put("overlay", PermissionUtils.canDrawOverlays(TalkbackplusApplication.getInstance()) ? 0 : -1);
      if (AssistantService.isEnabledInSettings(TalkbackplusApplication.getInstance())) {
        if (AssistantService.getInstance() == null)
          status = -2;
        else
          status = 0;
      } else {
        status = -1;
      }
      map.put("acc", status);
      return gson.toJson(map);
    } catch (Exception ex) {
      return ex.getMessage();
    }
  }
}
