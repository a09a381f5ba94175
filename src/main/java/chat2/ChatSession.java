/*
 * Drives one chat for a given aiId by tying together three parts: a ChatCheckFacade, a
 * LocalMessageSender that stores outgoing text, and a ServiceMessageHandler that talks to the
 * remote chat service. A request records action, topic and attachments and calls checkAll. The
 * session then waits on the main thread for FeatureEvent and TextCheckMessage events for its aiId,
 * which lead from the feature check to the text check and finally to storing the text and
 * dispatching the action. start and stop register and unregister both this object and the handler
 * with EventBus.
 */
package chat2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.chat3.LoginNavigator;

import chatcheck.ChatCheckFacade;

import com.velsatro.model.ChatRequest;

import events.FeatureEvent;
import events.TextCheckMessage;

import java.util.List;

import listener.ConsentManager;

import org.greenrobot.eventbus.ThreadMode;

import app.resources.StringRes;

import router.Router;

public class ChatSession {

    public ServiceMessageHandler serviceSender;
    public Context context;
    public LocalMessageSender textSender;
    public String aiId;
    /**
     * 0 means idle; 1 means a check is pending.
     */
    public int state;
    /**
     * -1 means none. 0 sends through requestSend, 1 through requestCancel, and 2 sends the topic
     * and attachments.
     */
    public int action;
    public String topic;
    public List<ChatRequest.ChatTurn> attachments;
    public ChatCheckFacade store;
    public String requestId;
    /**
     * True when the request reuses an earlier requestId. The text is then not stored again, and
     * the flag is passed on to the service.
     */
    public boolean isRetry;
    public HistoryCallback listener;

    public ChatSession(Context context, String groupId, int chatMode) {
        this.context = context;
        aiId = groupId;
        // chatMode is passed as the local conversation id.
        textSender = new LocalMessageSender(context, groupId, chatMode);
        serviceSender = new ServiceMessageHandler(context, groupId, chatMode);
        store = new ChatCheckFacade(context, groupId);
        state = 0;
        action = -1;
        isRetry = false;
    }

    public void start() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        serviceSender.start();
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean canSend() {
        return textSender.isIdle() && serviceSender.isIdle();
    }

    /**
     * Ready needs this session to be idle as well as both senders.
     */
    public boolean isReady() {
        return canSend() && isIdle();
    }

    public void startRequest(int action, String topic, List<ChatRequest.ChatTurn> attachments) {
        this.action = action;
        this.topic = topic;
        this.attachments = attachments;
        // Each fresh request gets a new id, shared by the stored text message and the service
        // call.
        this.requestId = ConsentManager.generateId();
        setState(1);
        store.checkAll();
        isRetry = false;
    }

    public void startRequestWithInput(int action, String topic, List<ChatRequest.ChatTurn> attachments, String requestId) {
        this.action = action;
        this.topic = topic;
        this.attachments = attachments;
        this.requestId = requestId;
        setState(1);
        store.checkAll();
        isRetry = true;
    }

    public final void dispatchAction() {
        if (action != -1) {
            // Records the action so the handler knows whether a finished reply answers a
            // regenerate request.
            serviceSender.setExpectReply(action);
        }
        if (action == 0) {
            serviceSender.requestSend();
        } else if (action == 1) {
            serviceSender.requestCancel();
        } else if (action == 2) {
            serviceSender.sendRequest(requestId, topic, attachments, isRetry);
        }
    }

    /**
     * Maps to the listener's codes: 1 here reports 0 (loading), and any other value reports 1
     * (done).
     */
    public void setState(int state) {
        this.state = state;
        if (state == 1) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        } else {
            if (listener != null) {
                listener.onStateChanged(1);
            }
        }
    }

    public void setListener(HistoryCallback listener) {
        this.listener = listener;
        textSender.setListener(listener);
        serviceSender.setListener(listener);
    }

    /**
     * Changes only the handler's state; the session's own state is left as it is.
     */
    public void setRemoteState(int state) {
        serviceSender.setState(state);
    }

    public void clearRemoteState() {
        serviceSender.cancel();
    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        serviceSender.stop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeatureAvailable(FeatureEvent<String> event) {
        // Events for other sessions are ignored. Each matching event ends the check with
        // setState(0) and calls onRequestDone.
        if (!event.getAiId().equals(aiId)) {
            return;
        }
        setState(0);

        if (event.getName().equals("MESSAGE_CHAT_CHECK_NETWORK_FAIL")) {
            if (action == 0) {
                LoginNavigator.showToast(context, "当前未联网，无法发送消息");
            } else {
                LoginNavigator.showToast(context, "无法访问网络");
            }
        } else if (event.getName().equals("MESSAGE_CHAT_CHECK_LOGIN_FAIL")) {
            // Login navigation needs an Activity; with any other context nothing opens.
            if (context instanceof Activity) {
                Router.getInstance()
                        .build("/user/login")
                        .withString("from_page", "")
                        .navigation((Activity) context, 10010);
            }
        } else if (event.getName().equals("MESSAGE_CHAT_CHECK_SWITCH_FAIL")) {
            if (TextUtils.isEmpty(event.getMessage())) {
                LoginNavigator.showToast(context, "该功能暂不可用");
            } else {
                LoginNavigator.showToast(context, event.getMessage());
            }
        } else if (event.getName().equals("MESSAGE_CHAT_CHECK_SWITCH_SUCCESS")) {
            // Only when neither sender is busy does the session go back to busy and check the
            // topic text; otherwise a please-wait toast is shown.
            if (canSend()) {
                setState(1);
                store.checkText(topic);
            } else {
                LoginNavigator.showToast(context, "助理在思考中，请稍后再发送~");
            }
        }

        if (listener != null) {
            listener.onRequestDone();
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTextMessageCheckResult(TextCheckMessage result) {
        if (!result.getAiId().equals(aiId)) {
            return;
        }
        if (result.getName().equals("MESSAGE_CHAT_CHECK_TEXT_MESSAGE")) {
            setState(0);
            if (result.getCode() == 0) {
                // A retry skips storing the text, which was already saved under the same
                // requestId.
                if (!isRetry) {
                    textSender.sendText(requestId, topic);
                }
                dispatchAction();
            } else if (result.getCode() == 1) {
                LoginNavigator.showToast(context, "网络异常，请重试");
            } else if (result.getCode() == 2) {
                // Code 2 stops only action 2. Actions 0 and 1 carry no text of their own and are
                // dispatched anyway.
                if (action == 0 || action == 1) {
                    dispatchAction();
                } else {
                    LoginNavigator.showToast(context, "请输入聊天内容");
                }
            } else if (result.getCode() == 3) {
                LoginNavigator.showToast(context, "输入内容不能超过250字");
            } else if (result.getCode() == 4) {
                LoginNavigator.showWordLimitDialog(context);
            } else if (result.getCode() == 5) {
                // Code 5 adds a local system message instead of sending.
                textSender.sendTextFromDb("话题有点敏感，咱换个话题吧~");
            }

            if (listener != null) {
                listener.onRequestDone();
            }
        } else if (result.getName().equals("MESSAGE_CHAT_RESET_EVENT_MESSAGE")) {
            // Reset events add the memory-reset notice locally, without changing state or calling
            // onRequestDone.
            textSender.sendTextFromDb(context.getString(StringRes.text_msg_reset_memory));
        }
    }

}
