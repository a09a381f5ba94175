/*
 * Reads and writes custom shortcut rows in the per-user database, with one method for each query
 * or targeted update. Lookups build their column list by filtering the model's columns, mostly to
 * leave out shortcut_data and icon. They then turn the cursor into models through the base class's
 * readAll. Ordering rests on the weight column: inserts and moves into status 2 take
 * maxWeight()+1, and updateWeights rewrites many weights in one transaction. Most methods catch
 * exceptions themselves and report failure as false, null, 0, -1 or an empty list.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.CustomShortcut;

import app.db.AppDatabaseHelper;
import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class MenuShortcutDao3 extends BaseDao<CustomShortcut> {
    public final String tag = "MenuShortcutDao";

    public Context context;

    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public MenuShortcutDao3(Context c) {
        // Keeps the application context, so the DAO does not hold on to a shorter-lived context
        // such as an Activity.
        context = c.getApplicationContext();
        tableName = BaseModel.getTableName(CustomShortcut.class);
        columns = BaseModel.getColumns(CustomShortcut.class);
        columnNames = columns.stream().map(e -> columnName(e)).collect(Collectors.toList());
    }

    static public String columnName(BaseModel.ColumnInfo e) {
        return e.name;
    }

    /**
     * Example: if the status-2 rows weigh 3, 5 and 7, the new row gets weight 8 and sorts last in
     * listSortedByWeight. The weight is written into the passed model before the insert. maxWeight
     * counts only status-2 rows, whatever the new row's own status. Returns the row id, or -1 on
     * failure.
     */
    public long insertShortcut(CustomShortcut model) {
        try {
            model.weight = maxWeight() + 1;
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement s = model.createInsertSql();
            return db.insert(getTableName(), null, s.contentValues);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns true even when no row matched; it returns false only when opening the database or
     * the delete throws.
     */
    public boolean deleteByProcessId(long processId) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            db.delete(getTableName(), "process_id=?", new String[]{processId + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Same contract as deleteByProcessId: true unless an exception occurs, including when nothing
     * was deleted.
     */
    public boolean deleteByFavorMarketId(long favorMarketId) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            db.delete(getTableName(), "favor_market_id=?", new String[]{favorMarketId + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Selects only the id column; returns false both for a missing row and for any query error.
     */
    public boolean existsById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try {
            try (Cursor cursor = db.query(getTableName(), new String[]{"id"}, "id=?", new String[]{id + ""}, null, null, null)) {
                return cursor.getCount() > 0;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the flag as 1 or 0. Returns true unless the write throws, even when no row has this
     * id.
     */
    public boolean updateCheckChange(long id, boolean checkChange) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("check_change", checkChange ? 1 : 0);
            db.update(getTableName(), contentValues, "id=?", new String[]{id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Each column filter in this class has the same shape: a predicate picks columns, a mapper
     * turns them into names, and the array generator receives the final count from toArray. This
     * one drops shortcut_data and icon, so models from listActive leave those fields unread.
     */
    static public boolean isColumnForList(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForList(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForList(int len) {
        return new String[len];
    }

    /**
     * Returns every status-2 row in no set order, or an empty list when the query fails.
     * getReadableDatabase is called outside the try, so an error opening the database reaches the
     * caller.
     */
    public List<CustomShortcut> listActive() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForList(e)).map(e -> columnNameForList(e)).toArray(len -> columnArrayForList(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "status=?", new String[]{"2"}, null, null, null)){
            return readAll(CustomShortcut.class, cursor);
        } catch (Exception e) {
            return ListUtils.newList();
        }
    }

    /**
     * Overwrites shortcut_data, the step, package, process and market fields with the model's
     * values and sets check_change to 1. Alias, icon, status and weight are left untouched.
     * Returns true even when no row matched.
     */
    public boolean updateShortcut(CustomShortcut shortcut) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("shortcut_data", shortcut.getShortcutData());
            contentValues.put("step_count", shortcut.step_count);
            contentValues.put("last_step_index", shortcut.last_step_index);
            contentValues.put("package_name", shortcut.package_name);
            contentValues.put("package_name_array", shortcut.package_name_array);
            contentValues.put("process_id", shortcut.process_id);
            contentValues.put("parent_market_id", shortcut.parent_market_id);
            contentValues.put("origin_market_id", shortcut.origin_market_id);
            contentValues.put("check_change", 1);
            db.update(getTableName(), contentValues, "id=?", new String[]{shortcut.id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Excludes only icon, so findByFavorMarketId returns shortcut_data with the row.
     */
    static public boolean isColumnForFavor(BaseModel.ColumnInfo e) {
        return !e.name.equals("icon");
    }

    static public String columnNameForFavor(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForFavor(int len) {
        return new String[len];
    }

    /**
     * With several matching rows, the first cursor row is returned in no set order. With none,
     * get(0) throws and the catch turns that into null; the other finders built this way behave
     * the same.
     */
    public CustomShortcut findByFavorMarketId(long favorMarketId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForFavor(e)).map(e -> columnNameForFavor(e)).toArray(len -> columnArrayForFavor(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "favor_market_id=?", new String[]{favorMarketId + ""}, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes only process_id; returns true unless the update throws.
     */
    public boolean updateProcessId(CustomShortcut shortcut) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("process_id", shortcut.process_id);
            db.update(getTableName(), contentValues, "id=?", new String[]{shortcut.id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    static public boolean isColumnForId(BaseModel.ColumnInfo e) {
        return !e.name.equals("icon");
    }

    static public String columnNameForId(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForId(int len) {
        return new String[len];
    }

    /**
     * Returns the full row except icon, or null when the id is missing.
     */
    public CustomShortcut findById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForId(e)).map(e -> columnNameForId(e)).toArray(len -> columnArrayForId(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "id=?", new String[]{id + ""}, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An id of 0 is refused before any write. An empty or null alias or icon leaves the stored
     * value unchanged. process_id is always overwritten, and file_version and check_change are
     * always set to 1 and 0. Example: alias "" with icon "x" updates icon plus the three fixed
     * columns.
     */
    public boolean updateAliasAndIcon(CustomShortcut shortcut) {
        try {
            if (shortcut.id == 0) {
                return false;
            }
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("process_id", shortcut.process_id);
            if (!TextUtils.isEmpty(shortcut.alias)) {
                contentValues.put("alias", shortcut.alias);
            }
            if (!TextUtils.isEmpty(shortcut.icon)) {
                contentValues.put("icon", shortcut.icon);
            }
            contentValues.put("file_version", 1);
            contentValues.put("check_change", 0);
            db.update(getTableName(), contentValues, "id=?", new String[]{shortcut.id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    static public boolean isColumnForIdStatus(BaseModel.ColumnInfo e) {
        return !e.name.equals("icon");
    }

    static public String columnNameForIdStatus(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForIdStatus(int len) {
        return new String[len];
    }

    /**
     * Matches both id and status, so a row whose status differs yields null, just as a missing row
     * does.
     */
    public CustomShortcut findByIdAndStatus(long id, int status) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForIdStatus(e)).map(e -> columnNameForIdStatus(e)).toArray(len -> columnArrayForIdStatus(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "id=? and status=?", new String[]{id + "", status + ""}, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored status must be read before the update, because it decides whether the row is
     * newly entering status 2. Example: stored status 1, new status 2 and highest status-2 weight
     * 4 give weight 5, while a row already at status 2 keeps its weight. maxWeight runs before the
     * write, so this row is not yet counted. Unlike updateAliasAndIcon, an empty alias or icon is
     * written as given.
     */
    public boolean updateSettings(CustomShortcut shortcut) {
        try {
            int originStatus = getStatusById(shortcut.id);
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("alias", shortcut.alias);
            contentValues.put("auto_skip", shortcut.auto_skip);
            contentValues.put("icon", shortcut.icon);
            contentValues.put("status", shortcut.status);
            if (originStatus != shortcut.status && shortcut.status == 2) {
                // place it after all active shortcuts
                contentValues.put("weight", maxWeight() + 1);
            }
            contentValues.put("check_change", 1);
            db.update(getTableName(), contentValues, "id=?", new String[]{shortcut.id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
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
     * Resolved on each call from the stored application context; every query and update in this
     * class goes through it.
     */
    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    static public boolean isColumnForProcess(BaseModel.ColumnInfo e) {
        return !e.name.equals("icon");
    }

    static public String columnNameForProcess(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForProcess(int len) {
        return new String[len];
    }

    /**
     * When several rows share the process id, the one returned is not ordered.
     */
    public CustomShortcut findByProcessId(long processId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForProcess(e)).map(e -> columnNameForProcess(e)).toArray(len -> columnArrayForProcess(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "process_id=?", new String[]{processId + ""}, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes only variate_list; returns true unless the update throws.
     */
    public boolean updateVariateList(CustomShortcut shortcut) {
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("variate_list", shortcut.variate_list);
            db.update(getTableName(), contentValues, "id=?", new String[]{shortcut.id + ""});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The lint suppression covers getColumnIndex possibly returning -1; icon is the only selected
     * column, so it is present. Returns the first row's icon, or null when the id is missing or
     * the query fails.
     */
    @SuppressLint("Range")
    public String getIcon(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"}, "id=?", new String[]{id+""},  null, null, null)){
            while (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("icon"));
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Each pair carries a row id as first and its new weight as second, and every updated row is
     * also marked check_change 1. Any exception skips setTransactionSuccessful, so endTransaction
     * rolls back the whole batch, and the caller is not told. An empty list commits nothing.
     */
    public void updateWeights(List<Pair<Long, Integer>> weights) {
        AppDatabaseHelper db = getDatabaseHelper();
        SQLiteDatabase sd = db.getWritableDatabase();
        sd.beginTransaction();
        try {
            for (int i = 0; i < weights.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("weight", weights.get(i).second);
                values.put("check_change", 1);
                sd.update(getTableName(), values, "id=?", new String[]{weights.get(i).first + ""});
            }
            sd.setTransactionSuccessful();
        } catch (Exception e) {
            ;
        } finally {
            sd.endTransaction();
        }
    }

    static public boolean isColumnForAlias(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForAlias(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForAlias(int len) {
        return new String[len];
    }

    /**
     * Wraps the text as %text%, so it matches anywhere in the alias. A % or _ in the input acts as
     * a LIKE wildcard, and SQLite's LIKE ignores ASCII case by default. Only status-2 rows whose
     * favor_market_id compares below '1' are searched.
     */
    public List<CustomShortcut> searchByAlias(String shortcut) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selectClause = "status=? and favor_market_id<'1' and alias like ?";
        String[] selectArgs = new String[]{"2", "%" + shortcut + "%"};
        String[] selectColums = columns.stream().filter(e -> isColumnForAlias(e)).map(e -> columnNameForAlias(e)).toArray(len -> columnArrayForAlias(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, selectClause, selectArgs, null, null, null)){
            return readAll(CustomShortcut.class, cursor);
        } catch (Exception e) {
            return ListUtils.newList();
        }
    }

    /**
     * Returns the row's status, or 0 when the row is missing or the query fails, so callers cannot
     * tell these cases from a stored 0.
     */
    public int getStatusById(long id) {
        SQLiteDatabase sd = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = sd.query(getTableName(), new String[]{"status"}, "id=?", new String[]{id+""}, null, null, null)){
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            ;
        }
        return 0;
    }

    static public boolean isColumnForVariate(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForVariate(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForVariate(int len) {
        return new String[len];
    }

    /**
     * Loads the row without shortcut_data and icon just to return variate_list. Returns null when
     * the id is missing and also when the stored value is null.
     */
    public String getVariateList(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selectClause = "id=?";
        String[] selectArgs = new String[]{id + ""};
        String[] selectColums = columns.stream().filter(e -> isColumnForVariate(e)).map(e -> columnNameForVariate(e)).toArray(len -> columnArrayForVariate(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, selectClause, selectArgs, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0).variate_list;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other filters, this one keeps icon and drops only shortcut_data.
     */
    static public boolean isColumnForRecord(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data");
    }

    static public String columnNameForRecord(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForRecord(int len) {
        return new String[len];
    }

    /**
     * Includes icon but skips shortcut_data; returns null when nothing matches.
     */
    public CustomShortcut findMetaById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selectClause = "id=?";
        String[] selectArgs = new String[]{id + ""};
        String[] selectColums = columns.stream().filter(e -> isColumnForRecord(e)).map(e -> columnNameForRecord(e)).toArray(len -> columnArrayForRecord(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, selectClause, selectArgs, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    static public boolean isColumnForActive(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForActive(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForActive(int len) {
        return new String[len];
    }

    /**
     * Orders by weight ascending, so the lowest-weight status-2 row for this market id is
     * returned. The count check returns null before readAll is reached.
     */
    public CustomShortcut findFirstActiveByFavorMarketId(long favorMarketId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selectClause = "status=? and favor_market_id=?";
        String[] selectArgs = new String[]{"2", favorMarketId + ""};
        String[] selectColums = columns.stream().filter(e -> isColumnForActive(e)).map(e -> columnNameForActive(e)).toArray(len -> columnArrayForActive(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, selectClause, selectArgs, null, null, "weight asc")) {
            if (cursor.getCount() == 0) {
                return null;
            }
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * sqlite_sequence holds each AUTOINCREMENT table's counter, so this is the highest id ever
     * assigned, even if that row has since been deleted. Returns 0 when the table has no entry yet
     * or the query fails.
     */
    @SuppressLint("Range")
    public long lastInsertedId() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select seq from sqlite_sequence where name=?", new String[]{getTableName()})) {
            while (cursor.moveToNext()) return cursor.getLong(cursor.getColumnIndex("seq"));
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    /**
     * Highest weight among status-2 rows, across all favor_market_id values. Inserts and status
     * changes add 1 to it to append at the end. Returns 0 when the query throws.
     */
    public int maxWeight() {
        SQLiteDatabase cr = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = cr.rawQuery("select max(weight) from " + getTableName() + " where status=?", new String[]{"2"})) {
            while (cursor.moveToNext()) return cursor.getInt(0);
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    static public boolean isColumnForSorted(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForSorted(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForSorted(int len) {
        return new String[len];
    }

    /**
     * Same row set as searchByAlias without the alias match, ordered by weight ascending. The list
     * therefore follows updateWeights and the maxWeight()+1 appends.
     */
    public List<CustomShortcut> listSortedByWeight() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String selectClause = "status=? and favor_market_id<'1'";
        String[] selectArgs = new String[]{"2"};
        String[] selectColums = columns.stream().filter(e -> isColumnForSorted(e)).map(e -> columnNameForSorted(e)).toArray(len -> columnArrayForSorted(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, selectClause, selectArgs, null, null, "weight asc")){
            return readAll(CustomShortcut.class, cursor);
        } catch (Exception e) {
            return ListUtils.newList();
        }
    }

    static public boolean isColumnForDetail(BaseModel.ColumnInfo e) {
        return !e.name.equals("shortcut_data") && !e.name.equals("icon");
    }

    static public String columnNameForDetail(BaseModel.ColumnInfo e) {
        return e.name;
    }

    static public String[] columnArrayForDetail(int len) {
        return new String[len];
    }

    /**
     * Same selection as findById, but shortcut_data is also left out.
     */
    public CustomShortcut findDetailById(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] selectColums = columns.stream().filter(e -> isColumnForDetail(e)).map(e -> columnNameForDetail(e)).toArray(len -> columnArrayForDetail(len));
        try (Cursor cursor = db.query(getTableName(), selectColums, "id=?", new String[]{id + ""}, null, null, null)){
            return readAll(CustomShortcut.class, cursor).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when another status-2, type-2 row already uses newAlias. The row with the given id is
     * excluded, so keeping one's own alias passes. The match is exact, unlike searchByAlias, and
     * any query error reads as false.
     */
    public boolean aliasExistsExcluding(String newAlias, long id) {
        SQLiteDatabase cr = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = cr.query(getTableName(), new String[]{"alias"}, "alias=? and status=? and type=? and id<>?", new String[]{newAlias, "2", "2", id + ""}, null, null, null)){
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts the row only when icon is not null and not empty after trim, so an icon of "  "
     * counts as missing.
     */
    public boolean hasIcon(long id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"id"}, "id=? and (icon not null and trim(icon)!='')", new String[]{id + ""}, null, null, null)){
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sets the alias of one row; false when the write throws.
     */
    public boolean rename(String alias, long id) {
        // Unlike the other update methods, this one returns false when no row has this id, because
        // it checks the updated row count. check_change is not touched.
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("alias", alias);
            return db.update(getTableName(), contentValues, "id=?", new String[]{id + ""}) > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
