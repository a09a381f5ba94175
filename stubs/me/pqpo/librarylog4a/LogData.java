/*
 * Stand-in for Log4a's log record (the library is not served): what an interceptor sees of one
 * record before an appender writes it.
 */
package me.pqpo.librarylog4a;

public class LogData {
    public int logLevel;
    public String tag;
    public String msg;

    public LogData(int logLevel, String tag, String msg) {
        this.logLevel = logLevel;
        this.tag = tag;
        this.msg = msg;
    }
}
