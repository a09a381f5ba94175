/*
 * Stores and fetches chat gather message rows in the main database, looked up by app package name
 * and chat target name. The constructor derives the table name and column list from the model
 * class once, and each method opens the database through getDatabaseHelper. Both insert and
 * updateById take their column values from the model's createInsertSql. They return -1 when an
 * exception is thrown instead of letting it escape.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.ChatGatherMessageInfo;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;

public class ChatGatherMessageDao extends BaseDao<ChatGatherMessageInfo> {

    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ChatGatherMessageDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(ChatGatherMessageInfo.class);
        columns = BaseModel.getColumns(ChatGatherMessageInfo.class);
        // The column names are cached here so queries can pass them as the projection without
        // rebuilding them from the model on each call.
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public long insert(ChatGatherMessageInfo chatGatherMessageInfo) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement statement = chatGatherMessageInfo.createInsertSql();

            // Returns the new row id. SQLiteDatabase.insert itself also yields -1 when the insert
            // fails.
            return db.insert(getTableName(), null, statement.contentValues);
        } catch (Exception e) {

        }

        return -1;
    }

    public ChatGatherMessageInfo findByAppAndTarget(String appPackageName, String chatTargetName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        // Every matching row is read, but only the first is returned. An empty result gives null.
        List<ChatGatherMessageInfo> array = readAll(ChatGatherMessageInfo.class, db.query(getTableName(), columnNames.toArray(new String[0]),
                "app_package_name=? and chat_target_name=?",
                new String[]{appPackageName, chatTargetName},
                null,
                null,
                null));

        if(array.size() > 0) {
            return array.get(0);
        }

        return null;
    }

    public long updateById(int id, ChatGatherMessageInfo chatGatherMessageInfo) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement statement = chatGatherMessageInfo.createInsertSql();

            // Returns the number of rows changed, so 0 means no row had that id.
            return db.update(getTableName(), statement.contentValues, "id='"+id+"'", null);
        } catch (Exception e) {

        }

        return -1;
    }
}
