/*
 * Stand-in for the speech-recognition SDK's recognizer (not served). It hands the listening on to
 * the SDK's initialized nfc.shortcut.AppInitializer (Android's own recognizer) and tells its
 * listener when listening begins and which phrase was heard first.
 */
package speech;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import nfc.shortcut.AppInitializer;

public class SpeechRecognizer implements SpeechEngine, AppInitializer.ResultListener {
    private final Context context;
    private AppInitializer engine;
    private SpeechListener listener;
    private boolean listening;

    public SpeechRecognizer(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void init() {
        AppInitializer.initialize(context);
        engine = AppInitializer.getInstance();
    }

    @Override
    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    @Override
    public void startListening() {
        engine.setResultListener(this);
        engine.startListening();
        listening = true;
        if (listener != null) {
            listener.onListening();
        }
    }

    @Override
    public boolean isListening() {
        return listening;
    }

    @Override
    public void stopListening() {
        listening = false;
        engine.stopListening();
    }

    @Override
    public void onResult(HashMap<String, List<String>> results) {
        listening = false;
        List<String> texts = results.get("results");
        if (listener != null && texts != null && !texts.isEmpty()) {
            listener.onResult(texts.get(0));
        }
    }
}
