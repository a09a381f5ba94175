/*
 * Stand-in for Log4a's formatter type (the library is not served): one record as a line of text.
 */
package me.pqpo.librarylog4a.formatter;

public interface Formatter {
    String format(int logLevel, String tag, String msg);
}
