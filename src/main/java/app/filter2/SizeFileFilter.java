/*
 * Accepts a file only when File.length() is strictly above sizeThreshold; threshold 1024 rejects a
 * 1024-byte file.
 */
package app.filter2;

import java.io.File;

@Deprecated
public class SizeFileFilter implements BackupFileFilter {
    public long sizeThreshold;

    public SizeFileFilter(long sizeThreshold) {
        this.sizeThreshold = sizeThreshold;
    }

    @Override
    public boolean accept(File file) {
        return file.length() > sizeThreshold;
    }
}
