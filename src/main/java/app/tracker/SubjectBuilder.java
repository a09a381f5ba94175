package app.tracker;

import app.util.ViewPort;

/**
 * Who and what sends the events; each value that is set goes with every event.
 */
public class SubjectBuilder {
    public String userId;
    public String useragent;
    public String ipAddress;
    public ViewPort screenViewPort;
    public Integer colorDepth;

    public SubjectBuilder userId(String userId) {
        this.userId = userId;
        return this;
    }

    public SubjectBuilder useragent(String useragent) {
        this.useragent = useragent;
        return this;
    }

    public SubjectBuilder ipAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public SubjectBuilder screenViewPort(ViewPort screenViewPort) {
        this.screenViewPort = screenViewPort;
        return this;
    }

    public SubjectBuilder colorDepth(Integer colorDepth) {
        this.colorDepth = colorDepth;
        return this;
    }
}
