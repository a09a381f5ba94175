/*
 * Keeps dated log files in one folder per category and packs a range of days from them into a zip
 * for upload. init has to run first: it picks the log and zip folders and installs a Log4a logger
 * whose file appender an interceptor points at <category>/<yyyyMMdd>.txt as tags and days change.
 * writeLog feeds that logger, and cleanExpiredLogs deletes files more than seven days old.
 * uploadLogs zips the chosen categories on a background thread, uploads the zip and deletes it
 * afterwards. The synchronized methods and zipAndUploadLogs all lock on the LogManager class.
 */
package app.util;

import android.content.Context;

import com.velsatro.model.ApiResponse2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.pqpo.librarylog4a.Log4a;
import me.pqpo.librarylog4a.LogData;
import me.pqpo.librarylog4a.appender.AndroidAppender;
import me.pqpo.librarylog4a.appender.FileAppender;
import me.pqpo.librarylog4a.formatter.DateFileFormatter;
import me.pqpo.librarylog4a.interceptor.Interceptor;
import me.pqpo.librarylog4a.logger.AppenderLogger;

import app.api.ApiClient;

import util.ListUtils;

public class LogManager {
    /**
     * Formatting a date and parsing it back cuts it to midnight of that day, and both the age
     * check and the range check rely on this.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    public static Context appContext = null;
    /**
     * These are the subfolders of logDir; any other tag is written to default.
     */
    public static final List<String> logCategories = new ArrayList<>(ListUtils.listOf(
            "default",
            "voiceLog",
            "crashLog",
            "barcodeLog",
            "recommendationLog"
    ));
    /**
     * Both folders stay null until init succeeds, and the guarded methods return early while
     * either one is null.
     */
    public static File logDir;
    public static File zipDir;

    public static List getLogCategories() {
        return logCategories;
    }

    public static File getLogDir() {
        return logDir;
    }

    /**
     * 删除过期的日志文件
     */
    public static void cleanExpiredLogs() {
        if (appContext == null)
            return;
        Date now = new Date();
        try {
            now = dateFormat.parse(dateFormat.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (now == null)
            return;
        if (logDir == null || zipDir == null) {
            return;
        }

        if (!logDir.exists())
            return;

        int defaultDays = 7;
        for (String category : logCategories) {
            File logFilePath = new File(logDir, category);
            if (!logFilePath.exists())
                continue;
            File[] logFiles = logFilePath.listFiles();
            if (logFiles != null) {
                for (File logFile : logFiles) {
                    Date storedTime = null;
                    try {
                        // A file name such as <yyyyMMdd>.txt is parsed from its leading digits;
                        // names that don't parse are skipped.
                        storedTime = dateFormat.parse(logFile.getName());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (storedTime == null)
                        continue;
                    // The limit is 7 × 86,400,000 = 604,800,000 ms and the test is strict. A file
                    // stamped exactly seven days before today is kept; one from eight days before
                    // is deleted.
                    if ((now.getTime() - storedTime.getTime()) > (long) defaultDays * 24 * 60 * 60 * 1000) {
                        String temp = logFile.getAbsolutePath() + " 超过最大存储时间[" + defaultDays + "]天，";
                        temp += "删除：[" + logFile.delete() + "]";
                    }
                }
            }
        }
    }

    public static synchronized void init(Context context) {
        appContext = context;
        try {
            // Level 4 equals android.util.Log.INFO, and both appenders use it.
            AndroidAppender androidAppender = new AndroidAppender.Builder().setLevel(4).create();
            // External app storage is preferred; if it is unavailable, both folders move under
            // internal files storage.
            File tempDir = context.getExternalFilesDir("LocalLogs");
            zipDir = context.getExternalFilesDir("LocalLogZip");
            if (tempDir == null) {
                tempDir = new File(context.getFilesDir(), "LocalLogs");
                zipDir = new File(context.getFilesDir(), "LocalLogZip");
            }
            if (tempDir.exists() == false) {
                tempDir.mkdirs();
            }
            logDir = tempDir;
            // The buffer file sits in a hidden folder inside logDir, outside every category
            // folder, so cleanExpiredLogs never scans it.
            String logCacheDir = tempDir.getAbsolutePath() + File.separator + ".logCache";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String currentDate = sdf.format(new Date());
            // The first path is default/<today>.txt; the interceptor below moves it as tags and
            // days change.
            String logPath = tempDir.getAbsolutePath() + File.separator + "default" + File.separator + currentDate + ".txt";

            FileAppender fileAppender = new FileAppender.Builder(context)
                    .setLevel(4)
                    .setLogFilePath(logPath) // 日志文件路径，可以指定精确路径
                    .setBufferFilePath(logCacheDir) // 设置日志缓存文件路径
                    .setFormatter(new DateFileFormatter()) // 使用内置DateFileFormatter进行日志格式化，将日志消息格式化到文件中
                    .setCompress(false) // 不开启压缩
                    .setBufferSize(1024 * 1024) // 日志缓存文件大小
                    .create();


            // Moves the appender to a new file when the day, or the category of the incoming tag,
            // differs from the last switch. For 1000 ms after a switch no check is made, so a
            // different tag in that window keeps writing to the current file. Outside that window
            // every call compares. It returns true only on the call that makes a switch.
            fileAppender.addInterceptor(new Interceptor() {
                private long lastCheckTime = 0;
                private String lastDate = currentDate;
                private String currentTag = "default";

                @Override
                public boolean intercept(LogData logData) {
                    String tag = logData.tag;
                    if (!getLogCategories().contains(tag))
                        tag = "default";
                    File tagCategory = new File(getLogDir(), tag);
                    if (!tagCategory.exists())
                        tagCategory.mkdirs();

                    long now = System.currentTimeMillis();
                    if (now - lastCheckTime > 1000) {
                        String temp = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
                        if (!temp.equals(lastDate) || !(currentTag.equals(tag))) {
                            String logPath = tagCategory.getAbsolutePath() + File.separator + temp + ".txt";
                            if (fileAppender != null) {
                                fileAppender.changeLogPath(logPath);
                                lastCheckTime = System.currentTimeMillis();
                                currentTag = tag;
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });


            // Each log goes to both logcat and the file appender. Any exception above is
            // swallowed, which can leave logDir null, and then writeLog and uploadLogs return
            // early.
            Log4a.setLogger(new AppenderLogger.Builder().addAppender(androidAppender).addAppender(fileAppender).create());
        } catch (Exception ignore) {
        }
    }

    /**
     * Both ends are inclusive, so with all dates cut to midnight a file named for the start day or
     * the end day is included. dir is not used, and a name that doesn't parse counts as out of
     * range.
     */
    public static boolean isInRange(Date startDate, Date endDate, File dir, String name) {
        try {
            Date fileDate = dateFormat.parse(name);
            if (fileDate != null && fileDate.compareTo(startDate) >= 0 && fileDate.compareTo(endDate) <= 0) {
                return true;
            }
        } catch (ParseException ignore) {
        }
        return false;
    }

    /**
     * The zip is deleted once the server answers, whatever the response says.
     */
    public static void onUploadSuccess(File zipFile, ApiResponse2 response) {
        String result = "日志上传: " + response.toString();
        String temp = zipFile.getAbsolutePath() + " 日志上传执行完成后删除:[ " + zipFile.delete() + "]";
    }

    /**
     * This also deletes the zip. It returns null as the Void result that exceptionally needs on
     * the thenAccept stage.
     */
    public static Void onUploadError(File zipFile, Throwable error) {
        error.toString();
        String temp = zipFile.getAbsolutePath() + " 日志上传执行异常时删除:[ " + zipFile.delete() + "]";
        return null;
    }

    public static void zipAndUploadLogs(long startTime, long endTime, List categoryList) {
        // This is the same class lock the synchronized methods use, so the zipping waits until the
        // uploadLogs call that started this thread has returned. While zipping it holds off
        // writeLog and init.
        synchronized (LogManager.class) {
            Date startDate = new Date(startTime);
            Date endDate = new Date(endTime);
            try {
                startDate = dateFormat.parse(dateFormat.format(new Date(startTime)));
                endDate = dateFormat.parse(dateFormat.format(new Date(endTime)));
            } catch (ParseException ignored) {
            }
            // 把时间范围内的文件打包上传
            // zip文件名
            String zipFileName = dateFormat.format(startTime) + "-" + dateFormat.format(endTime) + ".zip";
            String filePath = logDir.getAbsolutePath();
            String zipFilePath = zipDir.getAbsolutePath();
            File zipDir = new File(zipFilePath);
            if (zipDir.exists() == false) {
                zipDir.mkdirs();
            }
            File zipFile = new File(zipFilePath, zipFileName);
            if (zipFile.exists()) {
                String temp = zipFile.getAbsolutePath() + " 已经存在压缩包时删除: [" + zipFile.delete() + "]";
            }
            ZipOutputStream zipOut = null;
            try {
                zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
                for (Object o : categoryList) {
                    // Each list element has to be a String that names a category folder.
                    String category = (String) o;
                    File logFilePath = new File(filePath, category);
                    if (!logFilePath.exists()) {
                        String temp = logFilePath + " 暂时没有日志";
                        continue;
                    }
                    Date rangeStart = startDate;
                    Date rangeEnd = endDate;
                    File[] targetLogFiles = logFilePath.listFiles(((dir, name) -> isInRange(rangeStart, rangeEnd, dir, name)));

                    // 打包选定时间范围的文件
                    if (targetLogFiles != null && targetLogFiles.length > 0) {
                        // A folder entry is written only for a category with matching files,
                        // followed by one entry per file under that folder name.
                        zipOut.putNextEntry(new ZipEntry(category + File.separator));
                        for (File sourceFile : targetLogFiles) {
                            ZipEntry entry = new ZipEntry(category + File.separator + sourceFile.getName());
                            FileInputStream fis = new FileInputStream(sourceFile);
                            zipOut.putNextEntry(entry);
                            byte[] buffer = new byte[1024 * 4];
                            int len;
                            while ((len = fis.read(buffer)) != -1) {
                                zipOut.write(buffer, 0, len);
                            }
                            fis.close();
                        }
                    }
                }
            } catch (IOException e) {
                // An IOException is only printed. The stream is still closed and, since the zip
                // then exists, whatever was written is still uploaded.
                e.printStackTrace();
            } finally {
                if (zipOut != null) {
                    try {
                        zipOut.closeEntry();
                        zipOut.finish();
                        zipOut.close(); // 关闭ZIP输出流
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The upload runs asynchronously and may finish after the lock is released; both
            // outcomes delete the zip.
            if (zipFile.exists()) {
                // 调用上传API客户端上传文件
                ApiClient.getInstance().uploadLogs(zipFile)
                        .thenAccept(response -> onUploadSuccess(zipFile, response))
                        .exceptionally((Throwable error) -> onUploadError(zipFile, error));
            }
        }
    }

    public static synchronized boolean writeLog(String tag, String msg) {
        if (appContext == null)
            return false;
        if (logDir == null || zipDir == null) {
            return false;
        }
        // The call goes through Log4a, so the interceptor picks the category folder from tag. true
        // only means init had completed before the call.
        Log4a.i(tag, msg);
        String temp = "日志文件写入完成:[" + tag + "]";
        return true;
    }

    /**
     * 按照天，把指定时间范围内的日志文件打包，上传到服务器
     *
     * @param msg       要打包的日志分类
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    public static synchronized void uploadLogs(List<String> msg, long startTime, long endTime) {
        if (appContext == null)
            return;
        if (msg == null || msg.size() <= 0)
            return;
        if (logDir == null || zipDir == null) {
            return;
        }
        // The zipping runs off the caller's thread. A null or empty category list, or a manager
        // that was never initialised, returns before any thread starts.
        new Thread(() -> zipAndUploadLogs(startTime, endTime, msg)).start();
    }
}
