/*
 * Collects chat messages from the foreground screen over repeated rounds: gatherMessages asks
 * UiAnalyzer for the visible messages, handleMessagesResponse merges them into the messages list,
 * and shouldGather decides whether to scroll once more through a one-step automation shortcut.
 * When a scroll reports result 0, RetryCallback re-enters gatherMessages. The loop therefore runs
 * until shouldGather says stop, and then onMessagesReady receives the trimmed list as JSON. The
 * messages list and lastMessagesJson live on the instance and no method here starts them afresh,
 * so a later collection continues from earlier results. Other methods store per-app, per-target
 * gather settings through the DAO and launch the config and message overlays.
 */
package app.suggest;

import app.accessibility.StringUtils;
import app.accessibility.UiAnalyzer;
import app.automation.PlaybackController;
import app.db.dao.ChatGatherMessageDao;
import app.util.PermissionUtils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import chat.ChatGatherConfigOverlay;
import chat.ChatGatherMessageOverlay;
import chat.model.GatherData;
import chat.model.MessageData;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsatro.db.model.ChatGatherMessageInfo;
import com.velsatro.rpa.model.GNode;
import com.velsatro.rpa.model.Shortcut;
import com.velsatro.rpa.model.ShortcutLog;
import com.velsatro.rpa.model.ShortcutPageRecord;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import pcg.talkbackplus.AssistantService;
import pcg.talkbackplus.framework.ComponentManager;
import com.velsatro.base.overlay.LifecycleOverlay;

import scanner.ui.QuickPanelOverlay;

public class ChatMessageCollector {

    public Context context;
    public Gson gson;
    /**
     * When true, gatherMessages and runShortcut return at once without calling any callback, so a
     * running loop stops at its next step.
     */
    public boolean paused;
    public final int maxMessages = 100;
    /**
     * Character limit on the JSON array of message contents; shouldGather checks it and
     * serializeMessages enforces it.
     */
    public final int maxContentLength = 2000;
    /**
     * Raw messages array from the previous round. It starts empty, so the first round always
     * passes the unchanged-screen check in shouldGather.
     */
    public String lastMessagesJson;
    public List<MessageData> messages;
    public ChatGatherMessageDao messageStore;

    public ChatMessageCollector(Context context) {
        this.context = context;
        this.gson = new Gson();
        this.messages = new ArrayList();
        this.lastMessagesJson = "";
        this.messageStore = new ChatGatherMessageDao(context);
    }

    public static void runGather(ChatMessageCollector collector, GatherData topicData, CollectCallback callback) {
        collector.gatherMessages(topicData, callback);
    }

    public ChatGatherMessageInfo findMessageInfo(GatherData topicData) {
        if (topicData == null) {
            return null;
        }

        return findMessageInfoByKeys(topicData.getPackageName(), topicData.getTargetName());
    }

    public ChatGatherMessageInfo findMessageInfoByKeys(String packageName, String targetName) {
        if (!StringUtils.isEmptyString(packageName) && !StringUtils.isEmptyString(targetName)) {
            return this.messageStore.findByAppAndTarget(packageName, targetName);
        } else {
            return null;
        }
    }

    public void deleteMessageInfo(String packageName, String targetName) {
        ChatGatherMessageInfo info = findMessageInfoByKeys(packageName, targetName);
        if (info != null) {
            messageStore.deleteEntity(info);
        }
    }

    public final void fillMessageInfo(GatherData topicData, ChatGatherMessageInfo info) {
        info.app_package_name = topicData.getPackageName();
        info.chat_target_name = topicData.getTargetName();
        info.gather_content = topicData.getGatherContent();
    }

    /**
     * Upsert keyed by package name and target name: inserts when no row matches, otherwise
     * overwrites the matched row by its id, which fillMessageInfo leaves untouched.
     */
    public void saveGatherInfo(GatherData topicData) {
        ChatGatherMessageInfo info = findMessageInfo(topicData);

        if (info == null) {
            info = new ChatGatherMessageInfo();
            fillMessageInfo(topicData, info);
            messageStore.insert(info);
        } else {
            fillMessageInfo(topicData, info);
            messageStore.updateById(info.id, info);
        }
    }

    /**
     * Reports onFailure when the analyzer singleton or topicData is missing, since gatherMessages
     * dereferences both without checks.
     */
    public void gatherIfReady(GatherData topicData, CollectCallback callback) {
        UiAnalyzer uiAnalyzer = UiAnalyzer.getInstance();
        if (uiAnalyzer != null && topicData != null) {
            gatherMessages(topicData, callback);
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    public final void gatherMessages(GatherData topicData, CollectCallback callback) {
        if (paused) return;

        // Failures in the analysis or inside handleMessagesResponse reach exceptionally and report
        // onFailure; a response with no messages array is one such failure.
        UiAnalyzer.getInstance().analyzeForeground()
                .thenAccept((object) -> handleMessagesResponse(topicData, callback, object))
                .exceptionally((throwable) -> onGatherFailed(callback, throwable));
    }

    private void handleMessagesResponse(GatherData topicData, CollectCallback callback, JsonObject object) {
        JsonElement messagesJson = object.get("messages").getAsJsonArray();
        Gson gson = new Gson();
        List<MessageData> datas = gson.fromJson(messagesJson.toString(), new MessageListToken(this).getType());
        // Merging and trimming come before shouldGather, so its size checks see the trimmed list,
        // while its change check uses the raw array string.
        mergeMessages(topicData, datas);

        if (shouldGather(topicData, messagesJson.toString())) {
            runShortcut(topicData.getPackageName(), topicData.getAppName(), new RetryCallback(this, topicData, callback));
        } else if (callback != null) {
            callback.onMessagesReady(serializeMessages());
        }
    }

    public static Void onGatherFailed(CollectCallback callback, Throwable throwable) {
        if (callback != null) {
            callback.onFailure();
        }
        return null;
    }

    /**
     * Dedup key: the same text at a different node counts as a new message.
     */
    public static String messageKey(MessageData data) {
        return data.getNodeHashCode() + "-" + data.getContent();
    }

    public final void mergeMessages(GatherData topicData, List<MessageData> datas) {
        if (messages.size() == 0) {
            messages.addAll(datas);
        } else {
            // Keys are computed once before the loop, so two equal messages inside one new batch
            // are both added; the first round keeps its repeats too.
            List<String> keys = messages.stream().map(ChatMessageCollector::messageKey).collect(Collectors.toList());

            for (MessageData data : datas) {
                if (!keys.contains(data.getNodeHashCode() + "-" + data.getContent())) {
                    messages.add(data);
                }
            }
        }

        // Types 0, 1 and 2 keep the first 100, 20 and 50 messages, type 3 cuts after the end text,
        // and other types keep everything. New messages are appended, so the earliest collected
        // ones are kept: type 1 with 25 messages keeps indices 0 to 19.
        int type = topicData.getGatherMessageType();
        switch(type) {
            case 0:
                trimMessages(100);
                break;
            case 1:
                trimMessages(20);
                break;
            case 2:
                trimMessages(50);
                break;
            case 3:
                trimAfterText(topicData.getGatherMessageEndText());
                break;
        }

    }

    public final void trimMessages(int max) {
        // Any limit above 100 is capped, so no gather type keeps more than 100 messages.
        if (max > 100) {
            max = 100;
        }

        if (messages.size() > max) {
            List<MessageData> trimmed = new ArrayList();

            for(int i = 0; i < max; ++i) {
                trimmed.add(messages.get(i));
            }

            messages.clear();
            messages.addAll(trimmed);
        }

    }

    // Keeps messages up to the last one whose content equals endText; keeps all if none matches.
    public final void trimAfterText(String endText) {
        // With no match, index + 1 equals the size, which trims only past the 100 cap; an empty
        // list gives trimMessages(0). Example: five messages with the end text at index 2 give
        // trimMessages(3), keeping indices 0 to 2.
        int index = messages.size() - 1;

        for(int i = messages.size() - 1; i >= 0; --i) {
            if (!TextUtils.isEmpty(messages.get(i).getContent()) && messages.get(i).getContent().equals(endText)) {
                index = i;
                break;
            }
        }

        trimMessages(index + 1);
    }

    public final boolean shouldGather(GatherData topicData, String json) {
        // An array identical to the previous round means the screen did not change, which ends the
        // loop; any new array is recorded before the checks run.
        if (TextUtils.isEmpty(lastMessagesJson) || !lastMessagesJson.equals(json)) {
            lastMessagesJson = json;
            List<String> jsons = messages.stream().map(MessageData::getContent).collect(Collectors.toList());
            String contentsJson = gson.toJson(jsons);
            if (!TextUtils.isEmpty(contentsJson) && contentsJson.length() > maxContentLength) {
                return false;
            } else if (messages.size() > maxMessages) {
                return false;
            } else {
                // Types 0 to 2 continue only while below their limit, so after trimming, exactly
                // 50 messages for type 2 stops. Type 3 continues until the last message equals the
                // end text; on an empty list get(-1) throws, and exceptionally reports that as
                // onFailure. Any other type continues.
                int type = topicData.getGatherMessageType();
                switch(type) {
                    case 0:
                        return hasRoom(100);
                    case 1:
                        return hasRoom(20);
                    case 2:
                        return hasRoom(50);
                    case 3:
                        return TextUtils.isEmpty(messages.get(messages.size() - 1).getContent()) ||
                                !messages.get(messages.size() - 1).getContent().equals(topicData.getGatherMessageEndText());
                    default:
                        return true;
                }
            }
        } else {
            return false;
        }
    }

    public final boolean hasRoom(int limit) {
        return messages.size() < limit;
    }

    public final void runShortcut(String packageName, String label, CollectCallback callback) {
        if (paused) return;

        // One-step shortcut for the target app: a single full-page-find record that scrolls at
        // most once, without first returning to the app's home and without scrolling back to the
        // start.
        Shortcut shortcut = new Shortcut();
        shortcut.setType(512);
        shortcut.setPackageName(packageName);
        shortcut.setAppLabel(label);
        shortcut.setNeedBackAppHomeFirst(false);

        ShortcutPageRecord record = new ShortcutPageRecord();
        record.setAction(ShortcutPageRecord.ACTION_FULL_PAGE_FIND);
        record.setShortcutType(512);
        record.setNeedScroll(true);
        record.setId(1L);
        record.setRetryCount(0);
        record.setMaxScrollCount(1);
        record.setNeedScrollToStart(false);

        // The node points at the record through id 1. Failure stops the graph and success moves
        // on, and the same node list is set on both the record and the shortcut.
        GNode node = (new GNode()).setDataId(record.getId());
        node.setIndex(0);
        node.setDataIndex(0);
        node.setAction(record.getAction());
        node.setBeforeWaitTime(0L);
        node.setFail(GNode.INDEX_STOP);
        node.setSuccess(GNode.INDEX_NEXT);

        record.setGraph(ListUtils.listOf(new GNode[]{node}));
        shortcut.setGraph(ListUtils.listOf(new GNode[]{node}));
        shortcut.setRecordList(ListUtils.listOf(new ShortcutPageRecord[]{record}));

        // Without AssistantService enabled, nothing is played and the callback is never called.
        if (AssistantService.isServiceEnabled(context)) {
            AssistantService.getInstance()
                    .getShortcutManager().play(shortcut, null, new PlaybackController.PlaybackListener() {
                        @Override
                        public void onError(int resultCode, String message, List<ShortcutLog.AutomationInfo> automationInfoList) {
                            // Only onError is overridden, and it forwards the result code
                            // unchanged; RetryCallback treats 0 as success.
                            if (callback != null) {
                                callback.onShortcutResult(resultCode);
                            }
                        }
                    });
        }
    }

    public final String serializeMessages() {
        List<String> contents = messages.stream().map(MessageData::getContent).collect(Collectors.toList());
        String json = gson.toJson(contents);
        // Drop trailing messages until the serialized contents fit within maxContentLength.
        if (json.length() > maxContentLength) {
            // Contents are summed from the end until they cover the excess, then that many
            // messages are removed from messages itself. Example: 2100 characters gives needDelete
            // 100; trailing contents of 40 and 70 characters reach 110, so two messages are
            // removed.
            int needDelete = json.length() - maxContentLength;
            int start = messages.size() - 1;

            int totalLength = 0;
            int count = 0;

            int i;
            for(i = start; i >= 0; --i) {
                MessageData data = messages.get(i);
                totalLength += data.getContent().length();
                ++count;
                if (totalLength >= needDelete) {
                    break;
                }
            }

            for(i = 0; i < count; ++i) {
                messages.remove(messages.size() - 1);
            }
        }

        // The limit is measured on the contents alone, but whole MessageData objects are
        // serialized here, so the result can be longer; an empty list yields an empty string.
        return messages.size() == 0 ? "" : gson.toJson(messages);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Sends topicData as JSON under analyzerData. With AssistantService enabled it does nothing
     * while an attached quick panel overlay is current, and otherwise posts the start to the
     * service's task manager. Without the service it starts only with overlay permission, using
     * the application context. Exceptions are swallowed.
     */
    public void showConfigOverlay(Context context, GatherData topicData) {
        try {
            Intent intent = new Intent(context, ChatGatherConfigOverlay.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("analyzerData", new Gson().toJson(topicData));

            if (AssistantService.isServiceEnabled(context)) {
                LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();

                if (currentOverlay instanceof QuickPanelOverlay &&
                        currentOverlay.getDecor() != null &&
                        currentOverlay.getDecor().isAttachedToWindow()) {
                    return;
                }
                AssistantService.getInstance().getTaskManager().postDelayed(() -> {
                    startGatherConfigIntent(intent);
                }, 0);
            } else if (PermissionUtils.canShowOverlay(context)) {
                ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Same launch rules as showConfigOverlay, targeting the message overlay.
     */
    public void showMessageOverlay(Context context, GatherData topicData) {
        try {
            Intent intent = new Intent(context, ChatGatherMessageOverlay.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("analyzerData", new Gson().toJson(topicData));

            if (AssistantService.isServiceEnabled(context)) {
                LifecycleOverlay currentOverlay = ComponentManager.getCurrentOverlay();

                if (currentOverlay instanceof QuickPanelOverlay &&
                        currentOverlay.getDecor() != null &&
                        currentOverlay.getDecor().isAttachedToWindow()) {
                    return;
                }
                AssistantService.getInstance().getTaskManager().postDelayed(() -> {
                    startMessageIntent(intent);
                }, 0);
            } else if (PermissionUtils.canShowOverlay(context)) {
                ComponentManager.startOverlayIntent(context.getApplicationContext(), intent);
            }
        } catch (Exception ignored) {

        }
    }

    public static void startGatherConfigIntent(Intent intent) {
        ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    }

    public static void startMessageIntent(Intent intent) {
        ComponentManager.startOverlayIntent(AssistantService.getInstance(), intent);
    }

    /**
     * Every method defaults to a no-op, so implementers override only what they need;
     * onMessagesReady receives a JSON array or an empty string.
     */
    public interface CollectCallback {
        default void onMessagesReady(String messages) {}

        default void onFailure() {}

        default void onShortcutResult(int result) {}
    }
}
