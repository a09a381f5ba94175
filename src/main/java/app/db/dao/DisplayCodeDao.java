/*
 * Reads and writes DisplayCode rows, identified by a string key, in either the user or the main
 * database, as the constructor flag chooses. insertCode and replaceCode fill in a missing key from
 * service type, service id and uid before writing, and later lookups and updates find rows by that
 * key. Single and per-uid reads skip the icon column. Icons are read through getIcon and
 * hasIconForKey and written through updateIcon. A weight column sets list order, and updateWeights
 * rewrites many weights in one transaction.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.DisplayCode;

import util.CollectionUtils;
import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class DisplayCodeDao extends BaseDao<DisplayCode>{
    public Context context;
    public boolean useSecondaryDatabase;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    /**
     * The context is stored as passed. The flag is fixed for the DAO's life, so one instance
     * always works on the same database.
     */
    public DisplayCodeDao(Context context, boolean useSecondaryDatabase){
        this.context = context;
        this.useSecondaryDatabase = useSecondaryDatabase;
        this.tableName = BaseModel.getTableName(DisplayCode.class);
        this.columns = BaseModel.getColumns(DisplayCode.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        if(useSecondaryDatabase) return AppDatabaseHelper.getUserInstance(context);
        else return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    /**
     * When the key is empty it is set on the caller's object before the write. The row is then
     * written through the model's generated INSERT statement and its bound parameters.
     */
    public void insertCode(DisplayCode displayCode){
        // derive the key when the code has none yet
        if(TextUtils.isEmpty(displayCode.getKey())) displayCode.setKey(DisplayCode.buildKey(displayCode.getServiceType(),displayCode.getServiceId(),displayCode.uid));
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        BaseModel.SqlStatement stmt=displayCode.createInsertSql();
        db.execSQL(stmt.sql,stmt.params);
    }
    /**
     * Derives the key the same way as insertCode, but writes through SQLiteDatabase.replace, which
     * issues INSERT OR REPLACE. When createContentValues returns null, nothing is written.
     */
    public void replaceCode(DisplayCode displayCode){
        if(TextUtils.isEmpty(displayCode.getKey())) displayCode.setKey(DisplayCode.buildKey(displayCode.getServiceType(),displayCode.getServiceId(),displayCode.uid));
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=displayCode.createContentValues();
        if(contentValues!=null){
            db.replace(getTableName(),null,contentValues);
        }
    }
    /**
     * Loads every row without the icon column, ordered by ascending weight, then filters in
     * memory. For uid "a", rows with uid "a" or with no uid are kept, and rows with uid "b" are
     * dropped. Any exception, from the query or the mapping, yields an empty list.
     */
    public List<DisplayCode> findAllByUid(String uid){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<String> listSelections = getColumns().stream().map(c -> c.name).filter(s -> !s.equals("icon")).collect(Collectors.toList());
        try (Cursor cursor = db.query(getTableName(), listSelections.toArray(new String[0]), null, null, null, null, "weight asc")) {
            List<DisplayCode> displayCodes = readEntitiesExcluding(DisplayCode.class, cursor, CollectionUtils.of(new String[]{"icon"}));
            return displayCodes.stream().filter(i -> matchesUid(uid, i)).collect(Collectors.toList());
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }

    // codes without a uid are shared by every uid
    private static boolean matchesUid(String uid, DisplayCode code){
        // A null uid argument keeps only the rows without a uid, since equals(null) is false.
        if(TextUtils.isEmpty(code.uid)) return true;
        return code.uid.equals(uid);
    }

    /**
     * Returns the first row with this key, without its icon, or null when no row matches or the
     * query fails.
     */
    public DisplayCode findByKey(String key){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<String> listSelections = getColumns().stream().map(c -> c.name).filter(s->!s.equals("icon")).collect(Collectors.toList());
        try (
                Cursor cursor = db.query(getTableName(), listSelections.toArray(new String[0]), "key=?", new String[] {key+""}, null, null, null)) {
                List<DisplayCode> items = readEntitiesExcluding(DisplayCode.class, cursor, CollectionUtils.of(new String[]{"icon"}));
                return items.size()>0?items.get(0):null;
        } catch (Exception e) {
            return null;
        }
    }
    public boolean hasIconForKey(String key){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        // Only the key column is fetched, so the icon condition is tested without loading icon
        // data; a failed query reports false.
        try (Cursor cursor = db.query(getTableName(), new String[]{"key"}, "key=? and (icon not null or trim(icon)!='')", new String[] {key+""}, null, null, null)) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Returns the number of rows changed, which is 0 when no row has the key.
     */
    public int updateIcon(String key,String icon){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("icon",icon);
        return db.update(getTableName(),contentValues,"key=?",new String[]{key});
    }
    /**
     * Works like updateIcon but for display_text, returning the changed-row count.
     */
    public int updateDisplayText(String key,String display_text){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("display_text",display_text);
        return db.update(getTableName(),contentValues,"key=?",new String[]{key});
    }
    /**
     * Unlike the other list reads, this one selects the icon column too and applies no uid filter.
     */
    public List<DisplayCode> findAll(){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        List<String> listSelections = getColumns().stream().map(c -> c.name).collect(Collectors.toList());
        return readAll(DisplayCode.class, db.query(getTableName(), listSelections.toArray(new String[0]), null, null, null, null, "weight ASC"));
    }
    /**
     * Each pair holds a key and its new weight; for example, ("a",0) and ("b",1) put a before b in
     * weight-ordered reads.
     */
    public void updateWeights(List<Pair<String,Integer>> weights){
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();
        try{
            for(int i=0;i<weights.size();i++){
                ContentValues values=new ContentValues();
                values.put("weight",weights.get(i).second);
                db.update(getTableName(),values,"key=?",new String[]{weights.get(i).first});
            }
            db.setTransactionSuccessful();
        }catch(Exception e){
            // Any failed update skips setTransactionSuccessful, so endTransaction rolls back the
            // whole batch and the exception is swallowed.
            return;
        }finally{
            db.endTransaction();
        }
    }
    /**
     * Returns the icon of the first row with this key, since the loop returns on its first pass;
     * no row or a failed query gives null.
     */
    public String getIcon(String key){
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        try (Cursor cursor = db.query(getTableName(), new String[]{"icon"}, "key=?", new String[]{key}, null, null, null)) {
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("icon");
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
