/*
 * Combines the app version signature with the current night-mode bits into one Glide key, so
 * cached images differ between day and night mode. obtain reads both from the context, and the
 * digest writes the inner key and then the mode.
 */
package signature;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.util.Util;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 *
 *  适用于 日夜模式转换
 *
 */
public final class UiModeSignature implements Key {

    public final int uiMode;
    public final Key key;

    public UiModeSignature(int uiMode, Key key) {
        this.uiMode = uiMode;
        this.key = key;
    }

    @NonNull
    public static Key obtain(@NonNull Context context) {
        Key originKey = ApplicationVersionSignature.obtain(context);
        // The mask keeps only the night bits and drops the UI mode type, so only a day or night
        // change alters the key.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new UiModeSignature(uiMode, originKey);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        key.updateDiskCacheKey(messageDigest);
        // The int is appended as four big-endian bytes after the inner key's bytes.
        messageDigest.update(ByteBuffer.allocate(4).putInt(uiMode).array());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UiModeSignature) {
            UiModeSignature other = (UiModeSignature) o;
            return uiMode == other.uiMode && key.equals(other.key);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Util.hashCode(key, uiMode);
    }
}
