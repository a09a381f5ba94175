/*
 * An empty final class; it declares no fields, methods or constructors.
 */
package pcg.talkbackplus.shortcut.record;

public final class RecordConstants {
}
