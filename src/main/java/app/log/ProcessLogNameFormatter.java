/*
 * Extends the base file-name generator so that each process of the app writes its own log file.
 * For a process named pkg:remote the suffix is remote and names end in .remote.log. The main
 * process, whose name has no colon, gets an empty suffix and a plain .log ending.
 */
package app.log;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import app.naming.FileNameGenerator;

public class ProcessLogNameFormatter extends FileNameGenerator {
    public final String processSuffix;
    public ProcessLogNameFormatter(Context ctx) {
        super();
        String p = findProcessName(ctx);
        // keep only the part after ':' of a secondary process name
        try {
            String[] ss = p.split(":");
            if (ss.length > 1) {
                p = ss[1];
            } else {
                p = "";
            }
        } catch (Exception ignored) {
        }
        processSuffix = p;
    }

    @Override
    public String generateFileName(int position, long date) {
        String parent = super.generateFileName(position, date);
        return parent + (!TextUtils.isEmpty(processSuffix) ? "." + processSuffix : "") + ".log";
    }

    /**
     * Scans the running app processes for this pid and returns its name, or an empty string when
     * none matches.
     */
    public final String findProcessName(Context context) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
            }
        }
        return processName;
    }
}
