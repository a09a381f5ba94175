package pcg.talkbackplus.shortcut.automation;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.resources.ResourceIds;

import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.automation.PageNode;
import app.automation.PlaybackController;

import app.accessibility3.GestureHelper;
import app.analytics.TrackerManager;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.overlay.ProgressOverlayView;
import pcg.talkbackplus.setting.PermissionActivity;
import pcg.talkbackplus.setting.TabHostActivity;

/**
 * Receives playback events for one auto-battery run and owns its overlay until the run finishes.
 */
public class AutomationListener implements PlaybackController.PlaybackListener{

    private final AutoBatteryManager owner;

    private final Intent intent;
    private final String from;
    private final Shortcut shortcut;
    private final ProgressOverlayView overlay;
    private final long startTime;
    private int progress;

    public AutomationListener(AutoBatteryManager manager, String from, Shortcut shortcut, long startTime, Intent intent, ProgressOverlayView overlayView)
    {
        this.owner = manager;
        this.from = from;
        this.shortcut = shortcut;
        this.startTime = startTime;
        this.intent = intent;
        this.overlay = overlayView;
    }

    @Override
    public void onArray(PageNode[] pageNodes) {
        // Only the first node is read, so pageNodes must hold at least one element. The progress
        // shown is clamped to its depth: for example, a 5th step at depth 3 shows 3 of 3.
        PageNode node = pageNodes[0];
        ++progress;
        int total = node.getDepth();
        overlay.postProgress(Math.min(progress, total), total, AutoBatteryManager.getContext(owner).getResources().getString(ResourceIds.progressMessage));
    }

    @Override
    public void onError(int error, String str, List<ShortcutLog.AutomationInfo> infos) {
        GestureHelper.setEnabled(true);
        if (error == 0) {
            AutoBatteryManager.logScanResult(owner, from, "success");
            AutoBatteryManager.getBatteryHelper(owner).markAutoBatterySuccess();
        } else {
            AutoBatteryManager.logScanResult(owner, from, "fail");
            ShortcutLog.saveAutomationFailedInfo(AssistantService.getInstance(), shortcut, infos, System.currentTimeMillis() - startTime);
        }
        if (AssistantService.getInstance() != null) {
            Intent newIntent;
            // Callers from "scan" return to the tab host; all others return to the permission
            // screen. The original extras are copied, and a marker flag is added on top.
            if (from != null && from.equals("scan")) {
                newIntent = new Intent(AutoBatteryManager.getContext(owner), TabHostActivity.class);
            } else {
                newIntent = new Intent(AutoBatteryManager.getContext(owner), PermissionActivity.class);
            }
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent != null) {
                newIntent.putExtras(intent);
            }
            newIntent.putExtra("from_auto_battery", true);
            AssistantService.getInstance().launchActivity(newIntent);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AutoBatteryManager.getContext(owner).getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        boolean guide_tag = preferences.getBoolean("guide_tag", false);
        long guide_start_time = preferences.getLong("guide_start_time", 0);
        boolean battery_tag = preferences.getBoolean("battery_tag", false);
        long battery_start_time = preferences.getLong("battery_start_time", 0);

        // Durations are in seconds and measured from the stored start times. A missing start time
        // defaults to 0, which would yield time since the epoch, but the tags gate reporting.
        long ts = Calendar.getInstance().getTimeInMillis();
        Double guide_duration = (ts - guide_start_time) / 1000.0;
        Double battery_duration = (ts - battery_start_time) / 1000.0;

        new StringBuilder().append("onComplete: ").append(guide_tag);

        if (guide_tag) {
            editor.remove("guide_tag");
            editor.remove("guide_start_time");
            HashMap<String, Object> map = new HashMap<>();
            map.put("start_time", guide_start_time);
            map.put("end_time", ts);
            TrackerManager.trackUiEvent("ScanTracker", "1000", "AUTH_ASS", "duration", guide_duration.toString(), map);
            // Each block applies its own removals. Applying once more when both tags are set is
            // harmless.
            editor.apply();
        }

        if (battery_tag) {
            editor.remove("battery_tag");
            editor.remove("battery_start_time");
            HashMap<String, Object> map = new HashMap<>();
            map.put("start_time", battery_start_time);
            map.put("end_time", ts);
            TrackerManager.trackUiEvent("ScanTracker", "1000", "AUTH_BATTERY", "duration", battery_duration.toString(), map);
            editor.apply();
        }

        if (error != 0) {
            // Failures also ask for the one-time retry dialog before the overlay shows its failure
            // message.
            AutoBatteryManager.promptRetry(owner);
        }

        overlay.finishWithMessage(error, error == 0 ? "优化已完成" : "优化失败，请重新尝试");
    }
}
