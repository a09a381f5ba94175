/*
 * Implements the Logger contract with empty methods, so all output is dropped.
 */
package me.pqpo.librarylog4a.logger;

public class AndroidLogger implements Logger {

    @Override
    public void println(int priority, String tag, String msg) {

    }

    @Override
    public void flush() {

    }

    @Override
    public void release() {

    }
}
