/*
 * A single test that decides, per File, whether it is accepted.
 */
package app.filter2;

import java.io.File;

public interface BackupFileFilter {
    boolean accept(File file);
}
