package app.logging;

import network.ClientConfig;

/**
 * Keeps the app's ClientConfig that RpaManager registers when the log subsystem starts.
 */
public class SkillManager {
    public static volatile ClientConfig config;

    public static void register(ClientConfig clientConfig) {
        config = clientConfig;
    }

    public static ClientConfig getConfig() {
        return config;
    }
}
