/*
 * Read-only resource version record; only the version string, status and MD5 checksum have
 * getters, and id, info and time are not exposed.
 */
package com.velsatro.model;

public class ResourceVersion {
    private int id;
    private String info;
    private String md5_checksum;
    private int status;
    private long time;
    private String ver;

    public String getMd5Checksum() {
        return this.md5_checksum;
    }

    public int getStatus() {
        return this.status;
    }

    public String getVer() {
        return this.ver;
    }
}
