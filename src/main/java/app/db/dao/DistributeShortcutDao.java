/*
 * Reads shortcut rows that belong to a distribute record, keyed by distribute_id, from the main
 * database. The table name and columns come from the DistributeShortcut model at construction.
 * DistributeDao uses this class for that table name when it rewrites both tables. The queries here
 * differ only in filter and projection, and none of them write.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.BaseModel;

import app.db.AppDatabaseHelper;

import java.util.List;
import java.util.stream.Collectors;

public class DistributeShortcutDao extends BaseDao<DistributeShortcut> {

    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public DistributeShortcutDao(Context context) {
        this.context = context;
        tableName = BaseModel.getTableName(DistributeShortcut.class);
        columns = BaseModel.getColumns(DistributeShortcut.class);
        columnNames = columns.stream().map(c -> c.name)
                .collect(Collectors.toList());
    }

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

    public DistributeShortcut findByDistributeAndShortcut(int distributeId, int shortcutId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // A null projection selects all columns. readLimited stops after one row, so a duplicated
        // pair still yields just the first match.
        List<DistributeShortcut> array = readLimited(DistributeShortcut.class, db.query(getTableName(),
                null,
                "distribute_id=? and shortcut_id=?",
                new String[]{distributeId + "", shortcutId+""},
                null, null, null), 1);

        // A null or empty result maps to null.
        if(array != null && array.size() > 0) {
            return array.get(0);
        }

        return null;
    }

    public List<DistributeShortcut> findByDistributeId(int distributeId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Every column of every shortcut linked to the distribute is returned. No match gives
        // whatever readAll returns for an empty cursor.
        return readAll(DistributeShortcut.class, db.query(getTableName(),
                null,
                "distribute_id=?",
                new String[]{distributeId + ""},
                null, null, null));
    }

    public List<DistributeShortcut> findSummaryByDistributeId(int distributeId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Only these six columns are fetched, so the other fields of each returned shortcut are
        // not read from the row.
        return readAll(DistributeShortcut.class, db.query(getTableName(), new String[]{
                        "shortcut_id",
                        "shortcut_type",
                        "shortcut_name",
                        "distribute_id",
                        "package_name",
                        "weight"
                },
                "distribute_id=?",
                new String[]{distributeId + ""},
                null, null, null));
    }
}
