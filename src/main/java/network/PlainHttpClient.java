/*
 * Sends GET, POST and PUT JSON requests through OkHttp without a base address or auth headers and
 * exposes each result as a CompletableFuture of Response. Each public call builds its request with
 * caller headers first and then customizeRequest, the only hook for subclasses, enqueues it, and
 * passes the Response to handleResponse, which completes the future normally on 2xx or
 * exceptionally with ServerException or NetworkException. Transport failures pass the IOException
 * through, and urls are used exactly as given.
 */
package network;

import android.icu.text.SimpleDateFormat;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import exception.NetworkException;
import exception.ServerException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 极简 HTTP 客户端封装：不做 baseUrl 自动拼接，不添加鉴权公共头。
 * 目标：提供 GET / POST / PUT JSON 调用能力，并以 CompletableFuture 暴露结果。
 * 子类可覆写 customizeRequest 添加公共头。
 */
public class PlainHttpClient {
    /** JSON 请求体媒体类型常量（UTF-8）。 */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /** 二进制流媒体类型常量。 */
    public static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    /** 底层 OkHttp 客户端实例，持有连接池与调度器。 */
    public OkHttpClient client;

    /** 默认构造：不加全局拦截器。 */
    public PlainHttpClient() {
        // Delegates with a null interceptor, giving a plain default OkHttpClient.
        this(null);
    }

    /**
     * 带全局拦截器的构造函数。
     */
    public PlainHttpClient(Interceptor interceptor) {
        // Each instance builds its own OkHttpClient, so instances do not share a connection pool
        // or dispatcher.
        OkHttpClient.Builder cb = new OkHttpClient.Builder();
        if (interceptor != null) {
            cb.addInterceptor(interceptor);
        }
        this.client = cb.build();
    }

    /** 子类可覆写此方法获得定制点（加额外 Header）。 */
    public void customizeRequest(Request.Builder builder) {
        // no-op by default
    }

    /** 构建 GET 请求，完整 URL + 自定义 Header。 */
    public final Request buildGetRequest(String url, Map<String, String> headers) {
        Request.Builder request = new Request.Builder();
        request.url(url);
        if (headers != null) {
            for (Map.Entry<String, String> iter : headers.entrySet()) {
                request.header(iter.getKey(), iter.getValue());
            }
        }
        // Runs after the caller's headers, and since header() replaces by name, a subclass setting
        // the same name overrides the caller's value.
        customizeRequest(request);
        return request.build();
    }

    /** 构建 POST JSON 请求，json 为已序列化字符串。 */
    public final Request buildPostRequest(String url, String json, Map<String, String> headers) {
        // The json string is sent unchanged; a null json throws NullPointerException here.
        RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(requestBody);
        if (headers != null) {
            for (Map.Entry<String, String> iter : headers.entrySet()) {
                request.header(iter.getKey(), iter.getValue());
            }
        }
        customizeRequest(request);
        return request.build();
    }

    /** 构建 PUT JSON 请求。 */
    public final Request buildPutRequest(String url, String json, Map<String, String> headers) {
        // Same as the POST builder except that the method is PUT.
        RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.put(requestBody);
        if (headers != null) {
            for (Map.Entry<String, String> iter : headers.entrySet()) {
                request.header(iter.getKey(), iter.getValue());
            }
        }
        customizeRequest(request);
        return request.build();
    }

    /** 返回简单格式化时间戳（每次新建 SimpleDateFormat）。 */
    public final String timestamp() {
        // A new formatter is made on each call, so no formatter state is shared between threads.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
        return timeStampFormat.format(new Date());
    }

    /** 回调完成后统一处理响应：成功 / 失败映射。 */
    private void handleResponse(Response response, CompletableFuture<Response> future) {
        // A successful Response is passed on open; the consumer of the future must close it.
        if (response.isSuccessful()) {
            future.complete(response);
        } else {
            String key = response.request().url().toString();
            String method = response.request().method();
            try {
                // string() reads the whole body and closes it; a body that is not JSON throws into
                // the catch below.
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                String finalMsg = statusMessage(response.code());
                if (finalMsg == null) {
                    // Worked cases: 403 with {"msg":"x"} gives ServerException(403) with the fixed
                    // text; 500 with {"msg":"x"} gives ServerException(500, "x"); a 403 or 500
                    // whose body is HTML or lacks msg gives NetworkException with the code and
                    // reason phrase, because the msg read below throws.
                    finalMsg = jsonObject.getString("msg");
                }
                // 构建日志文本（未输出）；缺少 msg 字段时在此抛出并走兜底分支
                new StringBuilder().append("BASHttpException when ").append(method).append(" ").append(key)
                        .append(" ").append(jsonObject.getString("msg"));
                future.completeExceptionally(new ServerException(response.code(), finalMsg));
            } catch (Exception e) {
                new StringBuilder().append("HttpException ").append(method).append(" ").append(key).append(" ")
                        .append(response.message());
                // response.message() is the status-line reason phrase, which can be empty.
                future.completeExceptionally(new NetworkException(response.code(), response.message()));
            }
        }
    }

    /**
     * 状态码 -> 中文友好提示。
     */
    private String statusMessage(int code) {
        // Same mapping as AuthHttpClient: only 401 and 403 have fixed text, and every other code
        // returns null.
        switch (code) {
            case 401: return "用户未登录";
            case 403: return "无权限访问";
            default: return null;
        }
    }

    /**
     * 发起 GET 请求。
     * @param url 完整 URL（若只写路径需自行拼接 baseUrl）
     * @param headers 可为空；为空时使用 ConcurrentHashMap 避免空指针。
     */
    public CompletableFuture<Response> get(String url, Map<String, String> headers) {
        // The url is used exactly as given: OkHttp's Request.Builder.url throws
        // IllegalArgumentException for a string without an http or https scheme, so a bare path
        // fails synchronously before any future exists.
        String fullUrl = url;
        if (!fullUrl.startsWith("http")) {
            // 不拼接 baseUrl，按原样使用
        }
        // A null map becomes an empty one; the builder also skips a null map, so either way no
        // extra headers are added.
        headers = headers == null ? new ConcurrentHashMap<>() : headers;
        Request request = buildGetRequest(fullUrl, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        // 构建日志文本（未输出）
        new StringBuilder().append("HTTP GET ").append(timestamp()).append(" -> ").append(url);
        // Callbacks run on OkHttp's dispatcher thread, so the future, and non-async stages chained
        // on it, complete there.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new StringBuilder().append("IOException when get ").append(url).append(" ").append(e.getMessage());
                // The raw IOException is passed on, so callers see it alongside ServerException
                // and NetworkException.
                future.completeExceptionally(e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, future);
            }
        });
        return future;
    }

    /**
     * 发起 POST 请求（JSON）。
     * @param url 完整 URL
     * @param json 已序列化 JSON 字符串
     * @param headers 额外头部（可空）。
     */
    public CompletableFuture<Response> post(String url, String json, Map<String, String> headers) {
        // Unlike get and put, headers are passed through as given; the builder skips a null map.
        Request request = buildPostRequest(url, json, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        // 构建日志文本（未输出）
        new StringBuilder().append("HTTP POST ").append(timestamp()).append(" -> ").append(url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new StringBuilder().append("IOException when post ").append(url).append(" ").append(e.getMessage());
                future.completeExceptionally(e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, future);
            }
        });
        return future;
    }

    /**
     * 发起 PUT 请求（JSON）。
     */
    public CompletableFuture<Response> put(String url, String json, Map<String, String> headers) {
        // As in get, the url reaches OkHttp unchanged, so one without an http or https scheme
        // throws IllegalArgumentException while the request is built.
        String fullUrl = url;
        if (!fullUrl.startsWith("http")) {
            // 同 get：不拼接 baseUrl，按原样使用
        }
        headers = headers == null ? new ConcurrentHashMap<>() : headers;
        Request request = buildPutRequest(fullUrl, json, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        // 构建日志文本（未输出）
        new StringBuilder().append("HTTP PUT ").append(timestamp()).append(" -> ").append(url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new StringBuilder().append("IOException when put ").append(url).append(" ").append(e.getMessage());
                future.completeExceptionally(e);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, future);
            }
        });
        return future;
    }
}
