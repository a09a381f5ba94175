/*
 * Sends app log records and zipped log files to the log server as a process-wide singleton set up
 * by init. uploadLog builds a flat map of record fields, encrypts the JSON of the content map, and
 * posts it through the base post with a one-second connect timeout. uploadLogZip posts one file as
 * multipart. Both close the Response as soon as it arrives and yield a Void future, so callers
 * learn only whether the upload succeeded.
 */
package app.api;

import android.content.Context;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.util.AesUtils;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import app.service.AccountManager;
import app.service.ConfigStore;

public class LogApiClient extends BaseApiClient {
    public ConfigStore appConfig;
    public Gson gson;
    public Context appContext;

    public static LogApiClient instance;

    /**
     * The builder sets only the connect timeout, so read and write keep OkHttp's defaults.
     */
    public LogApiClient(Context context, String baseUrl) {
        // 设置超时时间为1秒
        super(baseUrl, null, (new OkHttpClient.Builder())
                .connectTimeout(1, TimeUnit.SECONDS));
        this.appContext = context.getApplicationContext();
        this.appConfig = new ConfigStore(context);
        gson = new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }

    /**
     * Returns null until init has run.
     */
    public static LogApiClient getInstance() {
        return instance;
    }

    /**
     * Each call replaces the singleton with a new client that reads the log base URL from
     * configuration at that moment.
     */
    public static void init(Context context) {
        instance = new LogApiClient(context, new ConfigStore(context).getLogBaseUrl());
    }

    public CompletableFuture<Void> uploadLog(
            String devSerial, String env, int level, int pid, long tid, String tag, String logType,
            long timestamp, Map<String, Object> content) {

        try {
            Map<String, Object> params = new ArrayMap<>();
            params.put("dev_serial", devSerial);
            params.put("env", env);
            params.put("timestamp", timestamp);
            params.put("level", level);
            params.put("pid", pid);
            params.put("tid", tid);
            params.put("tag", tag);
            params.put("log_type", logType);
            params.put("version_name", "3.3.1");
            params.put("commit_hash", "3325ca9");
            params.put("encrypt", 1);
            params.put("uid", AccountManager.getUid());

            try{
                // 加密内容
                params.put("content", AesUtils.encryptAes(gson.toJson(content)));
            } catch (Exception e) {
            }

            // A full URL is passed, so the inherited baseUrl is not used and the URL is read again
            // from appConfig on every upload.
            return post(this.appConfig.getLogBaseUrl() +
                            "/log/0.1/upload/bas_android",
                    gson.toJson(params),
                    null).thenApply(LogApiClient::closeResponse);
        }catch (Exception e){
            // Only exceptions thrown while building the request land here. Network and HTTP
            // failures complete the returned future exceptionally instead.
            return CompletableFuture.completedFuture(null);
        }

    }

    public CompletableFuture<Void> uploadLogZip(File logFile){
        try{
            Map<String, Object> params = new ArrayMap<>();
            // The single File entry becomes the first file part, named "file", with the log file's
            // name as its filename.
            params.put("file", logFile);

            return postMultipart(this.appConfig.getLogBaseUrl() +
                            "/log/0.1/upload/bas_android_zip",
                            params,
                            null).thenApply(LogApiClient::closeZipResponse);
        }catch (Exception e){
            return CompletableFuture.completedFuture(null);
        }

    }

    private static Void closeResponse(Response response) {
        response.close();
        return null;
    }

    private static Void closeZipResponse(Response response) {
        response.close();
        return null;
    }
}
