/*
 * Looks up, saves and deletes PublishShortcut rows keyed by market_id through the helper from
 * AppDatabaseHelper.getUserInstance. The constructor caches the table name and columns from
 * BaseModel. findByMarketId reads through the inherited readAll, while save writes the model's
 * createContentValues with replace.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.PublishShortcut;

import java.util.List;
import java.util.stream.Collectors;

public class ShortcutSyncDao extends BaseDao<PublishShortcut> {
    public final String TAG = "PublishShortcutDao";

    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public ShortcutSyncDao(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived DAO does not pin
        // an Activity.
        this.context = context.getApplicationContext();
        this.tableName = BaseModel.getTableName(PublishShortcut.class);
        this.columnInfos = BaseModel.getColumns(PublishShortcut.class);
        this.columnNames = columnInfos.stream().map(ShortcutSyncDao::toColumnName).collect(Collectors.toList());
    }

    public static String toColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getUserInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    public PublishShortcut findByMarketId(long marketId) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Builds the projection fresh from getColumns using getColumnName and newStringArray,
        // which gives the same names as the cached columnNames field.
        String[] columnNames = getColumns().stream().map(ShortcutSyncDao::getColumnName).toArray(ShortcutSyncDao::newStringArray);
        // marketId is bound as text, so 42 becomes "42". try-with-resources closes the cursor on
        // every path, and any exception while querying or reading ends in the null return below.
        try (Cursor cursor = db.query(
                getTableName(),
                columnNames,
                "market_id=?",
                new String[]{marketId + ""},
                null,
                null,
                null
        )) {
            // A zero row count returns null without calling readAll; otherwise the first model
            // read from the cursor is returned.
            if (cursor.getCount() != 0) {
                List<PublishShortcut> publishShortcuts = readAll(PublishShortcut.class, cursor);
                return publishShortcuts.get(0);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String[] newStringArray(int size) {
        return new String[size];
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
    }

    public void save(PublishShortcut shortcut) {
        AppDatabaseHelper dbHelper = getDatabaseHelper();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.replace(
                getTableName(),
                null,
                shortcut.createContentValues()
        );
    }

    public void deleteByMarketId(long marketId) {
        // Removes every row with this market_id. Unlike the finder, this method does not catch
        // errors, so they reach the caller.
        getDatabaseHelper().getWritableDatabase().delete(getTableName(), "market_id=?", new String[]{marketId + ""});
    }

}
