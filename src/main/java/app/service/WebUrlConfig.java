/*
 * Downloads key-to-URL pairs from the API and saves them as a map in the config file
 * "web_url_config". Single lookups read that file back on each call. fetchUrlConfig returns at
 * once, and the file is written only when the request completes. getWebUrl gives null for a
 * missing key or any read failure.
 */
package app.service;

import android.content.Context;
import android.util.ArrayMap;

import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.KeyUrlPair;
import com.velsatro.model.ApiResponse;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;

public class WebUrlConfig extends FileConfigService {
    public WebUrlConfig(Context context) {
        super(context);
    }

    public void fetchUrlConfig() {
        ApiClient.getInstance().fetchInstructionUrls().thenAccept(this::saveUrlConfig);
    }

    private void saveUrlConfig(ApiResponse<List<KeyUrlPair>> apiResponse) {
        Map<String, String> keyUrlMap = new ArrayMap<>();
        // A null data list still leads to an empty map being written.
        if (apiResponse.getData() != null) {
            apiResponse.getData().forEach(x -> putEntry(keyUrlMap, x));
        }
        File configFile = this.getConfigFile("web_url_config");
        writeConfig(keyUrlMap, configFile);
    }

    /**
     * 返回保存的url
     */
    public String getWebUrl(String key) {
        try {
            File configFile = this.getConfigFile("web_url_config");
            // The anonymous TypeToken subclass keeps the generic Map<String, String> type so that
            // Gson can decode the file into it.
            Map<String, String> keyUrlMap = this.readConfigByType(new TypeToken<Map<String, String>>(){}.getType(), configFile);
            return keyUrlMap.get(key);
        } catch (Exception ignore) {}
        return null;
    }

    public static void putEntry(Map<String, String> keyUrlMap, KeyUrlPair x) {
        // A later pair with the same key overwrites an earlier one.
        keyUrlMap.put(x.getKey(), x.getUrl());
    }


}
