package nfc.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;

import scanner.LauncherActivity;

/**
 * Handles the NFC tag that opened the tab host: the tag's hsdp://navigate link goes to the
 * launcher, which routes such links.
 */
public class NfcTagHandler {
    public NfcTagHandler(Activity activity, Intent intent) {
        handleIntent(intent, activity);
    }

    public void handleIntent(Intent intent, Activity activity) {
        if (intent == null || intent.getData() == null
                || !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            return;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, intent.getData(), activity, LauncherActivity.class));
    }
}
