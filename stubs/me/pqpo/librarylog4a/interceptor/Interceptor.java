/*
 * Stand-in for Log4a's interceptor type (the library is not served): sees each record before the
 * file appender writes it. The app's one returns whether it moved the log file; the record is
 * written either way.
 */
package me.pqpo.librarylog4a.interceptor;

import me.pqpo.librarylog4a.LogData;

public interface Interceptor {
    boolean intercept(LogData logData);
}
