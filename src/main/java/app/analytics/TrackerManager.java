/*
 * Keeps one set of configuration objects per tracker namespace in static, index-aligned lists, and
 * opens each tracker through SessionRegistry on demand. addTracker stores or refreshes a
 * namespace's five config objects and clears its triggered flag. triggerTracker or triggerAll then
 * calls initTracker, which turns those configs into builders and opens the pipeline. The track
 * methods look up the pipeline by the suffixed namespace and drop the event when none is
 * registered.
 */
package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import consent.ConsentManager;
import app.core.PlatformType;
import app.event.EventWrapper;
import app.payload.UnstructuredEvent;
import app.pipeline.PipelineRef;
import app.registry.SessionRegistry;
import app.tracker.ConfigSource;
import app.tracker.EmitterBuilder;
import app.tracker.SessionBuilder;
import app.tracker.SubjectBuilder;
import app.tracker.TrackerBuilder;
import app.util.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TrackerManager {


    // per namespace index: whether the tracker was set up since its configuration last changed
    public static boolean[] triggered = new boolean[100];

    /**
     * The five config lists and namespaces grow together, one entry per tracker. So a single index
     * picks out every piece of a tracker's configuration and its slot in triggered.
     */
    public static List<NetworkConfig> trackerConfigs = new ArrayList<>();
    public static List<SessionConfig> sessionConfigs = new ArrayList<>();
    public static List<EmitterConfig> emitterConfigs = new ArrayList<>();
    public static List<TrackerSettings> settingsConfigs = new ArrayList<>();
    public static List<SubjectConfig> subjectConfigs = new ArrayList<>();
    public static List<String> namespaces = new ArrayList<>();

    /**
     * When non-empty, this suffix is appended as "_" plus the suffix to every namespace passed to
     * addTracker, updateCollectorUri and the track methods. For example, "main" with suffix "beta"
     * becomes "main_beta".
     */
    public static String namespaceSuffix;

    /**
     * Used to open trackers and to read the default shared preferences in trackUiEvent, so a
     * context must be supplied before either runs.
     */
    public static Context context;


    /**
     * Only namespaces added after this call carry the new suffix. Names already stored keep the
     * suffix in force when they were added, while later lookups use whatever suffix is current.
     */
    public static void setNamespaceSuffix(String suffix){

        namespaceSuffix = suffix;

    }

    public static void sendEvent(String namespace, Map<String, Object> data) {
    }

    /**
     * Stores or refreshes the configuration through addTracker, which also clears the triggered
     * flag. It then unregisters any open pipeline under that namespace, so the next trigger opens
     * a fresh one from the new values.
     */
    public static void resetTracker(Map<String, Object> configDictionary){
        int trackerId = addTracker(configDictionary);
        PipelineRef pipeline = SessionRegistry.find(namespaces.get(trackerId));
        if(pipeline != null){
            SessionRegistry.unregister(pipeline);
        }
    }

    /**
     * If the URI is unchanged, the method returns early and keeps the triggered flag, so no
     * reopening follows. Otherwise the flag is cleared and the next triggerTracker calls
     * initTracker again.
     */
    public static void updateCollectorUri(String namespace, String collectorUri){
        String resolvedNamespace = namespace;
        if(namespaceSuffix != null && !TextUtils.isEmpty(namespaceSuffix)){
            resolvedNamespace+="_"+namespaceSuffix;
        }
        int idx = namespaces.indexOf(resolvedNamespace);
        if(trackerConfigs.get(idx).collectorUri.equals(collectorUri))
            return;
        Map<String, Object> retrieve = new HashMap<>();
        retrieve.put("collectorUri", collectorUri);
        trackerConfigs.get(idx).refresh(retrieve);
        triggered[idx] = false;
    }


    /**
     * Returns the tracker's index in the parallel lists, or -1 when the map has no "namespace"
     * entry or gives "Unknown"; in that case no config is stored. A known namespace has its config
     * objects refreshed in place, while a new one gets fresh objects appended to every list.
     * Either way the triggered flag is cleared. Marked for API level N because Map.getOrDefault
     * needs it on Android.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int addTracker(Map<String, Object> configDictionary) {
        // The context is shared by all trackers, so each call replaces it; a map with no
        // "context" entry keeps the current one.
        context = (Context) configDictionary.getOrDefault("context", context);
        String resolvedNamespace = (String) configDictionary.getOrDefault("namespace", "Unknown");
        if(resolvedNamespace.equals("Unknown"))
            return -1;
        if(namespaceSuffix != null && !TextUtils.isEmpty(namespaceSuffix)){
            resolvedNamespace+="_"+namespaceSuffix;
        }
        if (namespaces.contains(resolvedNamespace)) {
            int trackerId = namespaces.indexOf(resolvedNamespace);
            trackerConfigs.get(trackerId).refresh(configDictionary);
            sessionConfigs.get(trackerId).refresh(configDictionary);
            emitterConfigs.get(trackerId).refresh(configDictionary);
            settingsConfigs.get(trackerId).refresh(configDictionary);
            subjectConfigs.get(trackerId).refresh(configDictionary);
            triggered[trackerId] = false;
        } else {
            trackerConfigs.add(new NetworkConfig(configDictionary));
            sessionConfigs.add(new SessionConfig(configDictionary));
            emitterConfigs.add(new EmitterConfig(configDictionary));
            settingsConfigs.add(new TrackerSettings(configDictionary));
            subjectConfigs.add(new SubjectConfig(configDictionary));
            namespaces.add(resolvedNamespace);
            triggered[namespaces.size() - 1] = false;
        }
        return namespaces.indexOf(resolvedNamespace);
    }

    /**
     * Expects the stored, already suffixed namespace, as triggerAll passes it; no suffix is added
     * here. It builds every builder from the configs at that index and hands them, with the shared
     * context, to SessionRegistry.open.
     */
    public static void initTracker(String namespace) {
        int trackerIndex = namespaces.indexOf(namespace);

        NetworkConfig networkConfig = trackerConfigs.get(trackerIndex);
        EmitterConfig emitterConfig = emitterConfigs.get(trackerIndex);
        SessionConfig sessionConfig = sessionConfigs.get(trackerIndex);
        TrackerSettings settingsConfig = settingsConfigs.get(trackerIndex);
        SubjectConfig subjectConfig = subjectConfigs.get(trackerIndex);

        ConfigSource configSource = new ConfigSource(networkConfig.collectorUri, networkConfig.emitMethod);

        EmitterBuilder emitterBuilder = new EmitterBuilder()
                .threadPoolSize(emitterConfig.threadPoolSize)
                .bufferOption(emitterConfig.bufferOption)
                .byteLimitGet(emitterConfig.byteLimitGet)
                .byteLimitPost(emitterConfig.byteLimitPost)
                .emitRange(emitterConfig.emitRange);

        // Timeouts are taken as seconds, so the defaults give 30 s in the foreground and 60 s in
        // the background.
        SessionBuilder sessionBuilder = new SessionBuilder(
                new TimeSpan(sessionConfig.foregroundTimeout, TimeUnit.SECONDS),
                new TimeSpan(sessionConfig.backgroundTimeout, TimeUnit.SECONDS));

        TrackerBuilder trackerBuilder = new TrackerBuilder(settingsConfig.appId)
                .devicePlatform(PlatformType.Mobile)
                .base64Encoding(settingsConfig.base64Config)
                .logLevel(settingsConfig.logLevel)
                .sessionContext(settingsConfig.sessionContext)
                .applicationContext(settingsConfig.applicationContext)
                .platformContext(settingsConfig.platformContext)
                .geoLocationContext(settingsConfig.geolocationContext)
                .screenContext(settingsConfig.screenContext)
                .screenViewAutotracking(settingsConfig.screenviewTracking)
                .lifecycleAutotracking(settingsConfig.lifecycleTracking)
                .installAutotracking(settingsConfig.installTracking)
                .exceptionAutotracking(settingsConfig.exceptionTracking);

        SubjectBuilder subjectBuilder = new SubjectBuilder()
                .userId(subjectConfig.userId)
                .useragent(subjectConfig.useragent)
                .ipAddress(subjectConfig.ipAddr)
                .screenViewPort(subjectConfig.screenViewPort)
                .colorDepth(subjectConfig.colorDepth);

        SessionRegistry.open(context, namespace, configSource, trackerBuilder, emitterBuilder, sessionBuilder, subjectBuilder);
    }

    public static void trackUiEvent(
            String namespace,
            String id,
            String page,
            String type,
            String value,
            Map<String, Object> data) {


        if(namespaceSuffix != null && !TextUtils.isEmpty(namespaceSuffix)){
            namespace+="_"+namespaceSuffix;
        }
        PipelineRef pipeline = SessionRegistry.find(namespace);
        if(pipeline == null)
            return;

        // A null extra map is replaced with an empty one so the putAll below has something to
        // copy.
        if (data == null)
            data = new HashMap<>();

        // The page source and session type come from the default shared preferences, falling back
        // to "FIRST_START" and "active" when unset.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String pageSource = preferences.getString("page_source", "FIRST_START");
        String asttType = preferences.getString("astt_type", "active");
        Map<String, Object> eventData = new HashMap<>();

        ConsentManager.addToMap("id", id, eventData);
        ConsentManager.addToMap("page", page, eventData);
        ConsentManager.addToMap("type", type, eventData);
        ConsentManager.addToMap("value", value, eventData);
        ConsentManager.addToMap("from", pageSource, eventData);
        ConsentManager.addToMap("source", asttType, eventData);
        // Caller data is copied last, so a key in data such as "id" overrides the value set from
        // the arguments above.
        eventData.putAll(data);

        sendEvent(namespace, eventData);
        pipeline.track(new EventWrapper(new UnstructuredEvent("ue", eventData)));
    }

    /**
     * Unlike trackUiEvent, a null data map results in no event being tracked.
     */
    public static void trackSelfDescribing(String namespace, Map<String, Object> data) {

        if(namespaceSuffix != null && !TextUtils.isEmpty(namespaceSuffix)){
            namespace+="_"+namespaceSuffix;
        }
        PipelineRef pipeline = SessionRegistry.find(namespace);
        if(pipeline == null)
            return;

        sendEvent(namespace, data);

        if (data != null) {
            pipeline.track(
                    new EventWrapper(
                            new UnstructuredEvent("ue", data)
                    )
            );
        }
    }

    /**
     * Passes the stored, suffixed names, so each tracker not opened since its last configuration
     * change is opened now.
     */
    public static void triggerAll() {
        for (String key : namespaces) {
            triggerTracker(true, key);
        }
    }

    /**
     * Opens the tracker only when the condition holds and its flag is clear, and ignores unknown
     * namespaces. The flag is set only after initTracker returns, so a failed open can be retried.
     * Repeated calls do nothing until addTracker or updateCollectorUri clears the flag.
     */
    public static void triggerTracker(Boolean condition, String namespace) {

        if (!namespaces.contains(namespace))
            return;

        if (!triggered[namespaces.indexOf(namespace)] && condition) {
            initTracker(namespace);
            triggered[namespaces.indexOf(namespace)] = true;
        }
    }
}
