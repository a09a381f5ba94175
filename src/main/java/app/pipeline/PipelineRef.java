package app.pipeline;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import app.core.LogLevel;
import app.event.EventWrapper;
import app.network.EmitMethod;
import app.payload.UnstructuredEvent;
import app.tracker.ConfigSource;
import app.tracker.EmitterBuilder;
import app.tracker.SessionBuilder;
import app.tracker.SubjectBuilder;
import app.tracker.TrackerBuilder;
import app.tracking.SnowplowSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One namespace's open tracker: each tracked event becomes a payload (the event as JSON, base64
 * when the tracker says so, with the app id, platform, namespace, subject and the contexts that
 * are on: the session of app.tracking.SnowplowSession), is queued, and is sent to the collector on
 * the emitter's threads. Events that could not be sent stay queued and go with the next send.
 */
public class PipelineRef {
    private static final String TAG = "PipelineRef";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    public final String namespace;
    private final Context context;
    private final ConfigSource network;
    private final TrackerBuilder tracker;
    private final EmitterBuilder emitter;
    private final SnowplowSession session;
    private final SubjectBuilder subject;
    private final ExecutorService executor;
    private final ConcurrentLinkedQueue<Map<String, String>> pending = new ConcurrentLinkedQueue<>();

    public PipelineRef(Context context, String namespace, ConfigSource network, TrackerBuilder tracker,
                       EmitterBuilder emitter, SessionBuilder session, SubjectBuilder subject) {
        this.context = context;
        this.namespace = namespace;
        this.network = network;
        this.tracker = tracker;
        this.emitter = emitter;
        this.session = tracker.sessionContext && context != null
                ? SnowplowSession.create(context, session.getForegroundTimeout().toMillis(),
                        session.getBackgroundTimeout().toMillis(), TimeUnit.MILLISECONDS, namespace, null)
                : null;
        this.subject = subject;
        this.executor = Executors.newFixedThreadPool(Math.max(1, emitter.threadPoolSize), runnable -> {
            Thread thread = new Thread(runnable, "tracker-" + namespace);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void track(EventWrapper wrapper) {
        pending.add(buildPayload(wrapper));
        executor.execute(this::emit);
    }

    public void close() {
        executor.shutdown();
    }

    /** The payload of one event, as the collector takes it. */
    public Map<String, String> buildPayload(EventWrapper wrapper) {
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("e", "ue");
        payload.put("eid", wrapper.eventId);
        payload.put("dtm", String.valueOf(wrapper.timestamp));
        payload.put("tna", namespace);
        payload.put("aid", tracker.appId);
        payload.put("p", tracker.devicePlatform.value);
        putJson(payload, "ue_px", "ue_pr", wrapper.event.toMap());
        putIfSet(payload, "uid", subject.userId);
        putIfSet(payload, "ua", subject.useragent);
        putIfSet(payload, "ip", subject.ipAddress);
        putIfSet(payload, "res", subject.screenViewPort);
        putIfSet(payload, "cd", subject.colorDepth);
        if (session != null) {
            UnstructuredEvent sessionContext = session.getSessionContext(wrapper.eventId);
            List<Map<String, Object>> contexts = new ArrayList<>();
            contexts.add(sessionContext.toMap());
            Map<String, Object> wrapped = new LinkedHashMap<>();
            wrapped.put("schema", "contexts");
            wrapped.put("data", contexts);
            putJson(payload, "cx", "co", wrapped);
        }
        if (tracker.platformContext) {
            payload.put("osv", Build.VERSION.RELEASE);
            payload.put("dmodel", Build.MODEL);
        }
        if (tracker.applicationContext && context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                putIfSet(payload, "app_ver", info.versionName);
            } catch (Exception ignored) {
            }
        }
        return payload;
    }

    private static void putIfSet(Map<String, String> payload, String key, Object value) {
        if (value != null) {
            payload.put(key, value.toString());
        }
    }

    /** The value as JSON, base64 under the first key when the tracker says so, else plain. */
    private void putJson(Map<String, String> payload, String base64Key, String plainKey, Object value) {
        String json = gson.toJson(value);
        if (tracker.base64Encoding) {
            payload.put(base64Key, Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE));
        } else {
            payload.put(plainKey, json);
        }
    }

    /** Sends up to emitRange queued events, one request each (BufferOption.Single). */
    private void emit() {
        List<Map<String, String>> failed = new ArrayList<>();
        for (int i = 0; i < emitter.emitRange; i++) {
            Map<String, String> payload = pending.poll();
            if (payload == null) {
                break;
            }
            if (!send(payload)) {
                failed.add(payload);
            }
        }
        pending.addAll(failed);
    }

    private boolean send(Map<String, String> payload) {
        Request request;
        if (network.method == EmitMethod.GET) {
            HttpUrl url = HttpUrl.parse(network.collectorUri);
            if (url == null) {
                return false;
            }
            HttpUrl.Builder builder = url.newBuilder();
            payload.forEach(builder::addQueryParameter);
            String query = builder.build().toString();
            if (query.length() > emitter.byteLimitGet) {
                Log.w(TAG, "event over the GET byte limit dropped: " + payload.get("eid"));
                return true;
            }
            request = new Request.Builder().url(query).get().build();
        } else {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("schema", "payload_data");
            List<Map<String, String>> data = new ArrayList<>();
            data.add(payload);
            body.put("data", data);
            String json = gson.toJson(body);
            if (json.getBytes(StandardCharsets.UTF_8).length > emitter.byteLimitPost) {
                Log.w(TAG, "event over the POST byte limit dropped: " + payload.get("eid"));
                return true;
            }
            try {
                request = new Request.Builder().url(network.collectorUri).post(RequestBody.create(json, JSON)).build();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        try (Response response = client.newCall(request).execute()) {
            if (tracker.logLevel == LogLevel.VERBOSE) {
                Log.v(TAG, namespace + " sent " + payload.get("eid") + ": " + response.code());
            }
            return response.isSuccessful();
        } catch (Exception e) {
            return false;
        }
    }
}
