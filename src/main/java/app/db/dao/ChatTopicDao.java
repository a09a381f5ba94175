/*
 * Stores chat topic records in the main database and finds them by the pair of app package name
 * and chat target name. Inserts and updates by id both take their ContentValues from the model's
 * createInsertSql, and reads map cursor rows into ChatTopicInfo through the inherited readAll. The
 * two lookups run the same query: one returns the first match and the other the whole list, and
 * each gives null when nothing matches.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ChatTopicInfo;

import java.util.List;
import java.util.stream.Collectors;

public class ChatTopicDao extends BaseDao<ChatTopicInfo> {

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ChatTopicDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(ChatTopicInfo.class);
        columns = BaseModel.getColumns(ChatTopicInfo.class);
        columnNames = columns.stream().map(column -> column.name).collect(Collectors.toList());
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        //数据库名字用main就好
        return AppDatabaseHelper.getMainInstance(context);
    }

    // 在数据库中存入聊天标题
    public long insertChatTopic(ChatTopicInfo info){
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            //新增用插入sql
            BaseModel.SqlStatement ss = info.createInsertSql();

            // Returns the new row id, or -1 both when SQLite rejects the row and when an exception
            // is thrown.
            long insertId = db.insert(getTableName(), null, ss.contentValues);
            return insertId;
        }catch (Exception e){
            return -1;
        }
    }

    // 查找指定的聊天标题
    public ChatTopicInfo getChatTopic(String packageName, String chatName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Both values are bound arguments, and the projection is exactly the model's columns from
        // columnNames.
        Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]),
                "app_package_name=? and chat_target_name=?", new String[]{packageName, chatName},
                null, null, null);
        // With no ORDER BY, SQLite decides which of several matching rows comes first, so the
        // returned topic is not tied to insertion order.
        List<ChatTopicInfo> topics = readAll(ChatTopicInfo.class, cursor);
        if (topics.size() > 0) {
            return topics.get(0);
        } else {
            return null;
        }
    }

    // 查找指定的一系列聊天标题
    public List<ChatTopicInfo> getChatTopics(String packageName, String chatName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]),
                "app_package_name=? and chat_target_name=?", new String[]{packageName, chatName},
                null, null, null);
        // Same query as getChatTopic; an empty result gives null, not an empty list.
        List<ChatTopicInfo> topics = readAll(ChatTopicInfo.class, cursor);
        if (topics.size() > 0) {
            return topics;
        } else {
            return null;
        }
    }

    // 更新指定位置的聊天标题
    public long updateChatTopic(int id, ChatTopicInfo info){
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            //插入sql
            BaseModel.SqlStatement ss = info.createInsertSql();

            // Writes every column an insert would write onto the row with this id. Returns the
            // rows changed, 0 if no row has this id, or -1 on an exception.
            long update = db.update(getTableName(), ss.contentValues,"id='"+id+"'",null);
            return update;
        } catch (Exception e) {
            return -1;
        }
    }
}
