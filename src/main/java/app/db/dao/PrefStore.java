/*
 * Key-value store over the LocalConfig table, reached through AppDatabaseHelper.getBaseInstance.
 * getValue reads the value column for one key and falls back to a caller-supplied default.
 * putValue writes a key/value pair with SQLiteDatabase.replace.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.LocalConfig;

import java.util.List;
import java.util.stream.Collectors;

public class PrefStore extends BaseDao<LocalConfig> {
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public PrefStore(Context context) {
        // Holds the application context rather than the context passed in, so the store does not
        // keep the caller's component alive.
        this.context = context.getApplicationContext();
        this.tableName = BaseModel.getTableName(LocalConfig.class);
        this.columnInfos = BaseModel.getColumns(LocalConfig.class);
        this.columnNames = columnInfos.stream().map(PrefStore::getColumnName).collect(Collectors.toList());
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getBaseInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    public String getValue(String key, String defaultValue) {
        AppDatabaseHelper db = getDatabaseHelper();
        SQLiteDatabase database = db.getReadableDatabase();
        Cursor query = null;
        try {
            // Only the value column is requested, so index 0 below is that column. If several rows
            // share the key, the first row the cursor returns wins.
            query = database.query(getTableName(), new String[]{"value"}, "key=?",
                    new String[]{key}, null, null, null);
            if (query.moveToFirst()) {
                return query.getString(0);
            }
        } catch (Exception e) {
            // Any failure in the query or the read returns defaultValue. The finally block still
            // closes the cursor before that return completes.
            return defaultValue;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return defaultValue;
    }

    public void putValue(String key, String value) {
        AppDatabaseHelper db = getDatabaseHelper();
        SQLiteDatabase database = db.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // replace overwrites an existing entry only when key is a primary key or unique column;
        // otherwise each call adds another row. The returned row id is ignored.
        database.replace(getTableName(), null, values);
    }

}
