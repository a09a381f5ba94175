/*
 * Shows a debug settings screen for the context library and the UI analysis server. Two editable
 * paths show their current value in their titles and update the title when a new value is
 * accepted. Other entries reconnect the controller, show and copy the device id, and show the
 * loaded library version. The UI analyzer entry toggles the analysis channel, starting the
 * shortcut recorder before opening it. onResume recomputes that entry's title and summary from the
 * channel's actual state.
 */
package pcg.talkbackplus.skill.contextlib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import app.accessibility.NetworkUtils;
import app.accessibility.UiAnalyzer;
import app.resources.StyleRes;
import app.util.DeviceUtils;

import com.alibaba.android.arouter.facade.annotation.Route;

import contextloader.ContextLibLoader;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;

@Route(path = "/setting/context_lib_debug")
public class ContextLibDebugPreferenceActivity extends PreferenceActivity {
    public EditTextPreference debugPathPreference;
    public EditTextPreference socketPathPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The storage location and file name must be set before addPreferencesFromResource, so the
        // inflated preferences read and write this device-protected file rather than the default
        // one.
        getPreferenceManager().setStorageDeviceProtected();
        getPreferenceManager().setSharedPreferencesName("setting_context_lib");
        addPreferencesFromResource(StyleRes.contextLibPreferences);
        debugPathPreference = (EditTextPreference) findPreference("context_lib_path");
        // The title repeats the stored value. Before any value is saved, getText returns null and
        // the title ends in the text null.
        debugPathPreference.setTitle("Debug路径：" + debugPathPreference.getText());
        debugPathPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the new value be saved; the title is updated first so it
                // matches what will be stored.
                debugPathPreference.setTitle("Debug路径：" + (String) newValue);
                return true;
            }
        });
        socketPathPreference = (EditTextPreference) findPreference("intent_socket_path");
        socketPathPreference.setTitle("意图分析地址:" + socketPathPreference.getText());
        socketPathPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            socketPathPreference.setTitle("意图分析地址:" + (String) newValue);
            return true;
        });
        findPreference("context_lib_reload").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reconnects only when the component API exists; otherwise the click does nothing
                // but still counts as handled.
                if (TalkbackplusApplication.getAccComponentApi() != null) {
                    TalkbackplusApplication.getAccComponentApi().getController().connect();
                }
                return true;
            }
        });
        findPreference("context_lib_device_id").setSummary(DeviceUtils.getDeviceId());
        findPreference("context_lib_device_id").setOnPreferenceClickListener(preference -> {
            // Copies the same id shown in the summary as plain text, then confirms with a short
            // toast.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Label", DeviceUtils.getDeviceId());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(ContextLibDebugPreferenceActivity.this, "id已复制", Toast.LENGTH_SHORT).show();
            return true;
        });
        findPreference("context_lib_dex_version").setSummary(ContextLibLoader.version);

        findPreference("ui_analyzer_label").setOnPreferenceClickListener(preference -> {
            // With no analyzer instance, the entry shows an error state asking for the
            // accessibility service to be restarted, and nothing is started.
            if (UiAnalyzer.getInstance() != null) {
                if (UiAnalyzer.getInstance().isChannelActive()) {
                    UiAnalyzer.getInstance().stopChannel();
                    preference.setTitle("打开UI分析服务器");
                    preference.setSummary("当前状态：关闭");
                } else {
                    // Opening is asynchronous: the shortcut recorder is started first, and the
                    // channel is opened only in onUiAnalyzerStarted once that future completes.
                    AssistantService.getInstance().getShortcutRecorder().start(
                            getApplicationContext(),
                            null)
                        .thenApply(o -> onUiAnalyzerStarted(preference, o));

                }
            } else {
                preference.setTitle("打开UI分析服务器");
                preference.setSummary("当前状态：异常, 请重启无障碍服务");
            }
            return true;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to the screen, so the toggle entry shows whether the channel is
        // active; when it is open, the summary lists this device's address with port 9999.
        Preference label = findPreference("ui_analyzer_label");
        if (UiAnalyzer.getInstance() != null) {
            if (UiAnalyzer.getInstance().isChannelActive()) {
                label.setTitle("关闭UI分析服务器");
                label.setSummary("当前状态：打开, IP:"+ NetworkUtils.getIpAddress2(
                        getApplicationContext()) + ":9999");
            } else {
                label.setTitle("打开UI分析服务器");
                label.setSummary("当前状态：关闭");
            }
        } else {
            label.setTitle("打开UI分析服务器");
            label.setSummary("当前状态：异常, 请重启无障碍服务");
        }
    }

    /**
     * Runs after the recorder start finishes. The channel is opened only if an analyzer instance
     * exists. The title and summary set here are then rewritten by onResume from the channel's
     * actual state, so a channel that did not open is shown as closed.
     */
    private Object onUiAnalyzerStarted(Preference preference, Void o) {
        if (UiAnalyzer.getInstance() != null) {
            UiAnalyzer.getInstance().startChannel();
        }
        preference.setTitle("关闭UI分析服务器");
        preference.setSummary("当前状态：打开, ip:"+ NetworkUtils.getIpAddress2(
                getApplicationContext()) + ":9999");
        onResume();
        // The null return exists only to satisfy the function type that thenApply expects.
        return null;
    }
}
