/*
 * Scanner settings: a list of excluded app entries, a maximum display code count, a string map for
 * the add button title, and nested ScannerSDK and ServerConfig objects. Setters return this for
 * chaining. Getters hand out the stored list and map references, so changing them changes this
 * object. An unset max_display_code_num reads as 0 and unset objects read as null.
 */
package com.velsatro.model;

import com.velsatro.ReflectModel;

import java.util.List;
import java.util.Map;

@ReflectModel
public class ScannerSetting {
    List<String> exclusion_apps;
    int max_display_code_num;
    Map<String, String> title_display_code_add_btn;
    ScannerSDK scanner_sdk;
    ServerConfig server_config;

    public List<String> getExclusion_apps() {
        return exclusion_apps;
    }

    public int getMax_display_code_num() {
        return max_display_code_num;
    }

    /**
     * Getter and setter use camel-case names while the field stays scanner_sdk.
     */
    public ScannerSDK getScannerSdk() {
        return scanner_sdk;
    }

    public ServerConfig getServerConfig() {
        return server_config;
    }

    public Map<String, String> getTitle_display_code_add_btn() {
        return title_display_code_add_btn;
    }

    public ScannerSetting setExclusion_apps(List<String> exclusion_apps) {
        this.exclusion_apps = exclusion_apps;
        return this;
    }

    public ScannerSetting setMax_display_code_num(int max_display_code_num) {
        this.max_display_code_num = max_display_code_num;
        return this;
    }

    public ScannerSetting setScannerSdk(ScannerSDK scannerSDK) {
        this.scanner_sdk = scannerSDK;
        return this;
    }

    public ScannerSetting setServerConfig(ServerConfig server_config) {
        this.server_config = server_config;
        return this;
    }

    public ScannerSetting setTitle_display_code_add_btn(Map<String, String> title_display_code_add_btn) {
        this.title_display_code_add_btn = title_display_code_add_btn;
        return this;
    }
}
