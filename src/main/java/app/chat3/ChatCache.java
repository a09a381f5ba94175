/*
 * Keeps a chat character quota in the default shared preferences under one key. fetchWordCount
 * asks the API client asynchronously, onWordCountLoaded turns the reply into an int, and
 * saveWordCount stores it and posts an EventBus update event. isWithinLimit compares a text's
 * length against the stored value, and checkAndFetch starts the fetch only for a signed-in
 * account.
 */
package app.chat3;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velsatro.model.ApiResponse;

import app.prefs.PreferenceHelper;

import app.api.ApiClient;

import org.greenrobot.eventbus.EventBus;

import event.WordCountEvent;

import app.service.AccountManager;

public class ChatCache {

    public Context context;

    public ChatCache(Context context) {
        this.context = context;
    }

    private void onWordCountLoaded(ApiResponse apiResponse) {
        if (apiResponse != null && apiResponse.getData() != null) {
            // The payload is unboxed as a Double and truncated toward zero, so 120.7 is saved as
            // 120.
            saveWordCount((int) (double)(Double) apiResponse.getData());
        } else {
            // A null reply or null data resets the quota to 0, which makes isWithinLimit reject
            // every non-empty text.
            saveWordCount(0);
        }
    }

    public boolean isWithinLimit(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        int max = getWordCount();
        int length = text.length();

        // This compares characters, not words: with a stored 10, "hello world" (11 chars) fails.
        return length <= max;
    }

    public int getWordCount() {
        return PreferenceHelper.getDefaultPreferences(context).getInt("sp_key_chat_word_count", 0);
    }

    public void fetchWordCount() {
        ApiClient.getInstance().fetchChatCount().thenAccept(response -> onWordCountLoaded(response));
    }

    public void saveWordCount(int count) {
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(context).edit();
        editor.putInt("sp_key_chat_word_count", count);
        editor.apply();

        // The event is posted after every save, including the fallback 0.
        EventBus.getDefault().post(new WordCountEvent("MESSAGE_ON_CHAT_WORD_COUNT_UPDATE"));
    }

    public void checkAndFetch() {
        if (!TextUtils.isEmpty(AccountManager.getUid())) {
            fetchWordCount();
        }
    }

}
