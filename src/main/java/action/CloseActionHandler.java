/*
 * Handles the close action: when the close-directive preference is on and no shortcut overlay is
 * showing, it sends a voice prompt and dispatches a top_on_close directive with feedback type 1.
 * Its other ScreenMonitor callbacks do nothing.
 */
package action;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;

import com.velsatro.shared.communicate.result.ActionResult;
import com.velsatro.shared.communicate.result.ContextResult;

import app.util.LocalConfigManager;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import pcg.talkbackplus.shortcut.ShortcutExecuteOverlay;

public class CloseActionHandler implements ScreenMonitor {
    public Context context;
    public Vibrator vibrator;

    public CloseActionHandler(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Action names other than action.close.action are ignored, although ActionController routes
     * only that name here.
     */
    @Override
    public void onAction(ActionResult actionResult) {
        actionResult.getAction();
        if (actionResult.getAction().equals("action.close.action")) {
            boolean enable = LocalConfigManager.getBoolean2("preference_close_top_open_directive_voice", false);
            if (!enable) {
                return;
            }
            // The close action is suppressed while a ShortcutExecuteOverlay is the current
            // overlay.
            if (ComponentManager.getCurrentOverlay() instanceof ShortcutExecuteOverlay) {
                return;
            }
            TalkbackplusApplication.getInstance().getDirectiveManager().sendTextToVoiceOverlay("close_top_open_directive_voice");
            Bundle bundle = new Bundle();
            bundle.putInt("feedback_type", 1);
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(context, "top_on_close", 1, bundle);
        }
    }

    @Override
    public void onContext(ContextResult contextResult) {

    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }
}
