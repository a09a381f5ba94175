/*
 * Sends chat requests either as one async call or as a server-sent event stream, keeps placeholder
 * and reply rows in ChatRepository, and reports each step as MESSAGE_CHAT_RECEIVER_INFO events
 * with a type code. sendChat, sendMultimodalChat and regenerateChat reset the retry state, build
 * the JSON body and call sendChatStream or sendChatAsync. On the stream path, submitData yields a
 * stream id, listenSse opens it, chunks update the receiver row, and [DONE] or a close ends in
 * handleSseFinish. A main-looper Handler fires one delayed resend (1010) or a final cleanup (1011)
 * when no data arrives after a stream opens. The retryCount, streamDone and stopped fields are
 * shared by all streams of one instance, while SseRegistry holds the active conversations and open
 * streams across instances.
 */
package app.chat.stream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.ResourceIds;

import org.greenrobot.eventbus.EventBus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsatro.db.model.ChatHistoryInfo;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.ChatRequest;
import com.velsatro.model.ResetChatRequest;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.SessionInitRequest;
import com.velsatro.model.TextResult;

import java.util.List;

import app.api.ApiClient;
import app.api.ChatApiClient;

import chatdata.ChatRepository;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import app.service.RobotRepository;

import listener.ConsentManager;

import event.Event;

/**
 * 消息发送器
 */
public class ChatMessageManager implements Handler.Callback {
    public Context context;
    public ChatApiClient sseClient;
    public Gson gson;
    /**
     * Set true in the constructor; all three entry points then use sendChatStream rather than
     * sendChatAsync.
     */
    public boolean useStreamMode;
    public ChatRepository chatDb;
    public RobotRepository roleRepository;
    public Handler handler;
    /**
     * Milliseconds from onOpen until the 1010/1011 timer fires unless stream data cancels it:
     * 30000 ms is 30 s.
     */
    public int retryDelay = 30000;
    /**
     * With maxRetries 1 a request gets at most one resend: the first opened stream schedules 1010
     * and sets retryCount to 1, and the resent stream schedules 1011.
     */
    public int maxRetries = 1;
    public int retryCount = 0;
    /**
     * Mode 2 makes sendChat and regenerateChat post a stored greeting instead of calling the
     * server, and marks multimodal requests as personal.
     */
    public int chatMode = 1; // 1 普通chat模式 2 角色chat模式
    /**
     * Set when a stream ends on purpose ([DONE], a non-200 event, a resend cancel); the next
     * onFailure only clears it, so that cancel is not reported as an error.
     */
    public boolean streamDone;
    /**
     * Set by stopSession; the next onFailure clears it and finishes the reply with fromStop true.
     */
    public boolean stopped;

    public ChatMessageManager(Context context, ChatApiClient sseClient) {
        this.context = context;
        this.sseClient = sseClient;
        this.gson = new Gson();
        this.useStreamMode = true;
        chatDb = new ChatRepository(context);
        roleRepository = new RobotRepository(context);
        // Bound to the main looper with this object as callback, so the retry timers and the
        // delayed finish event run on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public void sendChat(String sessionId) {
        // Clears the previous request's retryCount so this request gets its own single resend.
        resetState();
        if (chatMode == 2) {
            // 使用角色chat模式 展示角色预制信息
            sendRoleGreeting(sessionId, -1);
        } else {
            // 正常模式查询
            String uuid = ConsentManager.generateId();
            // sessionId must parse as an int here, or Integer.parseInt throws before any row is
            // written.
            String content = buildChatRequestJson(sessionId, uuid);
            if (useStreamMode) {
                // showSelf true suppresses the type 0 event in sendChatStream and the per-chunk
                // type 1 events in listenSse; the reply shows up only through handleSseFinish's
                // type 2.
                sendChatStream(sessionId, uuid, content, true, false);
            } else {
                sendChatAsync(sessionId, uuid, content, true, false);
            }
        }
    }

    public void sendMultimodalChat(String sessionId, String uuid, String sendContent, List<ChatRequest.ChatTurn> history, boolean repeat) {
        resetState();
        // history must be non-null, and repeat is sent as the request's repeat flag.
        String content = buildMultimodalRequestJson(sessionId, uuid, sendContent, history, repeat);
        if (useStreamMode) {
            sendChatStream(sessionId, uuid, content, false, false);
        } else {
            sendChatAsync(sessionId, uuid, content, false, false);
        }
    }

    /**
     * 发送chat请求
     */
    public void sendChatAsync(String sessionId, String selfUuid, String requestJson, boolean showSelf, boolean useDefaultWords) {
        // With useDefaultWords, a reply row holding the reply_text_prefix string is inserted first
        // and its id kept so failure cleanup can delete it; -1 means no such row exists.
        long messageId = useDefaultWords ? chatDb.addReplyMessage(sessionId, chatMode, context.getString(ResourceIds.reply_text_prefix)) : -1L;
        // The receiver row is created before the request so the reply or cleanup can address it by
        // id.
        long receiverId = chatDb.addReceiverMessage(sessionId, chatMode, selfUuid, showSelf || useDefaultWords);
        // Unlike sendChatStream, this path posts type 0 whatever the flags.
        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 0)));
        // 把会话id存入ActiveSession
        ensureSessionTracked(sessionId);
        sseClient.chat(requestJson)
                .thenAccept(result -> handleReply(sessionId, receiverId, showSelf, useDefaultWords, selfUuid, messageId, result))
                .exceptionally(thr -> {
                    cleanupSession(sessionId, messageId, receiverId);
                    EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
                    return null;
                });
    }

    /**
     * 发送sse流式chat请求
     */
    public void sendChatStream(String sessionId, String selfUuid, String requestJson, boolean showSelf, boolean useDefaultWords) {
        // 使用默认提示词作为回复内容
        long messageId = useDefaultWords ? chatDb.addReplyMessage(sessionId, chatMode, context.getString(ResourceIds.reply_text_prefix)) : -1L;
        long receiverId = chatDb.addReceiverMessage(sessionId, chatMode, selfUuid, showSelf || useDefaultWords);
        // 重新生成不刷新气泡
        if (!showSelf && !useDefaultWords) {
            // Of the entry points, only sendMultimodalChat passes both flags false, so only that
            // path and its resends post type 0.
            EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 0)));
        }

        // 把会话id存入ActiveSession
        ensureSessionTracked(sessionId);

        // The response data is the server's stream id; handleSseResponse opens the stream with it,
        // or cleans up when it is missing.
        sseClient.submitData(requestJson)
                .thenAccept(result -> handleSseResponse(sessionId, selfUuid, requestJson, showSelf, useDefaultWords, receiverId, messageId, result))
                .exceptionally(thr -> {
                    cleanupSession(sessionId, messageId, receiverId);
                    EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
                    return null;
                });
    }

    /**
     * 发送角色的预置信息请求
     *
     * @param sessionId
     * @param messageId 预置信息所回复的消息id，没有时为-1
     */
    public void sendRoleGreeting(String sessionId, long messageId) {
        // sessionId must parse as a long, and a null profile would throw at the next line.
        RobotProfile robotInfo = roleRepository.getRobotInfo(Long.parseLong(sessionId), chatMode); // 此处id只是重利用，实际上这里是sessionid
        // Uses the profile's prompt, or "你好，我是" plus the name when the prompt is empty.
        String greetingText = TextUtils.isEmpty(robotInfo.getPrompt()) ? "你好，我是" + robotInfo.getName() : robotInfo.getPrompt();
        long greetingId = chatDb.addReplyMessage(sessionId, chatMode, greetingText);
        // 显示的messageid是新增的文案条目
        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(greetingId, messageId, sessionId, 2)));
    }

    /**
     * 发送默认角色的预置信息请求
     *
     * @param sessionId
     */
    public void sendDefaultRoleGreeting(String sessionId) {
        // The prefix row is inserted first so the greeting event can point at it through
        // replyToId.
        long messageId = chatDb.addReplyMessage(sessionId, chatMode, context.getString(ResourceIds.reply_text_prefix));
        sendRoleGreeting(sessionId, messageId);
    }

    /**
     * 监听sse响应内容
     */
    public final void listenSse(String id, String sessionId, String selfUuid, String requestJson, boolean showSelf, boolean useDefaultWords, long receiverId, long messageId) {
        // Every callback captures the ids of this one request, so each stream only updates and
        // deletes the rows created for it.
        sseClient.chatStream(id, new EventSourceListener() {
            @Override
            public void onEvent(@NonNull EventSource eventSource, @Nullable String eventId, @Nullable String eventType, @NonNull String data) {
                // 停止重连回调
                if (!TextUtils.isEmpty(data)) {
                    // Any non-empty event cancels the pending 30 s timer; removeMessages drops
                    // every 1010 and 1011 on this handler, not only this stream's.
                    handler.removeMessages(1010);
                    handler.removeMessages(1011);
                }
                // data is checked for emptiness above and then dereferenced here, which relies on
                // the non-null contract of onEvent.
                if (data.equals("[DONE]")) {
                    // streamDone is set before cancel so that an onFailure from the cancel takes
                    // its quiet branch.
                    streamDone = true;
                    handleSseFinish(sessionId, receiverId, messageId, false);
                    eventSource.cancel();
                    return;
                }
                // Each event's data is parsed as an ApiResponse whose msg is the text chunk; a
                // payload Gson cannot parse throws here.
                ApiResponse<String> response = gson.fromJson(data, new TypeToken<ApiResponse<String>>() {
                }.getType());
                // 根据状态码判断，异常时主动结束，不再重试
                if (response.getCode() != 200) {
                    streamDone = true;
                    eventSource.cancel();
                    cleanupSession(sessionId, messageId, receiverId);
                    if (!TextUtils.isEmpty(response.getMsg()) && response.getMsg().contains("字数")) {
                        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 4)));
                    } else {
                        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3, response.getMsg())));
                    }
                }
                if (response.getCode() == 200) {
                    // 存储回复内容
                    if (!TextUtils.isEmpty(response.getMsg())) {
                        // Each non-empty chunk is written to the receiver row; a -1 return skips
                        // the UI event.
                        long replyId = chatDb.updateMessage(receiverId, response.getMsg(), 2, true);
                        // 同步更新一下ui
                        if (replyId != -1) {
                            // recordId is the receiver row, prompt holds selfUuid and reply holds
                            // only this chunk.
                            ChatMessageInfo info = new ChatMessageInfo();
                            info.setConversationId(sessionId);
                            info.setTemporary(showSelf);
                            info.setHidden(useDefaultWords);
                            info.setPrompt(selfUuid);
                            info.setRecordId(receiverId); // 接收者id
                            info.setReply(response.getMsg());
                            info.setType(1);
                            // Built for every chunk, but posted only when both flags are false,
                            // which is the multimodal path.
                            if (!showSelf && !useDefaultWords) {
                                EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", info));
                            }
                        }
                    }
                }
            }

            @Override
            public void onClosed(@NonNull EventSource eventSource) {
                // A server-side close clears the timers and finishes the reply as [DONE] does,
                // with fromStop false.
                handler.removeMessages(1010);
                handler.removeMessages(1011);
                eventSource.cancel();
                handleSseFinish(sessionId, receiverId, messageId,false);
            }

            @Override
            public void onOpen(@NonNull EventSource eventSource, @NonNull Response response) {
                // Registering by conversation id lets stopSession find and cancel this stream and
                // send this stream id to stopActiveChat.
                storeConnection(sessionId, eventSource, id);
                // 把数据转存
                SseSession sseSession = new SseSession();
                sseSession.setSessionId(sessionId);
                // content receives selfUuid and requestUuid receives the JSON body; handleMessage
                // reads them back from the same slots in that order.
                sseSession.setContent(selfUuid);
                sseSession.setRequestUuid(requestJson);
                sseSession.setTemporary(showSelf);
                sseSession.setHidden(useDefaultWords);
                // The two ids are stored crossed, and handleMessage reads them crossed again, so
                // cleanupSession receives the prefix id and the receiver id in its own order.
                sseSession.setMessageId(receiverId);
                sseSession.setReceiverId(messageId);
                sseSession.setEventSource(eventSource);
                // First open: retryCount 0 is below 1, so it becomes 1 and 1010 is scheduled for
                // 30 s later. The resent stream opens with retryCount 1, not below 1, so it gets
                // 1011, which only cleans up.
                if (retryCount < maxRetries) {
                    retryCount++;
                    handler.sendMessageDelayed(Message.obtain(handler, 1010, sseSession), retryDelay);
                } else {
                    handler.sendMessageDelayed(Message.obtain(handler, 1011, sseSession), retryDelay);
                }
            }

            @Override
            public void onFailure(@NonNull EventSource eventSource, @Nullable Throwable throwable, @Nullable Response response) {
                handler.removeMessages(1010);
                handler.removeMessages(1011);
                eventSource.cancel();
                // Three cases. A stopSession cancel finishes normally with fromStop true. A cancel
                // after streamDone only clears that flag. Anything else deletes the rows and posts
                // type 5 if a resend already happened, else type 3.
                if (stopped) {
                    stopped = false;
                    handleSseFinish(sessionId, receiverId, messageId, true);
                } else if (streamDone) {
                    streamDone = false;
                } else {
                    cleanupSession(sessionId, messageId, receiverId);
                    if (retryCount > 0) {
                        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 5)));
                    } else {
                        EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
                    }
                }
            }
        });
    }

    /**
     * 可以更改自定义行为
     *
     * @param chatMode
     */
    public void setChatMode(int chatMode) {
        // Read at each send and at each repository write, so change it before calling sendChat or
        // regenerateChat.
        this.chatMode = chatMode;
    }

    /**
     * Ends a reply after [DONE], a close or a stop. It drops the conversation from the registry,
     * marks the receiver row through updateMessage, then reads the row back. Empty content means
     * nothing arrived: the rows are deleted, with type 6 for a stop and 3 otherwise. Non-empty
     * content posts type 2.
     */
    public final void handleSseFinish(String conversationId, long receiverId, long messageId, boolean fromStop) {
        // 回复结束移除活跃队列
        removeActiveSession(conversationId);
        // 连接关闭，移除map记录
        removeConnection(conversationId);
        long setFinishId = chatDb.updateMessage(receiverId, "", 1, true);
        // 数据库没拿到新的消息id直接忽略后续消息发送
        if (setFinishId == -1) return;
        // 在消息结束后，去查询数据库有没有消息内容，没得话就显示失败消息
        ChatHistoryInfo info = chatDb.getMessage(receiverId);
        if (info == null || TextUtils.isEmpty(info.message_content)) {
            cleanupSession(conversationId, messageId, receiverId);
            if (fromStop) {
                EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, conversationId, 6)));
            } else {
                EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, conversationId, 3)));
            }
        } else {
            // The type 2 event goes out through the main-looper handler 200 ms later, with
            // replyToId set to the prefix row id or -1.
            handler.postDelayed(() -> EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, messageId, conversationId, 2))), 200L);
        }
    }

    /**
     * Does nothing when no stream is registered for the conversation. Setting stopped before
     * cancel makes an onFailure from this cancel finish with fromStop true.
     */
    public void stopSession(String conversationId) {
        SseEntry entry = SseRegistry.getInstance().getEntry(conversationId);
        if (entry != null) {
            stopped = true;
            entry.getEventSource().cancel();
            ApiClient.getInstance().stopActiveChat(entry.getSessionId());
        }
    }

    /**
     * Runs the two timers set in onOpen. 1010 cancels the silent stream and resends the same
     * request with new rows, while 1011 cancels and only deletes the rows. Any exception is
     * swallowed, and false is returned either way.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        // 所有重连的逻辑都在这里处理掉了
        try {
            switch (message.what) {
                case 1010: {
                    if (message.obj instanceof SseSession) {
                        SseSession ss = (SseSession) message.obj;
                        if (ss.getEventSource() != null) {
                            // 重试时关闭上一个通道
                            streamDone = true;
                            ss.getEventSource().cancel();
                        }
                        // The stalled attempt's rows are deleted before the resend, because
                        // sendChatStream inserts new ones with new ids.
                        cleanupSession(ss.getSessionId(), ss.getReceiverId(), ss.getMessageId());
                        // retryCount is not reset here, so the resent stream's onOpen schedules
                        // 1011 instead of another 1010.
                        sendChatStream(ss.getSessionId(), ss.getContent(), ss.getRequestUuid(), ss.isTemporary(), ss.isHidden());
                    }
                    break;
                }
                case 1011:
                    if (message.obj instanceof SseSession) {
                        SseSession ss = (SseSession) message.obj;
                        if (ss.getEventSource() != null) {
                            ss.getEventSource().cancel();
                        }
                        cleanupSession(ss.getSessionId(), ss.getReceiverId(), ss.getMessageId());
                    }
                    break;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Any earlier entry for the same conversation is replaced, so only the latest stream can be
     * stopped.
     */
    public final void storeConnection(String conversationId, EventSource eventSource, String sessionId) {
        SseEntry sseEntry = new SseEntry();
        sseEntry.setEventSource(eventSource);
        sseEntry.setSessionId(sessionId);
        SseRegistry.getInstance().putEntry(conversationId, sseEntry);
    }

    /**
     * Adds the id only when absent, so the single remove in removeActiveSession clears it.
     */
    public final void ensureSessionTracked(String conversationId) {
        List<String> activeSessions = SseRegistry.getInstance().getActiveSessions();
        if (!activeSessions.contains(conversationId)) {
            SseRegistry.getInstance().addActiveSession(conversationId);
        }
    }

    public String buildChatRequestJson(String sessionId, String uuid) {
        SessionInitRequest request = new SessionInitRequest();
        request.setId(Integer.parseInt(sessionId));
        request.setSessionId(uuid);
        request.setFirst(true);
        return gson.toJson(request);
    }

    /**
     * The reset flag marks this as a regenerate request; sessionId must parse as an int.
     */
    public String buildRoleRequestJson(String sessionId, String uuid) {
        ResetChatRequest request = new ResetChatRequest();
        request.setId(Integer.parseInt(sessionId));
        request.setSessionId(uuid);
        request.setResetChatFlag(true);
        return gson.toJson(request);
    }

    /**
     * beamSearch becomes the repeat flag, and personal is true only in chat mode 2. An empty
     * history leaves the field unset, which Gson's defaults omit from the JSON.
     */
    public String buildMultimodalRequestJson(String sessionId, String uuid, String prompt, List<ChatRequest.ChatTurn> history, boolean beamSearch) {
        ChatRequest request = new ChatRequest();
        request.setId(Integer.parseInt(sessionId));
        request.setSessionId(uuid);
        request.setContent(prompt);
        request.setPersonal(chatMode == 2);
        request.setRepeat(beamSearch);
        if (history.size() > 0) {
            request.setHistory(history);
        }
        return gson.toJson(request);
    }

    /**
     * stopped is not cleared here; only onFailure clears it.
     */
    public final void resetState() {
        retryCount = 0;
        streamDone = false;
    }

    /**
     * In mode 2 this inserts the prefix row and then the greeting, with no server call. Otherwise
     * it sends a reset request with useDefaultWords true, so a prefix reply row is inserted and
     * per-chunk events are suppressed.
     */
    public void regenerateChat(String sessionId) {
        resetState();
        if (chatMode == 2) {
            // 重置对话
            sendDefaultRoleGreeting(sessionId);
        } else {
            String uuid = ConsentManager.generateId();
            String content = buildRoleRequestJson(sessionId, uuid);
            if (useStreamMode) {
                sendChatStream(sessionId, uuid, content, false, true);
            } else {
                sendChatAsync(sessionId, uuid, content, false, true);
            }
        }
    }

    // 不成功就全部移除
    public final void cleanupSession(String conversationId, long messageId, long receiverId) {
        // messageId -1 means no prefix row was inserted, so it is skipped; the receiver row is
        // always deleted and the registry state dropped.
        if (messageId != -1) chatDb.deleteMessage(messageId);
        chatDb.deleteMessage(receiverId);
        removeActiveSession(conversationId);
        removeConnection(conversationId);
    }

    // 连接关闭，移除map记录
    public final void removeConnection(String conversationId) {
        SseRegistry.getInstance().removeEntry(conversationId);
    }

    // 处理已完成结束，移除活跃记录
    public final void removeActiveSession(String conversationId) {
        SseRegistry.getInstance().removeActiveSession(conversationId);
    }

    // 处理回复结果
    private void handleReply(String sessionId, long receiverId, boolean showSelf, boolean useDefaultWords, String originText, long messageId, TextResult result) {
        if (result != null) {
            removeActiveSession(sessionId);
            long textValidId = chatDb.updateMessage(receiverId, result.getText(), 1, false);
            if (textValidId != -1) {
                ChatMessageInfo info = new ChatMessageInfo();
                info.setConversationId(sessionId);
                info.setTemporary(showSelf);
                info.setHidden(useDefaultWords);
                info.setPrompt(originText);
                info.setRecordId(receiverId);
                info.setReplyToId(messageId);
                info.setReply(result.getText());
                info.setType(2);
                EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", info));
            }
        } else {
            cleanupSession(sessionId, messageId, receiverId);
            EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
        }
    }

    // 处理sse返回结果
    private void handleSseResponse(String sessionId, String selfUuid, String requestJson, boolean showSelf, boolean useDefaultWords, long receiverId, long messageId, ApiResponse<String> result) {
        // A null result, null data or an empty stream id all delete the rows and post type 3
        // instead of opening a stream.
        if (result != null && result.getData() != null) {
            String sessionUuid = result.getData();
            if (!TextUtils.isEmpty(sessionUuid)) {
                listenSse(sessionUuid, sessionId, selfUuid, requestJson, showSelf, useDefaultWords, receiverId, messageId);
            } else {
                cleanupSession(sessionId, messageId, receiverId);
                EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
            }
        } else {
            cleanupSession(sessionId, messageId, receiverId);
            EventBus.getDefault().post(new Event<>("MESSAGE_CHAT_RECEIVER_INFO", new ChatMessageInfo(receiverId, sessionId, 3)));
        }
    }
}
