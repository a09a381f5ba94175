/*
 * Stores an on/off flag per string key. setChecked writes a key's flag with an insert-or-replace,
 * and isChecked reads it back, where a missing row counts as off.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.DistributeConfig;

import java.util.List;
import java.util.stream.Collectors;

public class DistributeConfigDao extends BaseDao<DistributeConfig> {
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public DistributeConfigDao(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(DistributeConfig.class);
        this.columns = BaseModel.getColumns(DistributeConfig.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
    }

    public boolean isChecked(String key) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(
                getTableName(),
                new String[]{"checked"},
                "key=?",
                new String[]{key},
                null,
                null,
                null
        )) {
            if (cursor.moveToFirst()) {
                // The flag is read as an integer, so any nonzero stored value counts as checked.
                return cursor.getInt(0) != 0;
            }
        } catch (Exception e) {
            // A failed query, such as one given a null key that cannot be bound, reports false,
            // the same as a key with no row.
            return false;
        }
        return false;
    }

    public void setChecked(String key, boolean value) {
        if (TextUtils.isEmpty(key)) {
            // Empty or null keys are ignored, so no blank-keyed flag is written.
            return;
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        // SQLite receives the boolean as 1 or 0, which matches the nonzero test in isChecked.
        values.put("checked", value);
        // replace is SQLite's INSERT OR REPLACE: a row that clashes with the new one on a unique
        // key is deleted first.
        db.replace(getTableName(), null, values);
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }
}
