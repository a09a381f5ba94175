/*
 * Decides whether chat may start for a session by checking the network, then login, then a
 * server-side switch. checkAll stops at the first local failure and posts its event. Only when
 * both local checks pass does it fire the asynchronous switch request, whose callbacks post the
 * final success or fail event.
 */
package chatcheck;

import android.content.Context;
import android.text.TextUtils;

import app.api.ApiClient;

import app.service.AccountManager;

import com.velsatro.model.ApiResponse;

import org.greenrobot.eventbus.EventBus;

import events.FeatureEvent;

import pcg.talkbackplus.NetworkMonitor;

/**
 * Runs the chat pre-checks for one session and reports each outcome as a FeatureEvent on the EventBus
 * tagged with sessionId, so listeners can tell sessions apart.
 */
public class ChatSwitchChecker {
    public Context context;
    public String sessionId;

    public ChatSwitchChecker(Context context, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
    }

    public void checkAll() {
        if (this.isNetworkUnavailable()) {
            EventBus.getDefault().post(new FeatureEvent<String>("MESSAGE_CHAT_CHECK_NETWORK_FAIL", this.sessionId));
        } else if (this.isTokenEmpty()) {
            EventBus.getDefault().post(new FeatureEvent<String>("MESSAGE_CHAT_CHECK_LOGIN_FAIL", this.sessionId));
        } else {
            this.requestSwitch();
        }
    }

    public void requestSwitch() {
        // The exceptionally stage also catches anything thrown inside onSwitchResponse, so every
        // outcome ends in exactly one posted event.
        ApiClient.getInstance().fetchSwitch().thenAccept(this::onSwitchResponse).exceptionally(this::onSwitchError);
    }

    private void onSwitchResponse(ApiResponse<Boolean> apiResponse) {
        // Unboxing a null data field throws here; the exceptionally stage then posts the fail
        // event without a message.
        boolean switchOn = apiResponse.getData();
        // Success needs both a 200 code and a true flag; any other pair posts fail with the
        // server's message.
        if (apiResponse.getCode() == 200 && switchOn) {
            EventBus.getDefault().post(new FeatureEvent<String>("MESSAGE_CHAT_CHECK_SWITCH_SUCCESS", this.sessionId));
        } else {
            EventBus.getDefault().post(new FeatureEvent<String>("MESSAGE_CHAT_CHECK_SWITCH_FAIL", apiResponse.getMsg(), this.sessionId));
        }
    }

    private Void onSwitchError(Throwable throwable) {
        EventBus.getDefault().post(new FeatureEvent<String>("MESSAGE_CHAT_CHECK_SWITCH_FAIL", this.sessionId));
        return null;
    }

    public boolean isTokenEmpty() {
        return TextUtils.isEmpty(AccountManager.getUid());
    }

    public boolean isNetworkUnavailable() {
        // A status of -1 from NetworkMonitor counts as no connection; any other value counts as
        // available.
        return NetworkMonitor.getNetworkStatus(this.context) == -1;
    }
}
