package chatdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import app.db.dao.BaseDao;
import app.service.AccountManager;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ChatHistoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The AI chat's messages, one row of im_chat_history (user database) each: ai_id is the
 * conversation (robot) id, ai_type the chat mode, session_id the request id, message_type the
 * role (0 system, 1 user, 2 assistant) and message_state the content state (0 waiting,
 * 2 streaming, 1 finished).
 */
public class ChatRepository extends BaseDao<ChatHistoryInfo> {
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;

    public ChatRepository(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(ChatHistoryInfo.class);
        columns = BaseModel.getColumns(ChatHistoryInfo.class);
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    public ChatMessage createTextMessage(String aiId, int chatMode, String requestId, String text) {
        return createMessage(aiId, chatMode, requestId, 1, text);
    }

    public ChatMessage createSystemMessage(String aiId, int chatMode, String text) {
        return createMessage(aiId, chatMode, null, 0, text);
    }

    private ChatMessage createMessage(String aiId, int chatMode, String requestId, int role, String text) {
        ChatMessage message = new ChatMessage();
        message.setGroupId(aiId);
        message.setChatMode(chatMode);
        message.setRequestId(requestId);
        message.setRole(role);
        message.setContent(text);
        message.setTimestamp(System.currentTimeMillis());
        return message;
    }

    /**
     * Stores the message and gives it the new row id; -1 when the insert fails.
     */
    public long insert(ChatMessage message) {
        ChatHistoryInfo info = new ChatHistoryInfo();
        info.ai_id = message.getGroupId();
        info.ai_type = message.getChatMode();
        info.session_id = message.getRequestId();
        info.message_type = message.getRole();
        info.message_content = message.getContent();
        info.message_state = message.getSendState();
        info.timestamp = message.getTimestamp();
        info.user_id = AccountManager.getUid();
        try {
            long id = getDatabaseHelper().getWritableDatabase().insert(tableName, null, info.createInsertSql().contentValues);
            message.setId(id);
            return id;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A finished assistant message (a greeting or the default words).
     */
    public long addReplyMessage(String sessionId, int chatMode, String text) {
        ChatMessage message = createMessage(sessionId, chatMode, null, 2, text);
        message.setSendState(1);
        return insert(message);
    }

    /**
     * The empty assistant row that a streamed reply fills (updateMessage).
     */
    public long addReceiverMessage(String sessionId, int chatMode, String requestId, boolean show) {
        return insert(createMessage(sessionId, chatMode, requestId, 2, ""));
    }

    /**
     * Sets the content state and appends the text (or replaces it when append is false).
     * Returns the id, or -1 when no such row is left.
     */
    public long updateMessage(long id, String text, int state, boolean append) {
        ChatHistoryInfo info = getMessage(id);
        if (info == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("message_content", append && info.message_content != null ? info.message_content + text : text);
        values.put("message_state", state);
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        return db.update(tableName, values, "id=?", new String[]{String.valueOf(id)}) > 0 ? id : -1;
    }

    public ChatHistoryInfo getMessage(long id) {
        Cursor cursor = getDatabaseHelper().getReadableDatabase()
                .query(tableName, null, "id=?", new String[]{String.valueOf(id)}, null, null, null);
        List<ChatHistoryInfo> rows = readLimited(ChatHistoryInfo.class, cursor, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public ChatMessage findById(long id) {
        ChatHistoryInfo info = getMessage(id);
        return info == null ? null : toMessage(info);
    }

    public ChatMessage toMessage(ChatHistoryInfo info) {
        ChatMessage message = createMessage(info.ai_id, info.ai_type, info.session_id, info.message_type, info.message_content);
        message.setId(info.id);
        message.setSendState(info.message_state);
        message.setTimestamp(info.timestamp);
        return message;
    }

    public void deleteMessage(long id) {
        deleteById(id);
    }

    /** A conversation's messages, oldest first. */
    public List<ChatHistoryInfo> queryConversation(String aiId, int chatMode) {
        Cursor cursor = getDatabaseHelper().getReadableDatabase().query(tableName, null, "ai_id=? AND ai_type=?",
                new String[]{aiId, String.valueOf(chatMode)}, null, null, "timestamp ASC, id ASC");
        return readAll(ChatHistoryInfo.class, cursor);
    }

    public void deleteConversation(String aiId, int chatMode) {
        getDatabaseHelper().getWritableDatabase().delete(tableName, "ai_id=? AND ai_type=?",
                new String[]{aiId, String.valueOf(chatMode)});
    }

    public List<ChatMessage> toMessages(List<ChatHistoryInfo> rows) {
        List<ChatMessage> messages = new ArrayList<>();
        for (ChatHistoryInfo row : rows) {
            messages.add(toMessage(row));
        }
        return messages;
    }
}
