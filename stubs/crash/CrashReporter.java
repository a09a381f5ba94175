/*
 * Stand-in for the crash-report SDK's reporter (the SDK is not served). It keeps the user data
 * the app puts, asks the registered provider for extra fields, and writes each reported exception
 * as a text report under files/crash/ of the app; nothing is sent anywhere.
 */
package crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CrashReporter {
    public static final Map<String, String> userData = new ConcurrentHashMap<>();
    public static volatile CrashReporterBuilder config;

    /** Adds fields of its own to every report. */
    public abstract static class ExtraInfoProvider {
        public abstract Map<String, String> getExtraInfo(int type, String typeName, String message, String stackTrace);
    }

    public static class CrashReporterBuilder {
        public final Context context;
        public String deviceId;
        public String channel;
        public ExtraInfoProvider callback;

        public CrashReporterBuilder(Context context) {
            this.context = context;
        }

        public CrashReporterBuilder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public CrashReporterBuilder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public CrashReporterBuilder setCallback(ExtraInfoProvider callback) {
            this.callback = callback;
            return this;
        }
    }

    public static void install(CrashReporterBuilder builder) {
        config = builder;
    }

    public static void putUserData(Context context, String key, String value) {
        if (key != null && value != null) userData.put(key, value);
    }

    /** Writes the report; returns the file, or null before install or when writing fails. */
    public static File postException(Throwable e) {
        CrashReporterBuilder c = config;
        if (c == null || e == null) return null;
        String stack = Log.getStackTraceString(e);
        StringBuilder report = new StringBuilder();
        report.append("device=").append(c.deviceId).append('\n');
        report.append("channel=").append(c.channel).append('\n');
        for (Map.Entry<String, String> entry : userData.entrySet()) {
            report.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        if (c.callback != null) {
            Map<String, String> extra = c.callback.getExtraInfo(1, "CRASH", e.getMessage(), stack);
            if (extra != null) {
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    report.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
            }
        }
        report.append(stack);
        File dir = new File(c.context.getFilesDir(), "crash");
        File file = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
        try {
            dir.mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(report.toString());
            }
            return file;
        } catch (Exception ex) {
            return null;
        }
    }
}
