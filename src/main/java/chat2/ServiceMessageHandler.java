/*
 * Sends chat, regenerate and multimodal requests through a ChatMessageManager and tracks whether
 * one is in flight. Replies arrive as EventBus events on the main thread. Those for its aiId under
 * MESSAGE_CHAT_RECEIVER_INFO update state by message type and show toasts for failures. They are
 * then passed to the listener as ChatMessage objects, loaded from ChatRepository when the record
 * exists.
 */
package chat2;

import android.content.Context;
import android.text.TextUtils;

import app.api.ChatApiClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.chat3.LoginNavigator;

import chatdata.ChatMessage;
import chatdata.ChatRepository;

import app.chat.stream.ChatMessageInfo;
import app.chat.stream.ChatMessageManager;

import com.google.gson.Gson;
import com.velsatro.model.ChatRequest;

import event.Event;

import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class ServiceMessageHandler {
    public Context context;
    public String aiId;
    /**
     * 0 means idle and 1 means a request is running; each request method sets 1 before calling the
     * service.
     */
    public int state;
    public ChatMessageManager remote;
    public ChatRepository localStore;
    public HistoryCallback listener;
    /**
     * Action code copied from ChatSession, where 1 marks a regenerate request.
     */
    public int expectReply;

    public ServiceMessageHandler(Context context, String groupId, int chatMode) {
        this.context = context;
        aiId = groupId;
        state = 0;
        // The server URL is read from ConfigStore at construction, and chatMode is applied to the
        // manager.
        remote = new ChatMessageManager(context, new ChatApiClient(new app.service.ConfigStore(context).getServerUrl()));
        localStore = new ChatRepository(context);
        remote.setChatMode(chatMode);
    }

    public void start() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void requestSend() {
        setState(1);
        remote.sendChat(aiId);
    }

    public void sendRequest(String requestId, String topic, List<ChatRequest.ChatTurn> attachments, boolean isRetry) {
        setState(1);
        remote.sendMultimodalChat(aiId, requestId, topic, attachments, isRetry);
    }

    public boolean isIdle() {
        return state == 0;
    }

    public void requestCancel() {
        setState(1);
        remote.regenerateChat(aiId);
    }

    public void setExpectReply(int expect) {
        expectReply = expect;
    }

    public void setListener(HistoryCallback listener) {
        this.listener = listener;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Stops the remote session without changing state.
     */
    public void cancel() {
        remote.stopSession(aiId);
    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiverServiceMessage(Event<ChatMessageInfo> event) {

        new StringBuilder().append("ReceiverServiceMessage event name=").append(event.getName());

        new StringBuilder().append("ReceiverServiceMessage init aiId=").append(aiId);

        // Events without data or for another conversation are dropped.
        if (event.getData() != null && event.getData().getConversationId().equals(aiId)) {
            new StringBuilder().append("ReceiverServiceMessage event data=").append(new Gson().toJson(event.getData()));

            if (event.getName().equals(ServiceMessageHandler.MESSAGE_CHAT_RECEIVER)) {
                ChatMessageInfo resultInfo = event.getData();
                // Types 0 and 1 keep the handler busy; types 2 through 6 end the request. Any
                // other type leaves state unchanged but still reaches the lookup below.
                if (resultInfo.getType() == 0) {
                    setState(1);
                } else if (resultInfo.getType() == 1) {
                    setState(1);
                } else if (resultInfo.getType() == 2) {
                    setState(0);
                    // For a finished regenerate with a reply-to id, the original message is passed
                    // first, so the listener gets two onReplyReceived calls for this event.
                    if (expectReply == 1
                            && listener != null && event.getData().getReplyToId() != -1) {
                        ChatMessage replyMessage = localStore.findById(event.getData().getReplyToId());
                        listener.onReplyReceived(replyMessage);
                    }
                } else if (resultInfo.getType() == 3) {
                    setState(0);
                    if (TextUtils.isEmpty(resultInfo.getErrorMessage())) {
                        LoginNavigator.showToast(context, "请求繁忙，请稍后重试");
                    } else {
                        LoginNavigator.showToast(context, resultInfo.getErrorMessage());
                    }
                } else if (resultInfo.getType() == 6
                        || resultInfo.getType() == 4) {
                    setState(0);
                } else if (resultInfo.getType() == 5) {
                    setState(0);
                    LoginNavigator.showToast(context, "网络请求超时，正在尝试重连");
                }

                // The reply record is given the event's type and reply text. If no record is
                // found, a bare ChatMessage carrying only the type is passed instead, so the
                // listener still learns the outcome.
                ChatMessage replyMessage = localStore.findById(event.getData().getRecordId());
                if (replyMessage != null && listener != null) {
                    replyMessage.setType(resultInfo.getType());
                    replyMessage.setContent(resultInfo.getReply());
                    listener.onReplyReceived(replyMessage);
                } else if (listener != null) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(resultInfo.getType());
                    listener.onReplyReceived(chatMessage);
                }
            }
        }
    }

    /**
     * The only event name this handler acts on.
     */
    private static final String MESSAGE_CHAT_RECEIVER = "MESSAGE_CHAT_RECEIVER_INFO";

}
