package tap;

import android.content.Context;
import android.text.TextUtils;

import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;

import action.ScreenMonitor;
import app.entry.TapBaseEntry;

/**
 * The tap handler that action.ActionController binds when a downloaded context engine recognises
 * the taps itself: it runs each tap action through TapResultHandler, and a tap deferred while the
 * screen was locked once the screen is back (as TapController does for its own detectors).
 */
public class TapAction implements ScreenMonitor {
    public final TapResultHandler resultHandler;

    public TapAction(Context context) {
        this.resultHandler = new TapResultHandler(context);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
        resultHandler.reset();
    }

    @Override
    public void onResume() {
        if (TapBaseEntry.isScreenUnlocked()) {
            TapBaseEntry.setScreenUnlock(false);
            String pendingEvent = TapBaseEntry.getUnlockEvent();
            if (!TextUtils.isEmpty(pendingEvent)) {
                resultHandler.handleTap(pendingEvent, true);
            }
        }
    }

    @Override
    public void onStop() {
        TapBaseEntry.setScreenUnlock(false);
    }

    @Override
    public void onAction(ActionResult result) {
        resultHandler.handleTap(result.getAction(), false);
    }

    @Override
    public void onContext(ContextResult result) {
    }
}
