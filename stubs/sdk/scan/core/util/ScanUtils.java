/* Stand-in for the QBar scan kit's helpers (not served). */
package sdk.scan.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.qbar.QbarNative;

public class ScanUtils {
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static QbarNative.QbarAiModelParam getAiModelParam(Context context) {
        return new QbarNative.QbarAiModelParam();
    }
}
