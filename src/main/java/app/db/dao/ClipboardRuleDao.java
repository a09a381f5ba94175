/*
 * Stores clipboard rule rows in the main database and reads them back by rule id. The table name
 * and columns are read once from the ClipboardRuleConfig model. replaceAll swaps the whole table
 * for a new list inside a single transaction, and each row is written through generateInsertSql.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ClipboardRuleConfig;

import java.util.List;
import java.util.stream.Collectors;

public class ClipboardRuleDao extends BaseDao<ClipboardRuleConfig> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public ClipboardRuleDao(Context context) {
        // Keeps the application context rather than the caller's, so the DAO does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(ClipboardRuleConfig.class);
        this.columns = BaseModel.getColumns(ClipboardRuleConfig.class);
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * Passes 1 to readLimited. It returns null instead of an empty list when no row has the given
     * rule_id, so callers must check for null.
     */
    public List<ClipboardRuleConfig> findByRuleId(int rule_id) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + getTableName() + " " +
                "WHERE rule_id=? " +
                "order by rule_id desc", new String[] {rule_id + ""});
        List<ClipboardRuleConfig> configs = readLimited(ClipboardRuleConfig.class, cursor, 1);
        if (configs.size() > 0)
            return configs;
        else
            return null;
    }

    /**
     * Deletes every row and then inserts the new list. If any insert throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back, so the old rows stay. An
     * empty list leaves the table empty.
     */
    public void replaceAll(List<ClipboardRuleConfig> rulesConfig) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            //1、 delete all
            db.delete(getTableName(), null, null);
            //2、 insert all
            rulesConfig.forEach(rule -> generateInsertSql(db, rule));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Copies only rule_id and match_action_id into a fresh object, so the insert covers just those
     * two fields. Any other field on the passed rule is dropped and gets the new instance's
     * default.
     */
    public static void generateInsertSql(SQLiteDatabase db, ClipboardRuleConfig rule) {
        ClipboardRuleConfig copy = new ClipboardRuleConfig();
        copy.rule_id = rule.rule_id;
        copy.match_action_id = rule.match_action_id;
        BaseModel.SqlStatement sqlStatement = copy.createInsertSql();
        db.execSQL(sqlStatement.sql, sqlStatement.params);
    }

}
