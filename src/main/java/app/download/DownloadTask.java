/*
 * Base state and lifecycle for downloads. Subclasses implement prepare, start and cancel, and
 * report through the listener, keeping status, size and error in these shared fields.
 */
package app.download;

import android.content.Context;

import util.ListUtils;

public abstract class DownloadTask {

    public Context context;
    public long totalSize;
    public int statusCode;
    public Throwable error;
    public DownloadListener listener;

    public DownloadTask(Context context) {
        this.context = context;
    }

    // cancel all the process of downloading
    public abstract void cancel();

    // strategies before downloading
    public abstract void prepare();

    // main process of downloading
    public abstract void start();

    public Context getContext() {
        return context;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Throwable getError() {
        return this.error;
    }

    /**
     * Retry is refused only for status codes 5, -1 and 6; the default statusCode of 0 allows it.
     */
    public boolean canRetry() {
        int statusCode = this.getStatusCode();
        return !ListUtils.asList(new Integer[]{5, -1, 6}).contains(statusCode);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * These setters return this so calls can be chained.
     */
    public DownloadTask setTotalSize(long totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    public DownloadTask setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }
}
