/*
 * Single-method filter deciding whether a given file is accepted.
 */
package app.cleanup;

import java.io.File;

public interface FileSelector {
    boolean accept(File file);
}
