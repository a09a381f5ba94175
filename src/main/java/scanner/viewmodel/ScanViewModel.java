/*
 * Turns decoded scan content into an action: a share code lookup, a Wi-Fi setup run, a text or
 * link dialog, a system URI intent, or an automation shortcut replayed through the accessibility
 * service or an in-app WebView. Camera scans enter through onScanResults and handleScanResult, and
 * images through handleBitmapScan. Both paths send the content to ApiClient and pass the JSON
 * reply to handleScanUrlResult, which parses it with parseScanResults and either opens one result
 * through openScanResult or asks the user through preferenceChoice. Dialog state reaches the UI
 * only through the MutableLiveData fields, always set with postValue so that network callbacks on
 * any thread can update them. The scanning and automationFailed flags are shared between these
 * asynchronous callbacks under this object's lock, and every path reports its outcome to
 * TrackerManager and usually to a ScanSkill.
 */
package scanner.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.resources.StyleRes;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.ScanPreference;
import com.velsatro.model.DeviceInfo;
import com.velsatro.model.FileUploadResult;
import com.velsatro.model.LocalAppInfo;
import com.velsatro.rpa.model.MixShortcutConfig;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;
import com.velsatro.widget.ToastUtils;

import app.store.ShortcutLocalStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import app.automation.PlaybackController;

import app.util.CodeBitmapEncoder;
import app.util.DeviceUtils;
import app.util.LogManager;

import actions.AutomationTask;
import player.ActionPlayer;

import app.api.ApiClient;

import app.entry.Entry;

import app.skill.AtomicService;

import app.analytics.TrackerManager;

import app.service.ScanPreferenceStore;

import accessibility.IAutomationCallback;

import exception.NetworkException;

import model.LocationResult;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;
import pcg.talkbackplus.shortcut.BASScanResult;
import pcg.talkbackplus.shortcut.automation.AutoConfig;
import pcg.talkbackplus.shortcut.market.MarketShortcutDetailActivity;
import pcg.talkbackplus.skill.ScanSkill;

import scanner.ScanResult;
import scanner.ui.QuickPanelOverlay;

/**
 * Created with the Application. The constructor prepares sound and vibration feedback, and
 * onCleared releases the WebView that runInWebView may have created.
 */
public class ScanViewModel extends AndroidViewModel {
    /**
     * Remembers app choices: handleScanUrlResult reads the saved package by function, and
     * choosePreference writes it when the user asks to remember.
     */
    public ScanPreferenceStore preferenceStore;
    /**
     * Held weakly, so getHost and getContainer return null if they were never set or once the
     * referenced object has been collected. Every caller checks for that null.
     */
    public WeakReference<ShortcutLocalStore> hostRef;
    public WeakReference<ViewGroup> containerRef;
    /**
     * Posted with show set to true when one camera frame yields several codes, so the UI can offer
     * them all. A single code skips this and is handled at once.
     */
    public MutableLiveData<ScanResultList> scanResultList;
    /**
     * Plain result dialogs: raw scanned text, URL warnings, and the fallback text shown when
     * opening fails.
     */
    public MutableLiveData<Message2> message;
    public MutableLiveData<Message2> extraMessage;
    public MutableLiveData<Boolean> lightOn;
    /**
     * Drives the app choice dialog. It is posted visible with a sorted list when several installed
     * apps can open a code, and posted invisible by choosePreference and cancelPreference.
     */
    public MutableLiveData<PreferenceChoice> preferenceChoice;
    /** Set when the scanner was opened by a back or top tap. */
    public boolean dismissEnabled;
    /**
     * Asks whether to open an http or https link. It is posted by showUrl, and by openScanResult
     * for a result whose app is not installed.
     */
    public MutableLiveData<UrlPrompt> urlPrompt;
    /**
     * Lists the apps that could open the code but are not installed, built by showUninstalledApps.
     */
    public MutableLiveData<AppChooserState> appChooser;
    /**
     * Posted by showSnapshotFound when a share code of the snapshot kind passes its check char.
     */
    public MutableLiveData<Message2> snapshotMessage;
    /**
     * Bound to the main looper. Network callbacks use it to run toasts, URI intents and WebView
     * work on the UI thread, and openScanResult uses it to delay finishHost.
     */
    public Handler handler;
    public Entry entry;
    /**
     * Created on the first web-view shortcut and reused for later ones, then destroyed in
     * onCleared.
     */
    public WebView webView;
    /**
     * One-shot flag: the next scan reports the wlan0 MAC address and then clears the flag.
     */
    public boolean reportMac;
    // Set while a scan is being handled so that further scans are ignored
    public boolean scanning;
    /**
     * Guarded by this object's lock. openScanResult resets it, onShortcutFinished sets it on a
     * nonzero result code, and finishHost reads it so the host stays open after a failed run.
     */
    public boolean automationFailed;
    /**
     * Results of the last reply handled while the service was running. choosePreference finds the
     * package the user picked in this list.
     */
    public List<BASScanResult> lastResults;
    /**
     * Returned by SoundPool.load in initFeedback and passed to play in playFeedback.
     */
    public int soundId;
    public SoundPool soundPool;
    public Vibrator vibrator;

    /**
     * Every LiveData starts as null except lightOn, which starts false. Feedback resources are
     * loaded here, so playFeedback can be called from the first scan.
     */
    public ScanViewModel(@NonNull Application application) {
        super(application);
        this.urlPrompt = new MutableLiveData<>(null);
        this.appChooser = new MutableLiveData<>(null);
        this.snapshotMessage = new MutableLiveData<>(null);
        this.handler = new Handler(Looper.getMainLooper());
        this.scanResultList = new MutableLiveData<>(null);
        this.message = new MutableLiveData<>(null);
        this.extraMessage = new MutableLiveData<>(null);
        this.lightOn = new MutableLiveData<>(false);
        this.preferenceChoice = new MutableLiveData<>(null);
        this.scanning = false;
        this.automationFailed = false;
        this.preferenceStore = new ScanPreferenceStore(application);
        this.initFeedback();
    }

    /**
     * Returns this for chaining. Each ScanSkill is built from this entry, so a scan that arrives
     * before this call gets a null entry.
     */
    public ScanViewModel setEntry(Entry entry) {
        this.entry = entry;
        return this;
    }

    /**
     * Uses the main component's own state when that component exists. Otherwise a locally enabled
     * service counts as running, a service only switched on in system settings gives RESULT_NONE,
     * and anything else gives STATE_IDLE. Callers start automation only on STATE_RUNNING.
     */
    public int getServiceState() {
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            return TalkbackplusApplication.getMainComponentApi().getServiceState();
        } else if (AssistantService.isServiceEnabled(this.getApplication())) {
            return AssistantService.STATE_RUNNING;
        } else {
            return AssistantService.isEnabledInSettings(this.getApplication()) ?
                    AssistantService.RESULT_NONE : AssistantService.STATE_IDLE;
        }
    }

    public MutableLiveData<ScanResultList> getScanResultList() {
        return this.scanResultList;
    }

    public MutableLiveData<Message2> getMessage() {
        return this.message;
    }

    public MutableLiveData<Boolean> getLightState() {
        return this.lightOn;
    }

    public MutableLiveData<PreferenceChoice> getPreferenceChoice() {
        return this.preferenceChoice;
    }

    public MutableLiveData<UrlPrompt> getUrlPrompt() {
        return this.urlPrompt;
    }

    public MutableLiveData<AppChooserState> getAppChooser() {
        return this.appChooser;
    }

    public MutableLiveData<Message2> getSnapshotMessage() {
        return this.snapshotMessage;
    }

    public ShortcutLocalStore getHost() {
        if (this.hostRef == null) {
            return null;
        } else {
            return this.hostRef.get();
        }
    }

    public ViewGroup getContainer() {
        if (this.containerRef == null) {
            return null;
        } else {
            return this.containerRef.get();
        }
    }

    public void setHost(ShortcutLocalStore host) {
        this.hostRef = new WeakReference<>(host);
    }

    public void setContainer(ViewGroup vg) {
        this.containerRef = new WeakReference<>(vg);
    }

    /**
     * A null light state counts as off. The tracked event names the switch about to happen, so
     * light_off is sent when the light was on. postValue lets this run off the main thread, but
     * the new value is delivered later.
     */
    public void toggleLight() {
        boolean isOpen = this.getLightState().getValue() != null ? this.getLightState().getValue() : false;
        HashMap<String, Object> properties = new HashMap<>();
        if (isOpen) {
            TrackerManager.trackUiEvent("ScanTracker", "1003", "scan", "click", "light_off", properties);
        } else {
            TrackerManager.trackUiEvent("ScanTracker", "1003", "scan", "click", "light_on", properties);
        }
        this.getLightState().postValue(!isOpen);
    }

    public void setReportMac(boolean reportMac) {
        this.reportMac = reportMac;
    }

    public boolean isReportMac() {
        return this.reportMac;
    }

    /**
     * Null or empty lists are ignored. The scanning flag is checked and set together under the
     * lock, so when two batches arrive at once only the first goes on; the second is dropped, not
     * queued.
     */
    public void onScanResults(List<ScanResult> results) {
        if (results != null && results.size() != 0) {
            synchronized (this) {
                if (this.scanning) {
                    return;
                } else {
                    this.scanning = true;
                }
            }

            ApiClient.getInstance().syncSkillCount(2, "");
            // The MAC goes to the main component if it exists, otherwise to the accessibility
            // component's inner API if both are present. The flag is cleared either way, so each
            // setReportMac(true) gives at most one report.
            if (this.isReportMac()) {
                if (TalkbackplusApplication.getMainComponentApi() != null) {
                    TalkbackplusApplication.getMainComponentApi().setMacAddress(getWlanMacAddress());
                } else if (TalkbackplusApplication.getAccComponentApi() != null && TalkbackplusApplication.getAccComponentApi().getComponentApi() != null) {
                    TalkbackplusApplication.getAccComponentApi().getComponentApi().setMacAddress(getWlanMacAddress());
                }

                this.setReportMac(false);
            }

            // One code is handled straight away; several are posted so the user can pick one.
            if (results.size() == 1) {
                this.handleScanResult(results.get(0));
            } else {
                this.getScanResultList().postValue(new ScanResultList().setResults(results).setShow(true));
            }
        }
    }

    public void showUrl(String url) {
        if (this.handleShareCode(url)) return;
        Map<String, Object> properties = new HashMap<>();
        this.playFeedback();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            properties.put("open_by", "error_uri");
            properties.put("rule_id", "");
            properties.put("preference_name", "url跳转");
            properties.put("src", url);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
            this.getMessage().postValue(new Message2().setContent(url));
        } else {
            UrlPrompt prompt = new UrlPrompt();
            prompt.setUrl(url);
            prompt.setTitle("是否打开以下链接");
            this.getUrlPrompt().postValue(prompt);
        }
    }

    /**
     * Image path. Unlike onScanResults it neither checks nor sets the scanning flag. The bitmap
     * travels with the server reply into handleScanUrlResult, so a matching shortcut can save it
     * later.
     */
    public void handleBitmapScan(Bitmap bitmap, final String rawData) {
        ScanSkill scanSkill = new ScanSkill(entry).setContent(rawData).setSource("min_app");
        // The primary event is sent before any network work, so it is recorded even if the request
        // fails.
        scanSkill.trackPrimary();

        if (isReportMac()) {
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                TalkbackplusApplication.getMainComponentApi().setMacAddress(getWlanMacAddress());
            } else if (TalkbackplusApplication.getAccComponentApi() != null && TalkbackplusApplication.getAccComponentApi().getComponentApi() != null) {
                TalkbackplusApplication.getAccComponentApi().getComponentApi().setMacAddress(getWlanMacAddress());
            }

            this.setReportMac(false);
        }
        this.playFeedback();
        // The callbacks run on whatever thread completes the future, which is why results go out
        // through postValue or the main handler.
        ApiClient.getInstance().scanUrl(rawData, DeviceUtils.getDeviceId())
                .thenAccept(t -> this.onBitmapScanResult(rawData, bitmap, scanSkill, t))
                .exceptionally(e -> { return this.onBitmapScanError(scanSkill, e);});
    }

    private void onBitmapScanResult(String rawData, Bitmap bitmap, ScanSkill scanSkill, String json) {
        this.handleScanUrlResult(json, rawData, bitmap, scanSkill);
    }

    /**
     * Returns null because exceptionally needs a replacement value for the Void stage.
     */
    private Void onBitmapScanError(ScanSkill scanSkill, Throwable e) {
        this.handleScanError(e, "[Bitmap@]");
        scanSkill.setResult("network_error").putResultParam("message", e.getMessage()).trackResult();
        return null;
    }

    /**
     * The full message and stack trace go to the barcode log file. The event is tracked with the
     * result success, and open_by set to network_err or scan_err tells the two failure kinds
     * apart.
     */
    public final void handleScanError(Throwable e, String src) {
        String detail = e.getMessage() + "\n" + Arrays.toString(e.getStackTrace());
        new StringBuilder().append("出现异常: [").append(detail)
                .append("]\n接收二维码url解析服务器结果: [")
                .append(System.currentTimeMillis()).append("]");
        Map<String, Object> properties = new HashMap<>();
        properties.put("rule_id", "");
        properties.put("preference_name", "");
        String tip;
        // The cause is checked because a failure that reaches a dependent future stage usually
        // arrives wrapped in a CompletionException.
        if (e.getCause() instanceof NetworkException) {
            properties.put("open_by", "network_err");
            tip = "网络错误，请稍候再试";
        } else {
            properties.put("open_by", "scan_err");
            tip = "扫码异常";
        }
        // The main component shows the toast when its service is running. Otherwise the local
        // service shows it, or failing that a system Toast; both are posted to the main thread
        // because this may run on a network callback thread.
        if (TalkbackplusApplication.getMainComponentApi() != null
                && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING) {
            TalkbackplusApplication.getMainComponentApi().showToast(tip);
        } else if (AssistantService.isServiceEnabled(getApplication())) {
            this.handler.post(() -> showToast(tip));
        } else {
            this.handler.post(() -> this.showSystemToast(tip));
        }
        properties.put("src", src);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", properties);
        LogManager.writeLog("barcodeLog", detail);
        e.printStackTrace();
    }

    /**
     * Decides what to do with a server reply for rawData. A share code claims the content before
     * the reply is parsed. Without a running service nothing opens: the scan is tracked as
     * no_accessibility, with the first result's rule if there is one.
     */
    public final void handleScanUrlResult(String json, String rawData, Bitmap bitmap, ScanSkill scanSkill) {
        if (this.handleShareCode(rawData)) {
            return;
        }

        new StringBuilder().append("接收二维码url解析服务器时间: [").append(System.currentTimeMillis()).append("]");
        List<BASScanResult> results = this.parseScanResults(json, rawData, bitmap);
        Map<String, Object> properties = new HashMap<>();

        // The skill event takes the rule and function of the first result in server order, even
        // when a different result is opened later.
        if (results.size() > 0) {
            scanSkill.putEventParam("rule_id", results.get(0).getRuleID()).putEventParam("function", results.get(0).getFunction());
        }

        if (this.getServiceState() == AssistantService.STATE_RUNNING) {
            // Stored before any branch so that choosePreference can match the package the user
            // picks later.
            this.lastResults = results;
            // An empty reply still counts as success. The raw text is shown in a result dialog and
            // the rule is recorded as no_rule.
            if (results.size() == 0) {
                properties.put("open_by", "Scanner");
                properties.put("rule_id", "");
                properties.put("preference_id", "");
                properties.put("src", rawData);
                TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", properties);
                Message2 msg = new Message2().setTitle("识别结果").setContent(rawData);
                this.getMessage().postValue(msg);
                this.playFeedback();

                scanSkill.putEventParam("rule_id", "no_rule").setResult("success").trackResult();
                return;
            }

            // Selection order: exactly one installed result opens at once, even without a package.
            // Failing that, exactly one installed result with a package opens. Two or more such
            // results go to the remembered choice or to a dialog, and with none the uninstalled
            // apps are listed. Example: installed A and B with packages plus uninstalled C give 2
            // installed and 2 packaged, so the preference path runs.
            List<BASScanResult> installedResults = results.stream().filter(ScanViewModel::isInstalled).collect(Collectors.toList());
            List<BASScanResult> packagedResults = installedResults.stream().filter(ScanViewModel::hasPackageName).collect(Collectors.toList());
            if (installedResults.size() == 1) {
                this.openScanResult(installedResults.get(0), scanSkill);
                return;
            } else if (packagedResults.size() == 1) {
                this.openScanResult(packagedResults.get(0), scanSkill);
                return;
            } else if (packagedResults.size() > 1) {
                // The remembered package is looked up under the first result's function, and the
                // first result whose package equals it is opened without a dialog.
                String function = packagedResults.get(0).getFunction();
                String favorPackage = preferenceStore.getKeyValue(function);

                for (BASScanResult result: packagedResults) {
                    if (favorPackage.equals(result.getPackageName())) {
                        this.openScanResult(result, scanSkill);
                        return;
                    }
                }

                // The sort moves two specific package names ahead of all others, the first ahead
                // of the second. The rest keep their server order because Stream.sorted is stable
                // on an ordered list.
                List<ScanPreference> prefers = packagedResults.stream().map(ScanViewModel::toPreference).sorted(new Comparator<ScanPreference>() {
                    @Override
                    public int compare(ScanPreference o1, ScanPreference o2) {
                        if (o1 != null && "com.tencent.mm".equals(o1.getPackageName())) {
                            return -1;
                        }
                        if (o2 != null && "com.tencent.mm".equals(o2.getPackageName())) {
                            return 1;
                        }
                        if (o1 != null && "com.eg.android.AlipayGphone".equals(o1.getPackageName())) {
                            return -1;
                        }
                        if (o2 != null && "com.eg.android.AlipayGphone".equals(o2.getPackageName())) {
                            return 1;
                        }
                        return 0;
                    }
                }).collect(Collectors.toList());
                // The skill is carried inside the choice so that choosePreference or
                // cancelPreference can report on it after the dialog closes.
                PreferenceChoice preferenceChoice = new PreferenceChoice();
                preferenceChoice.setRawData(rawData);
                preferenceChoice.setPreferences(prefers);
                preferenceChoice.setVisible(true);
                preferenceChoice.setSkill(scanSkill);
                this.getPreferenceChoice().postValue(preferenceChoice);
                this.playFeedback();
            } else {
                // parseScanResults marks as TYPE_UNINSTALL any result whose package the package
                // manager cannot find; those results are offered here.
                List<BASScanResult> uninstall = results.stream().filter(ScanViewModel::isUninstalled).collect(Collectors.toList());
                if (uninstall.size() > 0) {
                    properties.put("open_by", "no_app");
                    properties.put("rule_id", uninstall.get(0).getRuleID());
                    properties.put("preference_name", uninstall.get(0).getFunction());
                    properties.put("src", rawData);
                    TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
                    this.playFeedback();
                    this.showUninstalledApps(rawData, uninstall);

                    scanSkill.setResult("no_app").trackResult();
                }
            }
        } else {
            properties.put("open_by", "no_accessibility");
            if (results.isEmpty()) {
                properties.put("rule_id", "");
                properties.put("preference_name", "");
            } else {
                properties.put("rule_id", results.get(0).getRuleID());
                properties.put("preference_name", results.get(0).getFunction());
            }
            properties.put("src", rawData);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);

            scanSkill.setResult("no_accessibility").trackResult();
        }
    }

    // Expects three '$'-separated parts; the last char of the middle part is a check char of its first nine chars
    public boolean handleShareCode(String content) {
        // Any exception returns false, such as null content or a middle part shorter than nine
        // chars, where substring throws. split drops trailing empty strings, so a$b$ gives two
        // parts and is rejected.
        try {
            String[] codes = content.split("\\$");
            if (codes.length != 3) return false;
            String tag = codes[1];
            // The check char is the middle part's last char. Only the first nine chars are hashed,
            // so for a ten-char middle part the hashed chars and the check char do not overlap.
            char tail = tag.substring(tag.length() - 1, tag.length()).charAt(0);
            // A leading 2 marks a snapshot code, which is shown through snapshotMessage. A leading
            // 1 sends the code to the server so a shared shortcut can be opened.
            if (tag.startsWith("2")) {
                String data = tag.substring(0, 9);
                char tail2 = checksum(data);
                if (tail2 == tail) {
                    showSnapshotFound(content);
                    return true;
                } else {
                    return false;
                }
            } else if (tag.startsWith("1")) {
                String data = tag.substring(0, 9);
                char tail2 = checksum(data);
                if (tail2 == tail) {
                    // Returns true at once while the fetch goes on; openSharedShortcut or
                    // onShareCodeError handles its outcome later.
                    ApiClient.getInstance().fetchShareCode(content)
                            .thenAccept(r -> this.openSharedShortcut(content, r))
                            .exceptionally(e -> this.onShareCodeError(e));
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Walks all network interfaces and returns the one named wlan0 as colon-separated uppercase
     * hex; for example, bytes 0x0A and 0xFF give 0A:FF. Returns null if no such interface has an
     * address or if listing fails.
     */
    public static String getWlanMacAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                byte[] MAC = networkInterface.getHardwareAddress();
                if (MAC == null || MAC.length == 0) {
                    continue;
                }
                StringBuilder tmpMac = new StringBuilder();
                for (byte b : MAC) {
                    // Each byte becomes two hex digits. A negative byte prints as its unsigned
                    // value, so -1 prints as FF.
                    tmpMac.append(String.format("%02X:", b));
                }
                // Removes the trailing colon that the loop leaves after the last byte.
                if (tmpMac.length() > 0) {
                    tmpMac.deleteCharAt(tmpMac.length() - 1);
                }
                String mac = tmpMac.toString();
                if (networkInterface.getName().equals("wlan0")) {
                    return mac;
                }
            }
        } catch (SocketException ex) {
            return null;
        }
        return null;
    }

    /**
     * Opens the detail page of the first returned item by its id. The local service handles the
     * intent if it is enabled, otherwise the current activity starts it. With neither, or on any
     * exception such as an empty result list, the raw content is shown as a result message
     * instead.
     */
    private void openSharedShortcut(String content, FileUploadResult r) {
        try {
            long process_id = r.result.get(0).getId();
            Intent intent = new Intent(this.getApplication().getApplicationContext(), MarketShortcutDetailActivity.class);
            intent.putExtra("process_id", process_id);

            if (AssistantService.isServiceEnabled(this.getApplication())) {
                AssistantService.getInstance().handleIntent(intent);
            } else if (TalkbackplusApplication.getInstance().getCurrentActivity() != null) {
                TalkbackplusApplication.getInstance().getCurrentActivity().startActivity(intent);
            } else {
                Message2 message = new Message2().setTitle("识别结果").setContent(content);
                this.getMessage().postValue(message);
            }
        } catch (Exception e) {
            Message2 message = new Message2().setTitle("识别结果").setContent(content);
            this.getMessage().postValue(message);
        }
    }

    /**
     * Shows a jump-failed toast through the main component, or through the local service on the
     * main thread; with neither, nothing is shown. Returns null for the exceptionally stage.
     */
    private Void onShareCodeError(@NonNull Throwable e) {
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            TalkbackplusApplication.getMainComponentApi().showToast("跳转失败");
        } else if (AssistantService.isServiceEnabled(getApplication().getApplicationContext())) {
            this.handler.post(ScanViewModel::showJumpFailedToast);
        }
        return null;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG named by the current millis under external storage,
     * in the package folder's ScannerBitmap subfolder, creating folders as needed. It then
     * broadcasts a media scan request for the file. scheduleBitmapCleanup later empties that whole
     * folder.
     */
    public void saveBitmap(Bitmap bitmap) {
        File path = new File(Environment.getExternalStorageDirectory(), getApplication().getPackageName());
        if (!path.exists()) {
            path.mkdirs();
        }
        File bitmapPath = new File(path, "ScannerBitmap");
        if (!bitmapPath.exists()) {
            bitmapPath.mkdirs();
        }
        File file = new File(bitmapPath, System.currentTimeMillis() + ".jpg");

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        getApplication().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
    }

    /**
     * Encodes the text as a QR image into the same folder, with a qrcode_ prefix. The media
     * broadcast is sent only when CodeBitmapEncoder reports success.
     */
    public final void saveQrCode(String url) {
        File path = new File(Environment.getExternalStorageDirectory(), getApplication().getPackageName());
        if (!path.exists()) {
            path.mkdirs();
        }
        File bitmapPath = new File(path, "ScannerBitmap");
        if (!bitmapPath.exists()) {
            bitmapPath.mkdirs();
        }

        File file = new File(bitmapPath, "qrcode_" + System.currentTimeMillis() + ".jpg");
        if (CodeBitmapEncoder.encodeToFile(getApplication(), url, file)) {
            getApplication().sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        }
    }

    /**
     * The pool plays at most one stream at a time. load returns its id at once while the sound
     * loads in the background, and that id is kept for playFeedback.
     */
    public void initFeedback() {
        AudioAttributes attribute = new AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(attribute).build();
        this.soundId = this.soundPool.load(this.getApplication(), StyleRes.style16, 1);
        this.vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Plays the loaded sound at half volume on both channels, with priority 1, no loop and normal
     * rate, then vibrates for 100 ms at amplitude 50 on the 1 to 255 scale.
     */
    public void playFeedback() {
        this.soundPool.play(this.soundId, 0.5f, 0.5f, 1, 0, 1.0f);
        this.vibrator.vibrate(VibrationEffect.createOneShot(100, 50));
    }

    // Odd remainders give a digit, even ones a letter
    public final char checksum(String data) {
        // accumulateHash adds h*131 + c to h, so each char turns h into h*132 + c. The sum may
        // overflow and wrap, and Math.abs after % 10 turns a negative remainder into 0 to 9.
        // Example: 12 gives 49, then 49*132 + 50 = 6518; 6518 % 10 = 8, which is even, so 8 + 65
        // gives I, while odd remainders map to the digits 1, 3, 5, 7, 9.
        AtomicInteger hash = new AtomicInteger(0);
        data.chars().forEach(c -> accumulateHash(hash, 131, c));
        int tail = hash.get();
        tail %= 10;
        tail = Math.abs(tail);
        if (tail % 2 > 0) tail += 48;
        else tail += 65;

        return (char) tail;
    }

    /**
     * The new value is old*(multiple + 1) + unicode. AtomicInteger serves as a mutable holder that
     * the lambda in checksum can update.
     */
    public static void accumulateHash(AtomicInteger Temp, int multiple, int unicode) {
        Temp.addAndGet(Temp.get() * multiple + unicode);
    }

    /**
     * Sets an action label, which among the dialog builders in this class only this one does.
     */
    public void showSnapshotFound(String content) {
        Message2 message = new Message2().setTitle("发现流程快照").setContent(content).setAction("添加");
        this.getSnapshotMessage().postValue(message);
    }

    /**
     * Each uninstalled result becomes a LocalAppInfo, with the package as name and the result's
     * label, for the chooser dialog.
     */
    public final void showUninstalledApps(String scannedText, List<BASScanResult> uninstall) {
        AppChooserState state = new AppChooserState();
        state.setTitle("未找到以下APP打开该码");
        state.setContent("扫码内容：" + scannedText);
        state.setScannedText(scannedText);
        List<LocalAppInfo> apps = uninstall.stream().map(ScanViewModel::toAppInfo).collect(Collectors.toList());
        state.setApps(apps);
        this.getAppChooser().postValue(state);
    }

    public static LocalAppInfo toAppInfo(BASScanResult result) {
        LocalAppInfo appInfo = new LocalAppInfo();
        appInfo.setName(result.getPackageName());
        appInfo.setLabel(result.getAppLabel());

        return appInfo;
    }

    public static boolean isUninstalled(BASScanResult r) {
        return r.getType() == BASScanResult.TYPE_UNINSTALL;
    }

    /**
     * Returns every parsed result in server order, after filling in raw data, bitmap, package and
     * label; a null or empty reply gives an empty list. Results whose package the package manager
     * cannot find are marked TYPE_UNINSTALL with the raw text as URL; the rest keep their server
     * type.
     */
    public final List<BASScanResult> parseScanResults(String json, String rawData, Bitmap bitmap) {
        Gson gs = new Gson();
        PackageManager pm = TalkbackplusApplication.getInstance().getPackageManager();
        List<BASScanResult> results = gs.fromJson(json, new TypeToken<List<BASScanResult>>(){}.getType());
        List<BASScanResult> finalRet = new LinkedList<>();
        List<BASScanResult> uninstall = new LinkedList<>();

        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); ++i) {
                BASScanResult result = results.get(i);
                result.setRawData(rawData);
                result.setRawBitmap(bitmap);
                finalRet.add(result);
                ShortcutPageRecord startPage = null;
                String packageName = "";
                String appName = "";

                // The start page comes from the first graph node. Its dataId, when above 0, is
                // looked up by id; otherwise its dataIndex is used if it lies inside the record
                // list, for example index 2 of 3 records. If neither yields a page, the first
                // record is used.
                if (result.getPageRecordList() != null && result.getPageRecordList().size() > 0) {
                    if ((result.getGraph() != null) && (result.getGraph().size() > 0)) {
                        long dataId = result.getGraph().get(0).getDataId();
                        if (dataId > 0) {
                            startPage = MixShortcutConfig.getShortcutPageRecordById(result.getPageRecordList(), dataId);
                        } else {
                            int dataIndex = result.getGraph().get(0).getDataIndex();
                            if ((dataIndex > -1) && (dataIndex < result.getPageRecordList().size())) {
                                startPage = result.getPageRecordList().get(dataIndex);
                            }
                        }
                    }
                    if (startPage == null) {
                        startPage = result.getPageRecordList().get(0);
                    }
                    packageName = startPage.getPackageName();
                    appName = startPage.getApplicationName();
                    // A package sent by the server is kept, and the start page only fills a
                    // missing one. The install check below still uses the start page's package.
                    if (TextUtils.isEmpty(result.getPackageName())) {
                        result.setPackageName(packageName);
                    }
                } else {
                    packageName = result.getPackageName();
                }
                // The label app is used only when neither the result nor the start page has a
                // name. For an installed package, the system label replaces it below.
                if (TextUtils.isEmpty(result.getAppLabel())) {
                    if (TextUtils.isEmpty(appName)) {
                        appName = "app";
                    }
                    result.setAppLabel(appName);
                }

                // Without a package the install check is skipped and the result keeps the type the
                // server sent.
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }

                try {
                    ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                    CharSequence label = ai.loadLabel(pm);
                    if (label != null) {
                        result.setAppLabel(label.toString());
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    result.setType(BASScanResult.TYPE_UNINSTALL);
                    result.setUrl(rawData);
                    uninstall.add(result);
                }
            }
        }

        return finalRet;
    }

    /**
     * Copies function, package, label and rule into a ScanPreference for the choice dialog and for
     * saving.
     */
    public static ScanPreference toPreference(BASScanResult r) {
        return (new ScanPreference())
                .setFunction(r.getFunction())
                .setPackageName(r.getPackageName())
                .setAppName(r.getAppLabel())
                .setRuleId(r.getRuleID());
    }

    /**
     * Any type other than TYPE_UNINSTALL counts, including results never checked because they had
     * no package.
     */
    public static boolean isInstalled(BASScanResult r) {
        return r.getType() != BASScanResult.TYPE_UNINSTALL;
    }

    public static boolean hasPackageName(BASScanResult r) {
        return !TextUtils.isEmpty(r.getPackageName());
    }

    /**
     * Camera path for a single code. With the service running, the last known location (0,0 if
     * none) is sent with the request, and Wi-Fi codes take their own path. Without the service,
     * the text goes through showUrl and scanning is cleared at once, because no request is
     * pending.
     */
    public void handleScanResult(ScanResult result) {
        ScanSkill scanSkill = new ScanSkill(this.entry).setSource("qrcode").setContent(result.getContent());
        scanSkill.trackPrimary();

        if (this.getServiceState() == AssistantService.STATE_RUNNING) {
            double lon = 0, lat = 0;
            if (TalkbackplusApplication.getInstance().getLocationClient() != null) {
                // Reads the location client's data map under the key Location; a missing entry
                // keeps 0,0.
                LocationResult ret = (LocationResult) TalkbackplusApplication.getInstance().getLocationClient().getData().get("Location");
                if (ret != null) {
                    lon = ret.getLongitude();
                    lat = ret.getLatitude();
                }
            }

            if (this.isWifiCode(result.getContent())) {
                this.openWifi(result.getContent(), scanSkill);
            } else {
                // exceptionally turns a failure into normal completion, so onScanUrlComplete
                // clears scanning after both success and failure.
                ApiClient.getInstance().scanUrlAt(result.getContent(), lon, lat, DeviceUtils.getDeviceId())
                        .thenAccept(r -> this.onQrScanResult(result, scanSkill, r))
                        .exceptionally(e -> this.onScanUrlError(result, scanSkill, e)).whenComplete(this::onScanUrlComplete);
            }
        } else {
            this.showUrl(result.getContent());
            synchronized (this) {
                scanning = false;
            }

            scanSkill.setResult("no_accessibility").trackResult();
        }
    }

    /**
     * Static bridge that lets ScanViewModel$ShortcutResultCallback start the delayed cleanup.
     */
    public static void scheduleBitmapCleanupFor(ScanViewModel scanViewModel) {
        scanViewModel.scheduleBitmapCleanup();
    }

    /**
     * Uses the service instance as context; callers post this to the main handler.
     */
    public static void showToast(String text) {
        ToastUtils.showText(AssistantService.getInstance(), text);
    }

    private void showSystemToast(String text) {
        Toast.makeText(getApplication(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Deletes every file in the ScannerBitmap folder, not only the current scan's image. A missing
     * folder ends the call early, and delete results are not acted on.
     */
    public static void deleteScannerBitmaps(String packageName) {
        File path = new File(android.os.Environment.getExternalStorageDirectory(), packageName);
        if (!path.exists()) {
            return;
        }
        File bitmapPath = new File(path, "ScannerBitmap");
        if (!bitmapPath.exists()) {
            return;
        }
        File[] files = bitmapPath.listFiles();

        if (files != null) {
            for (File f: files) {
                boolean result = f.delete();
                new StringBuilder().append(f.getAbsolutePath()).append("删除: [").append(result).append("]");
            }
        }
    }

    /**
     * Detects the Wi-Fi QR format by its case-sensitive WIFI: prefix; null or empty text is never
     * such a code.
     */
    public boolean isWifiCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return text.startsWith("WIFI:");
    }

    /**
     * Asks the server for the Wi-Fi settings automation for this device. whenComplete runs after
     * both success and failure, so scanning is cleared either way, and a failure is recorded there
     * as network_error.
     */
    public final void openWifi(String url, ScanSkill scanSkill) {
        if (scanSkill != null) {
            scanSkill.putEventParam("rule_id", "wifi");
        }
        ApiClient.getInstance().getSettingsAlt(DeviceInfo.Companion.current())
                .thenAccept(r -> this.onWifiSettingLoaded(url, scanSkill, r))
                .whenComplete((r, e) -> this.onWifiSettingComplete(scanSkill, r, e));
    }

    /**
     * An empty or missing page list means no automation exists, so the raw text is shown.
     * Otherwise, if the local service is enabled, a mix shortcut built from the config runs
     * without first going back to the app home. Its callback receives this properties map to
     * finish the tracking.
     */
    private void onWifiSettingLoaded(String src, ScanSkill scanSkill, String json) {
        Gson gson = new Gson();
        Map<String, Object> properties = new HashMap<>();
        AutoConfig.Config config = gson.fromJson(json, AutoConfig.Config.class);
        if (config == null || config.getPageRecordList() == null || config.getPageRecordList().size() <= 0) {
            properties.put("open_by", "wifi_error");
            properties.put("rule_id", "");
            properties.put("preference_name", "open_wifi");
            properties.put("src", src);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
            this.getMessage().postValue(new Message2().setContent(src));

            if (scanSkill != null) {
                scanSkill.setResult("no_wifi_setting").trackResult();
            }
        } else {
            if (!AssistantService.isServiceEnabled(getApplication())) {
                properties.put("open_by", "no_accessibility");
                properties.put("rule_id", "");
                properties.put("preference_name", "open_wifi");
                properties.put("src", src);
                TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
                this.getMessage().postValue(new Message2().setContent(src));
                if (scanSkill != null) {
                    scanSkill.setResult("no_accessibility").trackResult();
                }
                return;
            }
            Shortcut shortcut = new Shortcut();
            shortcut.setType(Shortcut.TYPE_MIX);
            shortcut.setRecordList(config.getPageRecordList());
            shortcut.setGraph(config.getGraph());
            shortcut.setContentDescription("open_wifi");
            shortcut.setNeedBackAppHomeFirst(false);
            shortcut.setAutoSkip(true);

            // Execution starts before the host is finished. After that this thread pauses for 100
            // ms.
            AssistantService.getInstance().getShortcutManager().execute(shortcut, null, new ScanViewModel$WifiSettingCallback(this, properties, src, scanSkill));

            try {
                if (this.getHost() != null) {
                    this.getHost().finish("jump");
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void onWifiSettingComplete(ScanSkill scanSkill, Void r, Throwable e) {
        synchronized (this) {
            scanning = false;
        }

        if (e != null && scanSkill != null) {
            scanSkill.setResult("network_error").putResultParam("message", e.getMessage()).trackResult();
        }
    }

    /**
     * The camera path passes no bitmap, so a matching shortcut later encodes the code again with
     * saveQrCode instead of saving a camera image.
     */
    private void onQrScanResult(ScanResult result, ScanSkill scanSkill, String json) {
        this.handleScanUrlResult(json, result.getContent(), null, scanSkill);
    }

    /**
     * On failure the text is still offered through showUrl, and the error is then toasted, logged
     * and tracked.
     */
    private Void onScanUrlError(ScanResult result, ScanSkill scanSkill, Throwable e) {
        this.showUrl(result.getContent());
        this.handleScanError(e, result.getContent());
        scanSkill.setResult("network_error").putResultParam("message", e.getMessage()).trackResult();
        return null;
    }

    private void onScanUrlComplete(Void r, Throwable e) {
        synchronized (this) {
            scanning = false;
        }
    }

    /**
     * position indexes the list the dialog showed, so it must refer to the sorted list from
     * handleScanUrlResult. The first result in lastResults with the same package opens, and pos is
     * tracked one-based, so position 0 is reported as 1. With isRemember, the chosen package and
     * the list go to preferenceStore. The last post hides the dialog in every case, including an
     * empty package or no match.
     */
    public void choosePreference(List<ScanPreference> preferences, int position, boolean isRemember, PreferenceChoice choice) {
        ScanPreference preferenceTmp = preferences.get(position);
        if (!TextUtils.isEmpty(preferenceTmp.getPackageName())) {
            if (this.lastResults != null && this.lastResults.size() > 0) {
                List<BASScanResult> targets = this.lastResults.stream().filter((r) -> matchesPackage(preferenceTmp, r))
                        .collect(Collectors.toList());
                if (targets.size() > 0) {
                    this.getPreferenceChoice().postValue(new PreferenceChoice().setVisible(false));
                    final BASScanResult result = targets.get(0);
                    ScanSkill scanSkill = choice.getSkill();
                    if (scanSkill != null) {
                        scanSkill.putExtraParam("is_remember", isRemember)
                                .putExtraParam("pos", position)
                                .putExtraParam("choice", preferenceTmp.getAppName())
                                .trackExtra();
                    }

                    this.openScanResult(result, scanSkill);
                    Map<String, Object> properties = new HashMap<>();
                    properties.put("preference_name", preferenceTmp.getFunction());
                    properties.put("choice", preferenceTmp.getAppName());
                    properties.put("pos", position + 1);
                    properties.put("is_remember", isRemember);
                    TrackerManager.trackUiEvent("ScanTracker", "1009", "scan",
                            "click", "confirm", properties);

                    if (isRemember) {
                        preferenceStore.saveScanPreferences(preferenceTmp.getPackageName(), preferences);
                    }
                }
            }
        }

        this.getPreferenceChoice().postValue(new PreferenceChoice().setVisible(false));
    }

    /**
     * Throws if the preference has no package; choosePreference checks for that before calling.
     */
    public static boolean matchesPackage(@NonNull ScanPreference preference, @NonNull BASScanResult result) {
        return preference.getPackageName().equals(result.getPackageName());
    }

    /**
     * Tracks the dismissal as fail with open_by cancel, records select_cancel on the dialog's
     * skill if one is set, and hides the dialog.
     */
    public void cancelPreference(String ruleId, String preferenceName, String src, PreferenceChoice choice) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("open_by", "cancel");
        properties.put("rule_id", ruleId);
        properties.put("preference_name", preferenceName);
        properties.put("src", src);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
        AtomicService skill = choice.getSkill();
        if (skill != null) {
            skill.setResult("select_cancel").trackResult();
        }
        this.getPreferenceChoice().postValue(new PreferenceChoice().setVisible(false));
    }

    /**
     * Dispatches on the result type. Text, URI, unsafe or forbidden URL and uninstalled-app
     * results are answered with a dialog or an intent; any other type becomes a shortcut that is
     * replayed. automationFailed is reset first so that a failure left from an earlier run cannot
     * keep this run's host open.
     */
    public final void openScanResult(BASScanResult result, final ScanSkill scanSkill) {
        synchronized (this) {
            this.automationFailed = false;
        }
        Map<String, Object> properties = new HashMap<>();

        if (this.getServiceState() != AssistantService.STATE_RUNNING) {
            properties.put("open_by", "no_accessibility");
            properties.put("rule_id", result.getRuleID());
            properties.put("preference_name", result.getFunction());
            properties.put("src", result.getRawData());
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);

            if (scanSkill != null) {
                scanSkill.setResult("no_accessibility").trackResult();
            }
            return;
        }

        if (result == null) {
            if (scanSkill != null) {
                scanSkill.setResult("no_scan_info").trackResult();
            }
            return;
        }
        if (scanSkill != null) {
            scanSkill.putResultParam("scan_result_type", result.getType()).putResultParam("package_name", result.getPackageName()).putResultParam("app_name", result.getAppLabel());
        }

        String scannedText = result.getRawData();
        Bitmap bitmap = result.getRawBitmap();

        // A text result is shown as a result dialog and counts as success.
        if (result.getType() == BASScanResult.TYPE_TEXT) {
            properties.put("open_by", "Scanner");
            properties.put("rule_id", result.getRuleID());
            properties.put("preference_name", result.getFunction());
            properties.put("src", scannedText);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", properties);
            getMessage().postValue(new Message2().setTitle("识别结果").setContent(scannedText));
            this.playFeedback();

            if (scanSkill != null) {
                scanSkill.setResult("success").trackResult();
            }
            return;
        }
        // Opening the URI is posted to the main thread because it starts an activity from the host
        // and then finishes the host.
        if (result.getType() == BASScanResult.TYPE_URI) {
            this.handler.post(() -> openUri(properties, result, scannedText, scanSkill));
            return;
        }
        // Unsafe and forbidden URLs are never opened. The server's description is shown in front
        // of the text.
        if (result.getType() == BASScanResult.TYPE_UNSAFE_URL || result.getType() == BASScanResult.TYPE_FORBIDDEN_URL) {
            getMessage().postValue(new Message2().setTitle("提示").setContent(result.getDescription() + " " + scannedText));
            this.playFeedback();

            if (scanSkill != null) {
                scanSkill.setResult("url_warning").trackResult();
            }
            return;
        }

        // For an app that is not installed, an http or https link still gets the open-link prompt,
        // and other text is just shown under the app's label.
        if (result.getType() == BASScanResult.TYPE_UNINSTALL) {
            if (scannedText.startsWith("http://") || scannedText.startsWith("https://")) {
                UrlPrompt prompt = new UrlPrompt();
                prompt.setUrl(scannedText);
                prompt.setTitle(result.getAppLabel() + "未安装，是否打开以下链接");
                this.getUrlPrompt().postValue(prompt);
            } else {
                Message2 message = new Message2().setTitle(result.getAppLabel() + "未安装，识别结果").setContent(scannedText);
                this.getMessage().postValue(message);
            }
            this.playFeedback();

            if (scanSkill != null) {
                scanSkill.setResult("no_app").trackResult();
            }
            return;
        }

        // Shortcuts of type 10 go to runInWebView below and skip the save, feedback and delayed
        // finish steps. Other types need a record list.
        Shortcut shortcut = result.createShortcut();
        if (shortcut.getType() != 10) {
            if (shortcut.getRecordList() == null) {
                if (scanSkill != null) {
                    scanSkill.setResult("no_data").trackResult();
                }
                return;
            }
            // The code image is saved only for a shortcut with several records, or with one record
            // whose shortcutType is not 1, and only for default or undefined result types. A
            // camera scan has no bitmap, so the QR image is encoded again from the text.
            if (shortcut.getRecordList().size() > 1 || ((shortcut.getRecordList().size() == 1) && (shortcut.getRecordList().get(0).getShortcutType() != 1))) {
                int type = result.getType();
                if (type == BASScanResult.TYPE_DEFAULT || type == BASScanResult.TYPE_UNDEFINED) {
                    if (bitmap != null) {
                        this.saveBitmap(bitmap);
                    } else {
                        this.saveQrCode(scannedText);
                    }
                }
            }
            // TYPE_OPEN_APP_SCAN results show a keep-aligned toast instead of the usual feedback,
            // through the main component or the local service.
            if (result.getType() == BASScanResult.TYPE_OPEN_APP_SCAN) {
                if (TalkbackplusApplication.getMainComponentApi() != null) {
                    TalkbackplusApplication.getMainComponentApi().showToast("请保持手机对准二维码");
                } else if (AssistantService.isServiceEnabled(getApplication())) {
                    this.handler.post(ScanViewModel::showKeepAlignedToast);
                }
            } else {
                this.playFeedback();
            }
            // The host is captured now and finished 2000 ms later by finishHost, which skips it if
            // the run has failed by then.
            ShortcutLocalStore localStore = this.getHost();
            this.handler.postDelayed(() -> this.finishHost(localStore), 2000);
        }
        new StringBuilder().append("执行url跳转时间: [").append(System.currentTimeMillis()).append("]");
        if (shortcut.getType() == 10) {
            this.handler.post(() -> this.runInWebView(shortcut, properties, result, scannedText, scanSkill));
        } else {
            // The main component receives the shortcut as JSON and reports back through a binder
            // callback. Otherwise the local service runs the object directly. With neither
            // available, nothing runs.
            if (TalkbackplusApplication.getMainComponentApi() != null) {
                Gson gs = new Gson();
                TalkbackplusApplication.getMainComponentApi().runShortcut(gs.toJson(shortcut), null, new IAutomationCallback.AutomationCallbackStub() {
                    @Override
                    public void onEvent(int code, String msg) throws RemoteException {
                        notifyShortcutFinished(ScanViewModel.this, result, scannedText, code, msg, scanSkill);
                    }
                });
            } else {
                if (AssistantService.isServiceEnabled(this.getApplication())) {
                    AssistantService.getInstance().getShortcutManager().execute(shortcut, null, new PlaybackController.PlaybackListener() {
                        @Override
                        public void onClickDown(ActionPlayer scheduledTask, AccessibilityNodeInfo node, float x, float y) {
                            LifecycleOverlay runningOverlay = ComponentManager.getCurrentOverlay();
                            if (runningOverlay instanceof QuickPanelOverlay) {
                                QuickPanelOverlay quickPanelOverlay = (QuickPanelOverlay) runningOverlay;
                                quickPanelOverlay.setWindowTouchable(false);
                            }
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onError(int i, String msg, List<ShortcutLog.AutomationInfo> automationInfos) {
                            notifyShortcutFinished(ScanViewModel.this, result, scannedText, i, msg, scanSkill);
                        }

                        @Override
                        public void onClickUp(ActionPlayer scheduledTask, AccessibilityNodeInfo node, float x, float y) {
                            LifecycleOverlay runningOverlay = ComponentManager.getCurrentOverlay();
                            if (runningOverlay instanceof QuickPanelOverlay) {
                                QuickPanelOverlay quickPanelOverlay = (QuickPanelOverlay) runningOverlay;
                                quickPanelOverlay.setWindowTouchable(true);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Static bridge used by the anonymous callbacks in openScanResult.
     */
    public static void notifyShortcutFinished(ScanViewModel scanViewModel, BASScanResult result, String scannedText, int i, String msg, ScanSkill scanSkill) {
        scanViewModel.onShortcutFinished(result, scannedText, i, msg, scanSkill);
    }

    /**
     * Tracks success with the app label as open_by, whatever the code, and schedules removal of
     * saved images. A nonzero code sets automationFailed so that a pending finishHost leaves the
     * host open. The skill receives the code as text from describeResult, plus the message.
     */
    public final void onShortcutFinished(BASScanResult result, String scannedText, int i, String msg, ScanSkill scanSkill) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("open_by", result.getAppLabel());
        properties.put("rule_id", result.getRuleID());
        properties.put("preference_name", result.getFunction());
        properties.put("src", scannedText);
        TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "success", properties);
        new StringBuilder().append("执行url跳转完成时间: [").append(System.currentTimeMillis()).append("]");
        this.scheduleBitmapCleanup();

        if (i != 0) {
            synchronized (this) {
                this.automationFailed = true;
            }
        }
        if (scanSkill != null) {
            scanSkill.setResult(PlaybackController.describeResult(i)).putResultParam("message", msg).trackResult();
        }
    }

    /**
     * Needs both host and container; without either, nothing runs and no result is recorded. The
     * WebView fills the container (-1 is MATCH_PARENT) and is added only once.
     */
    private void runInWebView(Shortcut shortcut, final Map<String, Object> properties, final BASScanResult result, final String scannedText, final ScanSkill scanSkill) {
        if (this.getHost() != null && this.getContainer() != null) {
            if (this.webView == null) {
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                        -1, -1);
                this.webView = new WebView(getApplication());
                this.getContainer().addView(this.webView, params);
            }
            // The callback finishes tracking with the same properties map and schedules cleanup
            // when playback reports.
            AssistantService.getInstance().getShortcutManager().executeInWebView(shortcut, this.webView, new ScanViewModel$ShortcutResultCallback(this, properties, result, scannedText, scanSkill));
        }
    }

    /**
     * Skips a null or destroyed host. automationFailed is read under the lock because
     * onShortcutFinished writes it from another thread. Exceptions from finishing are printed and
     * swallowed.
     */
    private void finishHost(ShortcutLocalStore store) {
        try {
            if (store == null || store.isDestroyed()) {
                return;
            }
            synchronized (this) {
                if (!automationFailed) {
                    store.finish("jump");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the ScannerBitmap folder 1000 ms later on the main looper. The package name is read
     * now and captured by the task.
     */
    public final void scheduleBitmapCleanup() {
        String packageName = getApplication().getPackageName();
        new Handler(Looper.getMainLooper()).postDelayed(() -> deleteScannerBitmaps(packageName), 1000L);
    }

    /**
     * Success is tracked before the intent starts. If parsing or starting throws, for example when
     * no activity can view the URI, a schema_error fail event follows and the raw text is shown.
     */
    private void openUri(Map<String, Object> properties, BASScanResult result, String scannedText, ScanSkill scanSkill) {
        try {
            properties.put("open_by", "system_uri");
            properties.put("rule_id", result.getRuleID());
            properties.put("preference_name", result.getFunction());
            properties.put("src", scannedText);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan",
                    "success", properties);

            Uri uri = Uri.parse(scannedText);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (this.getHost() != null) {
                this.getHost().startActivity(intent);
                this.getHost().finish("jump");
            }

            if (scanSkill != null) {
                scanSkill.setResult("success").trackResult();
            }
        } catch (Exception e) {
            properties.put("open_by", "schema_error");
            properties.put("rule_id", result.getRuleID());
            properties.put("preference_name", result.getFunction());
            properties.put("src", scannedText);
            TrackerManager.trackUiEvent("ScanTracker", "1011", "scan", "scan", "fail", properties);
            getMessage().postValue(new Message2().setContent(scannedText));
            this.playFeedback();

            if (scanSkill != null) {
                scanSkill.setResult("fail").trackResult();
            }
        }
    }

    public static void showJumpFailedToast() {
        ToastUtils.showText(AssistantService.getInstance(), "跳转失败");
    }

    public static void showKeepAlignedToast() {
        ToastUtils.showText(AssistantService.getInstance(), "请保持手机对准二维码");
    }

    /**
     * Destroys the WebView created by runInWebView and clears the field, so a later web-view run
     * would create a new one.
     */
    @Override
    public void onCleared() {
        super.onCleared();
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
    }

    /**
     * Dialog content with chained setters. As an inner class, each instance holds a reference to
     * its ScanViewModel and must be created through one.
     */
    public class Message2 {
        public String title;
        public String content;
        public String action;

        public String getTitle() {
            return this.title;
        }

        public Message2 setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getContent() {
            return this.content;
        }

        public Message2 setContent(String content) {
            this.content = content;
            return this;
        }

        public String getAction() {
            return this.action;
        }

        public Message2 setAction(String action) {
            this.action = action;
            return this;
        }
    }

    /**
     * Adds the scanned text and the apps to offer. isUrl tells the chooser whether that text is an
     * http or https link.
     */
    public class AppChooserState extends Message2 {
        public String scannedText;
        public List<LocalAppInfo> apps;

        public List<LocalAppInfo> getApps() {
            return this.apps;
        }

        public AppChooserState setApps(List<LocalAppInfo> apps) {
            this.apps = apps;
            return this;
        }

        public String getScannedText() {
            return this.scannedText;
        }

        public boolean isUrl() {
            if (TextUtils.isEmpty(this.scannedText)) {
                return false;
            }
            return this.scannedText.startsWith("http://") || this.scannedText.startsWith("https://");
        }

        public AppChooserState setScannedText(String scannedText) {
            this.scannedText = scannedText;
            return this;
        }
    }

    /**
     * Carries the link to open together with the inherited title.
     */
    public class UrlPrompt extends Message2 {
        public String url;

        public UrlPrompt setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    /**
     * Dialog state for choosing among several installed apps. visible false hides it, and the
     * skill lets the choose or cancel handler report the outcome.
     */
    public class PreferenceChoice {
        public String rawData;
        public List<ScanPreference> preferences;
        public boolean visible;
        public ScanSkill skill;

        public List<ScanPreference> getPreferences() {
            return this.preferences;
        }

        public PreferenceChoice setPreferences(List<ScanPreference> preferences) {
            this.preferences = preferences;
            return this;
        }

        public String getRawData() {
            return this.rawData;
        }

        /**
         * Unlike the other setters this returns nothing, so handleScanUrlResult calls it as a
         * separate statement.
         */
        public void setRawData(String scannedText) {
            this.rawData = scannedText;
        }

        public PreferenceChoice setSkill(ScanSkill scanSkill) {
            this.skill = scanSkill;
            return this;
        }

        public ScanSkill getSkill() {
            return this.skill;
        }

        public boolean isVisible() {
            return this.visible;
        }

        public PreferenceChoice setVisible(boolean flag) {
            this.visible = flag;
            return this;
        }
    }

    /**
     * Static, unlike the other holders, so it keeps no reference to the view model. show tells the
     * UI to display the list.
     */
    public static class ScanResultList {
        public List<ScanResult> results;
        public boolean show;

        public ScanResultList setResults(List<ScanResult> results) {
            this.results = results;
            return this;
        }

        public ScanResultList setShow(boolean flag) {
            this.show = flag;
            return this;
        }
    }

    public void setDismissEnabled(boolean dismissEnabled) {
        this.dismissEnabled = dismissEnabled;
    }
}
