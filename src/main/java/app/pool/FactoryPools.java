package app.pool;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

public final class FactoryPools {

    /**
     * Shared by defaultResetter for every element type, so no pool allocates its own no-op.
     */
    public static final Resetter<Object> NO_OP_RESETTER =
            new Resetter<Object>() {
                @Override
                public void reset(@NonNull Object object) {
                    // Do nothing.
                }
            };

    /**
     * Interface for the object to be included in the pool.
     */
    public interface Poolable {
        @NonNull
        StateVerifier getStateVerifier();
    }

    /**
     * A pool of {@link List}s.
     */
    @SuppressWarnings("rawtypes")
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool() {
        // At most 20 idle lists are kept; further releases are cleared and then dropped.
        final int defaultMaxPoolSize = 20;
        return createListPool(defaultMaxPoolSize);
    }

    /**
     * A pool of {@link List}s.
     *
     * @param size maximum number of lists kept in the pool
     */
    @NonNull
    public static <T> Pools.Pool<List<T>> createListPool(int size) {
        return createPool(
                new Pools.SynchronizedPool<List<T>>(size),
                new Factory<List<T>>() {
                    @Override
                    @NonNull
                    public List<T> create() {
                        return new ArrayList<>();
                    }
                },
                new Resetter<List<T>>() {
                    @Override
                    public void reset(@NonNull List<T> object) {
                        object.clear();
                    }
                });
    }

    /**
     * A thread safe pool. See {@link #createPool(Pools.Pool, Factory)}.
     *
     * @param size    maximum number of instances kept in the pool
     * @param factory see {@link #createPool(Pools.Pool, Factory)}
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createSynchronizedPool(
            int size, @NonNull Factory<T> factory) {
        // SynchronizedPool locks acquire and release. The size must be positive or the androidx
        // pool constructor throws.
        return createPool(new Pools.SynchronizedPool<T>(size), factory);
    }

    /**
     * A pool that uses the no-op resetter. See {@link #createPool(Pools.Pool, Factory,
     * Resetter)}.
     *
     * @param pool    The underlying pool storing the actual instances.
     * @param factory see {@link #createPool(Pools.Pool, Factory, Resetter)}
     */
    @NonNull
    public static <T extends Poolable> Pools.Pool<T> createPool(@NonNull Pools.Pool<T> pool,
                                                                @NonNull Factory<T> factory) {
        return createPool(pool, factory, FactoryPools.<T>defaultResetter());
    }

    /**
     * Wraps the given pool so that empty acquires are served by the factory.
     *
     * @param pool      the underlying pool storing the actual instances
     * @param factory   creates new instances when the pool is empty
     * @param resetter  cleanup applied before an instance goes back to the pool
     */
    @NonNull
    public static <T> Pools.Pool<T> createPool(@NonNull Pools.Pool<T> pool,
                                               @NonNull Factory<T> factory, @NonNull Resetter<T> resetter) {
        return new PoolImpl<>(pool, factory, resetter);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Resetter<T> defaultResetter() {
        // One shared no-op serves every T. The unchecked cast holds because reset never touches
        // its argument.
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * Creates new instances.
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * Optional cleanup thats occurs before instances returning to the pool.
     */
    public interface Resetter<T> {
        void reset(@NonNull T object);
    }

    public static final class PoolImpl<T> implements Pools.Pool<T> {
        public final Factory<T> factory;
        public final Resetter<T> resetter;
        public final Pools.Pool<T> pool;

        public PoolImpl(@NonNull Pools.Pool<T> pool, @NonNull Factory<T> factory,
                        @NonNull Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public T acquire() {
            // An empty underlying pool returns null, and only then is the factory called, so
            // acquire never yields null unless the factory does.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    // The message is built but never written out.
                    new StringBuilder().append("Created new ").append(result.getClass());
                }
            }
            // Cleared on every acquire, for new and reused instances alike, so throwIfReleased
            // passes until the next release.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setReleased(false);
            }
            return result;
        }

        /**
         * The instance is marked released and reset even when the underlying pool is full and
         * drops it. A false return means it was not kept.
         */
        @Override
        public boolean release(@NonNull T instance) {
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setReleased(true);
            }
            // Runs before the instance goes back, so the next acquire sees it reset; for list
            // pools that means an empty list.
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";
}
