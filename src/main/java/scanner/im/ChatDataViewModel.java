/*
 * Holds the state of one chat screen and connects it to the session, history loader, message
 * storage, cached word count and keyboard helpers. loadChat must run first: it checks login,
 * refreshes the word count, replaces any earlier ChatSession and ChatHistoryLoader, and routes
 * loaded history to messageListener on the main thread. The request methods and isHistoryLoaded
 * use the session or loader that loadChat creates, and setMessageListener must be called before
 * loadChat for the session to get the listener. Local edits such as sendMessage(String),
 * deleteMessageById and clearChat go straight to ChatRepository, and drafts live in default
 * preferences under a key built from the session id and chat type.
 */
package scanner.im;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.util.AccountUtils;

import chatcheck.ChatCheckFacade;

import com.velsatro.db.model.ChatHistoryInfo;
import com.velsatro.model.ChatRequest;

import java.util.List;

import chatdata.ChatRepository;

import history.ChatHistoryLoader;

import pcg.talkbackplus.TalkbackplusApplication;

import router.Router;

import chat2.ChatSession;
import chat2.HistoryCallback;

import app.chat3.ChatCache;
import app.chat3.LoginNavigator;
import app.chat3.ViewHelper;

import app.prefs.PreferenceHelper;

import chatdata.ChatMessage;

import java.util.ArrayList;

import overlay.TipOverlay;

public class ChatDataViewModel extends AndroidViewModel {

    /**
     * Set by loadChat even when it then stops at the login check; also used for draft keys and the
     * session title.
     */
    public String sessionId;
    public int chatType;
    public ChatCheckFacade loginChecker;
    public ChatSession chatSession;
    public ChatHistoryLoader historyLoader;
    public ChatRepository chatRepository;
    public ChatCache chatCache;
    public ViewHelper viewHelper;
    /**
     * Main-looper handler onto which history results are posted before they reach the listener.
     */
    public Handler mainHandler;
    /**
     * Receives loaded history and, if set before loadChat, is also handed to the session.
     */
    public HistoryCallback messageListener;


    public ChatDataViewModel(@NonNull Application application) {
        super(application);
        chatCache = new ChatCache(application);
        chatRepository = new ChatRepository(application);
        viewHelper = new ViewHelper(application);
        mainHandler = new Handler(Looper.getMainLooper());
    }


    public static void showKeyboard(InputMethodManager imm, EditText input) {
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Safe to call before loadChat; both objects must exist and report ready.
     */
    public boolean isReady() {
        return chatSession != null && historyLoader != null &&
               chatSession.isReady() && historyLoader.isLoaded();
    }
    /**
     * Throws if called before loadChat has created the loader.
     */
    public boolean isHistoryLoaded() {
        return historyLoader.isLoaded();
    }
    public int getWordCount() {
        return chatCache.getWordCount();
    }
    public Handler getHandler() {
        return mainHandler;
    }
    /**
     * Uses the window token of the activity's decor view rather than a particular input field.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public synchronized void loadChat(Activity activity, String sid, int ctype) {
        this.sessionId = sid;
        this.chatType = ctype;
        loginChecker = new ChatCheckFacade(activity, sid);
        // When not logged in, the login route is opened for a result with request code 10010 and
        // the method returns before any new session or loader exists, leaving the earlier ones as
        // they were.
        if (loginChecker.isNotLoggedIn()) {
            Router.getInstance().build("/user/login")
                    .withString("from_page", "")
                    .navigation(activity, 10010);
            return;
        }
        // The word count is fetched again and the previous session stopped before the new one
        // starts, so replies from the old session id do not reach this chat.
        requestWordCount();
        if (chatSession != null) {
            chatSession.stop();
            chatSession = null;
        }
        chatSession = new ChatSession(activity, sessionId, chatType);
        chatSession.start();
        // The listener is attached only if setMessageListener was called before loadChat; setting
        // it afterwards does not reach the session.
        if (messageListener != null)chatSession.setListener(messageListener);
        // The local copy lets the callback later compare itself against the field.
        final ChatHistoryLoader loader = new ChatHistoryLoader(activity, sessionId, chatType);
        historyLoader = loader;
        historyLoader.setCallback(new HistoryCallback() {
            @Override
            public void onHistoryLoaded(List<ChatHistoryInfo> list) {
                // Posted to the main handler, so the handling and listener calls run on the main
                // thread whichever thread the loader calls back on.
                mainHandler.post(() -> handleHistory(list));
            }
            private void handleHistory(List<ChatHistoryInfo> list) {
                // Results from a loader replaced by a later loadChat belong to another chat.
                if (historyLoader != loader) {
                    return;
                }
                // Null or empty history asks the session for the initial load (mode 0); otherwise
                // the rows are converted to messages, and they are dropped when no listener is
                // set.
                if (list == null || list.size() == 0) {
                    requestInitialHistory();
                } else if (messageListener != null) {
                    messageListener.onMessagesLoaded(chatRepository.toMessages(list));
                }
            }
        });
        historyLoader.load();
    }
    /**
     * The session is stopped but the reference is kept, so isChatActive still returns true
     * afterwards.
     */
    public void release() {
        if (chatSession != null) {
            chatSession.stop();
        }
    }
    /**
     * This overload only stores a local text message, with null as the third argument; unlike the
     * two-argument overload, it sends nothing through the session.
     */
    public void sendMessage(String content) {
        chatRepository.insert(chatRepository.createTextMessage(sessionId, chatType, null, content));
    }
    public void setMessageListener(HistoryCallback listener) {
        this.messageListener = listener;
    }

    public void setPrintingState(int mode) {
        if (chatSession != null) {
            chatSession.setRemoteState(mode);
        }
    }

    /**
     * Focus is requested at once, but the soft input request is posted 200 ms later through the
     * application.
     */
    public void showKeyboard(EditText editText) {
        if (editText == null) return;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            TalkbackplusApplication.getInstance().postToMainDelayed(() -> showKeyboard(imm, editText), 200L);
        }
    }

    public void showSuggestions(View targetView, TipOverlay.Callback otl) {
        viewHelper.showPastePopup(targetView, otl);
    }

    /**
     * The url is only passed to LoginNavigator.showToast; no navigation happens here.
     */
    public void navigateTo(Context context, String url) {
        LoginNavigator.showToast(context, url);
    }
    public void stopGenerating() {
        if (chatSession != null) {
            chatSession.clearRemoteState();
        }
    }
    public void requestWordCount() {
        chatCache.checkAndFetch();
    }

    /**
     * These calls require loadChat to have created a session; before that, chatSession is null.
     * Mode 0 is the initial load, 1 loads more history, and 2 sends with attachments.
     */
    public void requestInitialHistory() {
        chatSession.startRequest(0, "", null);
    }
    public void sendMessage(String msg, List<ChatRequest.ChatTurn> attachments) {
        chatSession.startRequest(2, msg, attachments);
    }
    public void regenerate(String msg, List<ChatRequest.ChatTurn> attachments, String requestId) {
        chatSession.startRequestWithInput(2, msg, attachments, requestId);
    }
    public void requestMoreHistory() {
        chatSession.startRequest(1, "", null);
    }
    /**
     * Passes when the cached word count is positive or the account has free access; otherwise it
     * opens the login route without a request code and returns false, for example with a count of
     * 0 and no free access.
     */
    public boolean checkQuota(Context context) {
        if (getWordCount() > 0 || AccountUtils.hasFreeAccess()) {
            return true;
        }
        Router.getInstance().build("/user/login").withString("from_page", "").navigation(context);
        return false;
    }
    public void deleteMessageById(long id) {
        chatRepository.deleteMessage(id);
    }
    /**
     * sessionId must parse as a long; a null or non-numeric id makes Long.parseLong throw
     * NumberFormatException.
     */
    public String getSessionTitle() {
        return new app.service.RobotRepository(getApplication()).getRobotInfo(Long.parseLong(sessionId), chatType).getName();
    }

    public boolean isChatActive() {
        return chatSession != null;
    }

    /** Empties the conversation; the screen then shows only a notice that it was emptied. */
    public void clearChat() {
        chatRepository.deleteConversation(sessionId, chatType);
        ChatMessage notice = chatRepository.createSystemMessage(sessionId, chatType, "聊天记录已清空");
        chatRepository.insert(notice);
        // The listener gets a one-item list holding only the notice instead of a reload from the
        // repository.
        if (messageListener != null) {
            List<ChatMessage> messages = new ArrayList<>();
            messages.add(notice);
            messageListener.onMessagesLoaded(messages);
        }
    }

    public String getDraft() {
        // Returns an empty string when no draft has been saved for this session and type.
        return PreferenceHelper.getDefaultPreferences(getApplication()).getString(draftKey(), "");
    }

    public void saveDraft(String text) {
        // apply() writes the preference in the background, so the method returns before the write
        // reaches storage.
        PreferenceHelper.getDefaultPreferences(getApplication()).edit().putString(draftKey(), text).apply();
    }

    /**
     * Session id "42" with chat type 1 gives "chat_draft_42_1"; a null id becomes the text "null"
     * in the key.
     */
    private String draftKey() {
        return "chat_draft_" + sessionId + "_" + chatType;
    }
}
