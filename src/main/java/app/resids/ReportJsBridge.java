/*
 * Exposes app and device details to JavaScript running in a WebView, and lets the page toggle a
 * loading state, change the title or close the screen, but only when the bridge's context is a
 * ReportActivity.
 */
package app.resids;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.velsatro.app.ReportActivity;

import app.util.DeviceUtils;
import app.util.LocalConfigManager;

public class ReportJsBridge {

    public Context context;

    public ReportJsBridge(Context context) {
        this.context = context;
    }

    /**
     * Returns the stored uid, or an empty string when none has been saved.
     */
    @JavascriptInterface
    public String getUid() {
        return LocalConfigManager.getString("uid", "");
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Fixed literal; it does not read the installed package, so it only changes when edited
        // here.
        return "3.3.1(3325ca9)";
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return 97;
    }

    @JavascriptInterface
    public String getUserID() {
        return null;
    }

    @JavascriptInterface
    public String getROM() {
        return DeviceUtils.getRomVersion();
    }

    @JavascriptInterface
    public String getOS() {
        return DeviceUtils.getOsVersion();
    }

    @JavascriptInterface
    public String getPhoneModel() {
        return DeviceUtils.getDeviceModel();
    }

    @JavascriptInterface
    public String getAndroidID() {
        return DeviceUtils.getAndroidId();
    }

    @JavascriptInterface
    public void setActionBarRightShow(boolean show) {
        if (context instanceof ReportActivity) {
            // WebView calls interface methods off the main thread, so the UI change is posted to
            // the main looper; when the context is not a ReportActivity the call is silently
            // ignored.
            new Handler(Looper.getMainLooper()).post(() -> setActionBarRightVisible(show));
        }
    }

    private void setActionBarRightVisible(boolean show) {
        ((ReportActivity) context).setLoadingState(show);
    }

    @JavascriptInterface
    public void setTitle(String title) {
        if (context instanceof ReportActivity) {
            new Handler(Looper.getMainLooper()).post(() -> updateTitle(title));
        }
    }

    private void updateTitle(String title) {
        ((ReportActivity) context).setTitle(title);
    }

    @JavascriptInterface
    public void reportBack() {
        if (context instanceof ReportActivity) {
            ((ReportActivity) context).finish();
        }
    }
}
