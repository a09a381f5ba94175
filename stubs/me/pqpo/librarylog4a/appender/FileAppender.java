/*
 * Stand-in for Log4a's file appender (the library is not served; its memory-mapped buffer is not
 * rebuilt): each record at or above the level is passed to the interceptors, which may move the
 * file with changeLogPath, then formatted and appended to the current log file.
 */
package me.pqpo.librarylog4a.appender;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.pqpo.librarylog4a.LogData;
import me.pqpo.librarylog4a.formatter.Formatter;
import me.pqpo.librarylog4a.interceptor.Interceptor;

public class FileAppender implements Appender {
    private final int level;
    private final Formatter formatter;
    private final List<Interceptor> interceptors = new ArrayList<>();
    private String logPath;
    private OutputStream out;

    private FileAppender(Builder builder) {
        this.level = builder.level;
        this.formatter = builder.formatter;
        this.logPath = builder.logFilePath;
    }

    public void addInterceptor(Interceptor interceptor) {
        if (interceptor != null) {
            interceptors.add(interceptor);
        }
    }

    /** Later records go to the file at path; the current one is closed. */
    public synchronized void changeLogPath(String path) {
        closeFile();
        logPath = path;
    }

    @Override
    public synchronized void append(int priority, String tag, String msg) {
        if (priority < level) {
            return;
        }
        LogData data = new LogData(priority, tag, msg);
        for (Interceptor interceptor : interceptors) {
            interceptor.intercept(data);
        }
        String line = formatter == null ? data.msg + "\n" : formatter.format(data.logLevel, data.tag, data.msg);
        try {
            if (out == null) {
                File file = new File(logPath);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                out = new FileOutputStream(file, true);
            }
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            closeFile();
        }
    }

    @Override
    public synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void release() {
        closeFile();
    }

    private void closeFile() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
            out = null;
        }
    }

    public static class Builder {
        private int level = Log.VERBOSE;
        private String logFilePath;
        private Formatter formatter;

        public Builder(Context context) {
        }

        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }

        public Builder setLogFilePath(String logFilePath) {
            this.logFilePath = logFilePath;
            return this;
        }

        /** The library keeps unwritten records there; records are written at once here. */
        public Builder setBufferFilePath(String bufferFilePath) {
            return this;
        }

        public Builder setFormatter(Formatter formatter) {
            this.formatter = formatter;
            return this;
        }

        /** Only uncompressed files are written. */
        public Builder setCompress(boolean compress) {
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            return this;
        }

        public FileAppender create() {
            return new FileAppender(this);
        }
    }
}
