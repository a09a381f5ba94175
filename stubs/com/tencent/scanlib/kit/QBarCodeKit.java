/*
 * Stand-in for the QBar scan kit's entry (not served): holds the callback that the scan screen
 * hands its result to. The kit's licence check is not rebuilt: nothing here starts the scan screen
 * with a passed authorization.
 */
package com.tencent.scanlib.kit;

public class QBarCodeKit {
    private static QBarSdkCallback callback;

    public static QBarSdkCallback getCallback() {
        return callback;
    }

    public static void setCallback(QBarSdkCallback sdkCallback) {
        callback = sdkCallback;
    }
}
