/*
 * Passes a bundle to the main component API when one is registered, otherwise to the accessibility
 * component API. If neither exists, the bundle is dropped; the context argument is not used.
 */
package pcg.talkbackplus.shortcut.record;

import android.content.Context;
import android.os.Bundle;

import pcg.talkbackplus.TalkbackplusApplication;

public class AppBundleSender {
    public static void sendBundle(Context context, Bundle bundle) {
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().dispatchBundle(bundle);
        } else if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().dispatchBundle(bundle);
        }
    }
}
