/*
 * Listener given to the web-view shortcut run started in ScanViewModel.runInWebView. When playback
 * reports through onError, it finishes that scan's tracking in the shared properties map and sends
 * one success event. It then has the view model delete saved scanner images one second later and,
 * if a skill was given, records the result code as text with the message.
 */
package scanner.viewmodel;

import com.velsatro.rpa.model.ShortcutLog;

import java.util.List;
import java.util.Map;

import app.automation.PlaybackController;

import pcg.talkbackplus.shortcut.BASScanResult;
import pcg.talkbackplus.skill.ScanSkill;

import app.analytics.TrackerManager;

public class ScanViewModel$ShortcutResultCallback implements PlaybackController.PlaybackListener {
    public final ScanViewModel scanViewModel;
    public final Map map;
    public final BASScanResult result;
    public final String src;
    public final ScanSkill skill;

    public ScanViewModel$ShortcutResultCallback(ScanViewModel scanViewModel, Map properties, BASScanResult result, String src, ScanSkill skill) {
        this.scanViewModel = scanViewModel;
        this.map = properties;
        this.result = result;
        this.src = src;
        this.skill = skill;
    }

    @Override
    public void onError(int errorCode, String errorMsg, List<ShortcutLog.AutomationInfo> automationInfos) {
        map.put("open_by", "Scanner");
        map.put("rule_id", result.getRuleID());
        map.put("preference_name", result.getFunction());
        map.put("src", src);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", map);
        new StringBuilder().append("执行url跳转完成时间: [").append(System.currentTimeMillis()).append("]");
        ScanViewModel.scheduleBitmapCleanupFor(scanViewModel);

        // Only skill is checked for null; map and result are used unchecked, so both must be
        // non-null.
        if (skill != null) {
            skill.setResult(PlaybackController.describeResult(errorCode)).putResultParam("message", errorMsg).trackResult();
        }
    }
}
