/*
 * Accepts files last modified strictly more than maxAgeMillis milliseconds before now.
 */
package app.cleanup;

import java.io.File;

public class OlderThanFilter implements FileSelector {
    public long maxAgeMillis;

    public OlderThanFilter(long maxAge) {
        this.maxAgeMillis = maxAge;
    }

    @Override
    public boolean accept(File file) {
        // A missing file reports lastModified 0, so it counts as very old and is accepted.
        return System.currentTimeMillis() - file.lastModified() > this.maxAgeMillis;
    }
}
