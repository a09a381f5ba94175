/*
 * Manages the distribute table in the main database, and through an embedded
 * DistributeShortcutDao, its shortcut child table. replaceAll is the write path: it clears both
 * tables and reinserts every distribute with its shortcut list in one transaction. The read side
 * offers fixed filters on type, status, category and package that project a short column list,
 * plus per-id lookups. The icon and skill name columns are left out of those projections and
 * fetched by their own id queries.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import util.ListUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/*
    SQLite database operations of the Distribute table
 */
public class DistributeDao extends BaseDao<Distribute> {
    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public DistributeDao(Context context) {
        // Only the application context is stored, while the shortcut DAO below receives the
        // context exactly as it was passed in.
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(Distribute.class);
        columns = BaseModel.getColumns(Distribute.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());

        shortcutDao = new DistributeShortcutDao(context);
    }

    /**
     * replaceAll uses this only for the child table's name. The shortcut rows themselves are
     * inserted through this DAO's own database handle.
     */
    public DistributeShortcutDao shortcutDao;

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return columns;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public void replaceAll(List<Distribute> array) {

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // setTransactionSuccessful is reached only after every insert. So if any statement throws,
        // endTransaction rolls back and both tables keep their old rows, while the exception still
        // propagates to the caller.
        db.beginTransaction();
        try{
            db.delete(getTableName(), null, null);
            db.delete(shortcutDao.getTableName(), null, null);

            // A null list just empties both tables.
            if(array != null) {
                for(Distribute d: array) {
                    BaseModel.SqlStatement statement = d.createInsertSql();
                    db.execSQL(statement.sql, statement.params);

                    if(d.shortcut_list == null) continue;

                    for(DistributeShortcut s: d.shortcut_list) {
                        // Each shortcut is linked to its parent by copying the distribute's id
                        // before its insert is built, so the parent id must already be set on the
                        // model.
                        s.distribute_id = d.id;

                        statement = s.createInsertSql();
                        db.execSQL(statement.sql, statement.params);
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * This projection is used by the filtered queries. It omits icon and skillname, which are
     * loaded through getIconById and getSkillNameById.
     */
    public final List<String> distributeColumns() {
        return ListUtils.asList(new String[]{"id", "name",
                "txt", "type", "category",
                "status", "priority", "package_name"});
    }

    public List<Distribute> queryType1Distributes() {
        String where = "type='1' and status >='2'";

        return queryDistributes(distributeColumns(), where, null);
    }

    public List<Distribute> queryType2Distributes() {
        String where = "type='2' and status >='2'";

        return queryDistributes(distributeColumns(), where, null);
    }

    public List<Distribute> queryType2ByCategory(int category) {
        String where = "type='2' and status >='2' and category=?";

        // The category int is bound as a string argument, so 5 becomes "5".
        return queryDistributes(distributeColumns(), where, ListUtils.asList(new String[]{category + ""}));
    }

    public List<Distribute> queryType2ByPackage(String packageName) {
        // A null package returns an empty list without querying the database.
        if(packageName == null) {
            return ListUtils.emptyList();
        }

        String where = "type='2' and status >='2' and package_name=?";

        return queryDistributes(distributeColumns(), where, ListUtils.asList(new String[]{packageName}));
    }

    public List<Distribute> queryType3ByPackage(String packageName) {
        if(packageName == null) {
            return ListUtils.emptyList();
        }

        String where = "type='3' and status >='2' and package_name=?";

        return queryDistributes(distributeColumns(), where, ListUtils.asList(new String[]{packageName}));
    }

    /**
     * A null column list selects every column, and null where arguments become an empty array. The
     * cursor is then handed to readAll, which maps each row to a Distribute.
     */
    public List<Distribute> queryDistributes(List<String> columns, String where, List<String> whereArgs) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        Cursor cursor = db.query(
                getTableName(),
                columns!=null?columns.toArray(new String[0]):null,
                where,
                whereArgs!=null?whereArgs.toArray(new String[0]):new String[0],
                null, null, null
        );

        return readAll(Distribute.class, cursor);
    }

    private static boolean isNotIcon(String s) {
        return !"icon".equals(s);
    }

    public Distribute findById(int id) {
        String where = "id=?";
        String[] whereArgs = new String[]{id + ""};
        // Every column except icon is fetched, so the returned object carries no icon.
        // existsIconById and getIconById cover that column.
        List<String> columns = columnNames.stream()
                .filter(DistributeDao::isNotIcon)
                .collect(Collectors.toList());

        Cursor cursor = getDatabaseHelper().getReadableDatabase()
                .query(getTableName(), columns.toArray(new String[0]), where, whereArgs, null, null, null);

        List<Distribute> list = readAll(Distribute.class, cursor);

        if(list != null && list.size() > 0){
            return list.get(0);
        }else {
            return null;
        }

    }

    public boolean existsIconById(int id) {
        // For a null icon, trim(icon)!='' evaluates to null. So only rows with a non-blank icon
        // count, and any query error yields false.
        String where = "id=? and trim(icon)!=''";
        String[] whereArgs = new String[]{id + ""};
        List<String> columns = Collections.singletonList("id");
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        try (Cursor cursor = db.query(getTableName(), columns.toArray(new String[0]),
                where, whereArgs, null, null, null)) {

            return cursor.getCount() > 0;
        } catch (Exception ignored) {
        }
        return false;
    }

    public String getIconById(int id) {
        List<Distribute> list = queryDistributes(ListUtils.asList(new String[]{"id", "icon"}),
                "id=?" , ListUtils.asList(new String[]{id + ""}));
        // When no row matches, this returns an empty string rather than null.
        return (list != null && list.size() > 0)? list.get(0).icon: "";
    }

    public String getSkillNameById(int id) {
        List<Distribute> list = queryDistributes(ListUtils.asList(new String[]{"id", "skillname"}),
                "id=?" , ListUtils.asList(new String[]{id + ""}));
        // As with getIconById, a missing row gives an empty string.
        return (list != null && list.size() > 0)? list.get(0).skillname: "";
    }

}
