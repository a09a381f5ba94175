/*
 * Caches launcher app icons as Base64 strings in the base database, keyed by package name, through
 * the KeyValueStore methods exists, save and load. refreshIcons walks the launcher activities,
 * turns each icon into a PNG Base64 string and passes it to save, so load later returns that
 * string for the package. Rows are read into AppIcon models, and load returns only their base64
 * field.
 */
package app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import app.util.BitmapUtils;

import com.velsatro.db.model.AppIcon;
import com.velsatro.db.model.BaseModel;

import java.util.List;
import java.util.stream.Collectors;

public class AppIconDao extends BaseDao<AppIcon> implements KeyValueStore {

    public Context context;
    public final String tableName;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public AppIconDao(Context context) {
        // The context is kept as passed; refreshIcons uses it to reach the PackageManager.
        this.context = context;
        tableName = BaseModel.getTableName(AppIcon.class);
        columns = BaseModel.getColumns(AppIcon.class);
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
        // Icons live in the base database instance, not the main or user instances used by the
        // other DAOs here.
        return AppDatabaseHelper.getBaseInstance(context);
    }

    @Override
    public boolean exists(String key) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String sql = "select count(*) from " + getTableName()
                + " WHERE package_name=? ";
        // The key is a bound argument, so package names need no quoting or escaping.
        Cursor cursor = db.rawQuery(sql, new String[]{key});
        boolean has = false;
        int count = 0;
        // count(*) without grouping gives one row; count stays 0 only if that row can't be read,
        // and any value above zero means the package is stored.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }
        if (count > 0) {
            has = true;
        }
        return has;
    }

    @Override
    public long save(String key, String value) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("package_name", key);
        values.put("base64", value);
        // replace inserts the row, or first deletes a row that conflicts on a unique constraint
        // and then inserts this one; it returns the new row id or -1.
        return db.replace(getTableName(), null, values);
    }

    @Override
    public String load(String key) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();

        //查询
        String sql = "select * from " + getTableName() + " WHERE package_name=? ";
        Cursor cursor = db.rawQuery(sql, new String[]{key});
        List<AppIcon> icons = null;
        // Only the first matching row is read; its base64 column is the stored value, and null
        // means the package has no entry.
        icons = readLimited(AppIcon.class, cursor,1);
        if(icons.size()>0){
            return icons.get(0).base64;
        }else {
            //没有返回null
            return null;
        }
    }

    /**
     * Stores the current icon of every app that the launcher shows, replacing the stored one; an
     * icon that can't be read is skipped.
     */
    public void refreshIcons() {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // queryIntentActivities lists one entry per launcher activity, so a package with two
        // launcher activities is saved twice, and the later icon is kept if package_name
        // conflicts.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            try {
                String packageName = info.activityInfo.packageName;
                // The drawable is drawn to a bitmap, PNG-encoded and then Base64-encoded, and that
                // string is the value load returns.
                save(packageName, BitmapUtils.encodePngBase64(BitmapUtils.drawableToBitmap(info.loadIcon(pm))));
            } catch (Exception ignored) {
            }
        }
    }
}
