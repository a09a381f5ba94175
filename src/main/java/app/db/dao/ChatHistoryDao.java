/*
 * Persists ChatSuggestHistory rows through the helper from AppDatabaseHelper.getUserInstance and
 * finds them by app package, chat target, tab type, button name or message text. The constructor
 * caches the table name and column names from BaseModel, and the finders pass those names as the
 * projection with bound arguments. The inherited readAll maps each cursor to model objects.
 * Finders return null when nothing matches, single-row finders take the first row, and insert and
 * updateById fall back to -1 on any exception.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.BaseModel.SqlStatement;
import com.velsatro.db.model.ChatSuggestHistory;

import java.util.List;
import java.util.stream.Collectors;

public class ChatHistoryDao extends BaseDao<ChatSuggestHistory> {
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public ChatHistoryDao(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(ChatSuggestHistory.class);
        this.columnInfos = BaseModel.getColumns(ChatSuggestHistory.class);
        this.columnNames = columnInfos.stream().map(ChatHistoryDao::getColumnName).collect(Collectors.toList());
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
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
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    public long insert(ChatSuggestHistory config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // Returns the row id from SQLiteDatabase.insert, which is -1 on failure; an exception
            // caught below also gives -1.
            return db.insert(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
        }
        return -1;
    }

    public List<ChatSuggestHistory> findAll() {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Unlike the other finders, this uses select * rather than the cached columnNames
        // projection.
        List<ChatSuggestHistory> chatSuggestConfigList = readAll(ChatSuggestHistory.class,
                db.rawQuery("select * from " + tableName, null)
        );
        // An empty table yields null rather than an empty list.
        if (chatSuggestConfigList.size() > 0) {
            return chatSuggestConfigList;
        }
        return null;
    }

    public ChatSuggestHistory findByKey(String appPackageName, String chatTargetName, String chatHistoryMessage) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // All three values must match exactly. The full stored message text is part of the key, so
        // an entry is found only by its whole message. A null argument makes Android's query
        // binding throw IllegalArgumentException.
        List<ChatSuggestHistory> chatSuggestHistoryList = readAll(ChatSuggestHistory.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "app_package_name=? and chat_target_name=? and chat_history_message=?",
                        new String[]{appPackageName, chatTargetName, chatHistoryMessage},
                        null, null, null) );
        if (chatSuggestHistoryList.size() > 0) {
            return chatSuggestHistoryList.get(0);
        }
        return null;
    }

    public List<ChatSuggestHistory> findByChatTarget(String appPackageName, String chatTargetName, String chatTabType) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Returns every history entry for one app, target and tab combination, for example all
        // button entries recorded under the same chat tab.
        List<ChatSuggestHistory> chatSuggestHistories = readAll(ChatSuggestHistory.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "app_package_name=? and chat_target_name=? and chat_tab_type=?",
                        new String[]{appPackageName, chatTargetName, chatTabType},
                        null, null, null) );
        if (chatSuggestHistories.size() > 0) {
            return chatSuggestHistories;
        }
        return null;
    }

    public ChatSuggestHistory findByButton(String appPackageName, String chatTargetName, String chatTabType, String chatButtonName) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Adds chat_button_name to the target and tab filter and keeps only the first matching
        // row.
        List<ChatSuggestHistory> chatSuggestHistories = readAll(ChatSuggestHistory.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "app_package_name=? and chat_target_name=? and chat_tab_type=? and chat_button_name=?",
                        new String[]{appPackageName, chatTargetName, chatTabType, chatButtonName},
                        null, null, null) );
        if (chatSuggestHistories.size() > 0) {
            return chatSuggestHistories.get(0);
        }
        return null;
    }

    public long updateById(int id, ChatSuggestHistory config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // Writes the createInsertSql values over the row with this id. The result is the
            // updated row count, 0 when the id is absent, or -1 on any exception.
            return db.update(getTableName(),
                    sqlStatement.contentValues,
                    "id='" + id + "'",
                    null);
        } catch (Exception e) {
        }
        return -1;
    }
}
