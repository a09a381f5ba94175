/*
 * Uploads a file as a multipart POST to a fixed path appended to the base URL returned by
 * getAtwWsUrl, with the process id sent as the "value" field.
 */
package app.service;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.api.ApiClient;

import okhttp3.Response;

public class FileUploader {
    public Context context;
    public ConfigStore configService;

    public FileUploader(Context context){
        this.context = context.getApplicationContext();
        this.configService = new ConfigStore(this.context);
    }

    public CompletableFuture<Response> uploadFile(int process_id, File file) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        // configService is assigned in the constructor, so normally the API client's own future is
        // returned and the local one is dropped.
        if (this.configService != null) {
            String endpoint = this.configService.getAtwWsUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("value", process_id);
            params.put("file", file);
            // The path is appended verbatim, so a base ending in a slash yields a double slash.
            return ApiClient.getInstance().postMultipart(endpoint + "/file/0.1/upload", params, null);
        } else {
            future.completeExceptionally(new RuntimeException("config service not init"));
        }
        return future;
    }
}
