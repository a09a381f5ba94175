/*
 * Key-value store over the UserData table, reached through AppDatabaseHelper.getUserInstance.
 * getValue returns the stored string for a key, and putValue writes one with
 * SQLiteDatabase.replace.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.UserData;

import java.util.List;
import java.util.stream.Collectors;

public class PreferenceStore extends BaseDao<UserData> {
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public PreferenceStore(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(UserData.class);
        this.columnInfos = BaseModel.getColumns(UserData.class);
        this.columnNames = columnInfos.stream().map(PreferenceStore::getColumnName).collect(Collectors.toList());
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

    public String getValue(String key) {
        AppDatabaseHelper db = getDatabaseHelper();
        SQLiteDatabase database = db.getReadableDatabase();
        // try-with-resources closes the cursor on every path, including the early return inside
        // the loop and the caught exception.
        try (Cursor query = database.query(getTableName(), new String[]{"value"}, "key=?",
                new String[]{key}, null, null, null)) {
            // The loop body returns on its first pass, so it acts as an if: the first matching row
            // is used and any later duplicates are ignored.
            while (query.moveToNext()) {
                return query.getString(query.getColumnIndex("value"));
            }
        } catch (Exception e) {
        }
        // null covers three cases that callers cannot tell apart: no row for the key, a stored SQL
        // NULL, or a failed query.
        return null;
    }

    public void putValue(String key, String value) {
        AppDatabaseHelper db = getDatabaseHelper();
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace overwrites an existing key only when the key column carries a unique or primary
        // key constraint.
        database.replace(getTableName(), null, values);
    }


}
