/*
 * Keeps the ClipboardRule table in the main database in step with a supplied list. replaceAll
 * clears the table and, inside one transaction, inserts only the rules whose status is 2, copying
 * a fixed set of fields. findAll and findById read rows back through BaseDao's reflective reader.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.ClipboardRule;

import java.util.List;
import java.util.stream.Collectors;

public class ClipboardRuleDao2 extends BaseDao<ClipboardRule> {

    public ClipboardRuleDao2(Context context) {
        // Stores the application context, not the caller's context.
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(ClipboardRule.class);
        columns = BaseModel.getColumns(ClipboardRule.class);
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

    private static void validateRule(ClipboardRule r) {
        // 读取规则的 ID
        int id = r.id;
    }

    /**
     * Rules with any other status are dropped. Any field outside the nine copied ones is written
     * with the ClipboardRule constructor's value.
     */
    private static void insertIfActive(SQLiteDatabase db, ClipboardRule r) {
        // 只有 status 为 2 的规则才入库
        if (r.status != 2) {
            return;
        }
        // 手动构建新对象，只拷贝以下字段
        ClipboardRule clean = new ClipboardRule();
        clean.id = r.id;
        clean.status = r.status;
        clean.category = r.category;
        clean.config_ids = r.config_ids;
        clean.priority = r.priority;
        clean.info = r.info;
        clean.match_pattern = r.match_pattern;
        clean.label = r.label;
        clean.value = r.value;

        BaseModel.SqlStatement stmt = clean.createInsertSql();
        db.execSQL(stmt.sql, stmt.params);
    }

    // 清空表后重新写入所有规则
    public void replaceAll(List<ClipboardRule> rules) {
        // 预先读取每条规则的 id
        rules.forEach(ClipboardRuleDao2::validateRule);

        // Because the id pass above runs first, a null element in rules throws before any row is
        // touched.
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        // 开启事务：保证“清空”和“插入”的原子性，防止半途报错导致数据丢失
        try {
            db.beginTransaction();
            // An exception from insertIfActive skips setTransactionSuccessful, so endTransaction
            // rolls this delete back and the exception reaches the caller.
            db.delete(getTableName(), null, null);
            rules.forEach(r -> insertIfActive(db, r));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<ClipboardRule> findAll(){
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        String sql = "select * from " + getTableName();
        Cursor cursor = database.rawQuery(sql, null);
        List<ClipboardRule> clipboardRuleList = readAll(ClipboardRule.class, cursor);
        // Returns null, not an empty list, when the table has no rows.
        if(clipboardRuleList.size()>0)
            return clipboardRuleList;
        else {
            System.out.println("空的");
            return null;
        }
    }

    public ClipboardRule findById(int id){
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ")
                .append(getTableName())
                .append(" WHERE id=? order by id desc");

        Cursor cursor = database.rawQuery(sql.toString(),new String[]{id+""});
        // Stops after the first matching row; returns null when the id is absent.
        List<ClipboardRule> clipboardRuleList = readLimited(ClipboardRule.class, cursor, 1);
        if(clipboardRuleList.size()>0)
            return clipboardRuleList.get(0);
        else
            return null;
    }
}
