package app.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.util.FileProviderUtils;

import java.io.File;

/**
 * The app update's stored state and the hand-over of a downloaded package to the installer.
 */
public class AppUtils {

    /** The private "app_update" preferences, which also hold the update info (AppUpdateStore). */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    /** Opens the system installer on the apk; nothing happens when the file can't be shared. */
    public static void installApk(Activity activity, File apk) {
        Uri uri = FileProviderUtils.getUriForFile(activity, apk);
        if (uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
