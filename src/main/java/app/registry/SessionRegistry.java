package app.registry;

import android.content.Context;

import app.pipeline.PipelineRef;
import app.tracker.ConfigSource;
import app.tracker.EmitterBuilder;
import app.tracker.SessionBuilder;
import app.tracker.SubjectBuilder;
import app.tracker.TrackerBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The open tracker pipelines, one per namespace.
 */
public class SessionRegistry {
    private static final Map<String, PipelineRef> pipelines = new ConcurrentHashMap<>();

    /** Opens the namespace's pipeline; one already open under that namespace is closed first. */
    public static PipelineRef open(Context context, String namespace, ConfigSource network, TrackerBuilder tracker,
                                   EmitterBuilder emitter, SessionBuilder session, SubjectBuilder subject) {
        PipelineRef pipeline = new PipelineRef(context, namespace, network, tracker, emitter, session, subject);
        PipelineRef old = pipelines.put(namespace, pipeline);
        if (old != null) {
            old.close();
        }
        return pipeline;
    }

    /** The namespace's open pipeline, or null. */
    public static PipelineRef find(String namespace) {
        return namespace == null ? null : pipelines.get(namespace);
    }

    public static void unregister(PipelineRef pipeline) {
        if (pipeline != null && pipelines.remove(pipeline.namespace, pipeline)) {
            pipeline.close();
        }
    }
}
