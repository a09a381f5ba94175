/*
 * Tracks which runtime permissions and special accesses the app holds, counts how often each was
 * requested, and reports changes to analytics, all for screens that observe its LiveData. The
 * constructor packs runtime grants into a bit mask in grantedFlagsLive. It then builds one
 * PermissionState per key from that mask and other system checks, and posts a granted/total pair
 * for the home screen. Request counts and the current guided step live in SharedPreferences under
 * a key prefix plus the permission key. syncAllStatus compares live grants with the helper's
 * stored record and calls reportAuthChange on each mismatch; that call updates the record and
 * sends two tracking events.
 */
package scanner.viewmodel;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.velsatro.QuickAdapter;

import app.analytics.TrackerManager;
import app.permission.PermissionSettings;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;
import app.util.RomInfo;

import util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tracking.TrackablePage;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

public class PermissionViewModel extends AndroidViewModel {
    // runtime permission -> bit in the granted flags
    public HashMap<String, Integer> permissionFlags = new HashMap();
    public MutableLiveData<List<QuickAdapter.ListItemModel>> itemsLive = new MutableLiveData(null);

    private static final String PERMISSION_KEY_CAMERA = "PERMISSION_KEY_CAMERA";
    private static final String PERMISSION_KEY_GPS = "PERMISSION_KEY_GPS";
    private static final String PERMISSION_KEY_STORAGE = "PERMISSION_KEY_STORAGE";
    private static final String PERMISSION_KEY_STORAGE_MANAGER = "PERMISSION_KEY_STORAGE_MANAGER";
    private static final String PERMISSION_KEY_SYSTEM_ALERT = "PERMISSION_KEY_SYSTEM_ALERT";
    private static final String PERMISSION_KEY_BACKGROUND_ALERT = "PERMISSION_KEY_BACKGROUND_ALERT";
    private static final String PERMISSION_KEY_ACCESSIBILITY = "PERMISSION_KEY_ACCESSIBILITY";
    private static final String PERMISSION_KEY_POWER = "PERMISSION_KEY_POWER";
    private static final String PERMISSION_KEY_AUDIO_RECORD = "PERMISSION_KEY_AUDIO_RECORD";
    private static final String PERMISSION_KEY_BACKGROUND_LOCATION = "PERMISSION_KEY_BACKGROUND_LOCATION";
    private static final String PERMISSION_KEY_ACTIVITY_RECOGNITION = "PERMISSION_KEY_ACTIVITY_RECOGNITION";
    private static final String PERMISSION_KEY_BLUETOOTH = "PERMISSION_KEY_BLUETOOTH";
    private static final String PERMISSION_KEY_READ_PHONE_STATE = "PERMISSION_KEY_READ_PHONE_STATE";
    private static final String PERMISSION_KEY_LISTEN_NOTIFICATION = "PERMISSION_KEY_LISTEN_NOTIFICATION";
    /**
     * Sentinel returned by getNextHandlerKey when no guided step is left; it matches none of the
     * branches there, so starting from it also yields END.
     */
    private static final String END = "END";

    public SharedPreferences prefs;
    /**
     * Count keys are formed by appending the permission key, for example KEY_SETTING_COUNT with
     * the camera key gives "setting_request_count_PERMISSION_KEY_CAMERA".
     */
    private static final String KEY_HOME_COUNT = "home_request_count_";
    private static final String KEY_FAILED_COUNT = "acc_failed_dialog_show_count";
    private static final String KEY_PERMISSION_HANDLER = "cur_handler_permission";
    private static final String KEY_SETTING_COUNT = "setting_request_count_";
    public PermissionSettings permissionHelper;
    /**
     * Names sent as the auth field by reportAuthChange. Both storage keys report "storage", and
     * keys missing here, such as the system alert and power keys, report an empty string.
     */
    public Map<String, String> permissionAuthNames = new HashMap<>();

    /**
     * Order matters. grantedFlagsLive already holds 0 because field initializers run before this
     * body, and computeGrantedFlags must fill it before initPermissionStates, whose
     * refreshStatuses reads the mask through hasFlag. computeGrantedFlags uses setValue, so the
     * view model has to be built on the main thread.
     */
    public PermissionViewModel(@NonNull Application application) {
        super(application);
        permissionHelper = new PermissionSettings(application);
        prefs = permissionHelper.getPrefs();

        // Bits 4 (all-files access) and 10 (notification listener) are not in this map;
        // computeGrantedFlags sets them itself. Every key here is also walked by syncAllStatus.
        permissionFlags.put(Manifest.permission.CAMERA,                     1);
        permissionFlags.put(Manifest.permission.ACCESS_FINE_LOCATION,       1 << 1);
        permissionFlags.put(Manifest.permission.ACCESS_BACKGROUND_LOCATION, 1 << 7);
        permissionFlags.put(Manifest.permission.READ_EXTERNAL_STORAGE,      1 << 2);
        permissionFlags.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,     1 << 3);
        permissionFlags.put(Manifest.permission.RECORD_AUDIO,               1 << 5);
        permissionFlags.put(Manifest.permission.ACTIVITY_RECOGNITION,       1 << 6);
        permissionFlags.put(Manifest.permission.BLUETOOTH_SCAN,             1 << 8);
        permissionFlags.put(Manifest.permission.READ_PHONE_STATE,           1 << 9);

        // Labels keyed by the internal permission keys, not by Manifest strings.
        permissionAuthNames.put(PERMISSION_KEY_CAMERA, "camera");
        permissionAuthNames.put(PERMISSION_KEY_GPS, "GPS");
        permissionAuthNames.put(PERMISSION_KEY_STORAGE, "storage");
        permissionAuthNames.put(PERMISSION_KEY_STORAGE_MANAGER, "storage");
        permissionAuthNames.put(PERMISSION_KEY_BACKGROUND_ALERT, "bg_alert");
        permissionAuthNames.put(PERMISSION_KEY_ACCESSIBILITY, "accessibility");
        permissionAuthNames.put(PERMISSION_KEY_AUDIO_RECORD, "microphone");
        permissionAuthNames.put(PERMISSION_KEY_ACTIVITY_RECOGNITION, "activity");
        permissionAuthNames.put(PERMISSION_KEY_BACKGROUND_LOCATION, "bg_GPS");
        permissionAuthNames.put(PERMISSION_KEY_BLUETOOTH, "bluetooth");
        permissionAuthNames.put(PERMISSION_KEY_READ_PHONE_STATE, "phone_state");
        permissionAuthNames.put(PERMISSION_KEY_LISTEN_NOTIFICATION, "notification");

        computeGrantedFlags();

        initHomeCounts();
        initPermissionStates();

        // postValue hands the pair to the main thread later, so summaryLive can still read null
        // directly after construction.
        getSummaryLive().postValue(computeHomeSummary());
    }

    // combiner of the sequential reduce in computeGrantedFlags, never called there
    public static Integer mergeFlags(Integer a, Integer b) {
        return 0;
    }

    /**
     * Compares the live grant for one Manifest permission with the helper's stored record under
     * its mapped key, and reports only when they differ.
     */
    private void syncPermissionState(TrackablePage page, String permission) {
        boolean granted = (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplication(), permission));
        String permissionKey = toPermissionKey(permission);
        if (PERMISSION_KEY_STORAGE.equals(permissionKey)) {
            // read and write share one key, so either grant counts, as in updateStatus
            granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // reportAuthChange stores the new state before anything else, so when syncAllStatus
        // reaches the second storage permission, the same either-grant value should already match
        // the record and not be reported twice.
        if (granted != isPermissionRecorded(permissionKey)) {
            reportAuthChange(permissionKey, granted, page);
        }
    }

    /**
     * Reduce step for computeGrantedFlags: ORs in the permission's bit only when it is granted.
     * For example, accu 1 with RECORD_AUDIO granted returns 1 | 32 = 33.
     */
    private Integer accumulateFlag(Integer accu, String perm) {
        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(getApplication(), perm)) {
            return accu | getPermissionFlag(perm);
        }
        return accu;
    }

    /**
     * Fills one PermissionState from the cached mask or from a direct system check, then reloads
     * its request count from prefs. Mask-based keys are only as fresh as the last
     * computeGrantedFlags or updateFlags.
     */
    private void updateStatus(String permissionKey, PermissionState state) {
        boolean value = false;
        switch (permissionKey) {
            case PERMISSION_KEY_BACKGROUND_ALERT:
                if (RomInfo.hasBackgroundAlertState()) {
                    // Background alert counts as granted when the ROM state reads 1, or, on ROMs
                    // with only the app-op, when the op mode reads 0; on other ROMs it stays
                    // false.
                    value = (PermissionUtils.getBackgroundAlertState(getApplication()) == 1);
                } else if (RomInfo.hasBackgroundAlertOp()) {
                    value = (PermissionUtils.getBackgroundAlertOpMode(getApplication()) == 0);
                }
                break;
            case PERMISSION_KEY_CAMERA:
                value = hasFlag(1);
                break;
            case PERMISSION_KEY_GPS:
                value = hasFlag(1 << 1);
                break;
            case PERMISSION_KEY_BACKGROUND_LOCATION:
                value = hasFlag(1 << 7);
                break;
            case PERMISSION_KEY_STORAGE:
                // Mask 12 passes if either storage bit is set, because hasFlag tests for any
                // overlap, not for all bits.
                value = hasFlag((1 << 3) | (1 << 2));
                break;
            case PERMISSION_KEY_STORAGE_MANAGER:
                value = hasFlag(1 << 4);
                break;
            case PERMISSION_KEY_SYSTEM_ALERT:
                value = PermissionUtils.canDrawOverlays(getApplication());
                break;
            case PERMISSION_KEY_ACCESSIBILITY:
                // With the main component available, only a running service counts. Otherwise both
                // a live service instance and the enabled setting are required.
                if (TalkbackplusApplication.getMainComponentApi() != null) {
                    value = (TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING);
                } else {
                    boolean isAccessibilityActive = AssistantService.getInstance() != null;
                    boolean isAccessibilityServiceEnabled =
                            AssistantService.isEnabledInSettings(getApplication());
                    value = isAccessibilityActive && isAccessibilityServiceEnabled;
                }
                break;
            case PERMISSION_KEY_AUDIO_RECORD:
                value = hasFlag(1 << 5);
                break;
            case PERMISSION_KEY_ACTIVITY_RECOGNITION:
                value = hasFlag(1 << 6);
                break;
            case PERMISSION_KEY_BLUETOOTH:
                value = hasFlag(1 << 8);
                break;
            case PERMISSION_KEY_READ_PHONE_STATE:
                value = hasFlag(1 << 9);
                break;
            case PERMISSION_KEY_LISTEN_NOTIFICATION:
                value = isListenerEnabled();
                break;
        }
        // Keys with no case, such as the power key, end up not granted.
        state.setGranted(value);
        state.setCount(getSettingRequestCount(permissionKey));
    }

    public PermissionState getPermissionState(String permissionKey) {
        return permissionStates.getOrDefault(permissionKey, null);
    }

    /**
     * Not-required keys and unknown keys give an empty string. Required keys get one label when
     * granted, another when not granted but requested at least once (count > 0), and a third when
     * never requested.
     */
    public String getStatusText(String permissionKey) {
        PermissionState state = permissionStates.getOrDefault(permissionKey, null);
        if (state == null) {
            return "";
        }
        if (state.isRequired()) {
            if (state.isGranted()) {
                return "已开启";
            }
            if (state.getCount() > 0) {
                return "去打开";
            }
            return "未开启";
        } else {
            return "";
        }
    }

    public String getDescription(String permissionKey) {
        if (permissionHelper != null) {
            return permissionHelper.getLabel(permissionKey);
        }
        return "";
    }

    /**
     * Reads the persisted count; 0 when the key has never been stored.
     */
    public int getSettingRequestCount(String permissionKey) {
        return prefs.getInt(KEY_SETTING_COUNT + permissionKey, 0);
    }

    /**
     * Records the result of one request: sets granted, bumps the count and persists it.
     * setSettingRequestCount then caps the stored and cached count at 10. Unknown keys are
     * ignored.
     */
    public void updatePermissionState(String permissionKey, boolean result) {
        PermissionState state = permissionStates.getOrDefault(permissionKey, null);
        if (state == null) {
            return;
        }
        state.setGranted(result);
        state.setCount(state.getCount() + 1);
        setSettingRequestCount(permissionKey, state.getCount());
    }

    /**
     * Maps a Manifest permission to its internal key. Read and write storage share one key, as do
     * the three Bluetooth permissions; anything else gives "", which has no flag, name or state.
     */
    public String toPermissionKey(String permission) {
        switch (permission) {
            case android.Manifest.permission.CAMERA:
                return PERMISSION_KEY_CAMERA;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                return PERMISSION_KEY_GPS;
            case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                return PERMISSION_KEY_BACKGROUND_LOCATION;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return PERMISSION_KEY_STORAGE;
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.BLUETOOTH_ADMIN:
            case Manifest.permission.BLUETOOTH_ADVERTISE:
                return PERMISSION_KEY_BLUETOOTH;
            case Manifest.permission.RECORD_AUDIO:
                return PERMISSION_KEY_AUDIO_RECORD;
            case Manifest.permission.ACTIVITY_RECOGNITION:
                return PERMISSION_KEY_ACTIVITY_RECOGNITION;
            case Manifest.permission.READ_PHONE_STATE:
                return PERMISSION_KEY_READ_PHONE_STATE;
            default:
                return "";
        }
    }

    /**
     * Empty or unmapped permissions give 0, so OR-ing the result into a mask leaves it unchanged.
     */
    public int getPermissionFlag(String permission) {
        if (TextUtils.isEmpty(permission)) return 0;
        return permissionFlags.getOrDefault(permission, 0);
    }

    /**
     * Returns (granted, total) for the home checklist. The total is 5, or 6 when the ROM exposes a
     * background-alert control. For example, on Android 11 with microphone, camera, location and
     * all-files access granted, no alert control, and the main component reporting the service
     * running, the result is (5, 5).
     */
    public Pair<Integer, Integer> computeHomeSummary() {
        int total = 5;
        if (RomInfo.hasBackgroundAlertState() || RomInfo.hasBackgroundAlertOp()) {
            total = 6;
        }
        int accomplishedCount = 0;

        LocalConfigManager.getBoolean2("preference_use_scene_package", true);
        if (hasFlag(1 << 5)) {
            ++accomplishedCount;     // record audio
        }
        if (hasFlag(1)) {
            ++accomplishedCount;    // camera
        }
        if (hasFlag(1 << 1)) {
            ++accomplishedCount;    // location
        }
        // From Android 11 only all-files access (bit 4) counts; below it, either storage bit (mask
        // 12) is enough.
        if (
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasFlag(1 << 4))
                        ||
                        (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && hasFlag((1 << 3) | (1 << 2)))) {
            ++accomplishedCount;    // storage
        }
        if (RomInfo.hasBackgroundAlertState()) {
            if (PermissionUtils.getBackgroundAlertState(getApplication()) == 1) {
                ++accomplishedCount;    // alert
            }
        } else if (RomInfo.hasBackgroundAlertOp()) {
            if (PermissionUtils.getBackgroundAlertOpMode(getApplication()) == 0) {
                ++accomplishedCount;    // alert
            }
        }
        // Accessibility counts only through the main component; unlike isAccessibilityEnabled,
        // there is no settings fallback here.
        if (TalkbackplusApplication.getMainComponentApi() != null && TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING) {
            ++accomplishedCount;    // accessibility
        }
        return new Pair(accomplishedCount, total);
    }

    public int getHomeRequestCount(String permissionKey) {
        return prefs.getInt(KEY_HOME_COUNT + permissionKey, 0);
    }

    /**
     * Caps the count at 10 and writes it to both the in-memory map and prefs, so the two agree
     * after each call.
     */
    public void setHomeRequestCount(String permissionKey, int value) {
        if (value > 10) {
            value = 10;
        }
        homeRequestCounts.put(permissionKey, value);
        prefs.edit().putInt(KEY_HOME_COUNT + permissionKey, value).apply();
    }

    /**
     * Returns the helper's stored on/off record, which syncAllStatus compares against live state.
     */
    public boolean isPermissionRecorded(String permissionKey) {
        return permissionHelper.isPermissionOpen(permissionKey);
    }

    public void setPermissionRecorded(String permissionKey, boolean recorded) {
        permissionHelper.setPermissionOpen(permissionKey, recorded);
    }

    /**
     * True once the helper has marked the key changed; reportAuthChange uses it to tag a grant as
     * a reopen.
     */
    public boolean isAskedBefore(String permissionKey) {
        return permissionHelper.hasPermissionChanged(permissionKey);
    }

    public boolean isOnboardingDone() {
        return permissionHelper.hasAutoBatteryRetry();
    }

    public boolean isAnyPending() {
        return permissionHelper.isAutoBatteryRetryNeeded();
    }

    /**
     * True if any bit of flag is set in the cached mask. The mask starts at 0, so every check
     * fails until computeGrantedFlags or updateFlags runs.
     */
    public boolean hasFlag(int flag) {
        return (grantedFlagsLive.getValue() & flag) > 0;
    }

    public void setOnboardingFlag(boolean enabled) {
        permissionHelper.setAutoBatteryRetry(enabled);
    }

    public void setHelperOn(boolean enabled) {
        permissionHelper.setNeedAutoBatteryRetry(enabled);
    }

    /**
     * Marks the key as changed in the helper; reportAuthChange calls it on a first grant so that
     * later grants count as reopens.
     */
    public void removeRecord(String permissionKey) {
        permissionHelper.markPermissionChanged(permissionKey);
    }

    public MutableLiveData<Integer> getGrantedFlagsLive() {
        return grantedFlagsLive;
    }

    /**
     * Rebuilds the whole grant mask from live checks and replaces the LiveData value
     * synchronously, which must happen on the main thread.
     */
    public void computeGrantedFlags() {
        // Sequential stream starting from 0. For example, camera, fine location and record audio
        // granted give 1 | 2 | 32 = 35; all-files access would then add 16, giving 51.
        int grantedFlags = permissionFlags.keySet().stream().reduce(0,
                (accumulator, permission) -> accumulateFlag(accumulator, permission),
                (accu1, accu2) -> mergeFlags(accu1, accu2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                grantedFlags |= 1 << 4;
            }
        }
        // flag for notification listener access
        if (isListenerEnabled()) {
            grantedFlags |= 1 << 10;
        }
        grantedFlagsLive.setValue(grantedFlags);
    }

    public int getAccFailedDialogCount() {
        return prefs.getInt(KEY_FAILED_COUNT, 0);
    }

    public void setAccFailedDialogCount(int count) {
        prefs.edit().putInt(KEY_FAILED_COUNT, count).apply();
    }

    /**
     * Lazily loads the guided step from prefs whenever the cached field is null or empty, so an
     * empty stored value is reread on each call.
     */
    public String getCurrentPermission() {
        if (TextUtils.isEmpty(currentPermission)) {
            currentPermission = prefs.getString(KEY_PERMISSION_HANDLER, "");
        }
        return currentPermission;
    }

    public void setCurrentPermission(String currentPermission) {
        this.currentPermission = currentPermission;
        prefs.edit().putString(KEY_PERMISSION_HANDLER, currentPermission).apply();
    }

    /**
     * A request from the home screen counts toward both the home and the setting counters, and may
     * advance the guided step.
     */
    public void incrementHomeCount(String permissionKey) {
        setHomeRequestCount(permissionKey, getHomeRequestCount(permissionKey) + 1);
        incrementSettingCount(permissionKey);
    }

    /**
     * After counting the request, moves the guided step on only if this key was the current step;
     * getNextHandlerKey then starts from that key, whose count is now above 0.
     */
    public void incrementSettingCount(String permissionKey) {
        setSettingRequestCount(permissionKey, getSettingRequestCount(permissionKey) + 1);
        if (getCurrentPermission().equals(permissionKey)) {
            String nextHandler = getNextHandlerKey();
            setCurrentPermission(nextHandler);
        }
    }

    /**
     * Values above 10 are stored as 10, and the cached state is updated too when the key has one.
     */
    public void setSettingRequestCount(String permissionKey, int value) {
        PermissionState state = permissionStates.getOrDefault(permissionKey, null);
        if (value > 10) {
            value = 10;
        }
        if (state != null) {
            state.setCount(value);
        }
        prefs.edit().putInt(KEY_SETTING_COUNT + permissionKey, value).apply();
    }

    /**
     * Walks the fixed order storage manager, background alert, accessibility, starting at the
     * current step, and returns the first key that still applies on this device and has never been
     * requested (count 0).
     */
    public String getNextHandlerKey() {
        List<String> keys = ListUtils.listOf(new String[]{
                PERMISSION_KEY_STORAGE_MANAGER,
                PERMISSION_KEY_BACKGROUND_ALERT,
                PERMISSION_KEY_ACCESSIBILITY,
                END
        });
        int startIndex = 0;
        // getCurrentPermission has filled the field when called through incrementSettingCount; an
        // empty field starts from the first key.
        if (!TextUtils.isEmpty(currentPermission)) {
            startIndex = keys.indexOf(currentPermission);
        }
        // For example, with the current step on the storage manager key and its count now 1, that
        // key is skipped. The alert key is returned if the ROM supports it and it was never
        // requested; otherwise accessibility is returned if it is off and was never requested.
        for (int i = startIndex; i < keys.size(); ++i) {
            String key = keys.get(i);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()
                    && key.equals(PERMISSION_KEY_STORAGE_MANAGER)) {
                PermissionState state = permissionStates.getOrDefault(key, null);
                if (state != null && state.getCount() == 0) {
                    return key;
                }
            } else if ((RomInfo.hasBackgroundAlertState() || RomInfo.hasBackgroundAlertOp())
                    && key.equals(PERMISSION_KEY_BACKGROUND_ALERT)) {
                PermissionState state = permissionStates.getOrDefault(key, null);
                if (state != null && state.getCount() == 0) {
                    return key;
                }
            } else if (!isAccessibilityEnabled()
                    && key.equals(PERMISSION_KEY_ACCESSIBILITY)) {
                PermissionState state = permissionStates.getOrDefault(key, null);
                if (state != null && state.getCount() == 0) {
                    return key;
                }
            }
        }
        // Reached when no key qualifies, including when the walk starts at END.
        return END;
    }

    /**
     * Mutable per-key view of required/granted/request count. Setters return this so
     * initPermissionStates can chain them.
     */
    static public class PermissionState {
        public String permissionKey;
        public int count;
        public boolean granted;
        public boolean required;

        public int getCount() {
            return count;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isGranted() {
            return granted;
        }

        public PermissionState setRequired(boolean required) {
            this.required = required;
            return this;
        }

        public PermissionState setPermissionKey(String permissionKey) {
            this.permissionKey = permissionKey;
            return this;
        }

        public PermissionState setCount(int value) {
            count = value;
            return this;
        }

        public PermissionState setGranted(boolean granted) {
            this.granted = granted;
            return this;
        }
    }

    /**
     * Created once by initPermissionStates and keyed by the internal keys; getGuideItems assumes
     * each key it lists is present.
     */
    public Map<String, PermissionState> permissionStates;
    /**
     * Mirror of the persisted home counts, filled by initHomeCounts and kept in step by
     * setHomeRequestCount.
     */
    public Map<String, Integer> homeRequestCounts;
    /**
     * Accumulates the bits updateFlags clears from the mask.
     */
    public int pendingFlags;
    /**
     * Cache of the prefs value under KEY_PERMISSION_HANDLER; read through getCurrentPermission.
     */
    public String currentPermission;
    public MutableLiveData<Boolean> enabledLive = new MutableLiveData<>(false);
    /**
     * Grant bit mask. Bits 0–3 and 5–9 come from permissionFlags, bit 4 from all-files access and
     * bit 10 from notification listener access.
     */
    public MutableLiveData<Integer> grantedFlagsLive = new MutableLiveData<>(0);
    public MutableLiveData<Pair<Integer, Integer>> summaryLive = new MutableLiveData<>(null);


    /**
     * Loads persisted home counts for twelve keys; the background alert and power keys are not
     * preloaded.
     */
    public void initHomeCounts() {
        homeRequestCounts = new HashMap<>();
        homeRequestCounts.put(PERMISSION_KEY_CAMERA, getHomeRequestCount(PERMISSION_KEY_CAMERA));
        homeRequestCounts.put(PERMISSION_KEY_GPS, getHomeRequestCount(PERMISSION_KEY_GPS));
        homeRequestCounts.put(PERMISSION_KEY_BACKGROUND_LOCATION, getHomeRequestCount(PERMISSION_KEY_BACKGROUND_LOCATION));
        homeRequestCounts.put(PERMISSION_KEY_ACCESSIBILITY, getHomeRequestCount(PERMISSION_KEY_ACCESSIBILITY));
        homeRequestCounts.put(PERMISSION_KEY_STORAGE, getHomeRequestCount(PERMISSION_KEY_STORAGE));
        homeRequestCounts.put(PERMISSION_KEY_STORAGE_MANAGER, getHomeRequestCount(PERMISSION_KEY_STORAGE_MANAGER));
        homeRequestCounts.put(PERMISSION_KEY_SYSTEM_ALERT, getHomeRequestCount(PERMISSION_KEY_SYSTEM_ALERT));
        homeRequestCounts.put(PERMISSION_KEY_AUDIO_RECORD, getHomeRequestCount(PERMISSION_KEY_AUDIO_RECORD));
        homeRequestCounts.put(PERMISSION_KEY_ACTIVITY_RECOGNITION, getHomeRequestCount(PERMISSION_KEY_ACTIVITY_RECOGNITION));
        homeRequestCounts.put(PERMISSION_KEY_BLUETOOTH, getHomeRequestCount(PERMISSION_KEY_BLUETOOTH));
        homeRequestCounts.put(PERMISSION_KEY_READ_PHONE_STATE, getHomeRequestCount(PERMISSION_KEY_READ_PHONE_STATE));
        homeRequestCounts.put(PERMISSION_KEY_LISTEN_NOTIFICATION, getHomeRequestCount(PERMISSION_KEY_LISTEN_NOTIFICATION));
    }

    /**
     * Registers fourteen keys, all required except power, then fills granted and count for each,
     * which needs the grant mask already computed.
     */
    public void initPermissionStates() {
        permissionStates = new HashMap<>();
        permissionStates.put(PERMISSION_KEY_CAMERA, new PermissionState().setPermissionKey(PERMISSION_KEY_CAMERA).setRequired(true));
        permissionStates.put(PERMISSION_KEY_GPS, new PermissionState().setPermissionKey(PERMISSION_KEY_GPS).setRequired(true));
        permissionStates.put(PERMISSION_KEY_BACKGROUND_LOCATION, new PermissionState().setPermissionKey(PERMISSION_KEY_BACKGROUND_LOCATION).setRequired(true));
        permissionStates.put(PERMISSION_KEY_STORAGE, new PermissionState().setPermissionKey(PERMISSION_KEY_STORAGE).setRequired(true));
        permissionStates.put(PERMISSION_KEY_STORAGE_MANAGER, new PermissionState().setPermissionKey(PERMISSION_KEY_STORAGE_MANAGER).setRequired(true));
        permissionStates.put(PERMISSION_KEY_SYSTEM_ALERT, new PermissionState().setPermissionKey(PERMISSION_KEY_SYSTEM_ALERT).setRequired(true));
        permissionStates.put(PERMISSION_KEY_BACKGROUND_ALERT, new PermissionState().setPermissionKey(PERMISSION_KEY_BACKGROUND_ALERT).setRequired(true));
        permissionStates.put(PERMISSION_KEY_ACCESSIBILITY, new PermissionState().setPermissionKey(PERMISSION_KEY_ACCESSIBILITY).setRequired(true));
        permissionStates.put(PERMISSION_KEY_POWER, new PermissionState().setPermissionKey(PERMISSION_KEY_POWER).setRequired(false));
        permissionStates.put(PERMISSION_KEY_AUDIO_RECORD, new PermissionState().setPermissionKey(PERMISSION_KEY_AUDIO_RECORD).setRequired(true));
        permissionStates.put(PERMISSION_KEY_ACTIVITY_RECOGNITION, new PermissionState().setPermissionKey(PERMISSION_KEY_ACTIVITY_RECOGNITION).setRequired(true));
        permissionStates.put(PERMISSION_KEY_BLUETOOTH, new PermissionState().setPermissionKey(PERMISSION_KEY_BLUETOOTH).setRequired(true));
        permissionStates.put(PERMISSION_KEY_READ_PHONE_STATE, new PermissionState().setPermissionKey(PERMISSION_KEY_READ_PHONE_STATE).setRequired(true));
        permissionStates.put(PERMISSION_KEY_LISTEN_NOTIFICATION, new PermissionState().setPermissionKey(PERMISSION_KEY_LISTEN_NOTIFICATION).setRequired(true));
        refreshStatuses();
    }

    /**
     * Falls back to the settings check when the main component is unavailable; updateStatus uses a
     * stricter fallback that also needs a live service instance.
     */
    public boolean isAccessibilityEnabled() {
        if (TalkbackplusApplication.getMainComponentApi() != null) {
            return TalkbackplusApplication.getMainComponentApi().getServiceState() == AssistantService.STATE_RUNNING;
        } else {
            return AssistantService.isServiceEnabled(getApplication());
        }
    }

    /**
     * Updates the stored record for one key, then sends an auth_change event and a heartbeat
     * snapshot of current grants. Any exception is swallowed, so an error only drops the events
     * that have not been sent yet.
     */
    public void reportAuthChange(String permissionKey, boolean open, TrackablePage page) {
        try {
            String onOff = null;
            if (open) {
                onOff = "on";
            } else {
                onOff = "off";
            }
            Map<String, Object> au_map = new HashMap<String, Object>();
            boolean reOpen = false;
            // A grant is a reopen if the key was marked changed before; a first grant marks it
            // now, so the next grant reports is_reopen = 1.
            if (open) {
                if (isAskedBefore(permissionKey)) {
                    reOpen = true;
                } else {
                    removeRecord(permissionKey);
                }
            }
            // Stored before any tracking call, so a failing tracker still leaves the record
            // matching live state and the change is not reported again on the next sync.
            setPermissionRecorded(permissionKey, open);
            au_map.put("is_reopen", (byte) (reOpen ? 1 : 0));
            au_map.put("auth", permissionAuthNames.getOrDefault(permissionKey, ""));

            // Source is the given page's tracker name, else the current activity's tracker name or
            // class name, else "unknown".
            String source = "unknown";
            if (page != null) {
                source = page.getTrackerPageName();
            } else  {
                Activity activity = TalkbackplusApplication.getInstance().getCurrentActivity();
                if (activity instanceof TrackablePage) {
                    source = ((TrackablePage)activity).getTrackerPageName();
                } else if (activity != null) {
                    source = activity.getClass().getName();
                }
            }
            TrackerManager.trackUiEvent("ScanTracker", "1012", source, "auth_change", onOff, au_map);

            // The heartbeat re-reads grants live as "1"/"0" strings instead of using the cached
            // mask, so it reflects the state at send time.
            String accessibility = isAccessibilityEnabled() ? "1" : "0";
            String GPS = TalkbackplusApplication.getInstance().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
            String camera = TalkbackplusApplication.getInstance().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
            String storage;
            // From Android 11 storage means all-files access; below it, only the write permission
            // counts here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                storage = (Environment.isExternalStorageManager()) ? "1" : "0";
            } else {
                storage = TalkbackplusApplication.getInstance().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
            }
            String microphone = TalkbackplusApplication.getInstance().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
            String activity = TalkbackplusApplication.getInstance().checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED ? "1" : "0";
            String bg_alert = "0";
            if (RomInfo.hasBackgroundAlertState()) {
                bg_alert = (PermissionUtils.getBackgroundAlertState(getApplication()) == 1) ? "1" : "0";
            } else if (RomInfo.hasBackgroundAlertOp()) {
                bg_alert = (PermissionUtils.getBackgroundAlertOpMode(getApplication()) == 0) ? "1" : "0";
            }
            Map<String, Object> heart_map = new HashMap<String, Object>();
            heart_map.put("accessibility", accessibility);
            heart_map.put("GPS", GPS);
            heart_map.put("camera", camera);
            heart_map.put("storage", storage);
            heart_map.put("microphone", microphone);
            heart_map.put("bg_alert", bg_alert);
            heart_map.put("activity", activity);
            TrackerManager.trackUiEvent("ScanTracker", "4", "HEART", "auth",null,heart_map);
        } catch (Exception e) {
        }
    }

    /**
     * Refreshes every registered state from the current mask and system checks; call
     * computeGrantedFlags first if grants may have changed.
     */
    public void refreshStatuses() {
        permissionStates.forEach((permissionKey, state) -> {
            updateStatus(permissionKey, state);
        });
    }

    /**
     * Sets the mask bits, clears the separator bits, and remembers the separator bits in
     * pendingFlags. For example, flags 1 with mask 32 and separator 1 give 33, and then 32 is
     * posted. postValue is asynchronous, so hasFlag sees the old mask until the main thread
     * applies it.
     */
    public void updateFlags(int mask, int separator) {
        int toUpdate = mask | grantedFlagsLive.getValue();
        pendingFlags = pendingFlags | separator;
        grantedFlagsLive.postValue((toUpdate) & (~separator));
    }

    /**
     * True when this app's package is among the packages granted notification listener access.
     */
    public final boolean isListenerEnabled() {
        String packageName = getApplication().getPackageName();
        Set<String> enabledListenerStrings = NotificationManagerCompat.getEnabledListenerPackages(getApplication());
        return enabledListenerStrings.contains(packageName);
    }

    /**
     * Reports every key whose live grant differs from the stored record. Runtime permissions are
     * checked first, then the background alert (only on ROMs that expose it), then accessibility.
     */
    public void syncAllStatus(TrackablePage page) {
        permissionFlags.keySet().forEach((permission) -> {
            syncPermissionState(page, permission);
        });
        if (RomInfo.hasBackgroundAlertState() || RomInfo.hasBackgroundAlertOp()) {
            boolean gotPermission = RomInfo.hasBackgroundAlertState() ? (PermissionUtils.getBackgroundAlertState(getApplication()) == 1) : (
                    RomInfo.hasBackgroundAlertOp() ? (PermissionUtils.getBackgroundAlertOpMode(getApplication()) == 0) : false);
            if (gotPermission != isPermissionRecorded(PERMISSION_KEY_BACKGROUND_ALERT)) {
                reportAuthChange(PERMISSION_KEY_BACKGROUND_ALERT, gotPermission, page);
            }
        }
        boolean gotPermission = isAccessibilityEnabled();
        if (gotPermission != isPermissionRecorded(PERMISSION_KEY_ACCESSIBILITY)) {
            reportAuthChange(PERMISSION_KEY_ACCESSIBILITY, gotPermission, page);
        }
    }

    public MutableLiveData<Pair<Integer, Integer>> getSummaryLive() {
        return summaryLive;
    }

    /**
     * Picks the ordered key list for the calling feature and returns the first key that is not
     * granted, paired with its label, as a single-item list. The list is empty when everything is
     * granted or the caller name is unknown.
     */
    public List<Pair<String, String>> getGuideItems(String from) {
        List<String> list = new ArrayList<>();
        boolean hasBgAlert = (RomInfo.hasBackgroundAlertState() || RomInfo.hasBackgroundAlertOp());
        switch (from) {
            case "scanner":
                list.add(PERMISSION_KEY_CAMERA);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    list.add(PERMISSION_KEY_STORAGE_MANAGER);
                } else {
                    list.add(PERMISSION_KEY_STORAGE);
                }
                if (hasBgAlert) {
                    list.add(PERMISSION_KEY_BACKGROUND_ALERT);
                }
                list.add(PERMISSION_KEY_ACCESSIBILITY);
                break;
            case "fingerprint":
            case "gesture_tap":
            case "assistant_panel":
            case "clipboard":
            case "pocket":
                if (hasBgAlert) {
                    list.add(PERMISSION_KEY_BACKGROUND_ALERT);
                }
                list.add(PERMISSION_KEY_ACCESSIBILITY);
                break;
            case "suggest":
                list.add(PERMISSION_KEY_ACCESSIBILITY);
                list.add(PERMISSION_KEY_AUDIO_RECORD);
                break;
            default:
        }
        for (String key : list) {
            // Reads the cached state, so a grant made since the last refreshStatuses or
            // updatePermissionState still looks missing here.
            if (!getPermissionState(key).isGranted()) {
                return ListUtils.listOf(new Pair[]{new Pair<>(key, getDescription(key))});
            }
        }
        return ListUtils.emptyList();
    }

    public MutableLiveData<Boolean> getEnabledLive() {
        return enabledLive;
    }
}
