/*
 * Keeps one integer value per app package and scene id in the main-database table named by the
 * BlockTapAppSelected model. Scene id 0 marks a package's own row. upsertApp,
 * updateValueByPackage, deleteByPackage and findAllByPackage only touch scene-0 rows.
 * updateValueByScene changes every row of one scene, and getValueByPackage reads a package's rows
 * across all scenes. upsertApp calls findAllByPackage first and uses its result to choose between
 * insert and update.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BlockTapAppSelected;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class BlockTapAppSelectedDao extends BaseDao<BlockTapAppSelected> {
    public Context context;
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    /**
     * Keeps the application context rather than the caller's, and works out the table name and
     * column list from the model class once, so the getters below always return these same values.
     */
    public BlockTapAppSelectedDao(Context context){
        this.context=context.getApplicationContext();
        this.tableName= BaseModel.getTableName(BlockTapAppSelected.class);
        this.columns= BaseModel.getColumns(BlockTapAppSelected.class);
        this.columnNames=this.columns.stream().map(c->c.name).collect(Collectors.toList());
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() {
        return this.columns;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        // Every read and write in this class goes through the main-database helper.
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Always writes scene_id 0. If a scene-0 row for the package exists, its name and value are
     * overwritten; otherwise a row is inserted. Rows of other scenes are ignored, so a package
     * that only has a scene-3 row gets a second row, for scene 0.
     */
    public void upsertApp(String package_name,String app_name,int value){
        List<BlockTapAppSelected> selected=this.findAllByPackage(package_name);
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("app_name",app_name);
        contentValues.put("package_name",package_name);
        contentValues.put("scene_id",0);
        contentValues.put("value",value);
        // Both a null and an empty result lead to an insert.
        if(selected==null||selected.size()==0){
            db.insert(this.tableName,null,contentValues);
        }else{
            // Updates every scene-0 row of the package, not just the first one found.
            db.update(this.tableName,contentValues,"package_name=? and scene_id='0'",new String[]{package_name});
        }
    }

    public void updateValueByPackage(String package_name,int value){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("value",value);
        db.update(this.tableName,contentValues,"package_name=? and scene_id='0'",new String[]{package_name});
    }

    /**
     * Changes the value of all rows with this scene id, whatever their package; the id is bound as
     * text, e.g. 5 as "5".
     */
    public void updateValueByScene(int scene_id,int value){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        ContentValues contentValues=new ContentValues();
        contentValues.put("value",value);
        db.update(this.tableName,contentValues,"scene_id=?",new String[]{scene_id+""});
    }

    /**
     * Matches on app name across all scenes and reads at most one row, returning null when nothing
     * matches.
     */
    public BlockTapAppSelected findByAppName(String appName){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        String sql="select * from " + getTableName() + " WHERE app_name=? ";
        List<BlockTapAppSelected> res = this.readLimited(BlockTapAppSelected.class, db.rawQuery(sql, new String[] {appName + ""}),1);
        if(res.size()>0) return res.get(0);
        return null;
    }

    public List<BlockTapAppSelected> findAllDefault(){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        Cursor cursor=db.query(getTableName(),null,"scene_id='0'",null,null,null,null);
        return this.readAll(BlockTapAppSelected.class,cursor);
    }

    /**
     * Returns 0 when the package has no row in any scene. With rows (scene 2, value 5) and (scene
     * 0, value 7), sorting by scene id puts the scene-0 row first, so 7 is returned.
     */
    public int getValueByPackage(String package_name){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        Cursor cursor=db.query(getTableName(),null,"package_name=?",new String[]{package_name},null,null,null);
        List<BlockTapAppSelected> selected=this.readAll(BlockTapAppSelected.class,cursor);
        if(selected==null||selected.size()==0){
            return 0;
        }
        if(selected.size()==1) return selected.get(0).value;
        // several rows for the package: the one with the lowest scene id wins
        selected=selected.stream().sorted(Comparator.comparingInt(item -> item.scene_id)).collect(Collectors.toList());
        return selected.get(0).value;
    }

    public List<BlockTapAppSelected> findAllByPackage(String package_name){
        SQLiteDatabase db=getDatabaseHelper().getReadableDatabase();
        // The scene-0 filter keeps scene rows out of the upsertApp check.
        Cursor cursor=db.query(getTableName(),null,"scene_id='0' and package_name=?",new String[]{package_name},null,null,null);
        return this.readAll(BlockTapAppSelected.class,cursor);
    }

    public void deleteByPackage(String package_name){
        SQLiteDatabase db=getDatabaseHelper().getWritableDatabase();
        // Only the package's scene-0 rows are deleted; its scene rows stay.
        db.delete(getTableName(),"package_name=? and scene_id='0'",new String[]{package_name});
    }
}
