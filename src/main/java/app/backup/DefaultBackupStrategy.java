package app.backup;

import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;

import backup.FileBackupPolicy;

/**
 * A log file over 1 MiB is moved to one ".bak" file and a new one is started.
 */
public class DefaultBackupStrategy extends FileBackupPolicy {
    public DefaultBackupStrategy() {
        super(new FileSizeBackupStrategy(1024L * 1024));
    }
}
