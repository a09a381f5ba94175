/*
 * Gathers device, locale and permission state into a string-keyed map for a crash report and
 * writes it to the log as Gson JSON. uploadCrashLog calls getLocaleInfo and getPermissionJson. It
 * adds the device id, a ROM description, fixed market and commit values, and the caller's type,
 * message and stack. It then logs the map under crashLog and returns it.
 */
package app.accessibility3;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.util.DeviceUtils;
import app.util.LogManager;
import app.util.PermissionUtils;
import app.util.RomInfo;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

public class CrashInfoCollector {
  /**
   * Returns language;locale;country for the default locale, e.g. en;en_US;US. Returns an empty
   * string when the system reports no locales or anything throws.
   */
  public final String getLocaleInfo() {
    try {
      LocaleListCompat localeList = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
      if (localeList.size() <= 0)
        return "";
      Locale locale = Locale.getDefault();
      return locale.getLanguage() + ";" + locale.toString() + ";" + locale.getCountry();
    } catch (Exception ex) {
      return "";
    }
  }

  /**
   * Encodes each permission as 0 when granted and -1 otherwise, matching checkSelfPermission's own
   * values. bk_alert appears only on ROMs with one of the two background settings. On failure the
   * exception message is returned instead of JSON.
   */
  public final String getPermissionJson() {
    try {
      int status;
      Map<String, Integer> map = new HashMap<String, Integer>();
      Gson gson = new Gson();
      map.put("camera", TalkbackplusApplication.getInstance()
          .checkSelfPermission("android.permission.CAMERA"));

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        map.put("storage", TalkbackplusApplication.getInstance()
            .checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE"));
      } else {
        map.put("storage", Environment.isExternalStorageManager() ? 0 : -1);
      }

      if (RomInfo.hasBackgroundPopupSetting()) {
        map.put("bk_alert", PermissionUtils.getBackgroundPopupState(TalkbackplusApplication.getInstance()) == 1 ? 0 : -1);
      } else if (RomInfo.hasBackgroundStartSetting()) {
        map.put("bk_alert", PermissionUtils.getBackgroundStartState(TalkbackplusApplication.getInstance()) == 0 ? 0 : -1);
      }

      map.put("overlay", PermissionUtils.canDrawOverlays(TalkbackplusApplication.getInstance()) ? 0 : -1);

      // acc is 0 when the service is enabled and running, -2 when it is enabled in settings but
      // has no live instance, and -1 when it is disabled.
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

  /**
   * Synchronized on this collector, so concurrent calls build and log their maps one at a time.
   */
  public synchronized Map<String, Object> uploadCrashLog(int code, String type, String errorMessage, String errorStack) {
    Map<String, Object> params = new HashMap<>();
    params.put("cid", DeviceUtils.getDeviceId());
    params.put("market", "huawei");
    params.put("commit_hash", "3325ca9");
    params.put("rom", "n:" + RomInfo.getRomName() + ", v:" + RomInfo.getRomVersion() + ", d:" + RomInfo.getDeviceName());
    params.put("lang", getLocaleInfo());
    params.put("perm", getPermissionJson());
    params.put("type", type);
    params.put("error_message", errorMessage);
    params.put("error_stack", errorStack);

    LogManager.writeLog("crashLog", new Gson().toJson(params));
    return params;
  }
}
