/*
 * Manages GlobalVariateStore rows in the user database, where the pair of name and variate_type
 * identifies a row. Before writing, insertStore and updateStore each call existsByNameAndType and
 * throw DbException on a clash, so uniqueness of the pair is checked in code. Failed reads give
 * null for single lookups and an empty list for findAll.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.GlobalVariateStore;

import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

import exception.DbException;

public class ProcessGlobalVariateDao extends BaseDao<GlobalVariateStore> {
    public Context context;
    public final String tag;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;
    public ProcessGlobalVariateDao(Context context){
        this.tag="ProcessGlobalVariateDao";
        this.context=context.getApplicationContext();
        this.tableName= BaseModel.getTableName(GlobalVariateStore.class);
        this.columns= BaseModel.getColumns(GlobalVariateStore.class);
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
        return tableName;
    }
    /**
     * An existing pair makes this throw before any write; otherwise the content values from
     * createInsertSql are inserted.
     */
    public void insertStore(GlobalVariateStore entity) throws DbException {
        if(this.existsByNameAndType(entity.name,entity.variate_type)){
            throw new DbException();
        }

        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        BaseModel.SqlStatement stmt=entity.createInsertSql();
        db.insert(getTableName(),null,stmt.contentValues);
        return;
    }
    public void deleteByNameAndType(String name,int variate_type){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        // Removes every row with this pair; variate_type is bound as text.
        db.delete(getTableName(),"name=? and variate_type=?",new String[]{name,""+variate_type});
    }
    /**
     * Returns the first row for the pair, or null when none exists or the query fails.
     */
    public GlobalVariateStore findByNameAndType(String name,int variate_type){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        String[] selections=columns.stream().map( c->c.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), selections, "name=? and variate_type=?", new String[] {name,variate_type+""}, null, null, null)) {
            List<GlobalVariateStore> list= this.readAll(GlobalVariateStore.class,cursor);
            return list.size()>0?list.get(0):null;
        } catch (Exception e) {
            return null;
        }
    }
    public boolean existsByNameAndType(String name,int variate_type){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"name","variate_type"}, "name=? and variate_type=?", new String[] {name,variate_type+""}, null, null, null)) {
            // Only the row count is used, so just the two key columns are fetched.
            return cursor.getCount()>0;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * A failed query yields an empty list, not null.
     */
    public List<GlobalVariateStore> findAll(){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        String[] selections=columns.stream().map( c->c.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), selections, null, null, null, null, null)) {
            return this.readAll(GlobalVariateStore.class,cursor);
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }
    /**
     * For example, changing "x"/1 to "y"/1 throws when a "y"/1 row exists, while keeping "x"/1 and
     * changing other fields skips the check.
     */
    public void updateStore(String oldName,int oldType,GlobalVariateStore entity) throws DbException {
        // only a changed name or type can collide with another stored entry
        if(!oldName.equals(entity.getName())||oldType!=entity.getVariateType()){
            if(this.existsByNameAndType(entity.name,entity.variate_type)){
                throw new DbException();
            }
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        BaseModel.SqlStatement stmt=entity.createInsertSql();
        // The row is found by the old pair and overwritten with the entity's values, so a rename
        // moves it to the new pair. When no row has the old pair, nothing changes and no error is
        // raised.
        db.update(getTableName(),stmt.contentValues,"name=? and variate_type=?",new String[]{oldName,oldType+""});
        return;
    }
}
