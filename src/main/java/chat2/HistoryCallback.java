/*
 * Callbacks the chat classes use to report loaded, sent and received messages, history and state
 * changes. Each has an empty default, so implementers override only what they need.
 */
package chat2;

import com.velsatro.db.model.ChatHistoryInfo;

import java.util.List;

import chatdata.ChatMessage;

public interface HistoryCallback {

    default void onMessagesLoaded(List<ChatMessage> messages) {
    }

    default void onMessageSent(ChatMessage message) {
    }

    // 0: loading 1: done
    default void onStateChanged(int state) {
    }

    default void onRequestDone() {
    }

    default void onReplyReceived(ChatMessage message) {
    }

    default void onHistoryLoaded(List<ChatHistoryInfo> items) {
    }

}
