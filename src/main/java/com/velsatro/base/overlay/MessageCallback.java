package com.velsatro.base.overlay;

import android.os.Bundle;

/**
 * Receives messages an overlay sends to its launcher while it is shown.
 */
public interface MessageCallback {
    void onMessage(int code, Bundle data);
}
