package app.chat2;

import android.content.Context;

import app.service.ConfigStore;

import chat.model.ConfigData;
import chat.model.SuggestData;
import chat.model.TopicReceiveData;
import chat.model.UIData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The chat tools' websocket channel, at ConfigStore's ATW_WS_URL. Each text frame is one JSON
 * object with a "type": the client sends "ui" (the screen analysed), "suggest" (with the request
 * mode "default", "all" or "more"), "feedback", "click", "cancel" and "topic"; the server answers
 * with "session" (the session id), "config", streamed "suggest" and "topic" chunks ("isEnd" on the
 * last) and "error". Listener calls come on the socket's thread.
 */
public class ChatSocketClient {

    public interface ChatSocketListener {
        default void onConfigReceived(ConfigData config) {
        }

        default void onSuggestReceived(SuggestData suggest, boolean isEnd) {
        }

        default void onError(int errorCode, String errorMessage) {
        }

        default void onTopicReceived(TopicReceiveData receive, boolean isEnd, String type) {
        }
    }

    private final Context context;
    private final Gson gson = new Gson();
    private volatile ChatSocketListener listener;
    private volatile String sessionId = "";
    private WebSocketClient socket;

    public ChatSocketClient(Context context) {
        this.context = context;
    }

    public void setListener(ChatSocketListener listener) {
        this.listener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Completes once the socket is open; fails when it can't be opened.
     */
    public CompletableFuture<Void> connect() {
        CompletableFuture<Void> opened = new CompletableFuture<>();
        URI uri = URI.create(new ConfigStore(context).getAtwWsUrl().replaceFirst("^http", "ws"));
        socket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened.complete(null);
            }

            @Override
            public void onMessage(String message) {
                dispatch(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                opened.completeExceptionally(new IOException("socket closed: " + reason));
            }

            @Override
            public void onError(Exception e) {
                opened.completeExceptionally(e);
            }
        };
        socket.connect();
        return opened;
    }

    public void disconnect() {
        if (socket != null) {
            socket.close();
        }
    }

    private void dispatch(String text) {
        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
        String type = message.get("type").getAsString();
        if ("session".equals(type)) {
            sessionId = message.get("sessionId").getAsString();
            return;
        }
        ChatSocketListener l = listener;
        if (l == null) {
            return;
        }
        boolean isEnd = message.has("isEnd") && message.get("isEnd").getAsBoolean();
        if ("config".equals(type)) {
            l.onConfigReceived(gson.fromJson(message.get("data"), ConfigData.class));
        } else if ("suggest".equals(type)) {
            l.onSuggestReceived(gson.fromJson(message.get("data"), SuggestData.class), isEnd);
        } else if ("topic".equals(type)) {
            l.onTopicReceived(gson.fromJson(message.get("data"), TopicReceiveData.class), isEnd,
                    message.get("topicType").getAsString());
        } else if ("error".equals(type)) {
            l.onError(message.get("code").getAsInt(), message.get("message").getAsString());
        }
    }

    private CompletableFuture<Void> send(String type, JsonObject message) {
        message.addProperty("type", type);
        message.addProperty("sessionId", sessionId);
        CompletableFuture<Void> sent = new CompletableFuture<>();
        try {
            socket.send(message.toString());
            sent.complete(null);
        } catch (RuntimeException e) {
            sent.completeExceptionally(e);
        }
        return sent;
    }

    private JsonObject with(SuggestData data) {
        JsonObject message = new JsonObject();
        message.add("data", gson.toJsonTree(data));
        return message;
    }

    public CompletableFuture<Void> sendUiAnalysis(UIData uiData) {
        JsonObject message = new JsonObject();
        message.add("data", gson.toJsonTree(uiData));
        return send("ui", message);
    }

    public void sendSuggestRequest(SuggestData data, String mode) {
        JsonObject message = with(data);
        message.addProperty("requestMode", mode);
        send("suggest", message);
    }

    public void sendFeedback(String feedback, SuggestData data) {
        JsonObject message = with(data);
        message.addProperty("feedback", feedback);
        send("feedback", message);
    }

    public void sendClickFeedback(SuggestData data) {
        send("click", with(data));
    }

    public void sendCancel(String suggestId) {
        JsonObject message = new JsonObject();
        message.addProperty("suggestId", suggestId);
        send("cancel", message);
    }

    public void sendTopicSuggest(String content) {
        sendTopic("topicSuggestion", content);
    }

    public void sendTopicRefining(String content) {
        sendTopic("topicRefining", content);
    }

    private void sendTopic(String topicType, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("topicType", topicType);
        message.addProperty("content", content);
        send("topic", message);
    }
}
