/*
 * Starts a PocketModeService when a context result reports InPocket, and stops it on OutOfPocket
 * or destroy. Screen and user-presence callbacks are passed on to the running service, and
 * ActionController drives this class through its lifecycle calls and onContextResult.
 */
package action;

import com.velsatro.shared.communicate.result.ContextResult;

import pcg.talkbackplus.ScreenStateReceiver;
import pcg.talkbackplus.TalkbackplusApplication;

import app.skill.BaseSkill;
import app.skill.PocketModeService;
import app.skill.ServiceType;

@ServiceType(type = 999)
public class PocketModeHandler extends BaseSkill implements ScreenStateReceiver.ScreenStateListener {

    /**
     * Null whenever no InPocket context is active; each callback that uses it checks for null
     * first.
     */
    public PocketModeService pocketService;

    @Override
    public void onScreenOn() {
        if (pocketService != null) { pocketService.onScreenOn(); }
    }

    @Override
    public void onUserPresent() {
        if (pocketService != null) { pocketService.onUserPresent(); }
    }

    @Override
    public void onScreenOff() {
        if (pocketService != null) { pocketService.onScreenOff(); }
    }

    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * A repeated InPocket stops the running service and starts a new one, and any other context
     * string leaves the service as it is.
     */
    public void onContextResult(ContextResult contextResult) {
        if ("InPocket".equals(contextResult.getContext())) {
            if (pocketService != null) {
                pocketService.onStop();
            }
            pocketService = new PocketModeService(TalkbackplusApplication.getInstance());
            pocketService.onStart();
        } else if ("OutOfPocket".equals(contextResult.getContext())) {
            if (pocketService != null)  {
                pocketService.onStop();
                pocketService = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (pocketService != null) {
            pocketService.onStop();
            pocketService = null;
        }
        super.onDestroy();
    }
}
