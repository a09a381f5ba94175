/*
 * Persists Robot records in the main database, keyed by id. Single rows are written with
 * replaceRobot or updateRobot, lists with batchWrite in one transaction, and reads go through
 * BaseDao's readAll. The icon column is handled on its own: findAll leaves it out of the
 * projection, so those robots keep the default icon value, while existsWithIcon and getIcon query
 * it alone.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.Robot;

import java.util.List;
import java.util.stream.Collectors;

//机器人信息保存到数据库。
public class RobotDao extends BaseDao<Robot> {

    public RobotDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(Robot.class);
        columns = BaseModel.getColumns(Robot.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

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

    /**
     * SQLiteDatabase.replace inserts the row, or removes a conflicting row and inserts it again.
     * Returns the row id, or -1 on error or exception.
     */
    public long replaceRobot(Robot robot) {
        try {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = robot.createInsertSql();
            return database.replace(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Overwrites the row whose id matches robot.getId() with every value from createInsertSql.
     * Returns the number of rows changed, 0 when no row has that id, or -1 on exception.
     */
    public int updateRobot(Robot robot) {
        try {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = robot.createInsertSql();
            return database.update(getTableName(), sqlStatement.contentValues, "id=?", new String[]{robot.getId() + ""});
        } catch (Exception e) {
            return -1;
        }
    }

    public Robot findById(long id) {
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
            // get(0) throws on an empty result, and the catch turns that into null, as it does for
            // any query error.
            return readAll(Robot.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isNonIconColumn(BaseModel.ColumnInfo c) {
        return !"icon".equals(c.name);
    }

    /**
     * Runs inserts through execSQL and updates through update, all in one transaction. Returns
     * only the row count of the last update, or 0 when updateList is null or empty: three updates
     * changing 1, 1 and 0 rows return 0. Any exception rolls everything back and returns -3. A
     * negative update result returns early without setTransactionSuccessful, so endTransaction
     * rolls back.
     */
    public long batchWrite(List<Robot> insertList, List<Robot> updateList) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        int updateResult = 0;
        try {
            if (insertList != null && insertList.size() > 0) {
                for (Robot x : insertList) {
                    BaseModel.SqlStatement statement = x.createInsertSql();
                    db.execSQL(statement.sql, statement.params);
                }
            }
            if (updateList != null && updateList.size() > 0) {
                for (Robot x : updateList) {
                    BaseModel.SqlStatement statement = x.createInsertSql();
                    updateResult = db.update(getTableName(), statement.contentValues, "id=?", new String[]{x.getId() + ""});
                    if (updateResult < 0)
                        return updateResult;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
        return updateResult;
    }

    public boolean existsWithIcon(long id) {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        // Matches only when icon is non-null and not empty after trim.
        try (Cursor cursor = database.query(
                getTableName(),
                new String[]{"id"},
                "id=? and (icon not null and trim(icon)!='')",
                new String[]{id + ""},
                null,
                null,
                null
        )) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressLint("Range")
    public String getIcon(long id) {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = database.query(
                getTableName(),
                new String[]{"icon"},
                "id=?",
                new String[]{id + ""},
                null,
                null,
                null
        )) {
            String iconStr;
            // Returns the first row's icon, which may itself be null; also returns null when there
            // is no row or on error.
            while (cursor.moveToNext()) {
                iconStr = cursor.getString(cursor.getColumnIndex("icon"));
                return iconStr;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Robot> findAll() {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        // The projection drops icon, so BaseDao leaves that field unset on every robot returned.
        String[] columns = this.columns
                .stream()
                .filter(RobotDao::isNonIconColumn)
                .map(c -> c.name)
                .toArray(String[]::new);
        try (Cursor cursor = database.query(
                getTableName(),
                columns,
                null,
                null,
                null,
                null,
                null,
                null
        )) {
            return readAll(Robot.class, cursor);
        } catch (Exception e) {
            // Returns null, not an empty list, on any query failure.
            return null;
        }
    }
}
