/*
 * Lets the user pick a launch action and hands the choice back to the host activity. onAttach
 * reads "replace_key" and "function" from the host intent and gets the shared
 * DisplayShortcutViewModel. onCreate registers the login launcher. launchAction builds a result
 * bundle for the chosen action. It ignores the action being replaced and keys already in use.
 * Otherwise it either goes through a login screen for result or calls returnResult straight away.
 * returnResult saves the page source, may hand the bundle to the view model when the flow came
 * from the quick panel, and finishes the host with RESULT_OK. onStart and onStop share a stored
 * start time in the default preferences to report how long the page was shown.
 */
package scanner.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.preference.PreferenceManager;

import com.alibaba.android.arouter.facade.Postcard;
import com.velsatro.activity.BaseActivity;
import com.velsatro.model.ActionKey;
import com.velsatro.widget.ToastUtils;

import util.ListUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import router.Router;

import tracking.TrackablePage;

import pcg.talkbackplus.TalkbackplusApplication;

import scanner.viewmodel.DisplayShortcutViewModel;

import app.analytics.TrackerManager;

import router.RouteHelper;

public abstract class LaunchActionSelectBaseFragment extends Fragment implements TrackablePage {

    public final String TAG = "LaunchActionSelectBaseFragment";

    /**
     * When true, the login step is required even if the host intent has no "need_login" extra.
     */
    public boolean forceLogin;
    public String replaceKey;
    public DisplayShortcutViewModel viewModel;
    /**
     * Read from the "function" extra. Only the value 1 makes isKeyUsed check the view model's
     * display keys.
     */
    public int functionType;

    public Handler handler;
    public Activity activity;
    public String source = "launch_action_select";
    /**
     * Null until the first isKeyUsed call, which fills it; it is then kept for the fragment's
     * lifetime.
     */
    public List<String> usedKeys;
    public ActivityResultLauncher<Intent> resultLauncher;

    public Map<String, Object> trackExtras = new ArrayMap<>();

    /**
     * Returning false lets launchAction go on with the action that is currently being replaced
     * instead of ignoring it.
     */
    public boolean isReplaceSkippable() {
        return true;
    }

    public boolean isUsedSkippable() {
        return true;
    }

    /**
     * Callers must have gone through onAttach and onCreate first, because this method uses
     * viewModel and resultLauncher. A missing host intent is treated as an empty one, so
     * "need_login" defaults to false and "page" to null.
     */
    public void launchAction(int type, String actionId, String name, int pos) {
        if (getHostActivity() == null) {
            return;
        }
        Intent intent = getHostActivity().getIntent();
        if (intent == null) {
            intent = new Intent();
        }

        boolean needLogin = forceLogin || intent.getBooleanExtra("need_login", false);
        String page = intent.getStringExtra("page");
        // The same key is used for the replace and in-use checks and is sent as "key" in the
        // result bundle.
        String key = ActionKey.join(type, actionId, null);

        // Picking the action being replaced, or one already in use, does nothing at all, and no
        // click is tracked.
        if (!TextUtils.isEmpty(replaceKey) && replaceKey.equals(key) && isReplaceSkippable()) {
            return;
        } else if (!TextUtils.isEmpty(key) && isKeyUsed(key) && isUsedSkippable()) {
            return;
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("key", key);
            bundle.putString("name", name);
            bundle.putString("replace_key", replaceKey);
            bundle.putString("page", page);
            bundle.putInt("launch_action_type", type);
            bundle.putString("launch_action_id", actionId);

            // Without an account, ask the user to log in first; the selection is returned after login
            if (!viewModel.hasAccount() && needLogin) {
                // The login route is started through resultLauncher rather than navigated
                // directly, so onLoginResult gets the "data" bundle back and can finish the
                // selection.
                Postcard postcard = Router.getInstance()
                        .build("/user/login")
                        .withString("title", "登录以记录您的选择")
                        .withString("from_page", getTrackerPageName())
                        .withString("source", source)
                        .withBoolean("for_result", true)
                        .withBundle("data", bundle);
                RouteHelper.complete(postcard);

                Intent loginIntent = new Intent(getHostActivity(), postcard.getDestination());
                loginIntent.putExtras(postcard.getExtras());

                resultLauncher.launch(loginIntent);
            } else {
                returnResult(bundle);
            }

            Map<String, Object> extras = new HashMap<>();
            // The tracked position is 1-based; a tap on position 0 is reported as 1. It is tracked
            // on both the login path and the direct path.
            extras.put("pos", pos + 1);
            TrackerManager.trackUiEvent("ScanTracker", "1006", getTrackerPageName(), "click", name, extras);
        }
    }

    @Override
    public String getTrackerPageName() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Handler getHandler() {
        return handler;
    }

    public Activity getHostActivity() {
        return activity;
    }

    public String getReplaceKey() {
        return replaceKey;
    }

    public boolean isKeyUsed(String key) {
        if (usedKeys == null) {
            // The list is loaded once, so display keys added to the view model later are not seen
            // by this check.
            usedKeys = functionType == 1 ? viewModel.getDisplayKeys() : ListUtils.emptyList();
        }
        return usedKeys.contains(key);
    }

    /**
     * Saves the page source, delivers the selection when the flow started from the quick panel,
     * and then always finishes the host with RESULT_OK and the bundle as extras. The
     * "login_result" check reads the bundle, not the host intent.
     */
    public void returnResult(Bundle bundle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("page_source", source);
        edit.apply();

        // Unlike launchAction, this reads the activity field directly, so it needs the fragment to
        // be attached to an Activity.
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra("from_quick_panel", false)) {
            // "login_result" is only set by onLoginResult. After a login, if the display code is
            // already initialized, only a toast is shown and the bundle is not delivered.
            // Otherwise setup is completed first and then the bundle is delivered.
            boolean loginResult = bundle.getBoolean("login_result", false);
            if (loginResult) {
                if (viewModel.isDisplayCodeInitialized()) {
                    ToastUtils.showText(activity, "已同步原有配置");
                } else {
                    viewModel.completeSetup();
                    deliverBundle(bundle);
                }
            } else {
                deliverBundle(bundle);
            }
            // The main component is woken only when its API is present and the host was not
            // started with "is_activity_context" set to true.
            if (TalkbackplusApplication.getMainComponentApi() != null && !intent.getBooleanExtra("is_activity_context", false)) {
                Bundle args = new Bundle();
                args.putString("awake_by", "manage");
                TalkbackplusApplication.getMainComponentApi().awake(args);
            }
        }

        Intent data = new Intent();
        // The host's result carries the same bundle, including "login_result" when the selection
        // came back from login.
        data.putExtras(bundle);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    /**
     * Wraps the bundle in a new Intent because handleAddIntent takes its input as intent extras.
     * The second argument is passed as null.
     */
    public final void deliverBundle(Bundle bundle) {
        Intent fakeIntent = new Intent();
        fakeIntent.putExtras(bundle);
        viewModel.handleAddIntent(getHostActivity(), null, fakeIntent);
    }

    public void showLoading() {
        if (getHostActivity() instanceof BaseActivity) {
            ((BaseActivity) getHostActivity()).showLoading();
        }
    }

    public void hideLoading() {
        if (getHostActivity() instanceof BaseActivity) {
            ((BaseActivity) getHostActivity()).hideLoading();
        }
    }

    public void openFeedback() {
        TrackerManager.trackUiEvent("ScanTracker", "1006", getTrackerPageName(),
                "click", "feedback", trackExtras);
        Router.getInstance().build("/helper/report").navigation(getActivity());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }

        if (context instanceof ViewModelStoreOwner) {
            this.viewModel = new ViewModelProvider((ViewModelStoreOwner) context)
                    .get(DisplayShortcutViewModel.class);
        }

        // Runs after the two checks above, so the attaching context is expected to be an Activity
        // for the host intent to be read.
        Intent intent = activity.getIntent();
        if (intent != null) {
            replaceKey = intent.getStringExtra("replace_key");
            functionType = intent.getIntExtra("function", 0);
            if (!TextUtils.isEmpty(replaceKey)) {
                // The replace key is put through parse and serialize before it is compared by
                // equals with keys built by ActionKey.join.
                replaceKey = ActionKey.serialize(ActionKey.parse(replaceKey));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the fragment starts, which is why this
        // is done in onCreate rather than when login is needed.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onLoginResult);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Results that are not OK are ignored, and so are results without data or extras. The flag
     * lets returnResult tell that the bundle came back from login.
     */
    public final void onLoginResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() == null) {
                return;
            }
            Bundle bundle = result.getData().getExtras();
            if (bundle == null) {
                return;
            }
            bundle.putBoolean("login_result", true);
            returnResult(bundle);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        // Stores the start time that onStop reads to compute the visible duration.
        edit.putLong("appselect_start_time", Calendar.getInstance().getTimeInMillis());
        edit.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        SharedPreferences.Editor edit = prefs.edit();
        long startTime = prefs.getLong("appselect_start_time", 0);
        long endTime = Calendar.getInstance().getTimeInMillis();
        // Duration is in seconds. For example, a start of 10000 ms and an end of 12500 ms gives
        // 2.5. If no start time was stored, the start defaults to 0.
        Double duration = ((double) endTime - startTime) / 1000.0;
        Map<String, Object> extra = new HashMap<>();
        extra.put("start_time", startTime);
        extra.put("end_time", endTime);
        TrackerManager.trackUiEvent("ScanTracker", "1000", getTrackerPageName(),
                "duration", duration.toString(), extra);
        edit.putString("page_source", getTrackerPageName());
        // Clearing the start time means each start/stop pair is measured on its own.
        edit.remove("appselect_start_time");
        edit.apply();
    }
}
