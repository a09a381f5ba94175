/*
 * Holds the optional user and device details of one tracker, which initTracker copies into a
 * SubjectBuilder.
 */
package app.analytics;

import app.util.ViewPort;

import java.util.Map;

public class SubjectConfig {

    public String userId;
    public String useragent;
    public String ipAddr;
    public ViewPort screenViewPort;
    public Integer colorDepth;

    public SubjectConfig(Map<String, Object> configuration){
        readConfig(configuration);
    }

    public void refresh(Map<String, Object> configuration){
        readConfig(configuration);
    }

    /**
     * No field has a default, so every key missing from the map leaves that field null. This holds
     * on the first read and on any later refresh.
     */
    public final void readConfig(Map<String, Object> configuration){
        userId = (String) configuration.getOrDefault("userId", null);
        useragent = (String) configuration.getOrDefault("useragent", null);
        ipAddr = (String) configuration.getOrDefault("ipAddr", null);
        screenViewPort = (ViewPort) configuration.getOrDefault("screenViewPort", null);
        colorDepth = (Integer) configuration.getOrDefault("colorDepth", null);
    }
}
