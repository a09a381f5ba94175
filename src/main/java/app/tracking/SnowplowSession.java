package app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import listener.ConsentManager;
import logging.Logger;
import app.payload.UnstructuredEvent;

/**
 * Tracker Session object.
 */
@Deprecated
public class SnowplowSession {
    // Tag for logs.
    public static final String TAG = "b";
    // Background session timeout
    public long backgroundTimeoutMillis;
    // Foreground session timeout
    public long foregroundTimeoutMillis;
    // Last update time
    public long lastUpdateTime;
    // Shared preferences to set static variables.
    public SharedPreferences preferences;
    // Is this snowplow session enabled?
    public boolean enabled;
    // Basic session info
    public String userId;
    public String sessionId = null;
    public String previousSessionId;
    public final String storageMechanism = "LOCAL_STORAGE";
    public int sessionIndex = 0;
    public String firstEventId = null;
    // Does app just started?
    public boolean isNewSession;
    // Storage name in preferences
    public String storageName;
    public int eventIndex = 0;
    public int viewIndex = 0;
    // Is app in the background or foreground?
    public final AtomicBoolean inBackground = new AtomicBoolean(false);
    // Callbacks
    public Runnable onForeground = null;
    public Runnable onBackground = null;
    public Runnable onNewSession = null;
    public Runnable onNewBackgroundSession = null;

    /**
     * Creates new Tracker Session object, restoring saved session info if present.
     *
     * @param context            Android context
     * @param foregroundTimeout  Session check interval for case, when app in the foreground
     * @param backgroundTimeout  Session check interval for case, when app goes or in background
     * @param checkIntervalUnits Units of checking timeout
     * @param namespace          Tracker namespace
     * @param onChangeCallbacks  Callbacks on tracker events
     * @return Tracker Session object
     */
    @NonNull
    @Deprecated
    public synchronized static SnowplowSession create(
            @NonNull final Context context,
            final long foregroundTimeout,
            final long backgroundTimeout,
            @NonNull final TimeUnit checkIntervalUnits,
            @Nullable String namespace,
            @Nullable Runnable[] onChangeCallbacks) {
        // Any callbacks passed to the constructor are replaced here from onChangeCallbacks.
        final SnowplowSession session = new SnowplowSession(
                foregroundTimeout,
                backgroundTimeout,
                checkIntervalUnits,
                namespace,
                context);

        // Callbacks must be exactly four, in this order: foreground, background, new session, new
        // background session. Null or any other length disables all four rather than mapping them
        // partially.
        if (onChangeCallbacks == null || onChangeCallbacks.length != 4) {
            onChangeCallbacks = new Runnable[4];
            onChangeCallbacks[0] = null;
            onChangeCallbacks[1] = null;
            onChangeCallbacks[2] = null;
            onChangeCallbacks[3] = null;
        }

        session.onForeground = onChangeCallbacks[0];
        session.onBackground = onChangeCallbacks[1];
        session.onNewSession = onChangeCallbacks[2];
        session.onNewBackgroundSession = onChangeCallbacks[3];

        return session;
    }

    /**
     * Initialize tracker session
     *
     * @param foregroundTimeout Session check interval for case, when app in the foreground
     * @param backgroundTimeout Session check interval for case, when app goes or in background
     * @param checkIntervalUnit Units of checking timeout
     * @param namespace         Tracker namespace
     * @param context           Android context
     */
    @Deprecated
    @SuppressLint("ApplySharedPref")
    public SnowplowSession(
            long foregroundTimeout,
            long backgroundTimeout,
            @NonNull TimeUnit checkIntervalUnit,
            @Nullable String namespace,
            @NonNull Context context) {

        // Timeouts are kept in milliseconds. For example, 30 with MINUTES gives 1,800,000.
        foregroundTimeoutMillis = checkIntervalUnit.toMillis(foregroundTimeout);
        backgroundTimeoutMillis = checkIntervalUnit.toMillis(backgroundTimeout);

        enabled = true;
        isNewSession = true;

        storageName = "snowplow_session_vars";
        if (namespace != null && !namespace.isEmpty()) {
            // Each run of characters other than letters, digits and underscore becomes one hyphen.
            // For example, "my app.v2" becomes "my-app-v2".
            storageName = "snowplow_session_vars_" + namespace.replaceAll("[^a-zA-Z0-9_]+", "-");
        }

        // Recover session params
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        // StrictMode disk reads are allowed only for this block. The finally restores the previous
        // policy even if recovery throws.
        try {
            // Checking for previous preferences or file with specific namespace
            // before fallback to global file
            preferences = this.getSessionPreferences(context, this.storageName);
            if (preferences != null) {
                // Recover sessions params from preferences
                userId = preferences.getString("userId", ConsentManager.generateId());
                sessionId = preferences.getString("sessionId", null);
                sessionIndex = preferences.getInt("sessionIndex", 0);
            } else {
                // Try to get first installation global session vars file
                Map<String, Object> sessionVars = this.readSessionVarsFile(context);

                // Try to retrieve the session from file
                if (sessionVars != null) {
                    try {
                        // A missing key throws NullPointerException on toString, and a non-Integer
                        // index throws ClassCastException. Both are caught below.
                        userId = sessionVars.get("userId").toString();
                        sessionId = sessionVars.get("sessionId").toString();
                        sessionIndex = (Integer) sessionVars.get("sessionIndex");
                    } catch (Exception e) {
                        Logger.logException(TAG, String.format("Exception occurred retrieving session info from file: %s",
                                e), e);
                        // On failure only userId is regenerated. sessionId and sessionIndex keep
                        // whatever was assigned before the failing key.
                        userId = ConsentManager.generateId();
                    }
                } else {
                    userId = ConsentManager.generateId();
                }
            }
            // Later updates are written to this tracker's own file, whichever file the values were
            // recovered from.
            preferences = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
            // Set at construction, but isNewSession still makes the first event start a session.
            lastUpdateTime = System.currentTimeMillis();
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        // Check for a predefined userId
        SharedPreferences stp = context.getSharedPreferences("snowplow_general_vars", Context.MODE_PRIVATE);
        String generalUserId = stp.getString("SPInstallationUserId", null);
        if (generalUserId != null) {
            userId = generalUserId;
        } else if (userId != null) {
            stp.edit().putString("SPInstallationUserId", userId).commit();
        }

        Logger.verbose(TAG, "Tracker Session Object created.");
    }

    /**
     * Runs provided callback
     *
     * @param callback A callback to run
     */
    public final void runCallback(Runnable callback) {
        // Exceptions from a callback are logged and swallowed so they never reach the caller.
        // Errors that are not Exceptions still propagate.
        try {
            if (callback != null) {
                callback.run();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Session event callback failed");
        }
    }

    /**
     * Get session context.
     * Retrieves session info and callbacks from session object.
     *
     * @param eventId UUID of an event
     * @return Session info
     */
    @NonNull
    @Deprecated
    public synchronized UnstructuredEvent getSessionContext(@NonNull final String eventId) {
        Logger.verbose(TAG, "Getting session context...");

        // While suspended, the current values are returned and lastUpdateTime is not refreshed.
        // Time spent suspended therefore counts toward the timeout once the session is enabled
        // again.
        if (!enabled) {
            return new UnstructuredEvent("iglu:com.snowplowanalytics.snowplow/client_session/jsonschema/1-0-1", this.toMap());
        }

        // Update session info
        if (shouldUpdateSession()) {
            Logger.debug(TAG, "Update session information.");
            updateSession(eventId);
        }

        // Update last update time
        lastUpdateTime = System.currentTimeMillis();

        return new UnstructuredEvent("iglu:com.snowplowanalytics.snowplow/client_session/jsonschema/1-0-1", this.toMap());
    }

    /**
     * Retrieve previous Session information.
     * This is used to retrieve the session info from previous version of Tracker Session object.
     *
     * @param context Android context
     * @return A map with saved session info
     */
    @Nullable
    public final Map<String, Object> readSessionVarsFile(@NonNull Context context) {
        // Reads the serialized map file that shares the global preferences name.
        return SessionVarsFile.readMap("snowplow_session_vars", context);
    }

    /**
     * Retrieve the existing preferences that match the specific case:
     * if it exists preferences file specific for a namespace, check if it has session vars;
     * if not, check if the shared file with all tracker sessions has something;
     * if not, there isn't a previous session, return null.
     *
     * @param context   Android context
     * @param specificStorageName A name of specific namespace preferences file
     * @return Shared preference
     */
    @Nullable
    public final SharedPreferences getSessionPreferences(@NonNull Context context, @NonNull String specificStorageName) {
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskReads();
        try {
            // Check for specific namespace preferences file
            final SharedPreferences specificPreference = context.getSharedPreferences(specificStorageName, Context.MODE_PRIVATE);
            // A stored "sessionId" key is the test for a saved session. A file holding only other
            // keys is skipped.
            if (specificPreference.contains("sessionId")) {
                return specificPreference;
            }

            // Check for central global sessions preferences
            final SharedPreferences sharedPreference = context.getSharedPreferences("snowplow_session_vars", Context.MODE_PRIVATE);
            if (sharedPreference.contains("sessionId")) {
                return sharedPreference;
            }

            // No previous preferences, return null
            return null;
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Returns session info as a map.
     *
     * @return A map with fields:
     * <ul>
     * <li>userId: String</li>
     * <li>sessionId: UUID</li>
     * <li>previousSessionId: UUID</li>
     * <li>sessionIndex: Integer</li>
     * <li>storageMechanism: "LOCAL_STORAGE"</li>
     * <li>firstEventId: UUID</li>
     * </ul>
     */
    @NonNull
    @Deprecated
    public Map<String, Object> toMap() {
        // Fields may be null before the first update. storageMechanism is always the constant.
        final Map<String, Object> map = new HashMap<>();
        map.put("userId", this.userId);
        map.put("sessionId", this.sessionId);
        map.put("previousSessionId", this.previousSessionId);
        map.put("sessionIndex", this.sessionIndex);
        map.put("storageMechanism", this.storageMechanism);
        map.put("firstEventId", this.firstEventId);
        return map;
    }

    /**
     * Allows a session to be suspended during a network outage.
     *
     * @param suspended boolean flag indicating if the service should be suspended.
     */
    @Deprecated
    public void setSuspended(boolean suspended) {
        Logger.debug(TAG, "Session is suspended: %s", suspended);
        // Suspending only stops updates. The session values are kept, not reset.
        this.enabled = !suspended;
    }

    /**
     * Checks whether a new session has to be started, which is the case if one of the following conditions is true:
     * <ul>
     * <li>No session exists in tracker state</li>
     * <li>The session has timed out</li>
     * </ul>
     *
     * @return Boolean representing whether session data has to be updated.
     */
    public final boolean shouldUpdateSession() {
        // Update session if this is the tracker's first event
        if (this.isNewSession) {
            return true;
        }

        // Check if session has expired
        final long now = System.currentTimeMillis();
        final long checkTimeout = inBackground.get() ? backgroundTimeoutMillis : foregroundTimeoutMillis;
        // The session expires when idle longer than the timeout for the current state. For
        // example, with a 30-minute foreground timeout, an event 1,800,001 ms after the last one
        // expires it. A clock that moved backwards also forces a new session. The background state
        // is read at check time.
        return (now - this.lastUpdateTime > checkTimeout) || (now < this.lastUpdateTime);
    }


    /**
     * Update the session parameters, regardless of whether the
     * session isn't started yet or it has already timed out.
     *
     * @param eventId id of current event
     */
    public final synchronized void updateSession(String eventId) {
        // Update session values
        isNewSession = false;
        firstEventId = eventId;
        // The old id must be copied into previousSessionId before sessionId is replaced.
        this.previousSessionId = this.sessionId;
        this.sessionId = ConsentManager.generateId();
        // Counts on from the restored index, so the first session after a fresh install gets index
        // 1.
        this.sessionIndex += 1;

        // Print debug
        Logger.debug(TAG, "Session information is updated:");
        Logger.debug(TAG, " + Session ID: %s", this.sessionId);
        Logger.debug(TAG, " + Previous Session ID: %s", this.previousSessionId);
        Logger.debug(TAG, " + Session Index: %s", this.sessionIndex);

        // Run callbacks
        if (inBackground.get()) {
            // Callbacks run while this object's lock is held and before preferences are written.
            runCallback(onNewBackgroundSession);
        } else {
            runCallback(onNewSession);
        }

        // Update shared preferences
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("sessionId", this.sessionId);
        editor.putString("previousSessionId", this.previousSessionId);
        editor.putInt("sessionIndex", this.sessionIndex);
        editor.putString("firstEventId", this.firstEventId);
        editor.putString("storageMechanism", this.storageMechanism);
        // apply() writes asynchronously, while the fields above are current at once. userId is not
        // written here.
        editor.apply();
    }
}
