package pcg.talkbackplus.voice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

import app.resources.IVoiceCallback;
import app.resources.IVoiceService;

/**
 * The voice service that VoiceServiceController binds: speak(trigger) starts the platform's
 * speech recognizer, and the registered callbacks hear its start, the text and its end.
 */
public class StereoVoiceService extends Service implements RecognitionListener {
    public static volatile StereoVoiceService instance;

    public final RemoteCallbackList<IVoiceCallback> callbacks = new RemoteCallbackList<>();
    public SpeechRecognizer recognizer;
    public String trigger;
    public String lastText = "";

    public static StereoVoiceService getInstance() {
        return instance;
    }

    public final IVoiceService.VoiceServiceStub binder = new IVoiceService.VoiceServiceStub() {
        @Override
        public void registerCallback(IVoiceCallback callback) {
            if (callback != null) callbacks.register(callback);
        }

        @Override
        public void speak(Bundle args) {
            trigger = args != null ? args.getString("trigger") : null;
            startListening();
        }

        @Override
        public void stop() {
            if (recognizer != null) recognizer.cancel();
        }

        @Override
        public void unregisterCallback(IVoiceCallback callback) {
            if (callback != null) callbacks.unregister(callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        if (recognizer != null) recognizer.destroy();
        callbacks.kill();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public boolean isAvailable() {
        return SpeechRecognizer.isRecognitionAvailable(this);
    }

    /** The text heard last, or "". */
    public String getLastText() {
        return lastText;
    }

    public void startListening() {
        if (!isAvailable()) {
            broadcast(c -> c.onError(SpeechRecognizer.ERROR_CLIENT, "recognition unavailable"));
            return;
        }
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(this);
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizer.startListening(intent);
    }

    interface Call {
        void run(IVoiceCallback callback) throws RemoteException;
    }

    public synchronized void broadcast(Call call) {
        int n = callbacks.beginBroadcast();
        try {
            for (int i = 0; i < n; i++) {
                try {
                    call.run(callbacks.getBroadcastItem(i));
                } catch (RemoteException ignored) {
                }
            }
        } finally {
            callbacks.finishBroadcast();
        }
    }

    public static String bestOf(Bundle results) {
        ArrayList<String> texts = results == null ? null
                : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? null : texts.get(0);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        broadcast(IVoiceCallback::onStart);
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        String text = bestOf(partialResults);
        if (text != null) {
            lastText = text;
            broadcast(c -> c.onText(text));
        }
    }

    @Override
    public void onResults(Bundle results) {
        String text = bestOf(results);
        if (text != null) {
            lastText = text;
            broadcast(c -> c.onText(text));
        }
        broadcast(IVoiceCallback::onFinish);
    }

    @Override
    public void onError(int error) {
        broadcast(c -> c.onError(error, "recognition error " + error));
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }
}
