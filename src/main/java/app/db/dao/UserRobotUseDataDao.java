/*
 * Stores UserRobotUseData rows in the user database, keyed by id. replaceData writes or overwrites
 * one record. findById and findAll read rows back through BaseDao's readAll, projecting every
 * mapped column. Errors come back as -1 or null rather than exceptions.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.UserRobotUseData;

import java.util.List;
import java.util.stream.Collectors;

public class UserRobotUseDataDao extends BaseDao<UserRobotUseData> {
    public UserRobotUseDataDao(Context context) {
        // Keeps the context exactly as passed; the helper lookup receives it unchanged.
        this.context = context;
        tableName = BaseModel.getTableName(UserRobotUseData.class);
        columns = BaseModel.getColumns(UserRobotUseData.class);
        columnNames = columns.stream()
                .map(c -> c.name)
                .collect(Collectors.toList());
    }

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    /**
     * replace inserts the row, or overwrites one with the same key. Returns -1 on error or
     * exception.
     */
    public long replaceData(UserRobotUseData data) {
        try {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = data.createInsertSql();
            return database.replace(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
            return -1;
        }
    }

    public UserRobotUseData findById(long id) {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = database.query(
                getTableName(),
                columnNames.toArray(new String[0]),
                "id=?",
                new String[]{id + ""},
                null,
                null,
                null,
                null
        )) {
            // get(0) throws on an empty result, and the catch turns that into null.
            return readAll(UserRobotUseData.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public List<UserRobotUseData> findAll() {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        // Holds the same names as columnNames, rebuilt from columns.
        String[] params = columns.stream().map(columnInfo -> columnInfo.name).toArray(String[] :: new);
        try (Cursor cursor = database.query(
                getTableName(),
                params,
                null,
                null,
                null,
                null,
                null,
                null
        )) {
            return readAll(UserRobotUseData.class, cursor);
        } catch (Exception e) {
            // Returns null on failure; an empty table instead yields an empty list.
            return null;
        }
    }


}
