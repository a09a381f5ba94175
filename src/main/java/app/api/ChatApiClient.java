/*
 * Adapts the base client to a chat backend whose calls can run for a long time. It sends JSON
 * POSTs and opens server-sent-event streams through its own sseClient and sseBaseUrl. post is
 * overridden, so chat and submitData go through the long-timeout client and are parsed with
 * completeResponse. chatStream opens a GET event stream whose callbacks are forwarded to the
 * caller's listener. Every request still gets the common headers, and with them the bearer token,
 * from BaseApiClient.
 */
package app.api;

import android.icu.text.SimpleDateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velsatro.model.ApiResponse;
import com.velsatro.model.TextResult;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import app.exception.ApiException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.json.JSONObject;

public class ChatApiClient extends BaseApiClient {
    public static final MediaType sseMediaType = MediaType.parse("text/event-stream");
    public OkHttpClient sseClient;
    public String sseBaseUrl;
    /**
     * Calls the no-argument super constructor, so the inherited client and baseUrl stay null. Only
     * the overridden post and connectSse have a client to send through. The one-hour timeouts keep
     * long streamed replies from being cut off.
     */
    public ChatApiClient(String baseUrl) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(1, TimeUnit.HOURS);
        builder.connectTimeout(1, TimeUnit.HOURS);
        builder.writeTimeout(1, TimeUnit.HOURS);
        builder.callTimeout(1, TimeUnit.HOURS);
        this.sseClient = builder.build();
        this.sseBaseUrl = baseUrl;
    }

    /**
     * msg is sent unchanged as the JSON body, so it must already be JSON. The future yields null
     * when the reply can't be parsed as TextResult.
     */
    public CompletableFuture<TextResult> chat(String msg) {
        return post("/gpt/chat", msg, null).thenApply(this::parseChat);
    }

    public CompletableFuture<ApiResponse> submitData(String data) {
        return post("/gpt/submit_data", data, null).thenApply(this::parseSubmit);
    }

    private TextResult parseChat(Response response) {
        return completeResponse(response, TextResult.class);
    }

    private ApiResponse parseSubmit(Response response) {
        return completeResponse(response, ApiResponse.class);
    }

    /**
     * The uuid is joined into the query string without URL-encoding, so it must contain only
     * characters that are valid there.
     */
    public void chatStream(String uuid, EventSourceListener listener) {
        connectSse("/gpt/sse/chat?uuid=" + uuid, null, listener);
    }

    private Request buildSsePostRequest(String path, String data, Map<String, String> headers) {
        RequestBody body = RequestBody.create(data, jsonMediaType);

        // URL resolution happens here against sseBaseUrl, unlike buildPostRequest in the base
        // class, which expects a full URL.
        String url = path.startsWith("http") ? path : sseBaseUrl + path;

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

    private String formatTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS");
        return dateFormat.format(new Date());
    }

    private String httpErrorMessage(int statusCode) {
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
     * Unlike handleResponse, a 401 or 403 with a JSON body that has no "msg" still gives
     * ApiException with the fixed message. The body must parse as JSON in every case, or the
     * result is HttpStatusException.
     */
    private void handleErrorResponse(Response response, CompletableFuture<Response> future) {
        if (response.isSuccessful()) {
            future.complete(response);
            return;
        }
        String url = response.request().url().toString();
        String method = response.request().method();
        try {
            JSONObject object = new JSONObject(response.body().string());
            String message = httpErrorMessage(response.code());
            if (message == null) {
                message = object.getString("msg");
            }
            // A body without "msg" is reported as HttpStatusException unless the status has a mapped message
            if (httpErrorMessage(response.code()) == null) {
                object.getString("msg");
            }
            future.completeExceptionally(new ApiException(response.code(), message));
        } catch (Exception ex) {
            future.completeExceptionally(new HttpStatusException(response.code(), response.message()));
        }
    }

    @Override
    public CompletableFuture<Response> post(String path, String data, Map<String, String> headers) {
        Request request = buildSsePostRequest(path, data, headers);
        CompletableFuture<Response> future = new CompletableFuture<>();
        sseClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleErrorResponse(response, future);
            }
        });

        return future;
    }

    /**
     * Expects a full URL, since connectSse has already resolved the path.
     */
    public final Request buildSseGetRequest(String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        addCommonHeaders(builder);
        return builder.build();
    }

    public void connectSse(String path, Map<String, String> headers, EventSourceListener listener) {
        String url = path.startsWith("http") ? path : sseBaseUrl + path;
        Request request = buildSseGetRequest(url, headers == null ? new ConcurrentHashMap<>() : headers);
        // Each callback is forwarded only when a listener was given, so a null listener opens the
        // stream and drops every event.
        RealEventSource realEventSource = new RealEventSource(request, new EventSourceListener() {
            @Override
            public void onClosed(@NonNull EventSource eventSource) {
                if (listener != null) {
                    listener.onClosed(eventSource);
                }
            }

            @Override
            public void onEvent(@NonNull EventSource eventSource, @Nullable String id, @Nullable String type, @NonNull String data) {
                if (listener != null) {
                    listener.onEvent(eventSource, id, type, data);
                }
            }

            @Override
            public void onFailure(@NonNull EventSource eventSource, @Nullable Throwable t, @Nullable Response response) {
                if (listener != null) {
                    listener.onFailure(eventSource, t, response);
                }
            }

            @Override
            public void onOpen(@NonNull EventSource eventSource, @NonNull Response response) {
                if (listener != null) {
                    listener.onOpen(eventSource, response);
                }
            }
        });
        // connect starts the call on sseClient and returns at once, so events arrive on OkHttp's
        // threads.
        realEventSource.connect(sseClient);
    }
}
