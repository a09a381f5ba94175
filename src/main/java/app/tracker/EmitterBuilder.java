package app.tracker;

import app.emit.BufferOption;

/**
 * How a tracker sends: threads, events per request, byte limits per method and how many stored
 * events one send takes.
 */
public class EmitterBuilder {
    public int threadPoolSize = 1;
    public BufferOption bufferOption = BufferOption.Single;
    public long byteLimitGet = 40000;
    public long byteLimitPost = 40000;
    public int emitRange = 150;

    public EmitterBuilder threadPoolSize(Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
        return this;
    }

    public EmitterBuilder bufferOption(BufferOption bufferOption) {
        this.bufferOption = bufferOption;
        return this;
    }

    public EmitterBuilder byteLimitGet(Integer byteLimitGet) {
        this.byteLimitGet = byteLimitGet;
        return this;
    }

    public EmitterBuilder byteLimitPost(Integer byteLimitPost) {
        this.byteLimitPost = byteLimitPost;
        return this;
    }

    public EmitterBuilder emitRange(Integer emitRange) {
        this.emitRange = emitRange;
        return this;
    }
}
