/*
 * Tracks whether a pooled object has been released: PoolImpl clears the flag on acquire and sets
 * it on release, and throwIfReleased() throws IllegalStateException while it is set.
 */
package app.pool;

import androidx.annotation.NonNull;

public abstract class StateVerifier {

    @NonNull
    public static StateVerifier create() {
        return new ReleasableState();
    }

    public abstract void setReleased(boolean released);

    public abstract void throwIfReleased();

    public static class ReleasableState extends StateVerifier {
        /**
         * Volatile so a flag set on one thread is seen by checks on another.
         */
        public volatile boolean released;

        @Override
        public void throwIfReleased() {
            if (released) {
                throw new IllegalStateException("Already released");
            }
        }

        @Override
        public void setReleased(boolean released) {
            this.released = released;
        }
    }

    public StateVerifier() {
    }
}
