/*
 * Stand-in for the crash-report SDK's entry point (the SDK is not served): init installs the
 * reporter's settings; reports are written locally by crash.CrashReporter.
 */
package crashsdk;

import android.content.Context;

import crash.CrashReporter;

public class CrashSdk {
    public static String appId;
    public static boolean debug;

    public static void init(Context context, String appId, boolean debug, CrashReporter.CrashReporterBuilder builder) {
        CrashSdk.appId = appId;
        CrashSdk.debug = debug;
        CrashReporter.install(builder);
    }
}
