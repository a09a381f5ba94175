/*
 * Mutable event passed to DownloadListener and built with chained setters; unset fields stay null
 * and progress defaults to 0.
 */
package app.download;

import java.io.File;

public class DownloadUpdate {

    public DownloadTask task;
    /**
     * AppDownloadTask fills this with the apk file name rather than a bare version string.
     */
    public String version;
    public int progress;
    public File file;

    public DownloadUpdate() {

    }

    public DownloadTask getTask() {
        return task;
    }

    public DownloadUpdate setVersion(String version) {
        this.version = version;
        return this;
    }

    public DownloadUpdate setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    public DownloadUpdate setFile(File file) {
        this.file = file;
        return this;
    }

    public DownloadUpdate setTask(DownloadTask task) {
        this.task = task;
        return this;
    }

}
