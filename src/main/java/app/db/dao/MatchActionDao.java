/*
 * Mirrors a MatchAction list into the main database. replaceAll deletes every row and inserts each
 * action in one transaction, and findById reads one row back through BaseDao's reflective reader.
 * Unlike the clipboard rule DAO, it filters out no action before inserting.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.MatchAction;

import java.util.List;
import java.util.stream.Collectors;

public class MatchActionDao extends BaseDao<MatchAction> {

    public MatchActionDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(MatchAction.class);
        columns = BaseModel.getColumns(MatchAction.class);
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

    /**
     * Only the nine copied fields come from action; any other field is inserted with the
     * constructor's value. A failed execSQL throws, and replaceAll depends on that to roll back.
     */
    private static void insertAction(SQLiteDatabase db, MatchAction action) {
        // 1. 创建一个新的 MatchAction 对象
        MatchAction clean = new MatchAction();
        // 2. 只把以下字段手动拷贝过去
        clean.id = action.id;
        clean.data = action.data;
        clean.name = action.name;
        clean.priority = action.priority;
        clean.extract_pattern = action.extract_pattern;
        clean.type = action.type;
        clean.package_name = action.package_name;
        clean.para_extraction_mode = action.para_extraction_mode;
        clean.shortcut = action.shortcut;
        // 3. 生成插入 SQL 并执行
        BaseModel.SqlStatement stmt = clean.createInsertSql();
        db.execSQL(stmt.sql, stmt.params);
    }

    /**
     * Binds id as text; readLimited stops after one row and closes the cursor, and the method
     * returns null when nothing matches.
     */
    public MatchAction findById(int id){
        SQLiteDatabase database = getDatabaseHelper().getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select * from ")
                .append(getTableName())
                .append(" WHERE id=? order by id desc");

        Cursor cursor = database.rawQuery(sql.toString(),new String[]{id+""});
        List<MatchAction> matchActionList = readLimited(MatchAction.class, cursor, 1);
        if(matchActionList.size()>0)
            return matchActionList.get(0);
        else
            return null;
    }

    /**
     * Afterwards the table holds exactly the given actions. If any insert throws, including for a
     * null element, the delete is rolled back and the exception propagates. An empty list leaves
     * the table empty.
     */
    public void replaceAll(List<MatchAction> actions) {
        // 获取可写数据库
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

        try {
            // 1. 开启事务
            db.beginTransaction();

            // 2. 清空旧表 (删除所有行)
            db.delete(getTableName(), null, null);

            // 3. 逐条插入数据
            actions.forEach(ca -> insertAction(db, ca));

            // 4. 标记事务成功
            db.setTransactionSuccessful();
        } finally {
            // 5. 结束事务
            db.endTransaction();
        }
    }
}
