/*
 * Saves and reads RobotUseData rows in the user database, keyed by a numeric id. insertOrReplace
 * writes a whole row through SQLiteDatabase.replace, and the two finders map cursor rows into
 * model objects with BaseDao.readAll. Failures come back as -1 or null.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.RobotUseData;

import java.util.List;
import java.util.stream.Collectors;

public class RobotUseDataDao extends BaseDao<RobotUseData> {
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    /**
     * The context is kept as passed, not converted to the application context.
     */
    public RobotUseDataDao(Context context) {
        this.context = context;
        this.tableName= BaseModel.getTableName(RobotUseData.class);
        this.columns= BaseModel.getColumns(RobotUseData.class);
        this.columnNames=columns.stream().map(c->c.name).collect(Collectors.toList());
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
     * Returns the row id that replace reports. Returns -1 when building the values or writing
     * throws; replace itself also returns -1 on a database error.
     */
    public long insertOrReplace(RobotUseData robot){
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement stmt=robot.createInsertSql();
            return db.replace(getTableName(),null,stmt.contentValues);
        }catch(Exception e){
            return -1L;
        }
    }
    public RobotUseData findById(long id){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (
                Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]), "id=?", new String[] {id+""}, null, null, null, null)) {
            List<RobotUseData> items = this.readAll(RobotUseData.class, cursor);
            // When no row has the id, get(0) throws IndexOutOfBoundsException, which the catch
            // turns into null.
            return items.get(0);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * A failed query returns null rather than an empty list, so callers must check for null.
     */
    public List<RobotUseData> findAll(){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selections = columns.stream().map(c -> c.name).toArray(String[]::new);
        try (
                Cursor cursor = db.query(getTableName(), selections, null, null, null, null,null, null)) {
            return this.readAll(RobotUseData.class, cursor);
        } catch (Exception e) {
            return null;
        }
    }

}
