/*
 * Keeps GlobalVariateUse rows in the user database, identified by the pair of name and
 * variate_type. upsertUse calls existsByNameAndType, then either updates the row for that pair or
 * inserts a new one. findByNameAndType reads a whole row for the same pair.
 * deleteByServiceTypeAndId works on a different pair, service type and service id, so one call can
 * remove rows of several name and type pairs.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.GlobalVariateUse;

import java.util.List;
import java.util.stream.Collectors;

import exception.DbException;

public class GlobalVariateUseDao extends BaseDao<GlobalVariateUse> {
    public Context context;
    public final String tag;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;
    public GlobalVariateUseDao(Context context){
        this.tag="GlobalVariateUseDao";
        this.context=context.getApplicationContext();
        this.tableName=BaseModel.getTableName(GlobalVariateUse.class);
        this.columns=BaseModel.getColumns(GlobalVariateUse.class);
        this.columnNames=columns.stream().map(c->c.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }
    /**
     * Returns the first row for the pair, or null when none exists or the query fails; the int
     * type is bound as text, e.g. 2 as "2".
     */
    public GlobalVariateUse findByNameAndType(String name,int variate_type){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        String[] selections=columns.stream().map( c->c.name).toArray(String[]::new);

        try (Cursor cursor = db.query(getTableName(), selections, "name=? and variate_type=?", new String[] {name,variate_type+""}, null, null, null)) {
            List<GlobalVariateUse> list= this.readAll(GlobalVariateUse.class,cursor);
            return list.size()>0?list.get(0):null;
        } catch (Exception e) {
            return null;
        }
    }
    public boolean existsByNameAndType(String name,int variate_type){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        // Reads only two columns, since only the row count matters.
        try (Cursor cursor = db.query(getTableName(), new String[]{"name","variate_type"}, "name=? and variate_type=?", new String[] {name,variate_type+""}, null, null, null)) {
            return cursor.getCount()>0;
        } catch (Exception e) {
            // A failure reads as "absent", which makes upsertUse take the insert path.
            return false;
        }
    }
    /**
     * The existence check and the write run as separate statements. The update path writes
     * createContentValues, while the insert path writes the content values carried by
     * createInsertSql.
     */
    public void upsertUse(GlobalVariateUse entity) throws DbException {
        if(this.existsByNameAndType(entity.name,entity.variate_type)){
            SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
            ContentValues contentValues=entity.createContentValues();
            db.update(getTableName(),contentValues,"name=? and variate_type=?",new String[]{entity.name,entity.variate_type+""});
        }else{
            SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
            BaseModel.SqlStatement stmt=entity.createInsertSql();
            db.insert(getTableName(),null,stmt.contentValues);
        }
    }
    public void deleteByServiceTypeAndId(int service_type,String service_id){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        // Deletes every row for the service, whatever its name and variate_type.
        db.delete(getTableName(),"service_type=? and service_id=?",new String[]{service_type+"",service_id});
    }
}
