package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own backend (the server behind app.service.ConfigStore's SERVER_URL,
 * LOG_BASE_URL and AI_TOOLS_URL, and ATW_WS_URL through ChatSocketEndpoint), which can't be had. A small working replacement on loopback,
 * written from the app's clients (app.api.ApiClient, ChatApiClient, LogApiClient, ScannerApiClient)
 * and the models they read: accounts with check numbers and expiring tokens, the market's processes,
 * directives, AI assistants, display codes, skill counts, logs and app versions, all kept in memory.
 * Not rebuilt: WeChat sign-in (refused), the AI's reply text (the stream answers with the question,
 * marked as a stand-in) and payment (every order stays unpaid). Lists that only an operator fills
 * (distribute and clipboard rules, messages, tips, ...) are read from an optional JSON file.
 *
 * Start: {@code java -cp <test class path> backend.BackendServer [port] [data.json] [apk-dir]}.
 */
public class BackendServer {
    public static final String STAND_IN = "[stand-in reply] ";
    private static final long CHECK_NO_TTL = 5 * 60_000L;

    private final HttpServer http;
    /** The websocket service and the front at ATW_WS_URL. */
    public final ChatSocketEndpoint chatSocket;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final long tokenTtl;
    private final JsonObject data;
    private final File apkDir;

    /** The check numbers "sent" to each phone: the last one per phone, as an SMS inbox. */
    private final Map<String, String[]> sms = new HashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<Long, JsonObject> processes = new LinkedHashMap<>();
    private final Map<Long, byte[]> processFiles = new HashMap<>();
    private final Map<Long, byte[]> processIcons = new HashMap<>();
    private final Map<String, List<Long>> collections = new HashMap<>();
    private final Map<String, Long> shareCodes = new HashMap<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> tracked = new ArrayList<>();
    private final Map<String, Map<String, JsonObject>> directives = new HashMap<>();
    private final Map<String, Map<String, Integer>> counts = new HashMap<>();
    private final Map<Long, JsonObject> robots = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JsonObject> displayCodes = new HashMap<>();
    private final Map<String, String> streams = new HashMap<>();
    private final List<JsonObject> logs = new ArrayList<>();
    private long nextId = 1;

    public BackendServer(int port, long tokenTtlMillis, JsonObject data, File apkDir) throws IOException {
        this.tokenTtl = tokenTtlMillis;
        this.data = data == null ? new JsonObject() : data;
        this.apkDir = apkDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        chatSocket = new ChatSocketEndpoint(0, http.getAddress().getPort(), this.data);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12884;
        JsonObject data = args.length > 1
                ? JsonParser.parseString(new String(Files.readAllBytes(new File(args[1]).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject() : null;
        BackendServer server = new BackendServer(port, 7 * 24 * 3600_000L, data,
                args.length > 2 ? new File(args[2]) : null);
        server.start();
        System.out.println("backend stand-in listening on " + server.url() + " and " + server.chatSocket.url());
    }

    public void start() {
        http.start();
        try {
            chatSocket.startAndWait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        http.stop(0);
        try {
            chatSocket.stopAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * Points the app's settings at this server the way the app applies a config the server sends
     * (ConfigStore.saveServerConfig, which also repoints ApiClient, so ApiClient.initialize must
     * have run, as the Application's start does). For tests and the start command.
     */
    public void pointSettings(android.content.Context context) {
        JsonObject config = new JsonObject();
        for (String key : new String[]{"SERVER_URL", "LOG_BASE_URL", "AI_TOOLS_URL", "SENSOR_URL", "REPORT_URL"}) {
            config.addProperty(key, url());
        }
        config.addProperty("ATW_WS_URL", chatSocket.url());
        new app.service.ConfigStore(context).saveServerConfig(gson.fromJson(config, com.velsatro.model.ServerConfig.class));
    }

    /** The phone's inbox: the last check number sent to it. */
    public synchronized String lastCheckNo(String phone) {
        String[] sent = sms.get(phone);
        return sent == null ? null : sent[0];
    }

    /** The log entries and archives stored by the upload paths. */
    public synchronized List<JsonObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The analytics events received at the collector, each payload as sent. */
    public synchronized List<JsonObject> tracked() {
        return new ArrayList<>(tracked);
    }

    /** Reports, feedback and demands received, in order (path, body). */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    // ---- plumbing ----

    private static class Req {
        HttpExchange ex;
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        Map<String, Object> form;
        String uid;

        String q(String name) {
            return query.get(name);
        }

        long qLong(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? 0 : Long.parseLong(v);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            String t = text().trim();
            return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t).getAsJsonObject();
        }

        String field(String name) {
            Object v = form.get(name);
            return v instanceof String ? (String) v : null;
        }
    }

    private static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Map<String, String> headers = new HashMap<>();
    }

    private static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.ex = ex;
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    req.query.put(k, v);
                }
            }
            req.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                req.form = parseMultipart(req.body, type.substring(type.indexOf("boundary=") + 9));
            }
            if (req.path.equals("/gpt/sse/chat")) {
                stream(req);
                return;
            }
            synchronized (this) {
                reply = route(req);
            }
        } catch (HttpError e) {
            reply = json(error(e.status, e.getMessage()));
            reply.status = e.status;
        } catch (RuntimeException e) {
            reply = json(error(400, "bad request: " + e));
            reply.status = 400;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Plain fields become strings, file parts byte arrays. */
    static Map<String, Object> parseMultipart(byte[] body, String boundary) {
        Map<String, Object> form = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + boundary.replace("\"", "");
        for (String part : text.split(java.util.regex.Pattern.quote(delim))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!m.find()) continue;
            String content = part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2));
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            form.put(m.group(1), head.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return form;
    }

    private Reply json(Object o) {
        Reply r = new Reply();
        r.body = (o instanceof String ? (String) o : gson.toJson(o)).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    private Reply bytes(byte[] b, String type) {
        Reply r = new Reply();
        r.type = type;
        r.body = b;
        return r;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = error(200, "ok");
        if (data != null) o.add("data", data);
        return o;
    }

    private String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** The signed-in user of a bearer token; 401 when it is missing, unknown or expired. */
    private String user(Req req) {
        String auth = req.ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Object[] session = token == null ? null : tokens.get(token);
        if (session == null || (long) session[1] < System.currentTimeMillis()) {
            if (session != null) tokens.remove(token);
            throw new HttpError(401, "token missing or expired");
        }
        return (String) session[0];
    }

    private String issueToken(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[]{uid, System.currentTimeMillis() + tokenTtl});
        return token;
    }

    private void checkNo(String phone, String checkno) {
        String[] sent = sms.get(phone);
        if (sent == null || checkno == null || !sent[0].equals(checkno)
                || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            throw new HttpError(400, "验证码错误");
        }
        sms.remove(phone);
    }

    private JsonObject newUser(String loginId, String phone) {
        long id = nextId++;
        JsonObject u = new JsonObject();
        u.addProperty("id", id);
        u.addProperty("uid", String.valueOf(id));
        u.addProperty("login_id", loginId);
        u.addProperty("name", loginId);
        u.addProperty("phone", phone);
        u.addProperty("status", 1);
        u.addProperty("sex", 0);
        u.addProperty("reg_time", System.currentTimeMillis());
        u.addProperty("time", System.currentTimeMillis());
        users.put(String.valueOf(id), u);
        return u;
    }

    private JsonObject userByPhone(String phone) {
        for (JsonObject u : users.values()) {
            if (u.has("phone") && !u.get("phone").isJsonNull() && phone.equals(u.get("phone").getAsString())) return u;
        }
        return null;
    }

    private JsonArray data(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private int bump(String uid, String key) {
        Map<String, Integer> m = counts.computeIfAbsent(uid, k -> new HashMap<>());
        int n = m.getOrDefault(key, 0) + 1;
        m.put(key, n);
        return n;
    }

    // ---- routes ----

    private Reply route(Req req) throws IOException {
        String p = req.path;
        // accounts and tokens
        if (p.startsWith("/tplus/get-check-no/")) {
            String phone = req.q("phone");
            if (phone == null || !phone.matches("\\d{6,15}")) throw new HttpError(400, "手机号错误");
            sms.put(phone, new String[]{randomDigits(6), String.valueOf(System.currentTimeMillis() + CHECK_NO_TTL)});
            return json(error(200, "验证码已发送"));
        }
        if (p.equals("/tplus/login")) {
            String phone = req.q("phone");
            checkNo(phone, req.q("checkno"));
            JsonObject u = userByPhone(phone);
            if (u == null) u = newUser(phone, phone);
            JsonObject o = error(200, "登录成功");
            o.addProperty("token", issueToken(u.get("uid").getAsString()));
            o.addProperty("uuid", u.get("uid").getAsString());
            return json(o);
        }
        if (p.equals("/user/register")) {
            JsonObject in = req.json();
            String loginId = in.get("login_id").getAsString();
            if (passwords.containsKey(loginId)) throw new HttpError(409, "账号已存在");
            JsonObject u = newUser(loginId, null);
            u.addProperty("name", in.has("name") ? in.get("name").getAsString() : loginId);
            if (in.has("email")) u.add("email", in.get("email"));
            passwords.put(loginId, in.get("pwd").getAsString() + "\n" + u.get("uid").getAsString());
            return json(ok(null));
        }
        if (p.equals("/signin")) {
            String auth = req.ex.getRequestHeaders().getFirst("Authorization");
            String[] cred = auth == null || !auth.startsWith("Basic ") ? new String[0]
                    : new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.ISO_8859_1).split(":", 2);
            String stored = cred.length == 2 ? passwords.get(cred[0]) : null;
            if (stored == null || !stored.startsWith(cred[1] + "\n")) throw new HttpError(401, "账号或密码错误");
            String uid = stored.substring(stored.indexOf('\n') + 1);
            JsonObject o = error(200, issueToken(uid));
            o.addProperty("uuid", uid);
            return json(o);
        }
        if (p.equals("/tplus/login/wx") || p.equals("/tplus/bind-wx")) {
            return json(error(500, "微信登录在此替身服务器上不可用 (stand-in)"));
        }
        if (p.equals("/tplus/check_connect")) return json(error(200, "ok"));
        if (p.equals("/tplus/register/uuid")) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", UUID.randomUUID().toString());
            return json(o);
        }
        if (p.startsWith("/pay/0.1")) {
            JsonObject o = new JsonObject();
            o.addProperty("trade_state", "NOTPAY");
            o.addProperty("order_uid", UUID.randomUUID().toString());
            return json(o);
        }
        if (p.equals("/tplus/apk/ver-info")) return json(latestApk());
        if (p.startsWith("/tplus/apk/v/")) {
            File apk = apkDir == null ? null : new File(apkDir, p.substring("/tplus/apk/v/".length()) + ".apk");
            if (apk == null || !apk.isFile()) throw new HttpError(404, "no such version");
            byte[] b = Files.readAllBytes(apk.toPath());
            Reply r = bytes(b, "application/vnd.android.package-archive");
            r.headers.put("checksum", md5(b));
            return r;
        }
        if (p.equals("/tplus/setting")) {
            // the automation an operator set for a device (model, ROM and version) and type
            for (JsonElement e : data("device_settings")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("brand").getAsString().equals(req.q("brand")) && s.get("os").getAsString().equals(req.q("os"))
                        && s.get("type").getAsString().equals(req.q("type"))) return json(s.get("config"));
            }
            return json(new JsonObject());
        }
        if (p.equals("/tplus/setting/app/scanner")) {
            JsonObject o = new JsonObject();
            o.add("exclusion_apps", data("exclusion_apps"));
            o.addProperty("max_display_code_num", 10);
            JsonObject config = new JsonObject();
            config.addProperty("SERVER_URL", url());
            config.addProperty("LOG_BASE_URL", url());
            config.addProperty("AI_TOOLS_URL", url());
            o.add("server_config", config);
            return json(o);
        }
        if (p.startsWith("/log/0.1/upload/") || p.equals("/tplus/logs/by-archive") || p.equals("/upload")
                || p.equals("/file/0.1/upload")) {
            // log entries, log archives, tap data (SENSOR_URL) and process files (ATW_WS_URL)
            JsonObject entry = req.form == null ? req.json() : new JsonObject();
            if (req.form != null) {
                req.form.forEach((k, v) -> entry.addProperty(k, v instanceof byte[]
                        ? new String((byte[]) v, StandardCharsets.ISO_8859_1) : (String) v));
            }
            entry.addProperty("path", p);
            logs.add(entry);
            return json(error(200, "ok"));
        }
        if (p.equals("/tplus/clipboard") || p.equals("/tplus/distribute") || p.equals("/tplus/qrcode")
                || p.equals("/tplus/qrcode_alias") || p.equals("/tplus/match_action") || p.equals("/tplus/app-block-category")
                || p.equals("/tplus/supported") || p.equals("/tplus/bb")) {
            return json(data(p.substring(7).replace('-', '_')));
        }
        if (p.equals("/tplus/prompt/check-accessibility")) {
            // The enable guide knows the settings screens of the devices the operator lists.
            JsonObject o = new JsonObject();
            o.addProperty("compatible", data("accessibility_guide").contains(new JsonPrimitive(String.valueOf(req.q("brand")))));
            return json(o);
        }
        if (p.equals("/tplus/message/get_list")) {
            JsonObject list = new JsonObject();
            list.add("data", data("messages"));
            return json(ok(list));
        }
        if (p.equals("/tplus/scanner")) {
            // the scan rules whose url pattern matches the scanned text (com.velsatro BASScanResult)
            String scanned = req.json().get("url").getAsString();
            JsonArray matches = new JsonArray();
            for (JsonElement rule : data("scan_rules")) {
                if (scanned.matches(rule.getAsJsonObject().get("url").getAsString())) matches.add(rule);
            }
            return json(matches);
        }
        if (p.equals("/web/v1/recommend/get_list")) return json(ok(data("recommend_" + req.q("type"))));
        if (p.equals("/tplus/push_control_switch")) {
            JsonObject o = new JsonObject();
            o.addProperty("push_control_switch", 0);
            return json(o);
        }
        if (p.startsWith("/market/get-process-info")) return json(process(req.qLong("process-id"), p.endsWith("without-login") ? null : uidOrNull(req)));
        if (p.equals("/market/get-process-list")) return json(processList(req, null, null));
        if (p.equals("/market/get-process-data")) {
            byte[] b = processFiles.get(req.qLong("process_id"));
            if (b == null) throw new HttpError(404, "流程不存在");
            return bytes(b, "application/octet-stream");
        }
        if (p.equals("/market/get-process-icon")) {
            byte[] b = processIcons.get(req.qLong("process_id"));
            if (b == null) throw new HttpError(404, "no icon");
            return bytes(b, "image/png");
        }
        if (p.equals("/market/analysis-tmp-share-code")) {
            Long id = shareCodes.get(req.q("share_code"));
            if (id == null) throw new HttpError(404, "分享码无效");
            JsonObject o = new JsonObject();
            JsonArray result = new JsonArray();
            result.add(process(id, null));
            o.add("result", result);
            return json(o);
        }
        if (p.equals("/gpt/switch/get")) return json(ok(gson.toJsonTree(!data.has("assistants_off"))));
        if (p.equals("/gpt/chat_count/get")) {
            // the longest question a chat takes, in characters (an operator setting)
            return json(ok(data.has("chat_word_limit") ? data.get("chat_word_limit") : gson.toJsonTree(2000)));
        }
        if (p.equals("/gpt/chat/sensi_check")) {
            boolean flagged = false;
            for (JsonElement word : data("sensitive_words")) flagged |= req.q("content").contains(word.getAsString());
            return json(ok(gson.toJsonTree(flagged)));
        }
        if (p.equals("/tplus/skill_dialog") || p.equals("/tplus/skill_library")) {
            JsonElement e = data.get(p.substring(7));
            return json(e != null ? e : new JsonObject());
        }
        if (p.equals("/group_message/get_list")) {
            JsonObject list = new JsonObject();
            list.add("data", data("group_messages"));
            return json(ok(list));
        }
        if (p.equals("/tplus/schedule_extraction") || p.equals("/tplus/place_extraction")) {
            // no extraction model here: a "yyyy-MM-dd HH:mm" in the text is the time and the rest
            // the subject; the place is what follows "在" up to a space or punctuation
            String text = req.json().get("text").getAsString();
            JsonObject o = new JsonObject();
            java.util.regex.Matcher at = java.util.regex.Pattern.compile("在([^\\s，。,.]+)").matcher(text);
            if (p.endsWith("place_extraction")) {
                o.addProperty("address", at.find() ? at.group(1) : "");
                return json(o);
            }
            java.util.regex.Matcher time = java.util.regex.Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}").matcher(text);
            o.addProperty("valid", time.find());
            if (o.get("valid").getAsBoolean()) {
                o.addProperty("type", "timestamp");
                o.addProperty("formated", time.group() + ":00");
                o.addProperty("subject", text.replace(time.group(), "").trim());
            }
            return json(o);
        }
        if (p.equals("/social/config")) {
            return json(data.has("social_config") ? data.get("social_config") : new JsonObject());
        }
        if (p.equals("/gpt/chat")) {
            JsonObject o = error(200, "ok");
            o.addProperty("text", STAND_IN + question(req.text()));
            return json(o);
        }
        if (p.equals("/gpt/submit_data")) {
            String id = UUID.randomUUID().toString();
            streams.put(id, question(req.text()));
            return json(ok(gson.toJsonTree(id)));
        }
        if (p.equals("/gpt/sse/app/active/break")) {
            streams.remove(req.json().get("uuid").getAsString());
            return json(ok(null));
        }
        if (p.equals("/process") || p.equals("/appsearch") || p.equals("/report") || p.equals("/social/feedback")
                || p.equals("/gpt/report") || p.equals("/market/submit-demand") || p.equals("/tplus/schedule_upload")
                || p.equals("/app/0.1")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("path", p);
            entry.addProperty("body", req.form == null ? req.text() : gson.toJson(req.form.keySet()));
            if (req.form != null) for (String k : req.form.keySet()) if (req.field(k) != null) entry.addProperty(k, req.field(k));
            reports.add(entry);
            // the demand form takes the plain text answer as its success
            if (p.equals("/market/submit-demand")) return bytes("提交成功".getBytes(StandardCharsets.UTF_8), "text/plain");
            JsonObject answer = ok(null);
            if (p.equals("/process")) {
                // The directive analysis (OnlineDirective) reads these two lists; this stand-in understands nothing.
                answer.add("analyze", new JsonArray());
                answer.add("markers", new JsonArray());
            }
            return json(answer);
        }
        if (p.equals("/tplus/annot")) {
            // the content an operator keeps per supported app (data.json "annotations": {package: {homepage,
            // nickname, special, fsad, popout}}), merged for the apps queried as [app~name:=:'<package>']
            JsonObject all = data.has("annotations") ? data.getAsJsonObject("annotations") : new JsonObject();
            String[] kinds = {"homepage", "nickname", "special", "fsad", "popout"};
            JsonObject out = new JsonObject();
            for (String k : kinds) out.add(k, new JsonArray());
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("app~name:=:'([^']*)'")
                    .matcher(String.valueOf(req.ex.getRequestURI().getQuery()));
            while (m.find()) {
                if (!all.has(m.group(1))) continue;
                JsonObject app = all.getAsJsonObject(m.group(1));
                for (String k : kinds) if (app.has(k)) out.getAsJsonArray(k).addAll(app.getAsJsonArray(k));
            }
            return json(out);
        }
        if (p.equals("/track/0.1")) {
            // the analytics collector (app.pipeline.PipelineRef): payload_data with one event each
            for (JsonElement e : req.json().getAsJsonArray("data")) tracked.add(e.getAsJsonObject());
            return json(ok(null));
        }
        return userRoute(req, user(req));
    }

    /** Paths that need a signed-in user. */
    private Reply userRoute(Req req, String uid) throws IOException {
        String p = req.path;
        JsonObject me = users.get(uid);
        if (me == null) throw new HttpError(401, "token missing or expired");
        req.uid = uid;
        if (p.equals("/tplus/account")) {
            if (req.method.equals("PUT")) {
                JsonObject in = req.json();
                for (String k : new String[]{"name", "info", "sex"}) if (in.has(k)) me.add(k, in.get(k));
                me.addProperty("time", System.currentTimeMillis());
            }
            return json(me);
        }
        if (p.equals("/tplus/account/close")) {
            users.remove(uid);
            tokens.values().removeIf(s -> uid.equals(s[0]));
            passwords.values().removeIf(s -> s.endsWith("\n" + uid));
            return json(error(200, "账号已注销"));
        }
        if (p.equals("/tplus/bind-phone")) {
            try {
                checkNo(req.q("phone"), req.q("checkno"));
            } catch (HttpError e) {
                return json(error(500, e.getMessage()));
            }
            me.addProperty("phone", req.q("phone"));
            return json(error(200, "绑定成功"));
        }
        if (p.equals("/tplus/cancel-bind-wx")) {
            me.remove("wechat");
            return json(error(200, "ok"));
        }
        if (p.equals("/tplus/scanner/check-token")) return json(error(200, "ok"));
        if (p.equals("/tplus/account/display-code")) {
            JsonObject in = req.json();
            JsonObject stored = displayCodes.computeIfAbsent(uid, k -> new JsonObject());
            for (Map.Entry<String, JsonElement> e : in.entrySet()) stored.add(e.getKey(), e.getValue());
            return json(stored);
        }
        if (p.equals("/tplus/skill_count")) {
            return json(String.valueOf(bump(uid, "skill_" + req.q("type") + "_" + req.q("service_id"))));
        }
        if (p.equals("/tplus/skill_use_info")) {
            JsonObject o = new JsonObject();
            counts.getOrDefault(uid, new HashMap<>()).forEach((k, v) -> {
                if (k.startsWith("skill_")) o.addProperty(k.substring(6), v);
            });
            return json(o);
        }
        // the alarm editor's payment check: the signed-in user has not paid (510, as the app reads it)
        if (p.equals("/web/pay")) throw new HttpError(510, "未开通此功能 (stand-in: unpaid)");
        // market
        if (p.equals("/market/publish") || p.equals("/market/update-process-info")) {
            long id = p.equals("/market/publish") ? nextId++ : Long.parseLong(req.field("process_id"));
            JsonObject pr = p.equals("/market/publish") ? new JsonObject() : ownProcess(id, uid);
            pr.addProperty("process_id", id);
            pr.addProperty("author_uid", Long.parseLong(uid));
            pr.add("author_name", me.get("name"));
            putField(pr, "rpa_name", req.field("name"));
            putField(pr, "rpa_desc", req.field("description"));
            putField(pr, "key_word", req.field("keyWord"));
            if (req.field("publicType") != null) pr.addProperty("public_type", Integer.parseInt(req.field("publicType")));
            if (req.field("enableFork") != null) pr.addProperty("enable_fork", Integer.parseInt(req.field("enableFork")));
            if (req.field("hideStepPic") != null) pr.addProperty("hide_step_pic", Integer.parseInt(req.field("hideStepPic")));
            if (req.field("parentMarketId") != null) pr.addProperty("parent_id", Long.parseLong(req.field("parentMarketId")));
            if (req.field("sourceMarketId") != null) pr.addProperty("origin_id", Long.parseLong(req.field("sourceMarketId")));
            if (req.field("json") != null) {
                // the device report (com.velsatro.model.DeviceReport), kept in the record's columns
                JsonObject device = JsonParser.parseString(req.field("json")).getAsJsonObject();
                String[][] columns = {{"screenDensity", "screen_density"}, {"rpaVersion", "rpa_version"}, {"os", "os"},
                        {"rom", "rom"}, {"phoneModel", "phone_model"}, {"stepCount", "step_count"}};
                for (String[] c : columns) if (device.has(c[0])) pr.add(c[1], device.get(c[0]));
                if (device.has("screenSize")) pr.addProperty("screen_size", device.get("screenSize").toString());
                JsonObject apps = new JsonObject();
                apps.add("appInfoList", device.has("openAppInfoList") ? device.get("openAppInfoList") : new JsonArray());
                pr.addProperty("open_app_info", apps.toString());
            }
            pr.addProperty("rpa_status", 2);
            pr.addProperty("update_time", System.currentTimeMillis());
            if (!pr.has("publish_time")) pr.addProperty("publish_time", System.currentTimeMillis());
            if (req.form.get("file") instanceof byte[]) {
                processFiles.put(id, (byte[]) req.form.get("file"));
                pr.addProperty("file_version", pr.has("file_version") ? pr.get("file_version").getAsInt() + 1 : 1);
            }
            if (req.form.get("icon") instanceof byte[]) {
                processIcons.put(id, (byte[]) req.form.get("icon"));
                pr.addProperty("msg_version", pr.has("msg_version") ? pr.get("msg_version").getAsInt() + 1 : 1);
            }
            processes.put(id, pr);
            return bytes(String.valueOf(id).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        // the author's request on a process (its latest publish or update): the record kept
        if (p.equals("/market/get-request-info")) return json(ownProcess(req.qLong("process-id"), uid));
        if (p.equals("/market/get-process-login-list")) return json(processList(req, null, uid));
        if (p.equals("/market/get-collect-list")) return json(processList(req, collections.getOrDefault(uid, new ArrayList<>()), uid));
        if (p.equals("/market/collection-process") || p.equals("/market/cancel-collection-process")) {
            long id = req.json().get("process_id").getAsLong();
            JsonObject pr = process(id, null);
            List<Long> mine = collections.computeIfAbsent(uid, k -> new ArrayList<>());
            boolean add = p.equals("/market/collection-process");
            if (add != mine.contains(id)) {
                if (add) mine.add(id); else mine.remove(id);
                pr.addProperty("collect_num", pr.get("collect_num").getAsInt() + (add ? 1 : -1));
            }
            return json(ok(null));
        }
        if (p.equals("/market/report-process-execute")) {
            JsonObject pr = process(req.json().get("process-id").getAsLong(), null);
            pr.addProperty("run_count", pr.get("run_count").getAsInt() + 1);
            return json(ok(null));
        }
        if (p.equals("/market/update-process-status")) {
            JsonObject in = req.json();
            JsonObject pr = ownProcess(in.get("process_id").getAsLong(), uid);
            if (in.has("status")) pr.add("rpa_status", in.get("status"));
            if (in.has("public_type")) pr.add("public_type", in.get("public_type"));
            return json(ok(null));
        }
        if (p.equals("/market/delete-process")) {
            long id = req.json().get("process_id").getAsLong();
            ownProcess(id, uid);
            processes.remove(id);
            processFiles.remove(id);
            processIcons.remove(id);
            return json(ok(null));
        }
        if (p.equals("/market/share-market-process")) {
            long id = req.qLong("process_id");
            process(id, null);
            String code = randomDigits(8);
            shareCodes.put(code, id);
            return bytes(code.getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        if (p.equals("/market/user-data")) {
            // an author's totals, as com.velsatro.model.AppUsageStat
            String author = req.q("uid");
            int collected = 0, runs = 0;
            for (Long id : processes.keySet()) {
                JsonObject pr = process(id, null);
                if (pr.get("author_uid").getAsString().equals(author)) {
                    collected += pr.get("collect_num").getAsInt();
                    runs += pr.get("run_count").getAsInt();
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("userId", Long.parseLong(author));
            o.add("name", users.containsKey(author) ? users.get(author).get("name") : null);
            o.addProperty("collect_num", collected);
            o.addProperty("run_count", runs);
            return json(o);
        }
        // directives
        if (p.startsWith("/instruction/v1/")) {
            Map<String, JsonObject> mine = directives.computeIfAbsent(uid, k -> new LinkedHashMap<>());
            if (p.endsWith("/get_list")) return json(ok(gson.toJsonTree(new ArrayList<>(mine.values()))));
            if (p.endsWith("/url_list")) return json(ok(data("instruction_urls")));
            JsonObject in = req.json();
            String key = in.has("key") && !in.get("key").isJsonNull() ? in.get("key").getAsString() : null;
            if (p.endsWith("/add_one")) {
                if (key == null || key.isEmpty()) key = UUID.randomUUID().toString();
                JsonObject d = new JsonObject();
                d.addProperty("instruction_key", key);
                d.addProperty("instruction_user_uid", uid);
                d.addProperty("instruction_create_time", System.currentTimeMillis());
                mine.put(key, d);
            }
            JsonObject d = mine.get(key);
            if (d == null) throw new HttpError(404, "指令不存在");
            if (p.endsWith("/delete_one")) {
                mine.remove(key);
            } else {
                for (String f : new String[]{"service_id", "service_name", "service_type"}) {
                    if (in.has(f)) d.add("instruction_" + f, in.get(f));
                }
                if (in.has("names")) d.add("names", in.get("names"));
                d.addProperty("instruction_modify_time", System.currentTimeMillis());
            }
            return json(ok(gson.toJsonTree(key)));
        }
        if (p.equals("/instruction/execute-report")) {
            bump(uid, "execute_" + req.json().get("type").getAsInt());
            return json(ok(null));
        }
        if (p.equals("/instruction/execute-count")) {
            JsonArray list = new JsonArray();
            counts.getOrDefault(uid, new HashMap<>()).forEach((k, v) -> {
                if (!k.startsWith("execute_")) return;
                JsonObject o = new JsonObject();
                o.addProperty("type", Integer.parseInt(k.substring(8)));
                o.addProperty("count", v);
                list.add(o);
            });
            return json(ok(list));
        }
        if (p.equals("/instruction/report/v1/add_one")) {
            reports.add(req.json());
            return json(ok(null));
        }
        // AI assistants
        if (p.startsWith("/gpt/ai_assistant/v1/personal/")) {
            if (p.endsWith("/portrait/upload")) {
                String name = UUID.randomUUID().toString();
                files.put(name, (byte[]) req.form.get("file"));
                return json(ok(gson.toJsonTree(name)));
            }
            if (p.endsWith("/get_list")) {
                JsonArray list = new JsonArray();
                for (JsonObject r : robots.values()) if (uid.equals(r.get("owner").getAsString())) list.add(r);
                return json(ok(list));
            }
            if (p.endsWith("/add_one")) {
                JsonObject in = assistantFields(req.json());
                long id = nextId++;
                in.addProperty("ai_assistant_id", id);
                in.addProperty("owner", uid);
                in.addProperty("ai_assistant_create_time", System.currentTimeMillis());
                in.addProperty("ai_assistant_update_time", System.currentTimeMillis());
                robots.put(id, in);
                return json(ok(gson.toJsonTree(id)));
            }
            long id = p.endsWith("/update_one") ? assistantFields(req.json()).get("ai_assistant_id").getAsLong() : req.qLong("id");
            JsonObject r = robots.get(id);
            if (r == null || !uid.equals(r.get("owner").getAsString())) throw new HttpError(404, "助手不存在");
            if (p.endsWith("/get_one")) return json(ok(r));
            if (p.endsWith("/delete_one")) {
                robots.remove(id);
                return json(ok(gson.toJsonTree(String.valueOf(id))));
            }
            for (Map.Entry<String, JsonElement> e : assistantFields(req.json()).entrySet()) {
                if (!e.getKey().equals("owner")) r.add(e.getKey(), e.getValue());
            }
            r.addProperty("ai_assistant_update_time", System.currentTimeMillis());
            return json(ok(null));
        }
        if (p.equals("/web/ai_assistant/portrait/v1/get")) {
            byte[] b = files.get(req.q("file_uuid"));
            if (b == null) throw new HttpError(404, "no such file");
            return bytes(b, "image/png");
        }
        if (p.equals("/gpt/ai_assistant/v1/get_list") || p.equals("/gpt/ai_assistant/category/v1/get_list")
                || p.equals("/gpt/ai_assistant/v1/prompt/template")) {
            return json(ok(data(p.contains("category") ? "assistant_categories"
                    : p.contains("template") ? "prompt_templates" : "assistants")));
        }
        throw new HttpError(404, "no such path: " + p);
    }

    /** The assistant form the app posts (RobotConfig: id, name, prompt, ...) under the names it reads back. */
    private static JsonObject assistantFields(JsonObject in) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            String k = e.getKey();
            boolean form = k.equals("id") || k.equals("name") || k.equals("prompt") || k.equals("temperature");
            out.add(form ? "ai_assistant_" + k : k.equals("portrait_id") ? "ai_assistant_portrait" : k, e.getValue());
        }
        return out;
    }

    private String uidOrNull(Req req) {
        try {
            return user(req);
        } catch (HttpError e) {
            return null;
        }
    }

    private static void putField(JsonObject o, String name, String value) {
        if (value != null) o.addProperty(name, value);
    }

    private JsonObject process(long id, String uid) {
        JsonObject pr = processes.get(id);
        if (pr == null) throw new HttpError(404, "流程不存在");
        if (!pr.has("collect_num")) pr.addProperty("collect_num", 0);
        if (!pr.has("run_count")) pr.addProperty("run_count", 0);
        if (uid != null) {
            pr = pr.deepCopy();
            pr.addProperty("isAuthor", uid.equals(pr.get("author_uid").getAsString()));
            pr.addProperty("isCollectionResult", collections.getOrDefault(uid, new ArrayList<>()).contains(id));
        }
        return pr;
    }

    private JsonObject ownProcess(long id, String uid) {
        JsonObject pr = process(id, null);
        if (!uid.equals(pr.get("author_uid").getAsString())) throw new HttpError(403, "无权限访问");
        return pr;
    }

    /** A page of processes, in the shape of com.velsatro.model.ListResponse. */
    private JsonObject processList(Req req, List<Long> only, String viewer) {
        String name = req.q("name");
        String author = req.q("uid");
        boolean onlyPublic = "1".equals(req.q("is_public"));
        List<JsonObject> found = new ArrayList<>();
        for (Long id : only != null ? only : new ArrayList<>(processes.keySet())) {
            JsonObject pr = process(id, viewer);
            boolean own = pr.get("author_uid").getAsString().equals(viewer);
            if (name != null && !pr.get("rpa_name").getAsString().contains(name)
                    && !(pr.has("key_word") && pr.get("key_word").getAsString().contains(name))) continue;
            if (author != null && !author.equals(pr.get("author_uid").getAsString())) continue;
            if ((onlyPublic || !own) && pr.get("public_type").getAsInt() != 1) continue;
            found.add(pr);
        }
        String order = req.q("order_by");
        if (order != null && !order.isEmpty()) {
            String field = order.startsWith("-") ? order.substring(1) : order;
            Comparator<JsonObject> c = Comparator.comparingDouble(o -> o.has(field) ? o.get(field).getAsDouble() : 0);
            found.sort(order.startsWith("-") ? c.reversed() : c);
        }
        int offset = req.q("offset") == null ? 0 : Integer.parseInt(req.q("offset"));
        int limit = req.q("limit") == null ? found.size() : Integer.parseInt(req.q("limit"));
        JsonObject o = error(200, "ok");
        o.addProperty("num", found.size());
        o.add("result", gson.toJsonTree(found.subList(Math.min(offset, found.size()),
                Math.min(found.size(), offset + Math.max(limit, 0)))));
        return o;
    }

    /** The newest APK in the version directory, as com.velsatro.model.ResourceVersion. */
    private JsonObject latestApk() throws IOException {
        File[] apks = apkDir == null ? null : apkDir.listFiles((d, n) -> n.endsWith(".apk"));
        if (apks == null || apks.length == 0) throw new HttpError(404, "no version published");
        File newest = apks[0];
        for (File f : apks) if (compareVersions(f.getName(), newest.getName()) > 0) newest = f;
        JsonObject o = new JsonObject();
        o.addProperty("ver", newest.getName().substring(0, newest.getName().length() - 4));
        o.addProperty("md5_checksum", md5(Files.readAllBytes(newest.toPath())));
        // the kind of release an operator set (data.json "apk_status": 2 offered, 4 forced ...), else 1
        o.addProperty("status", data.has("apk_status") ? data.get("apk_status").getAsInt() : 1);
        o.addProperty("time", newest.lastModified());
        File info = new File(apkDir, o.get("ver").getAsString() + ".txt");
        if (info.isFile()) o.addProperty("info", new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8));
        return o;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.replace(".apk", "").split("\\."), y = b.replace(".apk", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The question of a chat request: its last "content" (or user turn), else the whole text. */
    private static String question(String body) {
        try {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            if (o.has("content")) return o.get("content").getAsString();
            if (o.has("messages")) {
                JsonArray m = o.getAsJsonArray("messages");
                return m.get(m.size() - 1).getAsJsonObject().get("content").getAsString();
            }
        } catch (RuntimeException ignored) {
        }
        return body;
    }

    /** Streams the stand-in reply of a submitted question as server-sent events, then [DONE]. */
    private void stream(Req req) throws IOException {
        String question;
        synchronized (this) {
            question = streams.remove(req.q("uuid"));
        }
        HttpExchange ex = req.ex;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(question == null ? 404 : 200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            if (question == null) return;
            // word by word: the app appends each piece to the reply (ChatMessageManager.updateMessage)
            for (String word : (STAND_IN + question).split("(?<= )")) {
                JsonObject chunk = error(200, word);
                os.write(("data: " + gson.toJson(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }
}
