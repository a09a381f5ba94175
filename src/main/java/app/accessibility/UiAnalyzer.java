package app.accessibility;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import pcg.talkbackplus.AssistantService;

/**
 * Reads the screen in front, through the running accessibility service, into the shape that the
 * chat tools send (chat.model.UIData): packageName, page (the window's class), version,
 * contactName (the first text in the top eighth of the screen), isGroup (a title ending in
 * "(n)"), inputText (the editable field) and messages (the other texts top to bottom, content and
 * isSelf for a text right of the middle). Null while the service isn't running.
 */
public class UiAnalyzer {

    private static UiAnalyzer instance;

    private final AssistantService service;
    private String lastSessionId;
    private String lastPackage;
    private String lastInput;
    private ServerSocket channel;

    private UiAnalyzer(AssistantService service) {
        this.service = service;
    }

    public static synchronized UiAnalyzer getInstance() {
        AssistantService service = AssistantService.getInstance();
        if (service == null) {
            return null;
        }
        if (instance == null || instance.service != service) {
            instance = new UiAnalyzer(service);
        }
        return instance;
    }

    /**
     * The UI analysis server of the context-lib debug screen, on port 9999: each connection gets
     * the analysis of the screen in front as one JSON line.
     */
    public synchronized boolean isChannelActive() {
        return channel != null && !channel.isClosed();
    }

    public synchronized void startChannel() {
        if (isChannelActive()) {
            return;
        }
        try {
            channel = new ServerSocket(9999);
        } catch (IOException e) {
            return;
        }
        ServerSocket server = channel;
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String line = analyzeForeground().join() + "\n";
                    socket.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            }
        }, "ui-analyzer-channel").start();
    }

    public synchronized void stopChannel() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException ignored) {
        }
        channel = null;
    }

    public AccessibilityNodeInfo getRootNode() {
        return service.getRootNode();
    }

    public CompletableFuture<JsonObject> analyzeForeground() {
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        try {
            result.complete(analyze());
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * The analysis with "jumpResult": true when the screen in front is a conversation (a title and
     * an input field), and, unless groupFollowNotice, not a group's.
     */
    public CompletableFuture<JsonObject> jumpToTarget(boolean groupFollowNotice) {
        return analyzeForeground().thenApply(ui -> {
            boolean chat = !ui.get("contactName").getAsString().isEmpty() && ui.has("inputText");
            ui.addProperty("jumpResult", chat && (groupFollowNotice || !ui.get("isGroup").getAsBoolean()));
            return ui;
        });
    }

    public CompletableFuture<JsonObject> analyzeAlt() {
        return jumpToTarget(true);
    }

    /**
     * The chat tools' session that ended on this app: the next analysis of the same app carries
     * its id as "sessionId", with the input it left as "lastInputText".
     */
    public synchronized void notifyHandler(String sessionId, String packageName, String inputText) {
        lastSessionId = sessionId;
        lastPackage = packageName;
        lastInput = inputText;
    }

    private synchronized JsonObject analyze() {
        AccessibilityNodeInfo root = getRootNode();
        if (root == null) {
            throw new IllegalStateException("no window in front");
        }
        JsonObject ui = new JsonObject();
        String packageName = root.getPackageName() == null ? "" : root.getPackageName().toString();
        ui.addProperty("packageName", packageName);
        ui.addProperty("page", service.getCurrentPage() == null ? "" : service.getCurrentPage());
        ui.addProperty("version", versionOf(packageName));
        List<AccessibilityNodeInfo> texts = new ArrayList<>();
        collect(root, texts, ui);
        int height = service.getScreenBounds().height();
        int middle = service.getScreenBounds().centerX();
        String contact = "";
        JsonArray messages = new JsonArray();
        Rect bounds = new Rect();
        for (AccessibilityNodeInfo node : texts) {
            node.getBoundsInScreen(bounds);
            String text = node.getText().toString();
            if (contact.isEmpty() && messages.size() == 0 && bounds.bottom <= height / 8) {
                contact = text;
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("content", text);
            message.addProperty("isSelf", bounds.centerX() > middle);
            messages.add(message);
        }
        ui.addProperty("contactName", contact);
        ui.addProperty("isGroup", contact.matches(".*\\(\\d+\\)$"));
        ui.add("messages", messages);
        if (packageName.equals(lastPackage)) {
            ui.addProperty("sessionId", lastSessionId);
            ui.addProperty("lastInputText", lastInput);
        }
        return ui;
    }

    /** Texts in tree order (top to bottom on a list); the first editable one is the input. */
    private static void collect(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> texts, JsonObject ui) {
        if (node == null || !node.isVisibleToUser()) {
            return;
        }
        if (node.isEditable()) {
            if (!ui.has("inputText")) {
                ui.addProperty("inputText", node.getText() == null ? "" : node.getText().toString());
            }
        } else if (!TextUtils.isEmpty(node.getText())) {
            texts.add(node);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collect(node.getChild(i), texts, ui);
        }
    }

    private String versionOf(String packageName) {
        try {
            PackageInfo info = service.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
