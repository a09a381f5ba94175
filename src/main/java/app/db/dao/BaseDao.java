/*
 * Generic DAO base that maps cursor rows onto model objects by reflection, using the ColumnInfo
 * list each subclass returns from getColumns. readAll and readLimited both go through
 * readEntities, which creates one T per row and calls setFieldFromCursor for each column.
 * Key-based deletes use getPrimaryColumn, which finds and caches the single primary column.
 * Subclasses also supply the table name and the AppDatabaseHelper to use.
 */
package app.db.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseDao<T extends BaseModel> {
    /**
     * Cache for getPrimaryColumn. It stays null when no column is marked primary, so the scan
     * repeats on every call.
     */
    public ColumnInfo primaryColumn;
    public final String tag = "BaseDao";

    public abstract String getTableName();

    public abstract List<ColumnInfo> getColumns();

    @SuppressWarnings({"unchecked", "deprecation"})
    private void setFieldFromCursor(Set<String> columnsToIgnore, Cursor cursor, T result, ColumnInfo columnInfo) {
        // 如果需要忽略该列，直接跳过
        if (columnsToIgnore != null && columnsToIgnore.contains(columnInfo.name)) return;

        int columnIndex = cursor.getColumnIndex(columnInfo.name);
        // This is -1 when the projection omits the column, as in RobotDao.findAll, which drops
        // icon.
        if (columnIndex < 0) return;

        Object columnValue = null;
        switch (columnInfo.rawType) {
            case "class java.lang.Integer":
            case "int":
                columnValue = cursor.getInt(columnIndex);
                break;
            case "class java.lang.Double":
            case "double":
                columnValue = cursor.getDouble(columnIndex);
                break;
            case "boolean":
            case "class java.lang.Boolean":
                if (cursor.getType(columnIndex) == Cursor.FIELD_TYPE_STRING) {
                    String s = cursor.getString(columnIndex);
                    columnValue = Boolean.parseBoolean(s);
                } else {
                    columnValue = cursor.getInt(columnIndex) == 1;
                }
                break;
            case "long":
            case "class java.lang.Long":
                columnValue = cursor.getLong(columnIndex);
                break;
            case "float":
            case "class java.lang.Float":
                columnValue = cursor.getFloat(columnIndex);
                break;
            default:
                String value = cursor.getString(columnIndex);
                columnValue = value;
        }
        try {
            columnInfo.reflectField.set(result, columnValue);
        } catch (Exception e) {
        }
    }

    /**
     * Throws when more than one column is flagged primary.
     */
    public ColumnInfo getPrimaryColumn() {
        if (primaryColumn != null) return primaryColumn;
        List<ColumnInfo> columns = getColumns();
        ColumnInfo resColumn = null;
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).isPrimary) {
                if (resColumn != null) throw new RuntimeException("主键必须唯一");
                resColumn = columns.get(i);
                primaryColumn = resColumn;
            }
        }

        return primaryColumn;
    }

    public abstract AppDatabaseHelper getDatabaseHelper();

    /**
     * Deletes the row whose primary key equals the key field read from model, compared as a
     * string. Returns the deleted row count, -1 if the field cannot be read, or 0 when no column
     * is primary. A null key value makes toString throw NullPointerException, which is not caught
     * here.
     */
    public int deleteEntity(T model) {
        ColumnInfo primaryColumn = getPrimaryColumn();
        if (primaryColumn != null) {
            try {
                SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
                Object value = primaryColumn.reflectField.get(model);
                String whereClause = primaryColumn.name + "=?";
                return database.delete(
                        getTableName(),
                        whereClause,
                        new String[]{value.toString()}
                );
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return 0;
    }

    /**
     * Matches on the key as deleteEntity does, but with a caller-supplied id. A null id is
     * rejected up front, and database errors propagate.
     */
    public int deleteById(Object id) {
        if (id == null) {
            throw new NullPointerException("参数不合法");
        }
        ColumnInfo primaryColumn = getPrimaryColumn();
        if (primaryColumn != null) {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            return database.delete(
                    getTableName(),
                    primaryColumn.name + "=?",
                    new String[]{id.toString()}
            );
        }
        return 0;
    }

    /**
     * A null where clause deletes every row; returns delete's result, or -1 after logging an
     * exception.
     */
    public int deleteAll() {
        try {
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            return database.delete(
                    getTableName(),
                    null,
                    null
            );
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds the select from the model class through BaseModel; readAll closes the cursor.
     */
    public List<T> queryAll(Class<T> entityClass) {
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        String sql = BaseModel.createSelectAllSql(entityClass).sql;
        Cursor cursor = database.rawQuery(sql, null);
        return readAll(entityClass, cursor);
    }

    public long countRows() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, getTableName());
        return count;
    }

    public List<T> readAll(Class<T> tClass, Cursor cursor) {
        return readLimited(tClass, cursor, 0);
    }

    /**
     * A limitResulted of 0 or less means no limit.
     */
    public List<T> readLimited(Class<T> entityClass, Cursor cursor, int limitResulted) {
        return readEntities(entityClass, cursor, limitResulted, null);
    }

    // “排除指定列”的查询，并通过 limitResulted 控制指定数量的返回值
    public List<T> readEntities(Class<T> tClass, Cursor cursor, int limitResulted, Set<String> columnsToIgnore) {
        // Reads rows until the cursor ends or a positive limitResulted is reached; with a limit of
        // 1, the loop breaks right after the first entity is added. A row whose object cannot be
        // created, for example because T has no accessible no-arg constructor, is skipped
        // silently. The cursor is always closed here, so callers must not use it afterwards.
        List<T> result = new ArrayList<>();
        try {
            List<ColumnInfo> columns = getColumns();
            while (cursor.moveToNext()) {
                try {
                    // 每次调用 readEntities 都调用一次 getColumns，并且在这里重新创建对象
                    // 并且每次都是对列进行遍历
                    T temp = tClass.newInstance();
                    // 每次遍历 setFieldFromCursor
                    // 1.每次 setFieldFromCursor 都是通过 cursor 获取列号
                    // 2.每次 setFieldFromCursor 都是通过列号更新temp
                    // 3.每次更新temp之后，还要 result.add
                    columns.forEach(columnInfo -> setFieldFromCursor(columnsToIgnore, cursor, temp, columnInfo));
                    result.add(temp);
                    if (result.size() >= limitResulted && limitResulted > 0) {
                        break;
                    }
                } catch (Exception ignore) {
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // 排除指定列的查询
    public List<T> readEntitiesExcluding(Class<T> tClass, Cursor cursor, Set<String> columnsToIgnore) {
        return readEntities(tClass, cursor, 0, columnsToIgnore);
    }
}
