/*
 * Stores and looks up chat drafts in the per-user database, keyed by user id, ai id and ai type.
 * The constructor resolves the table name and column list from the model class once. The
 * overridden accessors hand these to the base class. Each read or write opens the database through
 * the helper obtained from the stored context.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ChatDraftInfo;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;

public class ChatDraftDao extends BaseDao<ChatDraftInfo> {

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ChatDraftDao(Context c) {
        this.context = c;
        tableName = BaseModel.getTableName(ChatDraftInfo.class);
        columns = BaseModel.getColumns(ChatDraftInfo.class);
        columnNames = columns.stream().map(e -> columnName(e)).collect(Collectors.toList());
    }

    static public String columnName(BaseModel.ColumnInfo e) {
        return e.name;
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
        return AppDatabaseHelper.getUserInstance(context);
    }

    /**
     * Returns the new row id, or -1 both when SQLite's insert reports failure and when any step
     * throws.
     */
    public long insertDraft(ChatDraftInfo model) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement s = model.createInsertSql();
            return db.insert(getTableName(), null, s.contentValues);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Binds the three keys as strings, so a null id becomes the text "null". Returns the first
     * matching row, or null when none match.
     */
    public ChatDraftInfo findDraft(String userId, String aiId, int aiType) {
        AppDatabaseHelper db = getDatabaseHelper();
        List<ChatDraftInfo> result = readAll(
                ChatDraftInfo.class, db.getReadableDatabase().rawQuery("select * from "+getTableName()+" WHERE user_id = ? AND ai_id = ? AND ai_type = ?",
                        new String[]{String.valueOf(userId), String.valueOf(aiId), String.valueOf(aiType)}));
        if (result.size() > 0) {
            return result.get(0);
        } else {
            return null;
        }
    }

    /**
     * SQLite's replace deletes any row that clashes on a unique key and then inserts this one.
     * Unlike insertDraft, exceptions thrown here are not caught.
     */
    public long replaceDraft(ChatDraftInfo chatDraftInfo) {
        return getDatabaseHelper().getWritableDatabase().replace(getTableName(), null, chatDraftInfo.createContentValues());
    }

}
