/*
 * Reads menu shortcut rows in several forms: a test for a non-blank icon, a lone icon lookup, one
 * row by id, rows without the icon and shortcut_data columns, and rows filtered by a raw where
 * clause or by an equality map. Every method opens the readable database from the main helper,
 * then either reads a single column directly or passes the cursor to an inherited reader.
 * queryColumns and findByConditions build their where clause the same way.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.MenuShortcut;

import util.CollectionUtils;
import util.ListUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MenuShortcutDao2 extends BaseDao<MenuShortcut> {
    public final String tag = "MenuShortcutDao";
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public MenuShortcutDao2(Context context) {
        this.context = context.getApplicationContext();
        this.tableName = BaseModel.getTableName(MenuShortcut.class);
        this.columns = BaseModel.getColumns(MenuShortcut.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
    }

    public boolean hasIcon(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // trim(icon)!='' rejects empty, all-space and NULL icons, because a comparison with NULL
        // is never true. So true means a row with this id has visible icon text.
        try (Cursor cursor = db.query(getTableName(), new String[]{"id"}, "id=? and trim(icon)!=''", new String[]{id + ""}, null, null, null)) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public String findIconById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"}, "id=?", new String[]{id + ""}, null, null, null)) {
            // The loop returns on the first row. With no row, or if the query fails, the result is
            // null.
            while (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("icon"));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public MenuShortcut findById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = "select * from " + getTableName() + " WHERE id=? order by id desc";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + id});
        // Only one row is requested, and an unknown id yields null.
        List<MenuShortcut> results = readLimited(MenuShortcut.class, cursor, 1);
        if (results.size() > 0)
            return results.get(0);
        return null;
    }

    public List<MenuShortcut> findAllSummaries() {
        // icon and shortcut_data are left out of the query, and the null conditions select every
        // row.
        List<String> excludeColumns = ListUtils.listOf(new String[]{"icon", "shortcut_data"});
        return queryColumns(excludeColumns, null);
    }

    public List<MenuShortcut> queryColumns(List<String> excludeColumns, Map<String, String> conditions) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        StringBuilder whereStr = new StringBuilder();
        List<String> whereParams = new LinkedList<>();
        if (conditions != null) {
            conditions.forEach((k, v) -> {
                whereStr.append(k).append(" = ? ");
                whereParams.add(v);
                // The joiner is added until the last pair. For {a=1, b=2} the clause becomes "a =
                // ?  and b = ? " with params [1, 2]. Keys go into the SQL text as written, so they
                // must be column names; only the values are bound.
                if (whereParams.size() < conditions.size()) {
                    whereStr.append(" and ");
                }
            });
        }
        // The selected columns are all model columns minus the excluded names. The same excluded
        // set is handed to readEntitiesExcluding along with the cursor.
        Set<String> columns = CollectionUtils.difference(getColumns().stream().map(c -> c.name).collect(Collectors.toSet()), CollectionUtils.toSet(excludeColumns));
        return readEntitiesExcluding(MenuShortcut.class, db.query(
                getTableName(),
                columns.toArray(new String[0]),
                whereParams.size() > 0 ? whereStr.toString() : null,
                whereParams.toArray(new String[0]), null, null, null
        ), CollectionUtils.toSet(excludeColumns));
    }

    public List<MenuShortcut> findByWhere(String whereStr, List<String> whereParams) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // whereStr is spliced in after where as raw SQL. An empty or null string reads the whole
        // table, and a null params list binds nothing.
        String sql = "select * from " + getTableName() + (TextUtils.isEmpty(whereStr)?"":(" where " + whereStr));
        Cursor cursor = db.rawQuery(sql, whereParams!=null?(whereParams.toArray(new String[0])):new String[0]);
        return readAll(MenuShortcut.class, cursor);
    }

    public List<MenuShortcut> findByConditions(Map<String, String> conditions) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        StringBuilder whereStr = new StringBuilder();
        List<String> whereParams = new LinkedList<>();
        if (conditions != null) {
            conditions.forEach((k, v) -> {
                whereStr.append(k).append(" = ? ");
                whereParams.add(v);
                if (whereParams.size() < conditions.size()) {
                    whereStr.append(" and ");
                }
            });
        }
        // A null or empty map leaves out the where clause, so every row is returned.
        String finalWhere = whereParams.size() > 0 ? (" where " + whereStr.toString()) : "";

        String sql = "select * from " + getTableName() + finalWhere;
        Cursor cursor = db.rawQuery(sql, whereParams.toArray(new String[0]));
        return readAll(MenuShortcut.class, cursor);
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
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }
}
