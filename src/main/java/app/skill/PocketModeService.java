/*
 * Shows PocketUnlockOverlay on start, and removes it when the screen turns off while locked or
 * when the overlay's unlock listener fires. onStart checks its preconditions in order and returns
 * silently on the first failure: assistant service enabled, screen unlocked, pocket-mode
 * preference on, current page not a camera or one of the listed apps, and no shortcut running. The
 * overlay is shown only once the current time is past the stored "setting_pocket_time"; showing it
 * also syncs the skill count and sends the primary event. onStop removes the overlay and reports
 * "setting_pocket_time_min" as the result.
 */
package app.skill;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.UUID;

import app.api.ApiClient;
import app.util.LocalConfigManager;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.ScreenStateReceiver;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.overlay.PocketUnlockOverlay;

@ServiceType(type = 5)
public class PocketModeService extends AtomicService implements ScreenStateReceiver.ScreenStateListener {


    public Context context;
    /**
     * Assigned in onStart right after the overlay is created, so it is non-null whenever
     * pocketOverlay is.
     */
    public SharedPreferences prefs;
    /**
     * Non-null from the first start that passes the guards until onStop; onStop uses it to decide
     * whether to report a result.
     */
    public PocketUnlockOverlay pocketOverlay;

    public PocketModeService(Context context) {
        this.context = context;
    }

    @Override
    public void onScreenOn() {}

    @Override
    public void onUserPresent() {}

    @Override
    public void onScreenOff() {
        // Stops only if the lock is already engaged when the screen turns off.
        if(TalkbackplusApplication.getInstance().isScreenLocked()){
            stopPocketMode();
        }
    }

    @Override
    public String getId() {
        return "02010501";
    }

    @Override
    public String getSecondaryId() {
        return "02010502";
    }

    public void stopPocketMode(){
        onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new event id is set on every start before any guard runs, so a start that returns
        // early still changes it.
        setEventId(UUID.randomUUID().toString());
        if (!AssistantService.isServiceEnabled(context)) return;
        // check screen status
        if (TalkbackplusApplication.getInstance().isScreenLocked()) return;
        // Pocket mode stays off unless this local setting is true.
        if (!LocalConfigManager.getBoolean("preference_pocket_mode_enable", false)) return;
        // The null checks come before the contains calls so that those calls have non-null
        // strings; any exception while querying the assistant aborts the start silently.
        try {
            // do not start on camera page
            if (AssistantService.getInstance() == null
                    || AssistantService.getInstance().getCurrentPage() == null
                    || AssistantService.getInstance().getPageName() == null
                    || AssistantService.getInstance().getCurrentPage().contains("camera")
                    || AssistantService.getInstance().getPageName().contains("camera")
                    || AssistantService.getInstance().getPageName().contains("com.xt.retouch")
                    || AssistantService.getInstance().getPageName().contains("mtxx.mtxx")
                    || AssistantService.getInstance().getPageName().contains("com.gorgeous.lite")
                    || AssistantService.getInstance().getPageName().contains("com.meitu.wink")
            ) {
                return;
            }
            if(AssistantService.getInstance().getShortcutManager().isRunning()){
                return;
            }
        } catch (Exception e) {
            return;
        }
        if (pocketOverlay == null) {
            // Created once and reused across starts until onStop clears it.
            pocketOverlay = new PocketUnlockOverlay(AssistantService.getInstance());
        }
        // Reassigned on every start; any unlock callback ends pocket mode, whatever its arguments.
        pocketOverlay.setUnlockPocketListener((object, timeExit) -> onPocketStateChanged(object, timeExit));
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 0 means no stored time, so the overlay shows. A stored timestamp in
        // milliseconds that is later than now keeps it hidden, although the overlay object has
        // already been created.
        if (System.currentTimeMillis() > prefs.getLong("setting_pocket_time", 0)) {
            pocketOverlay.show();
            ApiClient.getInstance().syncSkillCount(5, "");
            trackPrimary();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A result is reported whenever an overlay object exists, including one created but not
        // shown because of the time check. Clearing the overlay makes a second onStop report
        // nothing.
        if(pocketOverlay!=null){
            pocketOverlay.removeFromWindow();
            pocketOverlay = null;
            // The reported value is the "setting_pocket_time_min" preference, or 0 when it is
            // unset.
            putResultParam("result", prefs.getLong("setting_pocket_time_min", 0));
            trackResult();
        }
    }


    private void onPocketStateChanged(PocketUnlockOverlay object, long timeExit) {
        stopPocketMode();
    }
}
