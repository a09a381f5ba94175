/*
 * Stand-in for Log4a's logcat appender (the library is not served): records at or above the
 * level go to android.util.Log.
 */
package me.pqpo.librarylog4a.appender;

import android.util.Log;

public class AndroidAppender implements Appender {
    private final int level;

    private AndroidAppender(int level) {
        this.level = level;
    }

    @Override
    public void append(int priority, String tag, String msg) {
        if (priority >= level) {
            Log.println(priority, tag, msg);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void release() {
    }

    public static class Builder {
        private int level = Log.VERBOSE;

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public AndroidAppender create() {
            return new AndroidAppender(level);
        }
    }
}
