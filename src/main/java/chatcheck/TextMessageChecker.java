/*
 * Validates one chat message for a session and reports the verdict as a TextCheckMessage with a
 * numeric code. Local checks run first: blank text gives 2, more than 300 characters gives 3, and
 * failing the ChatCache limit gives 4. Only text that passes all three goes to the remote
 * checkSensi call, which posts 5 when its data is true, 0 when false and 1 when the request fails.
 */
package chatcheck;

import android.content.Context;
import android.text.TextUtils;

import app.api.ApiClient;

import com.velsatro.model.ApiResponse;

import org.greenrobot.eventbus.EventBus;

import app.chat3.ChatCache;

import events.TextCheckMessage;

public class TextMessageChecker {
    public ChatCache filter;
    public String sessionId;

    public TextMessageChecker(Context context, String sessionId) {
        this.sessionId = sessionId;
        this.filter = new ChatCache(context);
    }

    public void validateText(String text) {
        // trim() is called on the text, so callers must pass a non-null string; whitespace-only
        // text counts as blank.
        if (TextUtils.isEmpty(text.trim())) {
            EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 2, this.sessionId));
        } else if (text.length() > 300) {
            EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 3, this.sessionId));
        } else if (!this.filter.isWithinLimit(text)) {
            EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 4, this.sessionId));
        } else {
            this.sendTextCheck(text);
        }
    }

    public void sendTextCheck(String text) {
        ApiClient.getInstance().checkSensi(text).thenAccept(this::onTextCheckResponse).exceptionally(this::onTextCheckError);
    }

    private void onTextCheckResponse(ApiResponse<Boolean> apiResponse) {
        // A null data field throws on unboxing; the exceptionally stage then posts code 1.
        if (apiResponse.getData().booleanValue()) {
            EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 5, this.sessionId));
        } else {
            EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 0, this.sessionId));
        }
    }

    private Void onTextCheckError(Throwable throwable) {
        EventBus.getDefault().post(new TextCheckMessage("MESSAGE_CHAT_CHECK_TEXT_MESSAGE", 1, this.sessionId));
        return null;
    }
}
