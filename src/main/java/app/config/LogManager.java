package app.config;

/**
 * Hands RpaManager each subsystem's settings by key ("log", "wechat_sdk"); null when there are none.
 */
public interface LogManager {
    AppConfig getConfig(String key);
}
