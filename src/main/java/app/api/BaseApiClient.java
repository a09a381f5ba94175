/*
 * Builds OkHttp requests for a JSON backend, sends them and turns non-2xx replies into exceptions
 * delivered through CompletableFuture. The build* methods assemble GET, JSON POST/PUT and
 * multipart requests and always finish with addCommonHeaders, which adds identity and bearer-token
 * headers. get, post, put and postMultipart send those requests and pass each reply to
 * handleResponse, or to an inline copy of it. A successful Response reaches the caller still open;
 * completeResponse reads, closes and parses it. login calls fetchToken, then stores the result as
 * the token that later calls send.
 */
package app.api;

import android.icu.text.SimpleDateFormat;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.velsatro.model.ApiResult;
import com.velsatro.model.PushClientId;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import app.exception.ApiException;
import app.util.DeviceUtils;
import app.util.LocalConfigManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The no-argument constructor leaves client and baseUrl null, so a subclass using it must supply
 * its own client before any inherited send method runs.
 */
public class BaseApiClient {
    public static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    public static final MediaType octetStreamMediaType = MediaType.parse("application/octet-stream");
    public OkHttpClient client;
    public String baseUrl;
    public String token;
    public long lastRequestTime = 0;

    public BaseApiClient() {
    }

    public BaseApiClient(String baseUrl) {
        this(baseUrl, null);
    }

    public BaseApiClient(String baseUrl, Interceptor interceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        this.client = builder.build();
        this.baseUrl = baseUrl;
    }

    /**
     * The builder passed in is changed in place when an interceptor is added, so timeouts set by
     * the caller are kept in the built client.
     */
    public BaseApiClient(String baseUrl, Interceptor interceptor, OkHttpClient.Builder builder) {
        if (builder == null) {
            builder = new OkHttpClient.Builder();
        }
        if (interceptor != null) {
            builder.addInterceptor(interceptor);
        }
        this.client = builder.build();
        this.baseUrl = baseUrl;
    }

    /**
     * Encodes "user:password" as ISO-8859-1 bytes in Base64 without line breaks. For example, "a"
     * and "b" give "a:b", which becomes "Basic YTpi". Characters outside Latin-1 are replaced by
     * '?' before encoding.
     */
    public final String basicAuth(String username, String password) {
        String auth = username + ":" + password;
        byte[] encodedAuth = Base64.encode(
                (auth).getBytes(Charset.forName("ISO-8859-1")), Base64.NO_WRAP);
        String authHeader = "Basic " + new String(encodedAuth);
        return authHeader;
    }

    /**
     * Runs after the caller's headers have been applied, and header() replaces values, so uid,
     * cid, device_id and Authorization here always override a caller-supplied header with the same
     * name.
     */
    public void addCommonHeaders(Request.Builder requestBuilder) {
        // Loads the token from LocalConfigManager only when none is held in memory. If nothing is
        // stored either, the Authorization header carries the text "Bearer null".
        if (TextUtils.isEmpty(token)) {
            setToken(LocalConfigManager.getString("auth_token", null));
        }
        String uid = LocalConfigManager.getString("uid", "");
        if (uid == null) {
            uid = "";
        }
        requestBuilder.header("uid", uid);

        String cid = PushClientId.getClientId();
        // cid and cid_hash are sent together or not at all.
        if (!TextUtils.isEmpty(cid)) {
            requestBuilder.header("cid", cid);
            requestBuilder.header("cid_hash", PushClientId.getClientIdDigest());
        }
        String deviceId = DeviceUtils.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            requestBuilder.header("device_id", deviceId);
        }
        requestBuilder.header("Authorization", "Bearer " + this.getToken());
        requestBuilder.header("v_c", "97");
        requestBuilder.header("v_n", "3.3.1");
    }

    public final Request buildGetRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder()
                .url(url);

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        addCommonHeaders(builder);
        return builder.build();
    }

    /**
     * Text fields are added in map-iteration order, then the first two File entries, then the
     * first FilePart, then every further file. For example, {a:"x", f1:File, f2:File, f3:File,
     * p:FilePart} is sent as a, f1, f2, p, f3. A null value becomes an empty text field.
     */
    public final Request buildMultipartRequest(String url, Map<String, Object> data, Map<String, String> headers) {
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (data != null) {
            String name1 = null;
            File file1 = null;
            String name2 = null;
            File file2 = null;
            String namePart = null;
            FilePart filePart = null;
            List<MultipartBody.Part> extraParts = new ArrayList<>();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof File) {
                    if (name1 == null) {
                        name1 = key;
                        file1 = (File) value;
                    } else if (name2 == null) {
                        name2 = key;
                        file2 = (File) value;
                    } else {
                        File extraFile = (File) value;
                        extraParts.add(MultipartBody.Part.createFormData(key, extraFile.getName(),
                                RequestBody.create(extraFile, octetStreamMediaType)));
                    }
                    continue;
                }
                if (value instanceof FilePart) {
                    if (namePart == null) {
                        namePart = key;
                        filePart = (FilePart) value;
                    } else {
                        FilePart extraPart = (FilePart) value;
                        extraParts.add(MultipartBody.Part.createFormData(key, extraPart.getName(),
                                RequestBody.create(extraPart.getContent(), octetStreamMediaType)));
                    }
                    continue;
                }
                String text = (value != null ? value.toString() : "");
                builder.addFormDataPart(key, text);
            }
            if (name1 != null) {
                // Each file part takes its filename from File.getName(), and every part is sent as
                // application/octet-stream.
                RequestBody requestBody1 = RequestBody.create(file1, octetStreamMediaType);
                builder.addFormDataPart(name1, file1.getName(), requestBody1);
            }
            if (name2 != null) {
                RequestBody requestBody2 = RequestBody.create(file2, octetStreamMediaType);
                builder.addFormDataPart(name2, file2.getName(), requestBody2);
            }
            if (namePart != null) {
                RequestBody requestBodyPart = RequestBody.create(filePart.getContent(), octetStreamMediaType);
                builder.addFormDataPart(namePart, filePart.getName(), requestBodyPart);
            }
            for (MultipartBody.Part part : extraParts) {
                builder.addPart(part);
            }
        }
        RequestBody requestBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(requestBody);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        addCommonHeaders(requestBuilder);
        return requestBuilder.build();
    }

    public final Request buildPostRequest(String url, String data, Map<String, String> headers) {
        RequestBody body = RequestBody.create(data, jsonMediaType);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(body);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        addCommonHeaders(requestBuilder);
        return requestBuilder.build();
    }

    public final Request buildPutRequest(String url, String data, Map<String, String> headers) {
        RequestBody body = RequestBody.create(data, jsonMediaType);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.put(body);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                requestBuilder.header(entry.getKey(), entry.getValue());
            }
        }
        addCommonHeaders(requestBuilder);
        return requestBuilder.build();
    }

    public final String timestamp() {
        // A new formatter is made on each call, using the default time zone and locale, and gives
        // text shaped like yyyy-MM-dd-HH:mm:ss.SSS.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
        return dateFormat.format(new Date());
    }

    public CompletableFuture<Response> get3(String path) {
        return getWithHeaders(path, null);
    }

    public CompletableFuture<Response> getWithHeaders(String path, Map<String, String> headers) {
        // A path beginning with "http" is used as the full URL; any other path is appended to
        // baseUrl as is. The send methods below follow the same rule.
        String url = path.startsWith("http") ? path : baseUrl + path;
        // An empty map and null give the same request, because buildGetRequest skips null headers.
        Request request = buildGetRequest(url, headers == null ? new ConcurrentHashMap<>() : headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
     * 401 and 403 get fixed messages that take priority over the server's "msg". Other codes
     * return null, so the body's "msg" is used instead.
     */
    public final String errorMessage(int statusCode) {
        switch (statusCode) {
            case 401:
                return "用户未登录";
            case 403:
                return "无权限访问";
            default:
                return null;
        }
    }

    /**
     * Sends a GET to baseUrl + "/signin" with only Basic auth, without the common headers. The
     * body is parsed as JSON before the status is checked. A non-JSON body, or a successful body
     * missing any of code, msg or uuid, completes the future exceptionally with the JSON error.
     */
    public final CompletableFuture<ApiResult> fetchToken(String username, String password) {
        String basicAuth = basicAuth(username, password);
        String url = baseUrl + "/signin";
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", basicAuth)
                .build();
        CompletableFuture<ApiResult> future = new CompletableFuture<>();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    if (response.isSuccessful()) {
                        ApiResult ret = new ApiResult();
                        int code = object.getInt("code");
                        String msg = object.getString("msg");
                        String uuid = object.getString("uuid");
                        ret.setCode(code);
                        ret.setMsg(msg);
                        ret.setUuid(uuid);
                        future.complete(ret);
                    } else {
                        future.completeExceptionally(new ApiException(response.code(), object.getString("msg")));
                    }
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
        });
        return future;
    }

    /**
     * Blocks the calling thread, because it delegates to the synchronous overload.
     */
    public CompletableFuture<Response> get(String path) {
        return get(path, null);
    }

    public CompletableFuture<Response> getForDownload(String path) {
        return getWithHeaders(path, null);
    }

    /** The body read as type (JSONObject, JSONArray or through Gson); null when it can't be read. */
    public Object parseBody(Response response, Type type) {
        return completeResponse(response, type);
    }

    public CompletableFuture<Response> get2(String path) {
        return get(path, null);
    }

    // Sends the GET request synchronously; the returned future is already completed.
    public CompletableFuture<Response> get(String path, Map<String, String> headers) {
        String url = path.startsWith("http") ? path : baseUrl + path;
        Request request = buildGetRequest(url, headers);

        CompletableFuture<Response> future = new CompletableFuture<>();
        try {
            // execute() runs on the calling thread, so this overload must not be called where
            // blocking is not allowed.
            Response response = client.newCall(request).execute();
            handleResponse(response, future);
        } catch (IOException e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * On success the future receives the open Response, and the caller must close it. On failure
     * the body is consumed here. A JSON body with "msg" becomes ApiException(code, message).
     * Anything else, such as HTML or a missing "msg", becomes HttpStatusException carrying the
     * HTTP reason phrase.
     */
    public final void handleResponse(Response response, CompletableFuture<Response> future) {
        if (response.isSuccessful()) {
            future.complete(response);
            return;
        }
        String url = response.request().url().toString();
        String method = response.request().method();
        try {
            JSONObject object = new JSONObject(response.body().string());
            String message = errorMessage(response.code());
            if (message == null) {
                message = object.getString("msg");
            }
            // A body without "msg" is reported as HttpStatusException
            object.getString("msg");
            future.completeExceptionally(new ApiException(response.code(), message));
        } catch (Exception ex) {
            future.completeExceptionally(new HttpStatusException(response.code(), response.message()));
        }
    }

    /**
     * The response is always closed, even when reading fails. null comes back both when the body
     * can't be read and when parsing fails, so callers can't tell the two apart. The result is an
     * unchecked cast to T.
     */
    public <T> T completeResponse(Response response, Type type) {
        String body = null;
        try {
            body = response.body().string();
        } catch (IOException e) {
            body = null;
        } finally {
            response.close();
        }
        if (body == null) {
            return null;
        }
        try {
            // JSONArray and JSONObject are matched by identity on the Type, and every other type
            // goes to a new Gson instance.
            if (type == JSONArray.class) {
                return (T) new JSONArray(body);
            }
            if (type == JSONObject.class) {
                return (T) new JSONObject(body);
            }
            return new Gson().fromJson(body, type);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getToken() {
        return token;
    }

    public CompletableFuture<Response> post(String path, String data, Map<String, String> headers) {
        String url = path.startsWith("http") ? path : baseUrl + path;
        Request request = buildPostRequest(url, data, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, future);
            }
        });

        return future;
    }

    //通过setType(MultipartBody.FORM)
    public CompletableFuture<Response> postMultipart(String path, Map<String, Object> formData, Map<String, String> headers) {
        String url = path.startsWith("http") ? path : baseUrl + path;
        Request request = buildMultipartRequest(url, formData, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    future.complete(response);
                    return;
                }
                try {
                    JSONObject object = new JSONObject(response.body().string());
                    String message = errorMessage(response.code());
                    if (message == null) {
                        message = object.getString("msg");
                    }
                    // A body without "msg" is reported as HttpStatusException
                    object.getString("msg");
                    future.completeExceptionally(new ApiException(response.code(), message));
                } catch (Exception ex) {
                    future.completeExceptionally(new HttpStatusException(response.code(), response.message()));
                }
            }
        });

        return future;
    }

    public CompletableFuture<Response> put(String path, String data, Map<String, String> headers) {
        String url = path.startsWith("http") ? path : baseUrl + path;
        // null headers are replaced by an empty map, which behaves the same as null in
        // buildPutRequest.
        Request request = buildPutRequest(url, data, headers == null ? new ConcurrentHashMap<>() : headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleResponse(response, future);
            }
        });
        return future;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAuthorization() {
        return "Bearer " + getToken();
    }

    /**
     * The server's "msg" field is used as the token. It is held in memory and also saved under
     * "auth_token", the key addCommonHeaders reads when no token is in memory.
     */
    private ApiResult storeLoginResult(ApiResult ret) {
        setToken(ret.getMsg());
        LocalConfigManager.putString("auth_token", ret.getMsg());
        return ret;
    }

    /**
     * The token is stored only when fetchToken completes normally. A failed sign-in leaves any
     * earlier token in place.
     */
    public CompletableFuture<ApiResult> login(String username, String password) {
        return fetchToken(username, password).thenApply(this::storeLoginResult);
    }
}
