package app.accessibility3;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import app.resources.IVoiceCallback;
import app.resources.IVoiceService;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.voice.StereoVoiceService;

public class VoiceServiceController extends IVoiceCallback.VoiceCallbackStub
        implements AssistantService.ScreenMonitor<VoiceServiceController.VoiceCallback> {
    public Context context;
    public VoiceCallback callback;
    public boolean bound;
    public IVoiceService remoteService;
    public String trigger;
    public boolean triggerPending;

    public VoiceServiceController(Context context) {
        this.context = context;
    }

    public ServiceConnection connection = new ServiceConnection() {
        private void handleConnected(IBinder iBinder) {
            if (iBinder != null) {
                remoteService = IVoiceService.VoiceServiceStub.asInterface(iBinder);
                if (triggerPending) {
                    try {
                        Bundle b = new Bundle();
                        b.putString("trigger", trigger);
                        remoteService.speak(b);
                    } catch (Exception ignore) {

                    }
                    trigger = null;
                }
                try {
                    remoteService.registerCallback(VoiceServiceController.this);
                } catch (Exception ignore) {

                }
            }
        }

        private void handleDisconnected() {
            remoteService = null;
        }


        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            runOnAppThread(() -> handleConnected(iBinder));
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            runOnAppThread(this::handleDisconnected);
        }
    };

    public static boolean isInCall(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                    || audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                return true;
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    public boolean bindVoiceService() {
        try {
            if (!bound) {
                Intent intent = new Intent(context, StereoVoiceService.class);
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                bound = true;
                return true;
            }
        } catch (Exception ignore) {

        }
        return false;
    }

    public boolean canStartVoice() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (TalkbackplusApplication.getInstance().getAssistantState() != 0) {
            return false;
        }
        if (isInCall(context)) {
            return false;
        }
        return true;
    }

    public void runOnAppThread(Runnable r) {
        TalkbackplusApplication.getInstance().postToMain(r);
    }

    public void setCallback(VoiceCallback callback) {
        this.callback = callback;
    }

    public void startTrigger(String trigger) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("need run on main thread");
        }
        this.trigger = trigger;
        if (remoteService != null) {
            try {
                Bundle b = new Bundle();
                b.putString("trigger", trigger);
                remoteService.speak(b);
            } catch (Exception ignore) {

            }
        } else if (bindVoiceService()) {
            triggerPending = true;
        }
    }

    public void stopVoice() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("need run on main thread");
        }
        triggerPending = false;
        if (remoteService != null) {
            try {
                remoteService.stop();
            } catch (Exception ignore) {

            }
            unbindVoiceService();
        }
    }

    @Override
    public void refresh() {
        unbindVoiceService();
    }

    public void unbindVoiceService() {
        if (!bound) {
            return;
        }
        triggerPending = false;
        bound = false;
        try {
            if (remoteService != null) {
                remoteService.unregisterCallback(this);
            }
        } catch (Exception ignore) {

        }
        try {
            context.unbindService(connection);
        } catch (Exception ignore) {

        }
        remoteService = null;
    }

    @Override
    public void onError(int code, String msg) throws RemoteException {
        if (callback != null) {
            callback.onError(code, msg);
        }
        unbindVoiceService();
    }

    @Override
    public void onStart() throws RemoteException {
        if (callback != null) {
            callback.onStart();
        }
    }

    private void dispatchCommand(String text) {
        if (callback != null) {
            callback.onText(text);
        }
    }

    @Override
    public void onText(String text) throws RemoteException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (callback != null) {
                callback.onText(text);
            }
        } else {
            runOnAppThread(() -> dispatchCommand(text));
        }
    }

    private void dispatchFinish() {
        if (callback != null) {
            callback.onFinish();
        }
        unbindVoiceService();
    }

    @Override
    public void onFinish() throws RemoteException {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            dispatchFinish();
        } else {
            runOnAppThread(this::dispatchFinish);
        }
    }

    public interface VoiceCallback {
        void onStart();
        void onText(String text);
        void onFinish();
        default void onError(int code, String msg) {

        }
    }
}
