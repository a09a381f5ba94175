/*
 * Stores diagnostics for automation runs. Failure and time-out reports are serialized with a Gson
 * that keeps only @Expose fields and are handed to Logger. Files in the tmp subfolder of
 * automation_logs are zipped, encrypted into an archive named by a millisecond timestamp, and then
 * cleared. Pruning and upload find archives by parsing those names, so anything not named as a
 * plain number is neither pruned nor uploaded. Uploads zip the archives in a time range and delete
 * the zip once the upload completes.
 */
package com.velsatro.rpa.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import util.ListUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import log.Logger;

import network.LogUploader;

import app.util.AesUtils;
import common.ZipUtils;

public class ShortcutLog {

    static final String TAG = "ShortcutLog";

    private static Gson logGson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    @Expose
    public Shortcut shortcut;
    @Expose
    public long costTime;

    @Expose
    public AutomationInfo homeInfo;

    @Expose
    public List<AutomationInfo> automationInfoList;

    public static class AutomationInfo {
        public Map<String, Object> extra;

        @Expose
        public GNode pageGNode;
        @Expose
        public ShortcutPageRecord pageRecord;

        @Expose
        public String screenBase64;
        @Expose
        public String layout;
        @Expose
        public String matchPicBase64;
        @Expose
        public String message;
        @Expose
        public String accEventInfo;
    }

    /**
     * Bundles the shortcut, its step infos and the elapsed time into one JSON payload. Any
     * exception is swallowed, so reporting never throws to the caller.
     */
    public static void saveAutomationFailedInfo(Context context, Shortcut curShortcut,
                                                List<AutomationInfo> automationInfos, long costTime) {
        try {
            ShortcutLog shortcutLog = new ShortcutLog();
            shortcutLog.shortcut = curShortcut;
            shortcutLog.automationInfoList = automationInfos;
            shortcutLog.costTime = costTime;

            Logger.log("TYPE_AUTOMATION_FAILED_INFO", TAG,
                    "跳转失败", logGson.toJson(shortcutLog));
        } catch (Exception e) {
        }
    }

    /**
     * Same payload as the failure report, logged under the time-out type instead.
     */
    public static void saveAutomationTimeOutInfo(Context context, Shortcut curShortcut,
                                                 List<AutomationInfo> automationInfos, long costTime) {
        try {
            ShortcutLog shortcutLog = new ShortcutLog();
            shortcutLog.shortcut = curShortcut;
            shortcutLog.automationInfoList = automationInfos;
            shortcutLog.costTime = costTime;

            Logger.log("TYPE_AUTOMATION_TIME_OUT_INFO", TAG,
                    "跳转超时", logGson.toJson(shortcutLog));
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the entries directly inside tmp and keeps the folder itself.
     */
    public static void clearCurAutomationLog(Context context) {
        File automationLogDir = getCurAutomationLogDir(context);
        if (automationLogDir == null) {
            return;
        }
        if (automationLogDir.exists()) {
            File[] files = automationLogDir.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Deletes top-level files whose name is a millisecond timestamp older than day days. For day =
     * 14 the cutoff is 14 × 24 × 3600 × 1000 = 1,209,600,000 ms, and the L suffixes keep the
     * product in long arithmetic. Directories such as tmp are skipped, and names like u_… or …_tmp
     * fail to parse and are kept.
     */
    public static void clearAutomationLogByDays(Context context, int day) {
        if (context == null) {
            return;
        }
        File automationLogsDir = getMainAutomationLogDir(context);
        if (automationLogsDir == null) {
            return;
        }
        if (!automationLogsDir.exists()) {
            return;
        }
        File[] files = automationLogsDir.listFiles();
        if (files != null && files.length > 0) {
            for (File f : files) {
                try {
                    if (!f.isFile()) {
                        continue;
                    }
                    String name = f.getName();
                    long file_stamp_time = Long.parseLong(name);
                    if ((System.currentTimeMillis() -  file_stamp_time) > day * 24L * 3600L * 1000L) {
                        f.delete();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Order matters: prune archives older than 14 days, zip tmp into <saveTime>_tmp, encrypt that
     * into <saveTime>, then clear tmp and remove the intermediate zip. If zipping returns false or
     * anything throws, tmp is left intact for a later call. saveTime must be a millisecond
     * timestamp, because pruning and upload parse the archive name as one.
     */
    public static void zipCurAutomationLog(Context context, long saveTime) {
        File automationLogDir = getCurAutomationLogDir(context);
        if (automationLogDir == null) {
            return;
        }
        if (automationLogDir.exists()) {
            ShortcutLog.clearAutomationLogByDays(context, 14);
            File tmpSaveFile = new File(getMainAutomationLogDir(context), saveTime+"_tmp");
            File saveFile = new File(getMainAutomationLogDir(context), saveTime+"");
            File[] files = automationLogDir.listFiles();
            if (files == null) {
                return;
            }
            try {
                if (ZipUtils.zip(Arrays.asList(files), tmpSaveFile)) {
                    AesUtils.encryptFile(tmpSaveFile, saveFile, "AES_KEY_PLACEHOLDER");
                    ShortcutLog.clearCurAutomationLog(context);
                    if (tmpSaveFile.exists()) {
                        tmpSaveFile.delete();
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Creates the tmp folder on demand and returns it; returns null only for a null context.
     */
    public static File getCurAutomationLogDir(Context context) {
        if (context == null) {
            return null;
        }
        File mainLogDir = getMainAutomationLogDir(context);
        if (mainLogDir == null) {
            return null;
        }
        File mCurLogDir = new File(mainLogDir, "tmp");
        if (!mCurLogDir.exists()) {
            mCurLogDir.mkdirs();
        }
        return mCurLogDir;
    }

    /**
     * Prefers app-specific external storage and falls back to an automation_logs folder in
     * internal storage when getExternalFilesDir returns null. It does not create the folder.
     */
    public static File getMainAutomationLogDir(Context context) {
        if (context == null) {
            return null;
        }
        File file = context.getExternalFilesDir("automation_logs");
        return file == null ? new File(context.getFilesDir(), "automation_logs") : file;
    }


    /**
     * Collects archives whose names fall in the half-open range [startTimeStamp, endTimeStamp):
     * with 1000 and 2000, a file named 1999 is included and 2000 is not. The bundle is named
     * u_<now>, which never parses as a number, so later uploads and pruning ignore it.
     */
    public static void uploadLocalLog(Context context, long startTimeStamp, long endTimeStamp) {
        try {
            File automationLogsDir = getMainAutomationLogDir(context);
            if (automationLogsDir == null) {
                return;
            }
            if (!automationLogsDir.exists()) {
                automationLogsDir.mkdirs();
            }
            File[] files = automationLogsDir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            List<File> logList = ListUtils.newList();
            for (File f : files) {
                String name = f.getName();
                try {
                    long timeStamp = Long.parseLong(name);
                    if (startTimeStamp <= timeStamp && timeStamp < endTimeStamp) {
                        logList.add(f);
                    }
                } catch (Exception e) {}
            }
            if (logList.size() == 0) {
                return;
            }
            File saveFile = new File(automationLogsDir, "u_" + System.currentTimeMillis());
            // If zipping returns false, nothing is uploaded.
            if (ZipUtils.zip(logList, saveFile)) {
                // the zip is removed once the upload finishes, whatever its outcome
                LogUploader.getInstance().uploadZip(saveFile).whenComplete((result, error) -> {
                    if (saveFile.exists()) {
                        saveFile.delete();
                    }
                });
            }
        } catch (Exception e) {
         e.getMessage();
        }
    }

    /**
     * Writes data to name under saveDir, replacing any existing file. saveDir must already exist;
     * write errors are swallowed, and the stream is closed in finally.
     */
    public static void saveToFile(Context context, byte[] data, File saveDir, String name) {
        if (context == null) {
            return;
        }
        File saveFile = new File(saveDir, name);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(saveFile);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioException) {
                }
            }
        }
    }

    /**
     * Returns the app's versionName, or an empty string if the lookup throws.
     */
    private static String getVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
