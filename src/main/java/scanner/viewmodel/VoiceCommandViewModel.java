/*
 * Runs a voice-command scan. A speech engine reports back through the SpeechListener callbacks, a
 * main-thread Handler receives the messages that end a scan, and LiveData carries the scan state
 * and text. A timeout or error message stops listening via finishScan, records the scan duration
 * as a UI tracking event, and then posts a distinct state value. keywordMap links numeric code
 * types to the keywords that name them.
 */
package scanner.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import speech.SpeechEngine;
import speech.SpeechListener;
import speech.SpeechRecognizer;

import util.ListUtils;

import app.analytics.TrackerManager;

import app.service.AccountManager;
import app.service.ShortcutManager2;
import app.service.VoiceControlSettings;

import nfc.shortcut.AppInitializer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VoiceCommandViewModel extends AndroidViewModel implements SpeechListener, Handler.Callback {

    /**
     * Message what values handled in handleMessage; as final ints set from constants they are
     * constant variables, which lets them serve as switch case labels.
     */
    public final int MSG_TIMEOUT = 1;
    public final int MSG_ERROR = 2;

    public final String TAG = "VoiceCommandViewModel";

    public SpeechEngine recognizer;
    public AccountManager promptPlayer;
    public VoiceControlSettings commandHandler;

    /**
     * Scan state starts at 0; handleMessage posts 3 on timeout and 2 on error.
     */
    public MutableLiveData<Integer> stateLive = new MutableLiveData<>(0);
    public MutableLiveData<String> textLive = new MutableLiveData<>("");

    public String partialText = "";
    public String resultText = "";

    public Handler handler;
    public Vibrator vibrator;

    public ShortcutManager2 codeKeywords;
    public Map<Integer, List<String>> keywordMap = new HashMap<>();

    public VoiceCommandViewModel(@NonNull Application app) {
        super(app);
        // keywords for each code type
        keywordMap.put(1, ListUtils.newListOf(new String[]{"付款码"}));
        keywordMap.put(3, ListUtils.newListOf(new String[]{"个人码", "个人信息"}));
        keywordMap.put(4, ListUtils.newListOf(new String[]{"地铁码"}));
        keywordMap.put(5, ListUtils.newListOf(new String[]{"公交码"}));
        keywordMap.put(2, ListUtils.newListOf(new String[]{"健康码"}));

        // AppInitializer runs before the recognizer is built, and the listener is attached right
        // after init so speech callbacks reach this class.
        AppInitializer.initialize(app);
        recognizer = new SpeechRecognizer(app);
        recognizer.init();
        recognizer.setListener(this);
        codeKeywords = new ShortcutManager2(app);

        promptPlayer = new AccountManager(app);

        // Bound to the main looper with this class as callback, so MSG_TIMEOUT and MSG_ERROR are
        // handled on the main thread whichever thread sends them.
        handler = new Handler(Looper.getMainLooper(), this);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        commandHandler = new VoiceControlSettings(app);
    }

    @Override
    public void onListening() {

    }

    @Override
    public void onResult(String text) {
        new StringBuilder().append("voice command:").append(text);
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Both cases stop the scan before posting the new state.
        switch (msg.what) {
            case MSG_TIMEOUT:
                finishScan();
                stateLive.postValue(3);
                break;
            case MSG_ERROR:
                finishScan();
                stateLive.postValue(2);
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /**
     * Epoch milliseconds when listening began; finishScan subtracts it from the current time, so
     * it has to be set before a scan ends.
     */
    public long startTime;

    public void finishScan() {
        // Does nothing when the recognizer is not listening.
        if (recognizer.isListening()) {
            recognizer.stopListening();

            long duration = System.currentTimeMillis() - startTime;

            // Duration is sent in seconds with three decimals, e.g. 2345 ms becomes "2.345";
            // Locale.ENGLISH keeps the decimal separator a dot.
            TrackerManager.trackUiEvent(
                    "ScanTracker",
                    "1022",
                    "scan",
                    "duration",
                    String.format(Locale.ENGLISH, "%.3f", duration / 1000f),
                    new HashMap<>());
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }
}
