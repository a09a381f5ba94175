/*
 * Holds where and how one tracker sends its events: the collector URI and the emit method, which
 * initTracker wraps in a ConfigSource.
 */
package app.analytics;

import app.network.EmitMethod;

import java.util.Map;

public class NetworkConfig {

    public String collectorUri;
    public EmitMethod emitMethod;

    public final static EmitMethod defaultEmitMethod = EmitMethod.POST;

    public NetworkConfig(Map<String, Object> configuration){
        readConfig(configuration);
    }

    public void refresh(Map<String, Object> configuration){
        readConfig(configuration);
    }

    public final void readConfig(Map<String, Object> configuration){
        collectorUri = (String) configuration.getOrDefault("collectorUri",
                "http://192.168.3.129:12000/track/0.1/com.snowplowanalytics.snowplow/tp2");

        // Both fields are set on every call. So a map without "emitMethod", such as the one
        // updateCollectorUri builds, puts the method back to POST.
        emitMethod = (EmitMethod) configuration.getOrDefault("emitMethod", defaultEmitMethod);
    }
}
