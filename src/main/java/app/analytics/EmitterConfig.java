/*
 * Holds the emitter tuning values for one tracker. It reads them from a configuration map, and any
 * absent key falls back to the static defaults. The constructor and refresh both run readConfig,
 * and TrackerManager.initTracker later feeds these fields into an EmitterBuilder.
 */
package app.analytics;

import app.emit.BufferOption;

import java.util.Map;

public class EmitterConfig {
    public Integer emitRange;
    public Integer threadPoolSize;
    public Integer byteLimitPost;
    public Integer byteLimitGet;
    public BufferOption bufferOption;

    public final static BufferOption defaultBufferOption = BufferOption.Single;

    public final static Integer defaultEmitRange = 500;
    public final static Integer defaultThreadPoolSize = 20;
    public final static Integer defaultByteLimitPost = 52000;
    /**
     * The GET limit defaults to the same 52000 as the POST limit.
     */
    public final static Integer defaultByteLimitGet = defaultByteLimitPost;

    public EmitterConfig(Map<String, Object> configuration) {
        readConfig(configuration);
    }

    public void refresh(Map<String, Object> configuration) {
        readConfig(configuration);
    }

    /**
     * Being final, this method cannot be overridden by a subclass, even though the constructor
     * calls it. A key that is present but holds a value of another type throws ClassCastException
     * at the cast.
     */
    public final void readConfig(Map<String, Object> configuration) {
        emitRange = (Integer) configuration.getOrDefault("emitRange", defaultEmitRange);
        threadPoolSize = (Integer) configuration.getOrDefault("threadPoolSize", defaultThreadPoolSize);
        byteLimitPost = (Integer) configuration.getOrDefault("byteLimitPost", defaultByteLimitPost);
        byteLimitGet = (Integer) configuration.getOrDefault("byteLimitGet", defaultByteLimitGet);

        bufferOption = (BufferOption) configuration.getOrDefault("bufferOption", defaultBufferOption);
    }
}
