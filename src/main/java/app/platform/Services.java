/*
 * Static factory for default helper objects: each create method builds a new instance on every
 * call, and getServiceMap forwards to the current Platform's service map. Returned objects are
 * never shared, so state held by one is not seen through another.
 */
package app.platform;

import analysis.Analyzer;
import analysis.DefaultAnalyzer;
import app.cleanup.FileSelector;
import app.cleanup.NeverMatchFilter;
import app.error.DefaultThrowableConsumer;
import app.error.ThrowableConsumer;
import app.filter2.BackupPolicy;
import app.filter2.SizeFileFilter;
import app.format.EventLineFormatter;
import app.format.LineFormatter;
import app.thread.ThreadFormatter;
import app.thread.ThreadLabelFormatter;
import backup.FileBackupPolicy;
import callbacks.DefaultStringCallback;
import callbacks.StringCallback;
import convert.Converter;
import convert.DefaultConverter;
import crypto.DefaultEncryptor;
import crypto.Encryptor;
import handler.DefaultEventHandler;
import handler.EventHandler;
import log.DefaultLogWriter;
import log.LogWriter;

import java.util.Map;

public class Services {
    public static Map<Class<?>, Object> getServiceMap() {
        // Follows Platform's one-time selection: the map is empty on a plain JVM and holds the
        // Bundle and Intent entries on Android.
        return Platform.get().getServices();
    }

    public static BackupPolicy createCache() {
        // Wraps a size filter whose limit is 1024 * 1024 = 1,048,576, computed as a long.
        return new FileBackupPolicy(new SizeFileFilter(1024L * 1024));
    }

    public static EventHandler createHandler() {
        return new DefaultEventHandler();
    }

    public static FileSelector createSerializer() {
        return new NeverMatchFilter();
    }

    public static LogWriter createLogger() {
        // Passes the fixed string "log" to the writer's constructor.
        return new DefaultLogWriter("log");
    }

    public static LineFormatter createCodec() {
        return new EventLineFormatter();
    }

    public static Converter createConverter() {
        return new DefaultConverter();
    }

    public static Analyzer createAnalyzer() {
        return new DefaultAnalyzer();
    }

    public static ThreadFormatter createValidator() {
        return new ThreadLabelFormatter();
    }

    public static ThrowableConsumer createFilter() {
        return new DefaultThrowableConsumer();
    }

    public static Encryptor createEncryptor() {
        return new DefaultEncryptor();
    }

    public static StringCallback createTracker() {
        return new DefaultStringCallback();
    }
}
