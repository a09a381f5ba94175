/*
 * Stand-in for the speech-recognition SDK's recognizer (the SDK is not served). It hands the work
 * on to Android's own android.speech.SpeechRecognizer and reports each result as a map of
 * "results" to the recognized phrases.
 */
package nfc.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppInitializer implements RecognitionListener {
    public static AppInitializer instance;

    public interface ResultListener {
        void onResult(HashMap<String, List<String>> results);
    }

    public final Context context;
    public SpeechRecognizer recognizer;
    public ResultListener resultListener;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) instance = new AppInitializer(context);
    }

    public static AppInitializer getInstance() {
        return instance;
    }

    public static synchronized void shutdown() {
        if (instance != null) {
            instance.stopListening();
            if (instance.recognizer != null) instance.recognizer.destroy();
            instance = null;
        }
    }

    public void setResultListener(ResultListener listener) {
        resultListener = listener;
    }

    public void startListening() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        recognizer.startListening(intent);
    }

    public void stopListening() {
        if (recognizer != null) recognizer.stopListening();
    }

    @Override
    public void onResults(Bundle results) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (resultListener != null && texts != null) {
            HashMap<String, List<String>> map = new HashMap<>();
            map.put("results", texts);
            resultListener.onResult(map);
        }
    }

    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onError(int error) { }
    @Override public void onPartialResults(Bundle partialResults) { }
    @Override public void onEvent(int eventType, Bundle params) { }
}
