/*
 * Keeps the scene table and its per-scene app rows in step with a list of app groups, and
 * remembers a selected value for each scene outside the database. replaceScenes clears both tables
 * inside one transaction. insertScene then writes each qualifying group and hands each of its apps
 * to insertSelectedApp, which stamps the app row with the scene's selected value. That value comes
 * from loadSelectedValue, or from the group's default, which is then saved, so a value stored
 * through saveSelectedValue survives later rebuilds. findScene reads one scene back by id.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import app.util.LocalConfigManager;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BlockTapAppSelected;
import com.velsatro.db.model.BlockTapScene;
import com.velsatro.model.AppGroup;
import com.velsatro.model.AppInfo;

import java.util.List;
import java.util.stream.Collectors;

public class BlockTapSceneDao extends BaseDao<BlockTapScene> {
    public final String tableName;
    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;
    public Context context;
    public BlockTapAppSelectedDao sceneAppDao;

    public BlockTapSceneDao(Context context) {
        // Only the application context is kept, and the app-row DAO is built from that same
        // context.
        this.context = context.getApplicationContext();
        this.tableName = BaseModel.getTableName(BlockTapScene.class);
        this.columns = BaseModel.getColumns(BlockTapScene.class);
        this.columnNames = columns.stream().map(c -> c.name).collect(Collectors.toList());
        this.sceneAppDao = new BlockTapAppSelectedDao(this.context);
    }

    public void saveSelectedValue(int sceneId, int value) {
        LocalConfigManager.putInt("scene_selected_value_" + sceneId, value);
    }

    public int loadSelectedValue(int sceneId) {
        // -1 means no value is stored for this scene, and insertScene treats any negative result
        // as unset.
        return LocalConfigManager.getInt("scene_selected_value_" + sceneId, -1);
    }

    public BlockTapScene findScene(int sceneId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = "select * from " + getTableName() + " WHERE id=? order by id desc";
        // Only an exact id match is selected, so the descending order has nothing to sort.
        // readLimited is asked for one row, and with no match the list is empty and null is
        // returned.
        Cursor cursor = db.rawQuery(sql, new String[]{"" + sceneId});
        List<BlockTapScene> results = readLimited(BlockTapScene.class, cursor, 1);
        if (results.size() > 0)
            return results.get(0);
        return null;
    }

    public void replaceScenes(List<AppGroup> groups) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        try {
            db.beginTransaction();
            // Every scene row is deleted, but app rows are deleted only when their scene_id
            // compares greater than '0', so app rows without a positive scene id stay. If any
            // insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
            // both deletes.
            db.delete(getTableName(), null, null);
            db.delete(sceneAppDao.getTableName(), "scene_id>'0'", null);
            groups.forEach(group -> insertScene(db, group));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertScene(SQLiteDatabase db, AppGroup group) {
        // only scenes with status 2 are stored
        if (group.getStatus() != 2) {
            return;
        }
        BlockTapScene scene = new BlockTapScene();
        scene.id = group.getId();
        scene.scene = group.getName();
        scene.priority = group.getPriority();
        scene.status = group.getStatus();
        scene.info = group.getInfo();
        BaseModel.SqlStatement stmt = scene.createInsertSql();
        db.execSQL(stmt.sql, stmt.params);

        // store the scene's apps
        if (group.getAppList() == null) {
            return;
        }
        // set default value
        int value = loadSelectedValue(group.getId());
        // On a scene's first rebuild, the group's default is used and persisted, so the next
        // replaceScenes reads it back instead of resetting a value later changed through
        // saveSelectedValue. Groups with a null app list return earlier, so no default is saved
        // for them.
        if (value < 0) {
            value = group.getDefaults();
            saveSelectedValue(group.getId(), group.getDefaults());
        }
        // The lambda needs an effectively final copy of the chosen value.
        int finalValue = value;
        group.getAppList().forEach(appInfo -> insertSelectedApp(finalValue, group, db, appInfo));
    }

    /**
     * Field mapping: package_name takes getAppInfo() and app_name takes getAppName().
     */
    public static void insertSelectedApp(int value, AppGroup group, SQLiteDatabase db, AppInfo appInfo) {
        BlockTapAppSelected sceneApp = new BlockTapAppSelected();
        sceneApp.value = value;
        sceneApp.package_name = appInfo.getAppInfo();
        sceneApp.scene_id = group.getId();
        sceneApp.app_name = appInfo.getAppName();
        BaseModel.SqlStatement stmt = sceneApp.createInsertSql();
        db.execSQL(stmt.sql, stmt.params);
    }

    @Override
    public List<BaseModel.ColumnInfo> getColumns() { return columns; }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }
}
