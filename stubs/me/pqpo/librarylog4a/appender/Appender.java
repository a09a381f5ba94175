/*
 * Stand-in for Log4a's appender type (the library is not served): one destination of records.
 */
package me.pqpo.librarylog4a.appender;

public interface Appender {
    void append(int priority, String tag, String msg);

    void flush();

    void release();
}
