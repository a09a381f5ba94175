/* Stand-in for the QBar scan kit (not served): receives a decoded code. */
package com.tencent.scanlib.kit;

import com.tencent.scanlib.model.ScanResult;

public interface QBarSdkCallback {
    void onIdentityResult(ScanResult scanResult);
}
