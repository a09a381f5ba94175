/*
 * Callbacks a host screen exposes: start an intent, finish with a reason, report destruction.
 */
package app.clipboard;

import android.content.Intent;

public interface ActivityHost {
    void startActivity(Intent intent);
    void finish(String reason);
    boolean isDestroyed();
}
