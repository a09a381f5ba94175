/*
 * Stores user robot records in the user database, keyed by id. Inserts, updates and replace all
 * build their column values through createInsertSql. upsertAll runs a batch of inserts and updates
 * in one transaction. The readers return null rather than throwing. getAll leaves out the icon
 * column, which is read on its own through getIcon and checked with hasIcon.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.UserRobot;

import java.util.List;
import java.util.stream.Collectors;

public class UserRobotDao extends BaseDao<UserRobot> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public UserRobotDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(UserRobot.class);
        this.columns = BaseModel.getColumns(UserRobot.class);
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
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
     * Inserts run first, then updates, all in one transaction. The return value is the row count
     * from the last update, or 0 when updates is null or empty. Any exception rolls the whole
     * batch back and returns -3.
     */
    public long upsertAll(List<UserRobot> inserts, List<UserRobot> updates) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            if (inserts != null && inserts.size() > 0) {
                for (UserRobot item: inserts) {
                    BaseModel.SqlStatement sqlStatement =  item.createInsertSql();
                    db.execSQL(sqlStatement.sql, sqlStatement.params);
                }
            }

            // Holds only the latest update's count. For example, with three updates where the last
            // matches no id, the result is 0 even if the first two changed rows.
            int updateRet = 0;
            if (updates != null && updates.size() > 0) {
                for (UserRobot item : updates) {
                    // Only the contentValues of the insert statement are used here, as the SET
                    // values for an update matched on id.
                    BaseModel.SqlStatement sqlStatement = item.createInsertSql();
                    updateRet = db.update(getTableName(), sqlStatement.contentValues, "id=?", new String[]{item.getId() + ""});
                    if (updateRet < 0)
                        return updateRet;
                }
            }
            db.setTransactionSuccessful();
            return updateRet;
        } catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A missing id makes get(0) throw. The catch turns that and any other read error into null.
     */
    public UserRobot findById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]), "id=?", new String[]{id + ""}, null, null, null, null)){
            List<UserRobot> robots = readAll(UserRobot.class, cursor);
            return robots.get(0);
        } catch (Exception e) {
            return null;
        }
    }

    public List<UserRobot> getAll() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // icon is left out so that listing every robot does not load icon data. The icons stay
        // empty in the returned models.
        String[] projections = columns.stream()
                .filter(colInfo -> !"icon".equals(colInfo.name))
                .map(colInfo -> colInfo.name).toArray(String[]::new);
        // Unlike findById, a failure here returns null, not an empty list.
        try (Cursor cursor = db.query(getTableName(), projections, null, null, null, null, null, null)){
            return readAll(UserRobot.class, cursor);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when the id does not exist, or -1 if an
     * exception is thrown.
     */
    public int update(UserRobot robot) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = robot.createInsertSql();
            int updateRet = db.update(getTableName(), sqlStatement.contentValues, "id=?", new String[]{robot.getId() + ""});
            return updateRet;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * replace overwrites any row that conflicts on a unique key. It returns the new row id, or -1
     * on error or exception.
     */
    public long replace(UserRobot robot) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement sqlStatement = robot.createInsertSql();
            long replaceRet = db.replace(getTableName(), null, sqlStatement.contentValues);
            return replaceRet;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns the icon of the first row with this id, or null when no row exists or the read
     * fails.
     */
    public String getIcon(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"}, "id=?", new String[]{id + ""}, null, null, null)){
            while (cursor.moveToNext()) {
                @SuppressLint("Range") String icon = cursor.getString(cursor.getColumnIndex("icon"));
                return icon;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public boolean hasIcon(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // A row counts only if its icon is not null and not blank after trimming. For example, an
        // icon of "  " gives false.
        try (Cursor cursor = db.query(getTableName(), new String[]{"id"}, "id=? and (icon not null and trim(icon)!='')", new String[]{id + ""}, null, null, null)){
            int size = cursor.getCount();
            boolean hasIcon = size > 0;
            return hasIcon;
        } catch (Exception e) {
            return false;
        }
    }

}
