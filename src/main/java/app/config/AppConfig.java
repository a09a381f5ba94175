package app.config;

/**
 * One subsystem's settings, handed to it by RpaManager under its key ("log", "wechat_sdk").
 */
public interface AppConfig {
}
