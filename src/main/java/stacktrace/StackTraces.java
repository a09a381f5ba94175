/*
 * Trims stack traces: skipInternalFrames removes the logging package's frames, or those of a given
 * class prefix, along with everything before them, and truncate keeps at most limit leading
 * frames. packagePrefix is Logger's package name with its trailing dot, computed once when the
 * class loads.
 */
package stacktrace;

import logging.Logger;

public class StackTraces {
    public static final String packagePrefix;

    public static StackTraceElement[] truncate(StackTraceElement[] stack, int limit) {
        int truncatedSize = stack.length;
        // A limit of zero or less keeps the whole stack.
        if (limit > 0) {
            truncatedSize = Math.min(limit, truncatedSize);
        }
        StackTraceElement[] truncatedStack = new StackTraceElement[truncatedSize];
        System.arraycopy(stack, 0, truncatedStack, 0, truncatedSize);
        return truncatedStack;
    }

    public static StackTraceElement[] filterAndTruncate(StackTraceElement[] stack, String internClassName, int limit) {
        return truncate(skipInternalFrames(stack, internClassName), limit);
    }

    // Keeps only the frames below the deepest frame that belongs to the logging package or to skipClassName.
    public static StackTraceElement[] skipInternalFrames(StackTraceElement[] stack, String skipClassName) {
        int size = stack.length;
        int unskipIndex = size - 1;
        while (unskipIndex >= 0) {
            String className = stack[unskipIndex].getClassName();
            if (className.startsWith(packagePrefix)
                    || skipClassName != null && className.startsWith(skipClassName)) {
                ++unskipIndex;
                break;
            }
            --unskipIndex;
        }
        // With no match the loop ends at -1 and max lifts it to 0, keeping everything; with five
        // frames and a match at index 2, unskipIndex becomes 3 and frames 3 and 4 are returned.
        unskipIndex = Math.max(0, unskipIndex);
        int newSize = size - unskipIndex;
        StackTraceElement[] result = new StackTraceElement[newSize];
        System.arraycopy(stack, unskipIndex, result, 0, newSize);
        return result;
    }

    static {
        String clazz = Logger.class.getName();
        packagePrefix = clazz.substring(0, clazz.lastIndexOf('.') + 1);
    }
}
