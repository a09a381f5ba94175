/*
 * Reads and writes AlarmHistory rows through the helper returned by
 * AppDatabaseHelper.getUserInstance. The constructor resolves the table name and column list once
 * from the model class via BaseModel, and the query methods reuse that list as their projection.
 * Writes turn a model into ContentValues with createInsertSql. Reads hand the cursor to the
 * inherited readLimited or readAll, which build the model objects.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.AlarmHistory;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.BaseModel.SqlStatement;

import java.util.List;
import java.util.stream.Collectors;

public class AlarmHistoryRepository extends BaseDao<AlarmHistory> {
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public AlarmHistoryRepository(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(AlarmHistory.class);
        this.columnInfos = BaseModel.getColumns(AlarmHistory.class);
        // Column names are kept as a String list in getColumns order, so each query can pass them
        // as its projection array without walking columnInfos again.
        this.columnNames = columnInfos.stream().map(AlarmHistoryRepository::getColumnName).collect(Collectors.toList());
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    public long insert(AlarmHistory config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails. Any
            // exception thrown while opening the database or building the values also ends in -1,
            // so callers cannot tell the two cases apart.
            return db.insert(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
        }
        return -1;
    }

    public List<AlarmHistory> findByShortcutId(int shortcutId) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // The id is bound as a string argument, so shortcutId 12 binds "12". The limit passed to
        // readLimited is Integer.MAX_VALUE, the largest int.
        List<AlarmHistory> alarmHistoryList = readLimited(AlarmHistory.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "shortcut_id=?",
                        new String[] {"" + shortcutId},
                        null, null, null),
                Integer.MAX_VALUE);
        // An empty result comes back as null, not as an empty list, here and in findAll, so
        // callers must check for null.
        if (alarmHistoryList.size() > 0) {
            return alarmHistoryList;
        }
        return null;
    }

    public List<AlarmHistory> findAll() {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        List<AlarmHistory> alarmHistoryList = readAll(AlarmHistory.class,
                db.rawQuery("select * from " + tableName, null)
        );
        if (alarmHistoryList.size() > 0) {
            return alarmHistoryList;
        }
        return null;
    }

    public long updateById(int id, AlarmHistory config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // Reuses the values from createInsertSql as the new column values. update returns the
            // number of rows changed, which is 0 when no row matches; id 3, for example, builds
            // the clause id='3'.
            return db.update(getTableName(),
                    sqlStatement.contentValues,
                    "id='" + id + "'",
                    null);
        } catch (Exception e) {
        }
        return -1;
    }
}
