package com.velsatro.model;

/**
 * An app the server has content for, by name and version.
 */
public class SupportedApp {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }
}
