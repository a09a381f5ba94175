package app.logging;

import android.content.Context;

import com.velsatro.rpa.model.ShortcutLog;

import network.ClientConfig;

/**
 * Starts the automation log subsystem: drops archived run logs older than two weeks.
 */
public class LogBootstrap {
    public static final int KEEP_DAYS = 14;

    public static void start(Context context, ClientConfig config) {
        ShortcutLog.clearAutomationLogByDays(context, KEEP_DAYS);
    }
}
