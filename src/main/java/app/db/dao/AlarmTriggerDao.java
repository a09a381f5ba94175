/*
 * Reads and writes alarm trigger rows in the main database, using the table name and column list
 * taken once from the AlarmTrigger model in the constructor. Inserts and full updates both build
 * their ContentValues from the model's createInsertSql. setHasJoinAwait and setOpen each change a
 * single flag column of the row with the given id.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.db.model.BaseModel;

import java.util.List;
import java.util.stream.Collectors;

public class AlarmTriggerDao extends BaseDao<AlarmTrigger> {
    /**
     * Holds the application context rather than the one passed in, so the DAO does not keep a
     * shorter-lived Activity or Service alive.
     */
    public Context context;

    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    /**
     * Names projected from columns, in the same order.
     */
    public List<String> columnNames;

    public AlarmTriggerDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(AlarmTrigger.class);
        columns = BaseModel.getColumns(AlarmTrigger.class);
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
        //数据库名字用main就好
        return AppDatabaseHelper.getMainInstance(context);
    }

    //新增闹钟
    public long insertTrigger(AlarmTrigger trigger){
        try {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            //新增用插入sql
            BaseModel.SqlStatement ss = trigger.createInsertSql();

            // db.insert returns the new row id, or -1 when SQLite rejects the row; the catch also
            // yields -1, so callers see one failure value for both cases.
            long insertId = db.insert(getTableName(), null, ss.contentValues);
            return insertId;
        }catch (Exception e){
            return -1;
        }
    }


    public List<AlarmTrigger> getAllTriggers(){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<AlarmTrigger> triggers = null;

        //查询所有
        Cursor cursor = db.rawQuery("select * from " + getTableName(), null);


        // Maps every row of the cursor into an AlarmTrigger through the inherited readAll.
        triggers = readAll(AlarmTrigger.class, cursor);

        // An empty table yields null rather than an empty list, so callers must null-check before
        // iterating.
        if(triggers.size()>0){
            return triggers;
        }else {
            System.out.println("空的");
            return null;
        }
    }

    public AlarmTrigger getTriggerById(int  id){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<AlarmTrigger> triggers = null;

        // Together with the limit of 1 passed to readLimited, the descending order returns the
        // highest matching id if several rows match; no match gives null.
        String sql = "select * from " + getTableName() + " WHERE id=? order by id desc";
        Cursor cursor = db.rawQuery(sql, new String[]{"" + id});


        triggers = readLimited(AlarmTrigger.class, cursor, 1);


        if(triggers.size()>0){
            return triggers.get(0);
        }else {
            return null;
        }
    }

    //更新闹钟
    public long updateTrigger(AlarmTrigger trigger, int id){
        try {

            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            //插入sql
            BaseModel.SqlStatement ss = trigger.createInsertSql();

            // Reuses the insert ContentValues, so every column an insert would write is
            // overwritten. Returns the number of rows changed, 0 when no row has this id, or -1 on
            // an exception.
            long update = db.update(getTableName(), ss.contentValues,"id='"+id+"'",null);

            return update;
        }catch (Exception e){
            return -1;
        }
    }

    //设置闹钟是否为等待
    public void setHasJoinAwait(boolean hasJoinAwait,int id){
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();

        // SQLite stores the boolean as 1 or 0. The row count from update is discarded, so an
        // unknown id changes nothing and reports nothing.
        values.put("has_join_await",hasJoinAwait);
        //更新
        db.update(getTableName(),values,"id=?",new String[]{""+id});
    }

    //设置闹钟的开关状态
    public void setOpen(boolean open,int id){
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();


        // Same pattern as setHasJoinAwait, applied to the open column.
        values.put("open",open);
        //更新
        db.update(getTableName(),values,"id=?",new String[]{""+id});
    }

}
