package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * Opens what links, schemas and actions name: a URI (in the given app when one is named), an app's
 * page in the app market, or an intent action; and tells whether an action has an activity.
 */
public final class ActionChecker {

    private ActionChecker() {
    }

    /** The number in text, 0 for no text or no number. */
    public static int toInt(String text) {
        if (TextUtils.isEmpty(text)) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when some activity answers the intent action. */
    public static boolean isActionAvailable(Context context, String action) {
        if (TextUtils.isEmpty(action)) return false;
        return !context.getPackageManager().queryIntentActivities(new Intent(action), 0).isEmpty();
    }

    /**
     * "intent:" URIs are parsed as intents, anything else is viewed. With a package, that app is
     * asked first, then any app. Throws ActivityNotFoundException when no app can open it.
     */
    public static void openUri(Context context, String uri, String packageName) {
        Intent intent;
        if (uri.startsWith("intent:")) {
            try {
                intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.startActivity(new Intent(intent).setPackage(packageName));
                return;
            } catch (ActivityNotFoundException ignored) {
                // fall through to any app that opens it
            }
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url, String packageName) {
        openUri(context, url, packageName);
    }

    /** Callers catch the URISyntaxException of a link that does not parse. */
    public static void openLink(Context context, String link, String packageName) throws java.net.URISyntaxException {
        openUri(context, link, packageName);
    }

    public static void execute(Context context, String data, String packageName) {
        openUri(context, data, packageName);
    }

    /** Shows the app's page in an app market; false when there is no market to show it. */
    public static boolean openAppMarket(Context context, String packageName) {
        try {
            openUri(context, "market://details?id=" + packageName, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void openAppStore(Context context, String packageName) {
        openAppMarket(context, packageName);
    }

    public static void openAppDownload(Context context, String packageName) {
        openAppMarket(context, packageName);
    }
}
