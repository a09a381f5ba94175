/*
 * Keeps the robot categories in the main database as a set that is replaced as a whole, and reads
 * one category by id or all of them. replaceAllCategories empties the table and inserts the new
 * list in one transaction, using the raw SQL and parameters from each model's createInsertSql.
 * Reads close their cursor with try-with-resources and turn any exception into null.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.RobotCategory;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 机器人品类dao
 */
public class RobotCategoryDao extends BaseDao<RobotCategory> {

    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public RobotCategoryDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(RobotCategory.class);
        columns = BaseModel.getColumns(RobotCategory.class);
        columnNames = columns.stream().map(column -> column.name).collect(Collectors.toList());
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    /**
     * 移除所有品类并添加入新的品类
     */
    public long replaceAllCategories(List<RobotCategory> categories){
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // The delete and the inserts share one transaction, so if an insert throws, the call
        // returns -3 and the previous categories stay in place.
        db.beginTransaction();
        try {
            // 删除所有数据
            db.delete(getTableName(), null, null);

            // 新增新的品类数据
            if (categories != null && categories.size() > 0) {
                for (RobotCategory category : categories) {
                    BaseModel.SqlStatement ss = category.createInsertSql();
                    // Runs the model's prepared SQL with its bound parameters; execSQL reports
                    // failure by throwing, not through a return value.
                    db.execSQL(ss.sql, ss.params);
                }
            }
            // Also reached with a null or empty list, which leaves the table empty and still
            // returns 0.
            db.setTransactionSuccessful();
            return 0;
        }catch (Exception e) {
            return -3;
        } finally {
            db.endTransaction();
        }
    }


    /**
     * 获取品类详情
     */
    public RobotCategory getCategory(int id){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try(Cursor cursor = db.query(getTableName(), columnNames.toArray(new String[0]), "id=?", new String[]{""+id}, null, null, null, null)) {
            // With no matching row, get(0) throws IndexOutOfBoundsException, which the catch turns
            // into null.
            return readAll(RobotCategory.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取所有品类的信息
     */
    public List<RobotCategory> getAllCategories(){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try(Cursor cursor = db.query(getTableName(), columns.stream().map(column -> column.name).toArray(String[]::new), null, null, null, null, null, null)) {
            // An empty table gives an empty list from readAll, not null; null only means the query
            // or mapping threw.
            return readAll(RobotCategory.class, cursor);
        } catch (Exception e) {
            return null;
        }
    }
}
