/*
 * Wraps the system clipboard service: the constructor looks up the ClipboardManager once from the
 * given context and the getter hands it out, and the class can be registered as a primary-clip
 * change listener.
 */
package app.accessibility3;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper implements ClipboardManager.OnPrimaryClipChangedListener {
    public final String tag = "ClipboardController";
    public Context context;
    public ClipboardManager clipboardManager;

    public ClipboardHelper(Context context) {
        this.context = context;
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public ClipboardManager getClipboardManager(){
        return clipboardManager;
    }

    @Override
    public void onPrimaryClipChanged() {

    }
}
