/*
 * A BackupFileFilter whose accept returns false for every file, even null.
 */
package app.filter2;

import java.io.File;

public class RejectAllFileFilter implements BackupFileFilter {

    @Override
    public boolean accept(File file) {
        return false;
    }
}
