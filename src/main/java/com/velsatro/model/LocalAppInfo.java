/*
 * App info with protected id, name, uuid, time and info fields open to subclasses, plus a private
 * label, local version and existConfig flag; only id, name, label and localVer are readable.
 */
package com.velsatro.model;

public class LocalAppInfo {
    protected int id;
    protected String name;
    protected String uuid;
    protected long time;
    protected String info;
    private String label;
    private String localVer;
    private boolean existConfig;

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getLocalVer() {
        return localVer;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocalVer(String localVer) {
        this.localVer = localVer;
    }

    public void setName(String name) {
        this.name = name;
    }
}
