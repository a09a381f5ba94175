package app.config;

/**
 * Settings of the log subsystem (key "log"): where LogUploader sends the automation logs.
 */
public class LogConfig implements AppConfig {
    public String logUrl;

    public LogConfig(String logUrl) {
        this.logUrl = logUrl;
    }

    public String getLogUrl() {
        return logUrl;
    }
}
