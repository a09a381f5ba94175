package scanner;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.google.gson.Gson;
import com.velsatro.activity.WebViewActivity;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.RobotProfile;
import com.velsatro.rpa.model.Shortcut;

import java.io.File;

import app.util.ActionChecker;
import app.util.DeviceUtils;
import app.util.EventReporter;
import app.util.LocalConfigManager;
import app.util.PermissionUtils;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.guide.TapGuideActivity;
import pcg.talkbackplus.setting.PermissionActivity;
import pcg.talkbackplus.setting.TabHostActivity;
import pcg.talkbackplus.skill.ChatRobotSkill;
import pcg.talkbackplus.skill.CustomShortcutSkill;

import app.skill.SkillCallback;

import scanner.ui.FingerprintSettingActivity;
import scanner.ui.ScannerMainActivity;

import app.entry.Entry;

import app.service.AccountManager;
import app.service.ShortcutManager2;
import app.service.ShortcutManager3;
import app.service.RobotRepository;

/**
 * Routes launcher, shortcut and deep-link intents to the matching screen.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Main-thread handler created in onCreate before routeIntent runs, so skill callbacks that
     * post to it (see runChatRobot) always find it set.
     */
    public Handler mainHandler;
    /**
     * Created lazily in routeIntent, and only when a display_code link is handled.
     */
    public ShortcutManager2 menuShortcuts;
    /**
     * Created lazily by runCustomShortcut and handed to the skill as its shortcut storage.
     */
    public ShortcutManager3 customShortcuts;

    /**
     * Runs a user-defined shortcut, but only for the uid it was created under; a mismatch sends
     * the user to the tab host with a toast instead. Either of the two skill callbacks also falls
     * back to the tab host, each with its own toast, so the skill's callback leaves the app on its
     * main screen.
     */
    public void runCustomShortcut(long id, String uid) {
        if (customShortcuts == null) {
            customShortcuts = new ShortcutManager3(getApplicationContext());
        }
        // isCurrentUser folds null into the empty string, so a shortcut carrying no uid matches
        // only when no account uid is available.
        if (!isCurrentUser(uid)) {
            startTabHost(null);
            Toast.makeText(this, "当前用户与快捷键所属用户不符", Toast.LENGTH_LONG).show();
            return;
        }
        CustomShortcut shortcut = customShortcuts.getCustomShortcut(id);
        // The skill is built without an Entry; storage, shortcut, id and alias must all be set
        // before perform is called.
        CustomShortcutSkill customShortcutSkill = new CustomShortcutSkill((Entry) null);
        customShortcutSkill.setShortcutStorage(customShortcuts);
        customShortcutSkill.setShortcut(shortcut);
        customShortcutSkill.setShortcutId(id);
        customShortcutSkill.setServiceName(shortcut.alias);
        customShortcutSkill.perform(this, new SkillCallback() {
            @Override
            public void onFinish() {
                startTabHost(null);
                Toast.makeText(LauncherActivity.this, "需要开启无障碍权限", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSpeechResult(String s) {
                startTabHost(null);
                Toast.makeText(LauncherActivity.this, "快捷键已失效", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dispatches launcher shortcuts by id; a null id or an unknown id does nothing, and
     * routeIntent finishes the activity either way.
     */
    public void handleShortcut(String shortcutId, Bundle bundle) {
        if (shortcutId == null) {
            return;
        }
        switch (shortcutId) {
            case "quick_panel": {
                // The quick panel can only open through a running assistant service; otherwise the
                // tab host is shown instead.
                if (TalkbackplusApplication.getAssistantService() != null && TalkbackplusApplication.getAssistantService().getState() == AssistantService.STATE_RUNNING) {
                    Bundle panelBundle = new Bundle();
                    panelBundle.putString("awake_by", "shortcut");
                    TalkbackplusApplication.getAssistantService().openQuickPanel(panelBundle);
                } else {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, TabHostActivity.class),
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "directive_voice_input": {
                // directive_voice_input maps to input type 1, the only type for which
                // startVoiceInput checks the record-audio permission.
                startVoiceInput(1);
                break;
            }
            case "directive_text_input": {
                startVoiceInput(2);
                break;
            }
            case "chat_robot": {
                // Without extras there is no robot to open, so nothing starts. Missing keys
                // default to id 0, type 0 and an empty uid.
                if (bundle == null) {
                    break;
                }
                long id = bundle.getLong("robot_id", 0L);
                int type = bundle.getInt("robot_type", 0);
                String uid = bundle.getString("uid", "");
                runChatRobot(id, type, uid);
                break;
            }
        }
    }

    /**
     * Compares uids with null folded to the empty string, so null and "" count as equal: a null
     * uid matches when AccountManager.getUid() returns either null or "".
     */
    public final boolean isCurrentUser(String uid_) {
        String uid = uid_ == null ? "" : uid_;
        String currentUid = AccountManager.getUid();
        currentUid = currentUid == null? "": currentUid;
        return TextUtils.equals(uid, currentUid);
    }

    /**
     * Reads false when the flag was never stored, so a first launch is sent to IntroduceActivity.
     */
    public final boolean isIntroduceFinished() {
        return LocalConfigManager.getBoolean2("introduce_finish", false);
    }

    /**
     * Only two page names are recognised; any other value opens nothing, and routeIntent still
     * finishes.
     */
    public void openWebPage(String page) {
        switch (page) {
            case "user_agreements":
                WebViewActivity.sendUserAgreementsIntent(this);
                break;
            case "privacy_policy":
                WebViewActivity.sendPrivacyPolicyIntent(this);
                break;
        }
    }

    /**
     * Opens the tab host with the caller's extras plus a destination extra; the extra is put after
     * the bundle, so it overrides any destination key the bundle carries.
     */
    public final void startTabHostDestination(Bundle bundle) {
        Intent intent = new Intent(this, TabHostActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("destination", ResourceIds.tabDestination);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch ends in finish(), so the activity never stays on screen. Exceptions thrown here
     * reach onCreate, which logs them and finishes.
     */
    public final void routeIntent() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null && "hsdp".equals(uri.getScheme()) &&
                "navigate".equals(uri.getHost())) {
            String page = uri.getQueryParameter("page");
            if (page != null) {
                openWebPage(page);
                finish();
                return;
            }
        }
        // Until introduce_finish is stored as true, every later route, shortcuts included, is
        // replaced by the introduction.
        if (!isIntroduceFinished()) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, IntroduceActivity.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // Shortcut actions are accepted only without a data URI and are handled before the
        // fingerprint and training gates, so those screens never intercept a shortcut.
        if (uri == null && "com.velsatro.scanner.ACTION_SHORTCUT".equals(intent.getAction())) {
            String shortcutId = intent.getStringExtra("shortcut_id");
            Bundle bundle = intent.getExtras();
            handleShortcut(shortcutId, bundle);
            finish();
            return;
        }
        if (uri == null && "com.velsatro.scanner.ACTION_CUSTOM_SHORTCUT".equals(intent.getAction())) {
            // A missing id arrives as -1 and is passed on unchanged.
            long fid = intent.getLongExtra("shortcut_id", -1);
            String uid = intent.getStringExtra("uid");
            runCustomShortcut(fid, uid);
            finish();
            return;
        }
        // The flag defaults to true on devices with fingerprint support, so the setting screen
        // keeps appearing until need_fingerprint_setting is stored as false.
        if (needsFingerprintSetting()) {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, FingerprintSettingActivity.class),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        if (needsTrainGuide()) {
            Intent guideIntent = new Intent(this, TapGuideActivity.class);
            guideIntent.putExtra("introduce", true);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, guideIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            finish();
            return;
        }
        // Remaining navigate links are resolved with qrcode taking precedence over display_code,
        // and display_code over uri; a link carrying none of them starts nothing before finishing.
        if (uri != null && "hsdp".equals(uri.getScheme()) &&
                "navigate".equals(uri.getHost())) {
            String qrcode = uri.getQueryParameter("qrcode");
            String packageName = uri.getQueryParameter("package_name");
            String needDecodeuri = uri.getQueryParameter("need_decode_uri");
            // getQueryParameter already decodes once; a non-zero need_decode_uri applies a second
            // Uri.decode for doubly encoded targets. Example: uri=a%253Db is read as a%3Db and
            // becomes a=b when need_decode_uri=1.
            int need_decode_uri = ActionChecker.toInt(needDecodeuri);
            String uriParam = uri.getQueryParameter("uri");
            if (need_decode_uri != 0) {
                uriParam = Uri.decode(uriParam);
            }
            String displayCode = uri.getQueryParameter("display_code");
            String page = uri.getQueryParameter("page");
            if (!TextUtils.isEmpty(qrcode)) {
                // decode qrcode and start scanner Main Activity
                Intent scannerIntent = new Intent(this, ScannerMainActivity.class);
                // The qrcode value is decoded a second time here as well, unconditionally.
                scannerIntent.putExtra("qrcode", Uri.decode(qrcode));
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        scannerIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(displayCode)) {
                if (menuShortcuts == null) {
                    menuShortcuts = new ShortcutManager2(getApplicationContext());
                }
                // The menu shortcut runs only inside a running assistant service; otherwise the
                // link is dropped silently.
                if (TalkbackplusApplication.getAssistantService() != null && TalkbackplusApplication.getAssistantService().getState() == AssistantService.STATE_RUNNING) {
                    try {
                        // A non-numeric display_code throws NumberFormatException, which the empty
                        // catch swallows, as it does any other failure in this block.
                        MenuShortcut menuShortcut = menuShortcuts.getMenuShortcut(Integer.parseInt(displayCode));
                        Gson gson = new Gson();
                        Shortcut shortcut = Shortcut.createShortcut(menuShortcut);
                        // When getOwnerDir returns null, the shortcut keeps the work directory
                        // createShortcut gave it.
                        File ownerDir = ShortcutManager3.getOwnerDir(this, 1, menuShortcut.getServiceId());
                        if (ownerDir != null) {
                            shortcut.setWorkDirPath(ownerDir.getAbsolutePath());
                        }
                        // The shortcut is handed to the service as a Gson JSON string.
                        TalkbackplusApplication.getAssistantService().runShortcut(gson.toJson(shortcut), null, null);
                    } catch (Exception e) {}
                }
            } else if (!TextUtils.isEmpty(uriParam)) {
                try {
                    // A failure while opening the target is ignored; the activity still finishes
                    // below.
                    ActionChecker.openUri(this, uriParam, packageName);
                } catch (Exception e) {}
            }
        } else {
            // start default entry
            Intent tabHostIntent = new Intent(this, TabHostActivity.class);
            // Only this default route adds FLAG_ACTIVITY_NEW_TASK to its intent.
            tabHostIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    tabHostIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Devices without fingerprint support never get the setting screen, whatever the stored flag
     * says.
     */
    public final boolean needsFingerprintSetting() {
        if (!DeviceUtils.supportsFingerprint()) {
            return false;
        }
        return LocalConfigManager.getBoolean2("need_fingerprint_setting", true);
    }

    public final boolean needsTrainGuide() {
        // Defaults to false, so the tap guide appears only after need_train is stored as true.
        return LocalConfigManager.getBoolean2("need_train", false);
    }

    /**
     * Opens a chat robot. Type 2 robots also need a non-empty uid equal to the signed-in one,
     * while other types skip the user check. A missing robot, a rejected user and a speech-result
     * callback all end on the tab host with the same toast extras.
     */
    public final void runChatRobot(long id, int type, String uid) {
        RobotRepository robotRepository = new RobotRepository(this);
        RobotProfile robotProfile = robotRepository.getRobotInfo(id, type);
        if (type == 2 && (TextUtils.isEmpty(uid) || !uid.equals(AccountManager.getUid()))) {
            robotProfile = null;
        }
        if (robotProfile != null) {
            ChatRobotSkill skill = ChatRobotSkill.fromRobot(robotProfile);
            skill.setRobotRepository(robotRepository);
            skill.perform(this, new SkillCallback() {

                @Override
                public void onSpeechResult(String s) {
                    // The navigation is posted to mainHandler so it runs on the main thread,
                    // whatever thread delivers the callback.
                    mainHandler.post(() -> showExpired());
                }

                private void showExpired() {
                    Bundle bundle = new Bundle();
                    bundle.putString("toast_message", "该助理已失效");
                    bundle.putBoolean("need_toast", true);
                    startTabHostDestination(bundle);
                }
            });
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("toast_message", "该助理已失效");
            bundle.putBoolean("need_toast", true);
            startTabHostDestination(bundle);
        }
    }

    /**
     * Null extras are allowed and simply skipped.
     */
    public final void startTabHost(Bundle bundle) {
        Intent intent = new Intent(this, TabHostActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * With the assistant service running, dispatches a desktop directive for the given input type;
     * otherwise it opens the tab host. For type 1 without record-audio permission the permission
     * screen is launched, yet the directive is still dispatched right after.
     */
    public final void startVoiceInput(int inputType) {
        if (TalkbackplusApplication.getAssistantService() != null && TalkbackplusApplication.getAssistantService().getState() == AssistantService.STATE_RUNNING) {
            if (inputType == 1 && !PermissionUtils.hasRecordAudioPermission(this)) {
                Intent permissionIntent = new Intent(this, PermissionActivity.class);
                permissionIntent.putExtra("handle_permission_key", "PERMISSION_KEY_AUDIO_RECORD");
                PendingIntent permissionPendingIntent = PendingIntent.getActivity(this, 0,
                        permissionIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    permissionPendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            EventReporter.reportCustomMessage("LauncherActivity", "desktop_open_voice", "", null);
            Bundle bundle = new Bundle();
            bundle.putInt("feedback_type", 2);
            bundle.putBoolean("open_voice_with_text_input", true);
            TalkbackplusApplication.getInstance().getDirectiveManager().dispatchDirective(this, "desktop", inputType, bundle);
        } else {
            // start default entry
            Intent tabHostIntent = new Intent(this, TabHostActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    tabHostIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.launcher);
        // album_tag is removed on every launch that finds it true; its value is not used further
        // here.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean albumTag = sharedPreferences.getBoolean("album_tag", false);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (albumTag) {
            editor.remove("album_tag");
            editor.apply();
        }
        // Must be created before routeIntent, because the robot callback posts to it.
        mainHandler = new Handler(Looper.getMainLooper());
        try {
            routeIntent();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
        // Passing 0 for both animations turns off the transition for this activity switch.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
