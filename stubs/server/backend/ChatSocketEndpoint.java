package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the websocket service behind ConfigStore's ATW_WS_URL (the chat tools' channel,
 * app.chat2.ChatSocketClient), part of the backend stand-in and started with it. The app also
 * sends plain HTTP to that address (uploads, tracking), so its port is a front that hands
 * websocket upgrades to this server and everything else to the backend's HTTP server. Gives each
 * connection a session id, keeps the screen each session sends ("ui") and answers it with the
 * panel config (the data file's "chat_tools_config", else one input tab and one button tab),
 * streams suggestions and topics in chunks until done or cancelled, and keeps the feedback and
 * clicks it is sent. The suggestion and topic text is a stand-in (the AI isn't rebuilt): it
 * repeats what it was asked about, marked as a stand-in.
 */
public class ChatSocketEndpoint extends WebSocketServer {
    private final JsonObject data;
    private final ExecutorService streams = Executors.newCachedThreadPool();
    private final Map<WebSocket, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> screens = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);

    private final ServerSocket front;
    private final int httpPort;

    public ChatSocketEndpoint(int port, int httpPort, JsonObject data) throws IOException {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        this.data = data;
        this.httpPort = httpPort;
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** The address for ATW_WS_URL: the front, in the http form that the app stores. */
    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    /** The feedback and clicks received, each with its "feedback" ("like", "dislike", "click"). */
    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String session = UUID.randomUUID().toString();
        sessions.put(conn, session);
        JsonObject m = new JsonObject();
        m.addProperty("sessionId", session);
        send(conn, "session", m);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String session = sessions.remove(conn);
        if (session != null) screens.remove(session);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            error(conn, 400, "bad message");
            return;
        }
        String type = m.has("type") ? m.get("type").getAsString() : "";
        String session = sessions.get(conn);
        switch (type) {
            case "ui":
                screens.put(session, m.getAsJsonObject("data"));
                JsonObject config = new JsonObject();
                config.add("data", data.has("chat_tools_config") ? data.get("chat_tools_config") : defaultConfig());
                send(conn, "config", config);
                break;
            case "suggest":
                JsonObject suggest = m.getAsJsonObject("data");
                String id = suggest.has("id") ? suggest.get("id").getAsString() : UUID.randomUUID().toString();
                cancelled.remove(id);
                streams.execute(() -> streamSuggest(conn, id, suggest, asked(session, suggest)));
                break;
            case "cancel":
                cancelled.add(m.get("suggestId").getAsString());
                break;
            case "feedback":
            case "click":
                JsonObject entry = m.getAsJsonObject("data").deepCopy();
                entry.addProperty("feedback", m.has("feedback") ? m.get("feedback").getAsString() : "click");
                synchronized (this) {
                    feedback.add(entry);
                }
                break;
            case "topic":
                String topicType = m.get("topicType").getAsString();
                String content = m.get("content").getAsString();
                streams.execute(() -> streamTopic(conn, topicType, content));
                break;
            default:
                error(conn, 400, "unknown type: " + type);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    /** Starts listening and waits until the port is bound, then opens the front. */
    public void startAndWait() throws InterruptedException {
        start();
        started.await(10, TimeUnit.SECONDS);
        streams.execute(this::accept);
    }

    public void stopAll() throws InterruptedException {
        close(front);
        stop(1000);
        streams.shutdownNow();
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket in = front.accept();
                streams.execute(() -> route(in));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the request head, then joins the connection to the websocket server or the HTTP one. */
    private void route(Socket in) {
        try {
            InputStream is = in.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] last = new byte[4];
            int b;
            while ((b = is.read()) != -1) {
                head.write(b);
                System.arraycopy(last, 1, last, 0, 3);
                last[3] = (byte) b;
                if (last[0] == '\r' && last[1] == '\n' && last[2] == '\r' && last[3] == '\n') break;
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase(Locale.ROOT).contains("upgrade: websocket");
            Socket out = new Socket(InetAddress.getLoopbackAddress(), upgrade ? getPort() : httpPort);
            out.getOutputStream().write(head.toByteArray());
            streams.execute(() -> pump(is, out, in));
            pump(out.getInputStream(), in, out);
        } catch (IOException e) {
            close(in);
        }
    }

    private static void pump(InputStream from, Socket to, Socket other) {
        try {
            OutputStream os = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = from.read(buf)) != -1) {
                os.write(buf, 0, n);
                os.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(to);
            close(other);
        }
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /** What a suggestion answers: the typed input, else the last message of the session's screen. */
    private String asked(String session, JsonObject suggest) {
        if (suggest.has("inputContent") && !suggest.get("inputContent").getAsString().isEmpty()) {
            return suggest.get("inputContent").getAsString();
        }
        JsonObject screen = session == null ? null : screens.get(session);
        if (screen != null && screen.has("messages")) {
            JsonArray messages = screen.getAsJsonArray("messages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                JsonElement c = messages.get(i).getAsJsonObject().get("content");
                if (c != null && !c.getAsString().isEmpty()) return c.getAsString();
            }
        }
        return "";
    }

    /** Mode 0 chunks (the app appends each to the suggestion), ending early once cancelled. */
    private void streamSuggest(WebSocket conn, String id, JsonObject suggest, String asked) {
        String style = suggest.has("style") ? suggest.get("style").getAsString() + ": " : "";
        List<String> chunks = chunks(BackendServer.STAND_IN + style + asked);
        for (int i = 0; i < chunks.size(); i++) {
            if (cancelled.remove(id)) return;
            JsonObject d = new JsonObject();
            d.addProperty("id", id); // SuggestData's suggestId and suggestContent are its id and content
            d.addProperty("mode", 0);
            d.addProperty("content", chunks.get(i));
            JsonObject m = new JsonObject();
            m.add("data", d);
            m.addProperty("isEnd", i == chunks.size() - 1);
            if (!send(conn, "suggest", m)) return;
            pause();
        }
    }

    private void streamTopic(WebSocket conn, String topicType, String content) {
        List<String> chunks = chunks(BackendServer.STAND_IN + content);
        for (int i = 0; i < chunks.size(); i++) {
            JsonObject d = new JsonObject();
            d.addProperty("content", chunks.get(i));
            d.addProperty("mode", 0);
            JsonObject m = new JsonObject();
            m.add("data", d);
            m.addProperty("topicType", topicType);
            m.addProperty("isEnd", i == chunks.size() - 1);
            if (!send(conn, "topic", m)) return;
            pause();
        }
    }

    private static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 4) {
            chunks.add(text.substring(i, Math.min(text.length(), i + 4)));
        }
        return chunks;
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static JsonObject defaultConfig() {
        return JsonParser.parseString("{\"retryTime\":3,\"sendCountInTime\":10,\"autoGatherEnable\":false,"
                + "\"tabs\":[{\"name\":\"AI\",\"type\":\"input\"},{\"name\":\"Reply\",\"type\":\"buttons\","
                + "\"buttons\":[\"reply\"]}],\"defaultRequests\":[{\"style\":\"reply\",\"type\":\"default\"}]}")
                .getAsJsonObject();
    }

    private void error(WebSocket conn, int code, String message) {
        JsonObject m = new JsonObject();
        m.addProperty("code", code);
        m.addProperty("message", message);
        send(conn, "error", m);
    }

    private static boolean send(WebSocket conn, String type, JsonObject m) {
        if (!conn.isOpen()) return false;
        m.addProperty("type", type);
        conn.send(m.toString());
        return true;
    }
}
