/*
 * Links one enrolled fingerprint to the app and chooses the action that fingerprint launches. On
 * each start, refreshState reads the enrolled fingerprints, updates the status views and begins an
 * authentication. A successful match has its id read by reflection through a vendor extension
 * class. If that id differs from the one FingerprintSettingObserver reports, it is broadcast to
 * the system settings package. The observer calls onSecureSettingChanged when the related secure
 * settings change, and that refreshes the view. The launch action is picked on the router's
 * launch-manage page, saved in onActivityResult, and shown by refreshBinding.
 */
package scanner.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.resources.ResourceIds;
import app.resources.StringRes;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.bumptech.glide.Glide;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.model.ActionKey;
import com.velsatro.widget.ToastUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.analytics.TrackerManager;
import app.service.GestureConfigService;
import app.util.ImageLoader;
import app.util.LocalConfigManager;
import app.accessibility3.TextResult;

import router.Router;

import pcg.talkbackplus.FingerprintSettingObserver;

import scanner.viewmodel.DisplayShortcutViewModel;

import util.ListUtils;

import tap.BaseSensorDetector;

@Route(path = "/setting/fingerprint")
public class FingerprintSettingActivity extends AppCompatActivity {

    public final String TAG = "FingerprintSettingActivity";

    public DisplayShortcutViewModel shortcutViewModel;
    public FingerprintManager fingerprintManager;
    public GestureConfigService settingStore;
    public FingerprintSettingObserver settingObserver;
    /**
     * A non-null, uncancelled signal means an authentication request is in progress.
     * startAuthentication uses this to avoid starting a second request, and onStop and
     * showAuthErrorMessage cancel it.
     */
    public CancellationSignal cancelSignal;
    public Handler mainHandler;

    public View container;
    public View enrollButton;
    public TextView nextButton;
    public TextView entryText;
    public TextView bindingText;
    public ImageView iconView;
    public ImageView shortcutIcon;
    public TextView hintText;
    /**
     * Sensor area reported by FingerprintSettingObserver. It may be null, and then alignLayout
     * does nothing.
     */
    public Rect contentRect;

    public TextResult boundFingerprint;
    public final String ENROLL_ACTION = "android.fingerprint.VELSATRO_FINGERPRINT_ENROLL";
    /**
     * Sent with the launch-manage navigation and checked in onActivityResult, so other results are
     * ignored.
     */
    public int requestCode = 1;

    public FingerprintManager.AuthenticationCallback authCallback
            = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // error为fp错误或者用户取消识别时回调
            if (bindingText != null && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                bindingText.setText(errString);
            }
            // Both temporary and permanent lockout also switch the icon to the lockout image. The
            // cancellation error is not shown as text because it results from this activity's own
            // cancel calls.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT || errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT) {
                showAuthErrorMessage(errMsgId, errString);
            }
        }

        // A fingerprint that does not match leads to promptEnroll, which shows the enroll-new text
        // and opens system settings after 500 ms.
        @Override
        public void onAuthenticationFailed() {
            // 识别错误指纹时回调
            promptEnroll();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            if (bindingText != null) {
                bindingText.setText(helpString);
            }
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The request is over once it succeeds. Clearing the signal lets a later
            // startAuthentication begin a new one.
            cancelSignal = null;
            // extractFingerprint returns null when the reflective id read fails, and that case
            // falls through to promptEnroll.
            TextResult target3 = extractFingerprint(result);
            if (target3 != null) {
                boundFingerprint = target3;
                // getSensorState returns the enrolled count. With exactly one fingerprint
                // enrolled, the user is asked to add another and system settings open after 500
                // ms, with no broadcast. With two or more, the matched id is broadcast instead.
                if (getSensorState() == 1) {
                    if (bindingText != null) {
                        TrackerManager.trackUiEvent("ScanTracker", "1036", "set_fingerprint", "click",
                                "need_new", new HashMap<>());
                        bindingText.setText(getString(ResourceIds.fingerprint_need_new));
                    }
                    mainHandler.postDelayed(this::openSettingsCallback, 500);
                } else {
                    broadcastEnrollId(target3.getCode());
                    // After the broadcast, refreshState(true) runs 200 ms later to re-read the
                    // list and start a new authentication.
                    mainHandler.postDelayed(this::refreshStateCallback, 200);
                }
            } else {
                promptEnroll();
            }
        }

        private void openSettingsCallback() {
            openSystemSettings();
        }

        private void refreshStateCallback() {
            // The delayed callback can fire after the activity is gone, so it returns early rather
            // than touching destroyed views.
            if (isDestroyed()) {
                return;
            }
            refreshState(true);
        }
    };


    /**
     * Runs after layout, through iconView.post, so getGlobalVisibleRect reports the icon's real
     * position on screen. For example, if contentRect.top is 1800 and the icon's top is 1500, the
     * container gets a top margin of 300. The icon is also resized to the rect's width and height.
     * Both casts require LinearLayout parents.
     */
    private void alignIconToContent() {
        Rect iconRect = new Rect();
        iconView.getGlobalVisibleRect(iconRect);
        int offset = contentRect.top - iconRect.top;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
        layoutParams.topMargin = offset;
        container.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        layoutParams2.width = contentRect.width();
        layoutParams2.height = contentRect.height();
        iconView.setLayoutParams(layoutParams2);
    }

    public final void alignLayout() {
        if (contentRect != null) {
            iconView.post(this::alignIconToContent);
        }
    }

    public final void bindClickListeners() {
        enrollButton.setOnClickListener(this::onSkipClick);
        nextButton.setOnClickListener(this::onNextClick);
        entryText.setOnClickListener(this::onEntryClick);
        settingObserver.setListener(this::onSecureSettingChanged);
    }


    /**
     * When the observer's stored id already equals the matched id, nothing is sent. Otherwise the
     * new id goes under "fingerId" in a broadcast restricted to the settings package.
     */
    public final void broadcastEnrollId(int action) {
        int oldCode = FingerprintSettingObserver.getFingerprintId(this);
        new StringBuilder().append("旧指纹id:").append(oldCode);
        new StringBuilder().append("新指纹id:").append(action);
        if (oldCode == action) {
            return;
        }

        Intent tmp = new Intent(ENROLL_ACTION);
        tmp.setPackage("com.android.settings");
        tmp.putExtra("fingerId", action);
        new StringBuilder().append("发送广播:").append(tmp.toUri(0));
        sendBroadcast(tmp);
    }

    /**
     * Prefers the dedicated fingerprint config. If that is absent, it falls back to the generic
     * "preference_fingerprint_open" config and copies it across, so later reads find it directly.
     * A null result is passed on, and both helpers then treat it as an empty ActionKey.
     */
    public final void refreshBinding() {
        ActionKey actionKey = settingStore.getFingerprintConfig();
        if (actionKey == null) {
            actionKey = settingStore.getConfig("preference_fingerprint_open");
            if (actionKey != null) {
                settingStore.setFingerprintConfig(actionKey);
            }
        }
        entryText.setText(describeBinding(actionKey));
        loadBindingIcon(actionKey, shortcutIcon);
    }

    /**
     * Does a linear search by code and returns the first entry whose code equals the id from
     * FingerprintSettingObserver. It returns null for a null list or when nothing matches.
     */
    public final TextResult findBoundFingerprint(List<TextResult> list) {
        int code = FingerprintSettingObserver.getFingerprintId(this);
        new StringBuilder().append("读取绑定指纹id:").append(code);
        if (list == null) {
            return null;
        } else {
            Iterator<TextResult> iterator = list.iterator();
            while (iterator.hasNext()) {
                TextResult item = iterator.next();
                new StringBuilder().append("指纹列表指纹 id: ").append(item.getCode()).append(" , name: ")
                        .append(item.getText());
                if (item.getCode() == code) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Returns 0 when the device has no fingerprint service, otherwise the enrolled count from
     * FingerprintSettingObserver.
     */
    public final int getSensorState() {
        if (fingerprintManager == null) {
            return 0;
        } else {
            return FingerprintSettingObserver.getEnrolledCount(fingerprintManager);
        }
    }

    /**
     * Returns an empty list, not null, when there is no fingerprint service.
     */
    public final List<TextResult> listFingerprints() {
        if (fingerprintManager == null) {
            return ListUtils.emptyList();
        } else {
            return FingerprintSettingObserver.getEnrolledFingerprints(this, fingerprintManager);
        }
    }

    /**
     * getFingerprint is looked up by reflection on AuthenticationResult. Any reflective failure is
     * caught and yields null: a missing method or class, a missing constructor, or a bad cast.
     * getConstructor needs a public constructor whose parameter type is exactly the runtime class
     * of the fingerprint object.
     */
    public TextResult extractFingerprint(FingerprintManager.AuthenticationResult authenticationResult) {
        TextResult target = null;
        try {
            Method method0 = FingerprintManager.AuthenticationResult.class.getDeclaredMethod("getFingerprint");
            Object fingerprint0 = method0.invoke(authenticationResult);
            if (fingerprint0 != null) {
                Class fingerprintIml = fingerprint0.getClass();
                new StringBuilder().append("指纹信息类：").append(fingerprintIml.getName());
                logClassMembers(fingerprintIml);
                Class superClazz = fingerprintIml.getSuperclass();
                if (superClazz != null) {
                    new StringBuilder().append("指纹信息父类:").append(superClazz.getName());
                    logClassMembers(fingerprintIml.getSuperclass());
                }
                // 通过华为扩展类读取指纹id
                Class fingerprintExClasss = Class.forName("com.huawei.android.hardware.fingerprint.FingerprintEx");
                Constructor fingerprintExConstructor = fingerprintExClasss.getConstructor(fingerprintIml);
                Object fingerprintExObj = fingerprintExConstructor.newInstance(fingerprint0);
                Method getIdMethod = fingerprintExClasss.getDeclaredMethod("getFingerId");
                target = new TextResult();
                // The cast unboxes the invoke result, so getFingerId must return an Integer or the
                // catch turns the call into null.
                target.setCode((int) getIdMethod.invoke(fingerprintExObj));
            }
        } catch (Exception e) {
            target = null;
        }
        return target;
    }


    /**
     * A null key is replaced by a new ActionKey. Type 0 maps action ids 1 and 0 to fixed strings.
     * Type 1 looks up the menu shortcut and uses its display text. Any other type, an unknown id,
     * or a lookup failure gives an empty string.
     */
    public final String describeBinding(ActionKey key) {
        if (key == null) {
            key = new ActionKey();
        }
        String description = "";
        if (key.getActionType() == 0) {
            if (key.matchesActionId(1l)) {
                description = getString(ResourceIds.default_action_one);
            } else if (key.matchesActionId(0l)) {
                description = getString(ResourceIds.default_action_zero);
            }
        } else if (key.getActionType() == 1) {
            try {
                MenuShortcut shortcut = shortcutViewModel.getMenuShortcut(key.getLongActionId());
                description = shortcutViewModel.toMenuDisplayCode(shortcut).getDisplayText();
            } catch (Exception e) {
            }
        }
        return description;
    }

    public boolean shouldShowTapGuide() {
        return BaseSensorDetector.isAvailable(this);
    }


    /**
     * Uses the same type and id branching as describeBinding. When the lookup fails or nothing
     * matches, the image view keeps whatever it showed before. A shortcut with an empty icon
     * string falls back to a resource chosen by its category.
     */
    public final void loadBindingIcon(ActionKey actionKey, ImageView iconView) {
        if (actionKey == null) {
            actionKey = new ActionKey();
        }
        if (actionKey.getActionType() == 0) {
            if (actionKey.matchesActionId(1l)) {
                Glide.with(this).load(IdRes2.ic_default_action_one).into(iconView);
            } else if (actionKey.matchesActionId(0l)) {
                Glide.with(this).load(IdRes2.ic_default_action_zero).into(iconView);
            }
        } else if (actionKey.getActionType() == 1) {
            try {
                MenuShortcut shortcut = shortcutViewModel.getMenuShortcut(actionKey.getLongActionId());
                String icon = shortcut.icon;
                if (TextUtils.isEmpty(icon)) {
                    int resId = shortcutViewModel.iconResFor(shortcut.category);
                    ImageLoader.getInstance().loadResourceIfValid(resId, iconView);
                } else {
                    ImageLoader.getInstance().loadUrlTransformed(icon, iconView);
                }
            } catch (Exception e) {
            }

        }
    }


    /**
     * Walks the declared methods and fields of the given class. Reflection errors are caught here
     * so they cannot interrupt extractFingerprint.
     */
    public final void logClassMembers(Class<?> clazz) {
        try {
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                new StringBuilder().append("---declared method: ").append(method.getName());
            }
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                new StringBuilder().append("---declared field: ").append(field.getName());
            }

            methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                new StringBuilder().append("---method: ").append(method.getName());
            }
            fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                new StringBuilder().append("---field: ").append(field.getName());
            }
        } catch (Exception e) {
        }
    }

    private void onEntryClick(View view) {
        // Passes requestCode so the picked action returns to onActivityResult. The "page" key
        // names the fingerprint preference.
        Router.getInstance().build("/setting/launch_manage")
                .withString("title", "指纹解锁默认打开")
                .withString("page", "preference_fingerprint_open")
                .withInt("function", 2)
                .withBoolean("need_login", false)
                .navigation(this, requestCode);
    }

    /**
     * Next and Skip end the flow the same way; only the tracked label differs.
     */
    private void onNextClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1038", "set_fingerprint", "click",
                "next", new HashMap<>());
        finishEnrollFlow();
    }

    private void onSkipClick(View view) {
        TrackerManager.trackUiEvent("ScanTracker", "1038", "set_fingerprint", "click",
                "skip", new HashMap<>());
        finishEnrollFlow();
    }

    /**
     * These handlers are attached to the container only when no fingerprint is enrolled, see
     * refreshState. The long-click version returns true to consume the event.
     */
    private void onEnrollClick(View view) {
        openSystemSettings();
    }

    private boolean onEnrollLongClick(View view) {
        openSystemSettings();
        return true;
    }

    /**
     * Opens the settings fingerprint screen by explicit component with a start-mode extra. If that
     * activity does not exist, the exception is swallowed and nothing opens.
     */
    public final void openSystemSettings() {
        try {
            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.fingerprint.FingerprintSettingsActivity");
            Intent intent = new Intent();
            intent.setComponent(componentName);
            intent.putExtra("fp_settings_start_mode_key", 1001);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Clears need_fingerprint_setting first. If BaseSensorDetector reports a sensor, the tap guide
     * opens in introduce mode. Otherwise need_train is also cleared and the main tab opens. This
     * activity finishes either way.
     */
    public void finishEnrollFlow() {
        //next and skip
        LocalConfigManager.putBoolean2("need_fingerprint_setting", false);
        if (shouldShowTapGuide()) {
            Router.getInstance().build("/setting/tapGuide")
                    .withBoolean("introduce", true)
                    .navigation(this);
        } else {
            LocalConfigManager.putBoolean2("need_train", false);
            Router.getInstance().build("/main/tab")
                    .withInt("destination", ResourceIds.tab_destination)
                    .navigation(this);
        }
        finish();
    }

    /**
     * A null key would throw here. A change to the fingerprint id refreshes the view without
     * starting a new authentication. A response value of 2 shows a failure toast and refreshes,
     * and any other response is ignored.
     */
    private void onSecureSettingChanged(String key) {
        new StringBuilder().append("检测到secure表变化：").append(key);

        if (key.equals("velsatro_fingerprint_id")) {
            //绑定新指纹之后
            refreshState(false);
        } else if (key.equals("velsatro_fingerprint_response")) {
            int response = FingerprintSettingObserver.getFingerprintResponse(this);
            if (response == 2) {
                ToastUtils.showText(this, "指纹绑定失败");
                refreshState(false);
            }
        }
    }

    /**
     * Unlike the callbacks, this reads bindingText without a null check, so it relies on onCreate
     * having assigned it.
     */
    public final void promptEnroll() {
        TrackerManager.trackUiEvent("ScanTracker", "1036", "set_fingerprint", "click",
                "new", new HashMap<>());
        bindingText.setText(getString(ResourceIds.fingerprint_enroll_new));
        mainHandler.postDelayed(this::openSettingsDelayed, 500);
    }

    private void openSettingsDelayed() {
        openSystemSettings();
    }

    /**
     * Acts only when the views are assigned. It stops the running request, shows the lockout icon
     * and hides the hint.
     */
    public final void showAuthErrorMessage(int errMsgId, CharSequence errString) {
        // 指纹错误次数超过限制
        if (bindingText != null) {
            if (cancelSignal != null) {
                cancelSignal.cancel();
            }

            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(IdRes2.ic_fingerprint_lockout);
            hintText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when there is no manager, no hardware, or a request still running. It passes no
     * crypto object, flags 0 and no handler.
     */
    public final void startAuthentication() {
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            if (cancelSignal != null && !cancelSignal.isCanceled()) {
                return;
            }
            cancelSignal = new CancellationSignal();
            fingerprintManager.authenticate(
                    null,
                    cancelSignal,
                    0,
                    authCallback,
                    null
            );
        }
    }

    /**
     * Handles three cases: fingerprints enrolled and the bound one found, fingerprints enrolled
     * but the bound one missing, and none enrolled. needAuth is true from onStart and after a
     * broadcast, and false from observer changes. Without hardware nothing changes.
     */
    public void refreshState(boolean needAuth) {
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            List<TextResult> fingerprints = listFingerprints();
            TextResult target3 = findBoundFingerprint(fingerprints);
            if (fingerprints != null && fingerprints.size() > 0) {
                // With fingerprints enrolled, the container stops opening system settings on tap.
                container.setOnClickListener(null);
                container.setOnLongClickListener(null);
                iconView.setVisibility(View.INVISIBLE);
                if (target3 != null) {
                    TrackerManager.trackUiEvent("ScanTracker", "1036", "set_fingerprint", "click",
                            "match", new HashMap<>());
                    hintText.setText(getString(ResourceIds.fingerprint_matched));
                    hintText.setVisibility(View.VISIBLE);
                    bindingText.setText(getString(ResourceIds.fingerprint_bound_name, target3.getText()));
                    nextButton.setVisibility(View.VISIBLE);
                    enrollButton.setVisibility(View.INVISIBLE);
                } else {
                    //绑定指纹已删除
                    hintText.setText(getString(ResourceIds.fingerprint_not_bound));
                    hintText.setVisibility(View.VISIBLE);
                    bindingText.setText("");
                    nextButton.setVisibility(View.GONE);
                    enrollButton.setVisibility(View.VISIBLE);
                }
                if (needAuth) {
                    startAuthentication();
                }
            } else {
                //未录入
                container.setOnClickListener(this::onEnrollClick);
                container.setOnLongClickListener(this::onEnrollLongClick);
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(IdRes2.ic_fingerprint_enroll);
            }
        }
    }

    /**
     * Ignores other request codes, non-OK results and missing data. The returned type defaults to
     * 0 when it is absent. After saving, the entry text and icon are redrawn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != this.requestCode) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        int actionType = data.getIntExtra("launch_action_type", 0);
        String actionId = data.getStringExtra("launch_action_id");
        ActionKey actionKey = new ActionKey()
                .setActionType(actionType)
                .setActionId(actionId);

        settingStore.setFingerprintConfig(actionKey);
        refreshBinding();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StringRes.activity_fingerprint_setting);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        entryText = findViewById(ResourceIds.launch_action_text);
        bindingText = findViewById(ResourceIds.fingerprint_status);
        iconView = findViewById(ResourceIds.fingerprint_icon);
        hintText = findViewById(ResourceIds.fingerprint_hint);
        container = findViewById(ResourceIds.fingerprint_container);
        enrollButton = findViewById(ResourceIds.skip_button);
        nextButton = findViewById(ResourceIds.next_button);
        shortcutIcon = findViewById(ResourceIds.launch_action_icon);

        // GestureConfigService gets the application context rather than the activity.
        settingStore = new GestureConfigService(getApplicationContext());
        shortcutViewModel = new ViewModelProvider(this).get(DisplayShortcutViewModel.class);
        fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
        mainHandler = new Handler(Looper.getMainLooper());
        settingObserver = new FingerprintSettingObserver(this, mainHandler);
        // Added as a lifecycle observer, so it receives this activity's lifecycle events.
        getLifecycle().addObserver(settingObserver);

        contentRect = FingerprintSettingObserver.getFingerprintRect(this);
        alignLayout();

        // Needs the views and settingObserver assigned above, so it runs after them.
        bindClickListeners();
        refreshBinding();

    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from system settings after enrolling, so the
        // list and authentication are refreshed.
        refreshState(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops a running request when the screen is no longer visible. The resulting cancellation
        // error is ignored by authCallback.
        if (cancelSignal != null && !cancelSignal.isCanceled()) {
            cancelSignal.cancel();
        }
    }


}
