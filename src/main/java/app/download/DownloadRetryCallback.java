/*
 * Connects the forced-update dialog to AppDownloadController: retry starts downloading the
 * resource captured at construction, while ignore does nothing.
 */
package app.download;

import app.update.ForceUpdateDialog;

import com.velsatro.model.ResourceVersion;

public class DownloadRetryCallback implements ForceUpdateDialog.UpdateCallback {
    public final AppDownloadController controller;
    public final ResourceVersion resource;

    public DownloadRetryCallback(AppDownloadController controller, ResourceVersion resource) {
        this.controller = controller;
        this.resource = resource;
    }

    @Override
    public void onRetry() {
        this.controller.startDownload(this.resource);
    }

    @Override
    public void onIgnore() {
    }
}
