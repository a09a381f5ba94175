package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * content: URIs for the app's files, through the FileProvider that the manifest declares under
 * PACKAGE.providers.FileProvider (paths in res/xml/file_paths.xml), and sharing them.
 */
public final class FileProviderUtils {

    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private FileProviderUtils() {
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".providers.FileProvider";
    }

    /** The file's content: URI, or null when the file lies outside the shared folders. */
    public static Uri getUriForFile(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, getAuthority(context), file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The file's URI, readable by WeChat, which the share hands it to. */
    public static Uri getShareUri(Context context, File file) {
        Uri uri = getUriForFile(context, file);
        if (uri != null) {
            context.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }

    /** Offers the image to any app that takes a shared image. */
    public static void shareUri(Context context, Uri uri) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /** scene: WeChat's target (chat or moments). Nothing is sent before WeChatHelper.init. */
    public static void shareToWeChat(Uri uri, int scene) {
        WeChatHelper helper = WeChatHelper.getInstance();
        if (uri != null && helper != null) {
            helper.shareImage(uri, scene);
        }
    }
}
