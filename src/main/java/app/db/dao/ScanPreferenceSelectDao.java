/*
 * Keeps one chosen package name per function string. saveSelection writes it with
 * insert-or-replace, deleteByFunction removes it, and findPackageName reads it back, returning an
 * empty string when nothing is found.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ScanPreferenceSelect;

import java.util.List;
import java.util.stream.Collectors;

public class ScanPreferenceSelectDao extends BaseDao<ScanPreferenceSelect> {
    public final String tag = "ScanPreferenceSelectDao";
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ScanPreferenceSelectDao(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(ScanPreferenceSelect.class);
        this.columns = BaseModel.getColumns(ScanPreferenceSelect.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
    }

    public void saveSelection(String function, String packageName) {
        // An empty or null function is ignored, so nothing is written under a blank key.
        if (TextUtils.isEmpty(function))
            return;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("function", function);
        values.put("package_name", packageName);
        // replace deletes any row that clashes with this one on a unique key before inserting, so
        // repeated saves for a function that is unique overwrite the row rather than add new ones.
        db.replace(getTableName(), null, values);
    }

    public void deleteByFunction(String function) {
        // Blank functions are skipped here too, matching saveSelection.
        if (TextUtils.isEmpty(function))
            return;
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.delete(getTableName(), "function=?", new String[]{function});
    }

    public String findPackageName(String function) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(
                getTableName(),
                new String[]{"package_name"},
                "function=?",
                new String[]{function},
                null,
                null,
                null
        )) {
            // Only the first matching row's package_name is returned.
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // A failed query, including one with a null function that cannot be bound as an
            // argument, falls back to the same empty string as a missing row.
            return "";
        }
        return "";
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
