/*
 * Adds name building from a path and int, plus a version.
 */
package app.filter2;

public interface BackupPolicy extends BackupFileFilter {
    String buildName(String path, int num);
    int getVersion();
}
