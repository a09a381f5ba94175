/*
 * Keeps the installed app table of the main database, which lookups key by package name. save
 * upserts a single row, and replaceAll swaps the whole table for a new list inside one
 * transaction. Reads return one app by package name, or every row.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.InstalledApp;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;

public class InstalledAppDao extends BaseDao<InstalledApp> {
    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public InstalledAppDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(InstalledApp.class);
        columns = BaseModel.getColumns(InstalledApp.class);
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

    public void save(InstalledApp app) {
        // 保存到数据库
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues = app.createContentValues();
        // replace removes any row that conflicts on a unique key before inserting, so saving an
        // app already present overwrites it instead of failing.
        db.replace(getTableName(), null, contentValues);
    }

    public InstalledApp findByPackageName(String packageName) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try {
            try (Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]),
                    "package_name=?",
                    new String[]{packageName},
                    null,
                    null,
                    null)) {

                // An empty result makes get(0) throw. The outer catch turns that, like any query
                // error, into null.
                return readLimited(InstalledApp.class, cursor, 1).get(0);
            }
        } catch (Exception ignored) {

        }
        return null;

    }

    public List<InstalledApp> findAll() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = String.format("select * from %s", getTableName());
        return readAll(InstalledApp.class, db.rawQuery(sql, null));
    }

    public void replaceAll(List<InstalledApp> array) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try{
            // The delete and the inserts share one transaction. If any insert throws, or the list
            // is null, the catch skips setTransactionSuccessful. endTransaction then rolls back
            // and the old rows stay in place, with no error reported.
            db.execSQL(String.format("delete from %s", getTableName()));
            for(InstalledApp app: array) {
                // insert
                BaseModel.SqlStatement statement = app.createInsertSql();
                db.execSQL(statement.sql, statement.params);
            }
            db.setTransactionSuccessful();
        } catch (Exception ignored) {

        } finally {
            db.endTransaction();
        }
    }
}
