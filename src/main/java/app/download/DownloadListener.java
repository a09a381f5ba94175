/*
 * Callbacks a DownloadTask uses to report start, progress, completion, cancellation and errors.
 */
package app.download;

public interface DownloadListener {

    void onError(final DownloadUpdate update);
    void onProgress(final DownloadUpdate update);
    void onComplete(final DownloadUpdate update);
    void onCancel(final DownloadUpdate update);
    void onStart(final DownloadUpdate update);
}
