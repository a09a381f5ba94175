/*
 * Holds an id and key pair; the setters return this, so calls chain as new
 * ScannerSDK().setId(a).setKey(b).
 */
package com.velsatro.model;

import com.velsatro.ReflectModel;

@ReflectModel
public class ScannerSDK {
    String id;
    String key;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public ScannerSDK setId(String id) {
        this.id = id;
        return this;
    }

    public ScannerSDK setKey(String key) {
        this.key = key;
        return this;
    }
}
