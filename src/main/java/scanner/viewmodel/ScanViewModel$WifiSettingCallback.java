/*
 * Listener for the Wi-Fi settings shortcut that ScanViewModel.onWifiSettingLoaded starts. When
 * playback reports through onError, it writes fixed open_by and preference values, an empty rule
 * id and the scanned text into the map that method passed in, and sends one tracker event. When a
 * skill was given, it also records the result code as text.
 */
package scanner.viewmodel;

import com.velsatro.rpa.model.ShortcutLog;

import java.util.List;
import java.util.Map;

import app.automation.PlaybackController;

import pcg.talkbackplus.skill.ScanSkill;

import app.analytics.TrackerManager;

public class ScanViewModel$WifiSettingCallback implements PlaybackController.PlaybackListener {
    public final ScanViewModel scanViewModel;
    public final Map map;
    public final String src;
    public final ScanSkill skill;

    public ScanViewModel$WifiSettingCallback(ScanViewModel scanViewModel, Map properties, String src, ScanSkill skill) {
        this.scanViewModel = scanViewModel;
        this.map = properties;
        this.src = src;
        this.skill = skill;
    }

    @Override
    public void onError(int errorCode, String errorMsg, List<ShortcutLog.AutomationInfo> automationInfos) {
        map.put("open_by", "system_wifi");
        map.put("rule_id", "");
        map.put("preference_name", "open_wifi");
        map.put("src", src);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", map);

        if (skill != null) {
            skill.setResult(PlaybackController.describeResult(errorCode)).trackResult();
        }
    }
}
