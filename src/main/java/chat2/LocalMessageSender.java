/*
 * Creates chat messages through ChatRepository, inserts them locally and reports each one to the
 * listener with onMessageSent.
 */
package chat2;

import android.content.Context;

import chatdata.ChatMessage;
import chatdata.ChatRepository;

public class LocalMessageSender {
    public Context context;
    public String aiId;
    public ChatRepository localStore;
    public HistoryCallback listener;
    /**
     * Row id returned by the last text insert; -1 until one is made.
     */
    public long lastRowId;
    public int conversationId;
    public int state;

    public LocalMessageSender(Context context, String aiId, int conversationId) {
        this.context = context;
        this.aiId = aiId;
        this.conversationId = conversationId;
        state = 0; // loading finish
        lastRowId = -1;
        localStore = new ChatRepository(context);
    }

    public boolean isIdle() {
        return state == 0;
    }

    public void sendText(String requestId, String text) {
        new StringBuilder().append("sendTextMessage content=").append(text);
        setState(0);
        // The message is stored only when the repository returns one and a listener is set;
        // without a listener nothing is inserted.
        ChatMessage textMessage = localStore.createTextMessage(aiId, conversationId, requestId, text);
        if (textMessage != null && listener != null) {
            // Marked with send state 1 before the insert, so the stored row carries it.
            textMessage.setSendState(1);
            lastRowId = localStore.insert(textMessage);
            listener.onMessageSent(textMessage);
        }
    }

    public void sendTextFromDb(String text) {
        // System messages are inserted without a send state and without tracking their row id.
        ChatMessage remindMessage = localStore.createSystemMessage(aiId, conversationId, text);
        if (remindMessage != null && listener != null) {
            localStore.insert(remindMessage);
            listener.onMessageSent(remindMessage);
        }
    }

    public void setListener(HistoryCallback listener) {
        this.listener = listener;
    }

    public void setState(int state) {
        this.state = state;
    }

}
