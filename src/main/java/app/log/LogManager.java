/*
 * Static structured logger. After init, each message becomes a map of device, build and process
 * fields plus content, which is serialized to JSON with Gson and handed to Logger. Logger's file
 * printer writes into an xlog directory with one file name per process. zipLogs later bundles the
 * files whose date prefix falls in a day range. All state is static and shared, and init must run
 * first: until then enabled is false and log returns null, and buildLogMap needs the provider that
 * init stores.
 */
package app.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.backup.DefaultBackupStrategy;
import app.cleanup.OlderThanFilter;
import app.logger.Logger;
import app.printer.FilePrinter;

public class LogManager {
    public static boolean debugEnabled;
    /**
     * False until init runs, so every log call before then returns null.
     */
    public static boolean enabled;
    /**
     * Held weakly so the logger does not keep the context alive; getContext returns null once the
     * context is collected.
     */
    public static WeakReference<Context> contextRef;
    public static File logDir;
    /**
     * Messages below this level are dropped; it starts at Log.ERROR, so with the defaults only
     * error-level calls such as logFormatted and logError get through.
     */
    public static int minLevel;

    public static Gson gson;
    public static InfoProvider provider;
    public static String packageName;
    public static String versionName;

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    static {
        minLevel = Log.ERROR;
    }

    /**
     * Gathers device, build and process fields from the provider and the runtime, plus the content
     * as a string: a String as it is, any other object as Gson JSON, and null when the content is
     * null or serialization fails.
     */
    public static Map<String, Object> buildLogMap(int level, final String TAG, final String logType, final Object content) {
        final String dev_serial = provider.getDeviceSerial();
        final String env = provider.getEnvironment();
        final String commitHash = provider.getCommitHash();
        final long timestamp = System.currentTimeMillis();
        final int pid = android.os.Process.myPid();
        final long tid = Thread.currentThread().getId();
        final String version = getVersionName();
        String pStr = null;
        try {
            if (content instanceof String) {
                pStr = (String) content;
            } else if (content != null) {
                // Creates a plain Gson if init has not yet set the configured one.
                if (gson == null) {
                    gson = new Gson();
                }
                pStr = gson.toJson(content);
            }
        } catch (Exception ignored) {
        }
        final String contentString = pStr;

        Map<String, Object> map = new ArrayMap<>();
        map.put("dev_serial", dev_serial);
        map.put("env", env);
        map.put("timestamp", timestamp);
        map.put("level", level);
        map.put("pid", pid);
        map.put("tid", tid);
        map.put("tag", TAG);
        map.put("log_type", logType);
        map.put("version_name", version);
        map.put("commit_hash", commitHash);
        map.put("content", contentString);
        return map;
    }

    /**
     * Formats with String.format and logs at ERROR, so it passes the default minLevel.
     */
    public static void logFormatted(String TAG, String format, Object... content) {
        log(Log.ERROR, TAG, "TYPE_DEFAULT", String.format(format, content));
    }

    /**
     * Puts the formatted message into a map, with the throwable's message and full stack trace
     * when one is given; buildLogMap then serializes that map as the JSON content.
     */
    public static void logError(String TAG, final Throwable throwable, String format, Object... content) {
        final Map<String, Object> c = new ArrayMap<>();
        final String formatted = String.format(format, content);
        c.put("custom_message", formatted);
        if (throwable != null) {
            final String throwableString = throwable.getMessage();
            c.put("error_message", throwableString);
            final String stackString = Log.getStackTraceString(throwable);
            c.put("error_stack", stackString);
        }
        log(Log.ERROR, TAG, "TYPE_ERROR", c);
    }

    public static Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    /**
     * Caches the first non-empty version name; when there is no context or the lookup fails it
     * returns an empty string without caching, so the next call tries again.
     */
    public static String getVersionName() {
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        try {
            if (getContext() == null) {
                return "";
            }
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
            return versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores the context and provider, replaces gson with one that leaves HTML characters
     * unescaped, and configures Logger to write into LocalLogs/xlog under external app storage, or
     * internal storage when that is unavailable. Setup failures are swallowed, yet enabled is
     * still set to true.
     */
    public static void init(final Context context, final InfoProvider provider) {
        contextRef = new WeakReference<>(context);
        LogManager.provider = provider;
        gson = new GsonBuilder().disableHtmlEscaping().create();
        packageName = context.getPackageName();
        try {
            File dir = context.getExternalFilesDir("LocalLogs");
            if (dir == null) {
                dir = new File(context.getFilesDir(), "LocalLogs");
            }
            logDir = dir;
            File xlogDir = new File(logDir, "xlog");
            if (!xlogDir.exists()) {
                xlogDir.mkdirs();
            }
            // Each file name carries the process suffix, and lines are written exactly as the JSON
            // text given to Logger.log.
            Logger.init(new FilePrinter.Builder(xlogDir.getAbsolutePath())
                    .fileNameGenerator(new ProcessLogNameFormatter(getContext()))
                    .backupStrategy(new DefaultBackupStrategy())
                    // one week in milliseconds
                    .cleanupFilter(new OlderThanFilter(604800000L))
                    .formatter(new PlainLogFormatter())
                    .build()
            );
        } catch (Exception ignored) {
        }
        enabled = true;
    }

    /**
     * Parses the file name up to its first dot as a yyyy-MM-dd day and accepts it when that day
     * lies within both bounds, inclusive; names that do not parse are rejected.
     */
    public static boolean isInDateRange(Date startDate, Date endDate, File dir, String filename) {
        if (filename == null) {
            return false;
        }
        try {
            String s = filename.split("\\.")[0];
            Date d = dateFormat.parse(s);
            if (d != null && d.compareTo(startDate) >= 0 && d.compareTo(endDate) <= 0) {
                return true;
            }
        } catch (ParseException ignored) {
        }
        return false;
    }

    /**
     * Drops messages below minLevel or before init; otherwise builds the map, writes it, and
     * returns it even when writing failed.
     */
    public static Map<String, Object> log(int level, final String TAG, final String logType, final Object content) {
        if (level < minLevel) {
            return null;
        }
        if (!enabled) {
            return null;
        }
        final Map<String, Object> map = buildLogMap(level, TAG, logType, content);
        try {
            write(level, map);
        } catch (Exception ignored) {
        }

        if (debugEnabled) {
            final long tid = Thread.currentThread().getId();
            final Object contentString = map.get("content");
            final String s = String.format(Locale.getDefault(), "tid: %d, type: %s, %s", tid, logType, contentString);
        }
        return map;
    }

    /**
     * Serializes the map with the shared gson and passes it to Logger; any exception is swallowed,
     * so logging never throws to the caller.
     */
    public static void write(int level, Map<String, Object> map) {
        try {
            Logger.log(level, gson.toJson(map));
        } catch (Exception ignored) {
        }
    }

    public static void setMinLevel(int level) {
        minLevel = level;
    }

    public static void setDebugEnabled(boolean flag) {
        debugEnabled = flag;
    }

    /**
     * Zips the xlog files whose day falls in the range into LocalLogZip, replacing an archive of
     * the same name, and returns the zip file; returns null when there is no context or the
     * archive cannot be written.
     */
    public static File zipLogs(long milisStart, long milisEnd) {
        if (getContext() == null) {
            return null;
        }
        Date startDate = new Date(milisStart);
        Date endDate = new Date(milisEnd);
        // truncate both bounds to whole days
        try {
            // A parsed file day is midnight, so an untruncated start bound in mid-afternoon would
            // exclude that day's own file; after truncation each end compares equal to its day's
            // file and is included.
            startDate = dateFormat.parse(dateFormat.format(new Date(milisStart)));
            endDate = dateFormat.parse(dateFormat.format(new Date(milisEnd)));
        } catch (ParseException ignored) {
        }
        // Both bounds are formatted as days, so two calls covering the same days produce the same
        // name and the second overwrites the first.
        String nameZip = dateFormat.format(milisStart) + "-" + dateFormat.format(milisEnd) + ".zip";
        File xlogDir = new File(logDir, "xlog");

        File targetDir = getContext().getExternalFilesDir("LocalLogZip");
        if (targetDir == null) {
            targetDir = new File(getContext().getFilesDir(), "LocalLogZip");
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File zip = new File(targetDir, nameZip);
        if (zip.exists()) {
            zip.delete();
        }
        Date rangeStart = startDate;
        Date rangeEnd = endDate;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            // listFiles returns null when xlogDir is missing or unreadable, which leaves the
            // archive with no entries.
            File[] files = xlogDir.listFiles((dir, filename) -> isInDateRange(rangeStart, rangeEnd, dir, filename));
            if (files != null && files.length > 0) {
                // A directory entry comes first so the files extract under xlog.
                ZipEntry zipEntry = new ZipEntry("xlog" + File.separator);
                zos.putNextEntry(zipEntry);
                for (File f : files) {
                    zipEntry = new ZipEntry("xlog" + File.separator + f.getName());
                    // A file that fails to open or read is skipped and the loop moves on; content
                    // is copied in 4096-byte chunks.
                    try (FileInputStream fis = new FileInputStream(f)) {
                        zos.putNextEntry(zipEntry);
                        byte[] bytes = new byte[4096];
                        int length;
                        while ((length = fis.read(bytes)) != -1) {
                            zos.write(bytes, 0, length);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // closeEntry ends the last entry and finish writes the archive's central directory
            // before the stream closes.
            zos.closeEntry();
            zos.finish();
        } catch (Exception ignored) {
            return null;
        }
        return zip;
    }
}
