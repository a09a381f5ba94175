/*
 * Launches another installed app from a short-lived activity. createIntent packs the target
 * package and launch flags into the extras, and onCreate reads them back, asks the PackageManager
 * for that package's launch intent, starts it and finishes itself.
 */
package com.velsatro.rpa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class ProxyActivity extends Activity {

    public ProxyActivity() {}

    /**
     * has_flags records that flags were supplied, so onCreate uses them instead of its own
     * defaults even when flags is 0.
     */
    public static Intent createIntent(Context context, String targetPackage, int flags) {
        Intent intent = new Intent(context, ProxyActivity.class);
        intent.putExtra("targetPackage", targetPackage);
        intent.putExtra("flags", flags);
        intent.putExtra("has_flags", true);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);
        Intent i = getIntent();
        String targetPackage = i.getStringExtra("targetPackage");
        boolean hasFlags = i.getBooleanExtra("has_flags", false);
        int flags = i.getIntExtra("flags", 0);
        // Debug message, built but not logged
        new StringBuilder().append("proxy decode target package: [").append(targetPackage).append("]");
        // With no target package, nothing is launched and the activity only finishes.
        if (targetPackage != null) {
            Intent intent;
            try {
                // If the package has no launch intent, this returns null and the addFlags call
                // throws; the catch prints the trace and nothing starts.
                intent = getPackageManager().getLaunchIntentForPackage(targetPackage);
                if (hasFlags) {
                    intent.addFlags(flags);
                } else {
                    // Without supplied flags, the target starts in a new task, and any existing
                    // task for it is cleared.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        }
        finish();
    }
}
