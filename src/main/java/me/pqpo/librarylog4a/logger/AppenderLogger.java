/*
 * Sends each log call to every appender, in insertion order.
 */
package me.pqpo.librarylog4a.logger;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.appender.Appender;

public class AppenderLogger implements Logger {
    
    /**
     * Creates its logger up front and adds appenders to it directly. Calling create more than once
     * returns that same instance.
     */
    public static class Builder {
        private AppenderLogger logger;

        public Builder() {
            logger = new AppenderLogger();
        }

        public Builder addAppender(Appender appender) {
            logger.addAppender(appender);
            return this;
        }

        public AppenderLogger create() {
            return logger;
        }
    }

    private List<Appender> appenderList = new ArrayList<>();

    public void addAppender(Appender appender) {
        // Null appenders are silently skipped.
        if (appender != null) {
            appenderList.add(appender);
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes alter which appenders receive
     * output.
     */
    public List<Appender> getAppenderList() {
        return appenderList;
    }

    @Override
    public void println(int priority, String tag, String msg) {
        if (appenderList == null) {
            return;
        }
        for (Appender appender : appenderList) {
            appender.append(priority, tag, msg);
        }
    }

    @Override
    public void flush() {
        for (Appender appender : appenderList) {
            appender.flush();
        }
    }

    @Override
    public void release() {
        for (Appender appender : appenderList) {
            appender.release();
        }
        // After release the list is empty, so println and flush do nothing until appenders are
        // added again.
        appenderList.clear();
    }
}
