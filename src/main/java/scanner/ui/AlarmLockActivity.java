/*
 * Lets the user pick a shortcut to serve as the unlock flow and reports that choice back to
 * whoever started this screen. Picking goes through LaunchManageActivity, started for a result;
 * the returned key, name and launch action id are kept in fields, shown in the label and saved to
 * PreferenceHelper preferences. finish then hands the current field values back to the caller. On
 * creation, a saved "lock_key" makes the saved name override the name passed in.
 */
package scanner.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.CustomShortcut;

import app.prefs.PreferenceHelper;

import pcg.talkbackplus.TalkbackplusApplication;

import app.service.ShortcutManager2;
import app.service.ShortcutManager3;

public class AlarmLockActivity extends BaseActivity {
    public SharedPreferences defaultPreferences;
    public TextView lockNameView;
    public ShortcutManager3 storage;
    /**
     * Starts as the "replace_key" extra and is replaced by the picker's "key".
     */
    public String lockKey;
    /**
     * Stays 0 unless the picker returns a non-empty "launch_action_id".
     */
    public int launchActionId = 0;
    public String lockName;

    /**
     * Passes the saved lock key, or "" if none is saved, as the key to replace; request code 1
     * must match the check in onActivityResult.
     */
    private void openShortcutPicker(View view) {
        Intent intent = new Intent(this, LaunchManageActivity.class);
        intent.putExtra("custom_shortcut_type", 2);
        intent.putExtra("replace_key", PreferenceHelper.getPreferences(this).getString("lock_key", ""));
        this.startActivityForResult(intent, 1);
    }

    @Override  // android.app.Activity
    public void finish() {
        // Values may still be null if neither the start intent nor a pick supplied them.
        Intent intent = new Intent();
        intent.putExtra("key", this.lockKey);
        intent.putExtra("launch_action_id", this.launchActionId);
        intent.putExtra("name", this.lockName);
        // The caller always gets a success result, even when nothing was picked.
        this.setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only handles an OK result (-1) for request code 1; cancels and other requests leave the
        // fields unchanged.
        if(resultCode != -1 || requestCode != 1) {
            return;
        }

        Bundle extras = data.getExtras();
        if(extras != null) {
            this.lockKey = extras.getString("key");
            String launchActionIdText = extras.getString("launch_action_id");
            if(!TextUtils.isEmpty(launchActionIdText)) {
                // The id arrives as text, so "12" becomes 12; non-numeric text throws
                // NumberFormatException.
                this.launchActionId = Integer.parseInt(launchActionIdText);
            }

            if(this.storage.getCustomShortcut(this.launchActionId) == null) {
                CustomShortcut shortcut = this.storage.getCustomShortcut(this.launchActionId);
                if(shortcut != null) {
                    this.launchActionId = (int)shortcut.id;
                }
            }

            this.lockName = extras.getString("name");
            this.lockNameView.setText(this.lockName);
            // Key, name and id are written together by one apply, which saves asynchronously.
            SharedPreferences.Editor editor = PreferenceHelper.getPreferences(this).edit();
            editor.putString("lock_key", this.lockKey);
            editor.putString("lock_name", this.lockName);
            ShortcutManager2 shortcutManager = new ShortcutManager2(this);
            // Looks up the shortcut for the id parsed above, so a missing id looks up 0.
            CustomShortcut selectedShortcut = shortcutManager.findCustomShortcut(this.launchActionId);
            // Stores the shortcut and keeps the id it is saved under
            editor.putLong("lock_launch_action_id", shortcutManager.getShortcutIndex().insertShortcut(selectedShortcut));
            editor.apply();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lockKey = this.getIntent().getStringExtra("replace_key");
        new StringBuilder().append(this.lockKey).append("");
        this.lockName = this.getIntent().getStringExtra("name");
        this.setContentView(LayoutRes2.activity_alarm_lock);
        this.storage = new ShortcutManager3(TalkbackplusApplication.getInstance());
        this.defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.setTitle("\u89e3\u9501\u6d41\u7a0b");
        this.lockNameView = (TextView)this.findViewById(ResourceIds.lock_shortcut);
        // Keeps the layout's default label when no name was passed.
        if(!TextUtils.isEmpty(this.lockName)) {
            this.lockNameView.setText(this.lockName);
        }

        // Tapping the wrapper opens the shortcut picker.
        this.findViewById(ResourceIds.lock_wrapper).setOnClickListener(view -> AlarmLockActivity.this.openShortcutPicker(view));
        SharedPreferences preferences = PreferenceHelper.getPreferences(this);
        // A saved key takes priority over the name extra; if a key is saved without a name, a
        // fixed fallback label is shown.
        if(!TextUtils.isEmpty(preferences.getString("lock_key", ""))) {
            this.lockNameView.setText(preferences.getString("lock_name", "\u672a\u9009\u62e9"));
        }
    }
}
