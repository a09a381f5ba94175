/*
 * Replaces the whole set of ExclusionApp package names in one transaction on the helper from
 * AppDatabaseHelper.getMainInstance. replaceAll clears the table, then inserts one row per package
 * through the static insertPackage. insertPackage runs each createInsertSql statement on the
 * database it is given, so it joins the open transaction.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.BaseModel.SqlStatement;
import com.velsatro.db.model.ExclusionApp;

import java.util.List;
import java.util.stream.Collectors;

public class ScanPreferenceDeleter extends BaseDao<ExclusionApp> {
    public final String TAG = "ExclusionAppDao";
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public ScanPreferenceDeleter(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(ExclusionApp.class);
        this.columnInfos = BaseModel.getColumns(ExclusionApp.class);
        this.columnNames = columnInfos.stream().map(ScanPreferenceDeleter::getColumnName).collect(Collectors.toList());
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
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
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    public static void insertPackage(SQLiteDatabase db, String p) {
        try {
            ExclusionApp app = new ExclusionApp();
            app.package_name = p;
            SqlStatement sqlStatement = app.createInsertSql();
            // An error for one package is caught here, so that package is skipped while the rest
            // still commit.
            db.execSQL(sqlStatement.sql, sqlStatement.params);
        } catch (Exception e) {
        }
    }

    public void replaceAll(List<String> packages) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // A null where clause deletes every row, so an empty list leaves the table empty.
            db.delete(getTableName(), null, null);
            packages.forEach(p -> insertPackage(db, p));
            // This is reached only if the delete and every insert call returned. A throw, for
            // example from a null packages list, skips it, and endTransaction then rolls back the
            // delete.
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
    }

}
