/*
 * Formats a thread as the text "Thread: " followed by its name.
 */
package app.thread;

public class ThreadLabelFormatter implements ThreadFormatter {
    @Override
    public String format(Thread obj) {
        // A null thread throws NullPointerException, since getName is called directly on it.
        return "Thread: " + obj.getName();
    }
}
