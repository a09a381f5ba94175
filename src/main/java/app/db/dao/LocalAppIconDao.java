/*
 * Serves as a key value store of app icons, mapping a package name to a base64 string in the main
 * database. exists counts matching rows, save upserts a pair, and load returns the stored string.
 * All three use the table name read from the LocalAppIcon model in the constructor.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.LocalAppIcon;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;

public class LocalAppIconDao extends BaseDao<LocalAppIcon> implements KeyValueStore {
    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public LocalAppIconDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(LocalAppIcon.class);
        columns = BaseModel.getColumns(LocalAppIcon.class);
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

    @Override
    public boolean exists(String packageName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = String.format("select count(*) from %s WHERE %s=? ",
                getTableName(), "package_name");
        Cursor cursor = db.rawQuery(sql, new String[]{packageName});

        int count = 0;
        // count(*) always yields one row, so count stays 0 only when no stored row matches or
        // moving to the result fails.
        if(cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }

        return count > 0;
    }

    @Override
    public long save(String packageName, String base64) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("base64", base64);

        // replace overwrites the existing row when package_name is a unique key. It returns the
        // row id, or -1 on error.
        return db.replace(getTableName(), null, values);
    }

    @Override
    public String load(String packageName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = String.format("select * from %s WHERE %s=? ",
                getTableName(), "package_name");
        List<LocalAppIcon> list = readLimited(LocalAppIcon.class, db.rawQuery(sql, new String[]{packageName}), 1);

        // Null is returned when the package has no stored icon.
        if(list.size() > 0) {
            return list.get(0).base64;
        }

        return null;
    }
}
