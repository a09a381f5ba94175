package history;

import android.content.Context;

import chat2.HistoryCallback;

import chatdata.ChatRepository;

import com.velsatro.db.model.ChatHistoryInfo;

import java.util.List;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads a conversation's stored messages (ChatRepository) off the main thread and hands them to
 * the callback's onHistoryLoaded.
 */
public class ChatHistoryLoader {
    private static final Executor READER = Executors.newSingleThreadExecutor();

    private final ChatRepository repository;
    private final String aiId;
    private final int chatMode;
    private HistoryCallback callback;
    private volatile boolean loaded;

    public ChatHistoryLoader(Context context, String aiId, int chatMode) {
        repository = new ChatRepository(context);
        this.aiId = aiId;
        this.chatMode = chatMode;
    }

    public void setCallback(HistoryCallback callback) {
        this.callback = callback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        READER.execute(() -> {
            List<ChatHistoryInfo> rows = repository.queryConversation(aiId, chatMode);
            loaded = true;
            if (callback != null) {
                callback.onHistoryLoaded(rows);
            }
        });
    }
}
