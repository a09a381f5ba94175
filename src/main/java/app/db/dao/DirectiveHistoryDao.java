/*
 * Keeps directive history in the user database and returns the most recently updated entries
 * first. Writes go through SQLite replace, so saving an entry with an existing key overwrites it
 * instead of failing. Deletion by key is handed to the generic deleteById in BaseDao.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.DirectiveHistory;
import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class DirectiveHistoryDao extends BaseDao<DirectiveHistory> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public DirectiveHistoryDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(DirectiveHistory.class);
        this.columns = BaseModel.getColumns(DirectiveHistory.class);
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * replace deletes any row that conflicts on a unique key and then inserts this one. It returns
     * the new row id, or -1 on error.
     */
    public long insert(DirectiveHistory history) {
        SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
        return database.replace(getTableName(), null, history.createContentValues());
    }

    public int deleteByKey(String key) {
        return deleteById(key);
    }

    /**
     * A limit of zero or less returns an empty list without opening the database.
     */
    public List<DirectiveHistory> findRecent(int limit) {
        if (limit <= 0) {
            return ListUtils.emptyList();
        }
        Class<DirectiveHistory> cls = DirectiveHistory.class;
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] columns = getColumns().stream().map(colInfo -> colInfo.name)
                .toArray(String[]::new);
        // Sorts by update_time descending so that readLimited, given limit, takes the newest
        // entries. For example, limit 5 over 20 rows covers the five latest.
        Cursor cursor = db.query(getTableName(), columns,
                null, null, null, null,
                "update_time desc");
        return readLimited(cls, cursor, limit);
    }
}
