/*
 * Adds ScanPreference rows to the main database, at most one per pair of function and package name
 * in each call. insertMissingPreferences checks each given preference against the table and
 * inserts only those whose pair is absent, all inside one transaction.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ScanPreference;

import java.util.List;
import java.util.stream.Collectors;

public class ScanPreferenceDao extends BaseDao<ScanPreference> {
    public final String tag;
    public final String tableName;
    public Context context;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ScanPreferenceDao(Context context){
        this.tag="ScanPreferenceDao";
        this.context=context;
        this.tableName=BaseModel.getTableName(ScanPreference.class);
        this.columns=BaseModel.getColumns(ScanPreference.class);
        this.columnNames=columns.stream().map(c->c.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Rows that already exist are left untouched, even when their other fields differ. Each check
     * runs inside the same transaction, so a pair listed twice is inserted once, because the
     * second query sees the first insert.
     */
    public void insertMissingPreferences(List<ScanPreference> preferences){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try{
            for(ScanPreference p : preferences){
                Cursor cursor = db.query(getTableName(), new String[]{"package_name"}, " function=? and package_name=? ", new String[] {p.getFunction(),p.getPackageName()}, null, null, null);
                int count=cursor.getCount();
                // Closing straight away means the loop holds at most one cursor open at a time.
                cursor.close();
                if (count==0) {
                    BaseModel.SqlStatement stmt = p.createInsertSql();
                    db.execSQL(stmt.sql,stmt.params);
                }
            }
            db.setTransactionSuccessful();
        }catch(Exception e){
            // Any failure skips setTransactionSuccessful, so endTransaction rolls back every
            // insert from this call and the exception goes unreported.
            return;
        }finally{
            db.endTransaction();
        }
    }
}
