/*
 * Wraps any object as a Glide cache key: equality and hash go to the wrapped object, and the disk
 * digest is fed from its string form.
 */
package signature;

import androidx.annotation.NonNull;

import listener.Preconditions;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * 对象签名
 *
 *
 */
public final class ObjectKey implements Key {
    public final Object object;

    public ObjectKey(@NonNull Object object) {
        this.object = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The digest uses the toString bytes, so two objects with the same string share a disk
        // cache entry even when equals says they differ.
        messageDigest.update(object.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" + "object=" + object + '}';
    }
}
