/*
 * Narrows ValueFormatter to Thread values, so thread formatters can be required by type.
 */
package app.thread;

import app.format.ValueFormatter;

public interface ThreadFormatter extends ValueFormatter<Thread> {

}
