/*
 * Builds authenticated OkHttp POST requests, either JSON or multipart, sends them asynchronously
 * and exposes each result as a CompletableFuture of Response. Both builders apply caller headers
 * first and then addAuthHeaders, which stamps uid, cid, device, bearer token and version headers
 * from the ClientConfig, falling back to the uid as the token when none is set. postJson and
 * postMultipart prefix relative paths with baseUrl, enqueue the call, and on a non-2xx reply
 * complete the future exceptionally with ServerException or NetworkException, while transport
 * failures pass the IOException through. The token field is read on every request build and
 * written there only when it is empty.
 */
package network;

import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import exception.NetworkException;
import exception.ServerException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 网络层基础客户端。
 * 功能：
 *  1. 统一构建包含通用鉴权 / 版本 / uid 等头的请求
 *  2. 支持 JSON POST 与 multipart/form-data 上传
 *  3. 将 OkHttp 回调转换为 CompletableFuture，以便调用者阻塞或链式处理
 *  4. 统一解析错误：HTTP 401 / 403 映射到用户可见信息；其它错误读取后端 msg 字段
 */
public class AuthHttpClient {
    // JSON（UTF-8）请求体媒体类型
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    // multipart 文件分片使用的二进制流类型
    public static final MediaType OCTET_STREAM_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    /** OkHttp 客户端实例；所有请求最终通过它发送 */
    public OkHttpClient client;
    /** API 基础地址；相对路径会拼接在其后 */
    public String baseUrl;
    /** 客户端业务配置：版本号 / 渠道 / uid / cid 等 */
    public ClientConfig config;
    /** 计数字段，初始为 0 */
    public long requestSequence = 0L;
    /** 当前 token（为空时自动使用 uid 作为兜底） */
    public String token;

    /**
     * 构造：初始化配置 / 拦截器等
     * @param url 后端基础 URL
     * @param interceptor 可选的请求/响应拦截器
     * @param builder 可选的、外部预配置的 OkHttpClient.Builder
     * @param config 应用配置（版本、渠道、uid、cid 等）
     */
    public AuthHttpClient(String url, Interceptor interceptor, OkHttpClient.Builder builder, ClientConfig config) {
        // An empty anonymous ClientConfig compiles only because no method is left abstract, so
        // every getter called on the config below has a default body.
        if (config != null) {
            this.config = config;
        } else {
            // 默认空配置：避免空指针（所有字段走默认值）
            this.config = new ClientConfig() {
            };
        }
        // 如果调用方没有提供 builder，使用一个默认的
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        // 追加自定义拦截器
        if (interceptor != null) {
            // The interceptor is added to the caller's own builder, so a builder passed in is
            // changed, and reusing it later carries this interceptor too.
            builder.addInterceptor(interceptor);
        }
        // 构建 OkHttpClient
        this.client = builder.build();
        // Stored as given; request paths are appended to it by plain concatenation, with no slash
        // inserted.
        this.baseUrl = url;
    }

    /**
     * 为每个请求统一添加通用头（鉴权、版本、cid、设备号等）。
     * 具体 token 策略：若当前 token 为空时使用 uid 进行兜底。
     * Header 含义：
     *  - uid: 用户唯一标识
     *  - cid / cid_hash: 渠道标识及其哈希
     *  - device_id: 设备唯一标识
     *  - Authorization: Bearer token，后端鉴权用
     *  - v_c / v_n: 版本号数字 / 版本名称
     */
    public void addAuthHeaders(Request.Builder request) {
        // Runs on every build: a null or empty token is replaced by the uid and kept, so later
        // requests reuse it until setToken changes it; if the uid is also null the token stays
        // null and the check repeats next time.
        if (TextUtils.isEmpty(token)) {
            // 用 uid 补位
            setToken(config.getUid());
        }
        String uid = config.getUid();
        // OkHttp rejects a null header value, so a missing uid is sent as an empty string instead.
        request.header("uid", uid == null ? "" : uid);
        String cid = config.getCid();
        // cid_hash is sent only together with cid; both are skipped when cid is null or empty.
        if (!TextUtils.isEmpty(cid)) {
            request.header("cid", cid);
            request.header("cid_hash", config.getCidHash());
        }
        String deviceId = config.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            request.header("device_id", deviceId);
        }
        String header = "Bearer " + getToken();
        request.header("Authorization", header);
        // The int version code becomes a string by concatenation, e.g. 97 is sent as "97".
        request.header("v_c", config.getVersionCode() + "");
        request.header("v_n", config.getVersionName());
    }

    /**
     * 构建 multipart/form-data 请求（支持文件与普通字段混合）。
     * @param url 完整 URL
     * @param parts 字段集合：File / BinaryPart / 其它对象（toString）
     * @param headers 额外请求头
     * @return 构造好的 Request
     */
    public final Request buildMultipartRequest(String url,
                                               Map<String, Object> parts,
                                               Map<String, String> headers) {
        // FORM makes every part a form-data field. OkHttp refuses to build a multipart body with
        // no parts, so a null or empty parts map makes the build below throw IllegalStateException
        // synchronously, not through a future.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String fileKey1 = null;
        String fileKey2 = null;
        String fileKey3 = null;
        File file1 = null;
        File file2 = null;
        BinaryPart blob = null;
        if (parts != null) {
            // 第一轮遍历：区分普通字段与多个文件字段（最多支持 2 个文件键位）
            for (Map.Entry<String, Object> item : parts.entrySet()) {
                String key = item.getKey();
                Object value = item.getValue();
                // Which File becomes file1 follows the map's iteration order. With three or more
                // File values each later one overwrites file2, so at most two files are sent.
                if (value instanceof File) {
                    // 简单策略：第一个 File 视为 file1，之后的视为 file2（表单键名仍保持原 key）
                    if (fileKey1 == null) {
                        file1 = (File) value;
                        fileKey1 = key;
                    } else {
                        file2 = (File) value;
                        fileKey2 = key;
                    }
                } else if (value instanceof BinaryPart) {
                    blob = (BinaryPart) value;
                    fileKey3 = key;
                } else {
                    // 普通字段直接 toString 作为表单值；null 回落为空串避免构建失败
                    multipartBuilder.addFormDataPart(key, value != null ? value.toString() : "");
                }
            }
            // File parts are appended after all plain fields, wherever they sat in the map, in the
            // order file1, file2, then the BinaryPart.
            if (fileKey1 != null) {
                // The file body is read from disk when the request is written, not now, so the
                // file must still exist when the call runs.
                RequestBody fileBody1 = RequestBody.create(file1, OCTET_STREAM_MEDIA_TYPE);
                multipartBuilder.addFormDataPart(fileKey1, file1.getName(), fileBody1);
            }
            if (fileKey2 != null) {
                RequestBody fileBody2 = RequestBody.create(file2, OCTET_STREAM_MEDIA_TYPE);
                multipartBuilder.addFormDataPart(fileKey2, file2.getName(), fileBody2);
            }
            if (fileKey3 != null) {
                // Unlike the File parts, these bytes are taken now; the part's filename is the
                // BinaryPart name.
                RequestBody fileBody3 = RequestBody.create(blob.getBytes(), OCTET_STREAM_MEDIA_TYPE);
                multipartBuilder.addFormDataPart(fileKey3, blob.getName(), fileBody3);
            }
        }
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(multipartBuilder.build());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        // Called after the caller's headers, and since header() replaces by name, the values set
        // here win over any caller header with the same name.
        addAuthHeaders(request);
        return request.build();
    }

    /**
     * 构建 JSON POST 请求（通常由上层传入已序列化好的 json 字符串）。
     */
    public final Request buildJsonRequest(String url, String json, Map<String, String> headers) {
        // The json string is sent unchanged; nothing here validates or serializes it.
        RequestBody requestBody = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.post(requestBody);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
        }
        addAuthHeaders(request);
        return request.build();
    }

    /**
     * 时间戳格式化（用于请求日志时间标识）。
     * 每次新建 SimpleDateFormat 实例。
     */
    public final String timestamp() {
        // A new formatter is made on each call, so no formatter state is shared between threads;
        // the pattern gives date, hours, minutes, seconds and milliseconds.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
        return timeStampFormat.format(new Date());
    }

    /**
     * 获取当前 token。注意：设置逻辑在请求构建阶段按需补充。
     */
    public String getToken() {
        return token;
    }

    /**
     * 暴露配置对象用于外部读取。
     */
    public ClientConfig getConfig() {
        return config;
    }

    /**
     * 将 HTTP 状态码映射为友好用户提示（401 / 403）。
     * 若返回 null，调用方再去解析后端返回体的 msg 字段。
     */
    private String statusMessage(int statusCode) {
        // Only 401 and 403 get fixed text; any other code, e.g. 404 or 500, returns null so the
        // caller falls back to the body's msg.
        String msg = null;
        switch (statusCode) {
            case 401:
                // 401: 未登录
                msg = "用户未登录";
                break;
            case 403:
                // 403: 无权限访问
                msg = "无权限访问";
                break;
            default:
                break;
        }
        return msg;
    }

    /**
     * 处理 OkHttp 完成后的 Response（成功/失败分支在此区分）。
     * 约定：成功直接 complete；失败以结构化异常结束。
     * 失败时优先使用 HTTP 状态码对应的固定友好文案；否则回退后端 msg。
     */
    private void completeResponse(Response response, CompletableFuture<Response> future) {
        // On success the Response is handed over unread and unclosed, so whoever consumes the
        // future owns it and must close it.
        if (response.isSuccessful()) {
            // 成功：直接将 Response 交给上层处理
            future.complete(response);
        } else {
            String key = response.request().url().toString();
            String method = response.request().method();
            try {
                // 典型失败：后端会返回 {"msg":"..."}；解析 msg 作为默认提示
                String body = response.body().string();
                JSONObject jsonObject = new JSONObject(body);
                // 优先使用状态码映射的中文提示
                String finalMsg = statusMessage(response.code());
                if (finalMsg == null) {
                    // 回退：使用后端自定义 msg
                    finalMsg = jsonObject.getString("msg");
                }
                // 构建日志文本（未输出）；缺少 msg 字段时在此抛出并走兜底分支
                new StringBuilder().append("BASHttpException when ").append(method).append(" ").append(key)
                        .append(" ").append(jsonObject.getString("msg"));
                // 自定义业务异常（携带状态码与提示）
                future.completeExceptionally(new ServerException(response.code(), finalMsg));
            } catch (Exception e) {
                // 兜底：解析失败（可能 body 为空或非法 JSON）
                new StringBuilder().append("HttpException ").append(method).append(" ").append(key).append(" ")
                        .append(response.message());
                // The reason phrase comes from the status line and can be empty, for instance
                // under HTTP/2.
                future.completeExceptionally(new NetworkException(response.code(), response.message()));
            }
        }
    }

    /**
     * 异步发送 JSON POST 请求。
     * @param url 相对或完整路径（若不以 http 开头则拼接 baseUrl）
     * @param json 已构造好的 JSON 字符串
     * @param headers 额外自定义头
     * @return CompletableFuture<Response> 需由调用者消费或交给上层解析
     */
    public CompletableFuture<Response> postJson(String url, String json, Map<String, String> headers) {
        // Any url starting with http, including https, is used as is; otherwise baseUrl is
        // prepended with nothing between, so a path without a leading slash is glued straight onto
        // it. A null url throws NullPointerException here, before any future exists.
        String fullUrl = url.startsWith("http") ? url : (baseUrl + url);
        Request request = buildJsonRequest(fullUrl, json, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        // 构建日志文本（未输出）
        new StringBuilder().append("HTTP POST ").append(timestamp()).append(" -> ").append(url);
        // Callbacks run on OkHttp's dispatcher thread, so the future completes there and non-async
        // stages chained onto it run on that thread too.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 传输层错误（DNS/连接超时/中断等）
                new StringBuilder().append("IOException when post ").append(baseUrl).append(url).append(" ")
                        .append(e.getMessage());
                // The raw IOException is passed on, not wrapped as NetworkException, so callers
                // must handle both kinds.
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 交由统一解析逻辑
                completeResponse(response, future);
            }
        });
        return future;
    }

    /**
     * 发送 multipart/form-data 上传请求。
     * @param url 路径或完整 URL（若不以 http 开头拼接 baseUrl）
     * @param parts 上传字段集合（File/BinaryPart/普通字段）
     * @param headers 额外头
     * @return CompletableFuture<Response>
     */
    public CompletableFuture<Response> postMultipart(String url,
                                                     Map<String, Object> parts,
                                                     Map<String, String> headers) {
        String fullUrl = url.startsWith("http") ? url : (baseUrl + url);
        // Part errors, such as an empty map, throw from here synchronously, so callers need a try
        // around the call as well as handling the future.
        Request request = buildMultipartRequest(fullUrl, parts, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        // 构建日志文本（未输出）
        new StringBuilder().append("HTTP POST ").append(timestamp()).append(" -> ").append(url);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new StringBuilder().append("IOException when post ").append(baseUrl).append(url).append(" ")
                        .append(e.getMessage());
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Same mapping as completeResponse, except the log text names baseUrl plus the
                // relative url instead of the request's own URL.
                if (response.isSuccessful()) {
                    future.complete(response);
                } else {
                    try {
                        // 读取 body 并尝试解析
                        String body = response.body().string();
                        JSONObject jsonObject = new JSONObject(body);
                        String finalMsg = statusMessage(response.code());
                        if (finalMsg == null) {
                            finalMsg = jsonObject.getString("msg");
                        }
                        // 构建日志文本（未输出）；缺少 msg 字段时在此抛出并走兜底分支
                        new StringBuilder().append("BASHttpException when post ").append(baseUrl).append(url)
                                .append(" ").append(jsonObject.getString("msg"));
                        future.completeExceptionally(new ServerException(response.code(), finalMsg));
                    } catch (Exception e) {
                        new StringBuilder().append("HttpException post ").append(baseUrl).append(url).append(" ")
                                .append(response.message());
                        future.completeExceptionally(new NetworkException(response.code(), response.message()));
                    }
                }
            }
        });
        return future;
    }

    /**
     * 外部设置最新 token。
     */
    public void setToken(String token) {
        // Setting null or an empty string makes the next request build fall back to the uid again.
        this.token = token;
    }
}
