/*
 * Plays a short sound for a UiElement, either a bundled resource chosen by the element's id or
 * base64 audio written to a cache file. Only one MediaPlayer is held, and each new sound stops and
 * releases the previous one before starting. lastTag together with isPlaying skips replaying the
 * same text while it is still sounding, and an optional callback runs when playback completes.
 */
package guide;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Base64;

import app.resources.StyleRes;

import com.velsatro.model.UiElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;

public class SoundPlayer {
    public Context context;
    public MediaPlayer mediaPlayer;
    /**
     * When false, playWithCallbacks returns before onStart runs.
     */
    public boolean enabled = true;
    /**
     * Text of the last element handled; compared with the next element's text to skip repeats.
     */
    public String lastTag = "";

    public SoundPlayer(Context context) {
        this.context = context;
    }

    private void onAsyncPrepared(MediaPlayer mp) {
        startIfIdle();
    }

    private void onAsyncCompletion(Runnable callback, MediaPlayer mp) {
        runCallback(callback);
    }

    private void onPrepared(MediaPlayer mp) {
        startIfIdle();
    }

    private void onCompletion(Runnable callback, MediaPlayer mp) {
        runCallback(callback);
    }

    public final void runCallback(Runnable callback) {
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Starts only a player that is not already playing; errors from the player are ignored.
     */
    public final void startIfIdle() {
        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The player is stopped if it is playing, then reset, released and dropped.
     */
    public final void stopAndReset() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void play(UiElement element) {
        playWithCallbacks(element, null, null);
    }

    /**
     * A null element throws InvalidParameterException. A repeat of lastTag while playing returns
     * before the enabled check, so onStart runs only when a sound is about to be attempted.
     * lastTag is updated even when nothing plays.
     */
    public void playWithCallbacks(UiElement element, Runnable onStart, Runnable onComplete)
            throws InvalidParameterException, NullPointerException {
        if (element == null) {
            throw new InvalidParameterException("Try handling null result...");
        }

        if (isPlaying() && element.getText() != null && element.getText().equals(lastTag)) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (onStart != null) {
            onStart.run();
        }
        if (element.getId() != null) {
            // Only ids "0" to "3" map to resources; any other id plays nothing, and its audio
            // field is not consulted.
            switch (element.getId()) {
                case "0":
                    playResource(StyleRes.style4, onComplete);
                    break;
                case "1":
                    playResource(StyleRes.style1, onComplete);
                    break;
                case "2":
                    playResource(StyleRes.style3, onComplete);
                    break;
                case "3":
                    playResource(StyleRes.style2, onComplete);
                    break;
                default:
                    break;
            }
        } else {
            if (!TextUtils.isEmpty(element.getAudio())) {
                // Base64.decode throws IllegalArgumentException on malformed input, and nothing
                // here catches it.
                playBytes(Base64.decode(element.getAudio(), Base64.DEFAULT), onComplete);
            }
        }
        lastTag = element.getText();
    }

    public final void playResource(int id, Runnable onComplete) {
        // MediaPlayer.create returns null when creation fails; the following call then throws, the
        // catch absorbs it, and mediaPlayer stays null.
        stopAndReset();
        try {
            mediaPlayer = MediaPlayer.create(context, id);
            mediaPlayer.setOnPreparedListener(this::onPrepared);
            mediaPlayer.setOnCompletionListener(mp -> onCompletion(onComplete, mp));
            // MediaPlayer.create returns an already prepared player
            startIfIdle();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bytes to a temp file in the cache directory, opens it by file descriptor and
     * prepares asynchronously; onAsyncPrepared starts playback. deleteOnExit removes the file only
     * when the VM exits.
     */
    public final void playBytes(byte[] bytes, Runnable onComplete) {
        stopAndReset();
        try {
            File tempFile = File.createTempFile("temp", "mp3", context.getCacheDir());
            tempFile.deleteOnExit();
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                fileOutputStream.write(bytes);
            }
            try (FileInputStream fileInputStream = new FileInputStream(tempFile)) {
                mediaPlayer = new MediaPlayer();
                // setDataSource with a FileDescriptor lets the caller close the descriptor once
                // the call returns, so the try-with-resources block may close the stream here.
                mediaPlayer.setDataSource(fileInputStream.getFD());
            }
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(this::onAsyncPrepared);
            mediaPlayer.setOnCompletionListener(mp -> onAsyncCompletion(onComplete, mp));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
