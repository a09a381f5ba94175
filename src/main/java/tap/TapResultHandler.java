/*
 * Turns a tap event name into the matching entry and starts it; unknown events are ignored.
 */
package tap;

import android.content.Context;
import android.text.TextUtils;

import app.entry.TapBaseEntry;
import app.entry.TapTapEntry;
import app.entry.TopTapEntry;

public class TapResultHandler {
    public Context context;
    public final String tag = "TapResultHandle";

    public TapResultHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    public void reset() {
    }

    /**
     * With unlock set, a non-empty track id stored by TapBaseEntry is copied onto the entry, so a
     * tap replayed after unlock keeps its id.
     */
    public void handleTap(String event, boolean unlock) {
        String trackId = "";
        if (unlock) {
            trackId = TapBaseEntry.getUnlockTrackId();
        }
        TapBaseEntry entry = null;
        if ("action.taptap.action".equals(event)) {
            entry = new TapTapEntry(context);
        } else if ("action.toptap.action".equals(event)) {
            entry = new TopTapEntry(context);
        }

        if (entry != null) {
            if (!TextUtils.isEmpty(trackId)) {
                entry.setTrackId(trackId);
            }
            entry.onStart(null);
        }
    }
}
