/*
 * Mutable holder for a file's URI, code, type and MD5 checksum; only the URI has a getter, so the
 * other fields are only ever written from outside.
 */
package com.velsatro.model;

public class FileDescriptor {
    private int code;
    private String md5_checksum;
    private int type;
    private String uri;

    public String getUri() {
        return this.uri;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMd5Checksum(String md5_checksum) {
        this.md5_checksum = md5_checksum;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
