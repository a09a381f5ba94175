/*
 * File filter that rejects every file, so it never selects anything.
 */
package app.cleanup;

import java.io.File;

public class NeverMatchFilter implements FileSelector {
    @Override
    public boolean accept(File file) {
        return false;
    }
}
