/*
 * Captures the List<MessageData> generic type, which handleMessagesResponse needs for Gson to
 * parse the analyzer's messages array.
 */
package app.suggest;

import chat.model.MessageData;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MessageListToken extends TypeToken<List<MessageData>> {
    public final ChatMessageCollector collector; // 持有外部引用

    public MessageListToken(ChatMessageCollector collector) {
        this.collector = collector;
    }
}
