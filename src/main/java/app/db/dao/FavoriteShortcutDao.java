/*
 * Keeps favorite shortcuts in the user database, keyed by market_id, and applies batches of remote
 * changes. syncFavorites applies added, updated and deleted lists inside one transaction. It also
 * removes the CustomShortcut rows linked to each deleted favorite. The lookup methods return null
 * or an empty list when a query fails, so callers never get an exception from them.
 */
package app.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.FavoriteShortcut;
import util.ListUtils;

import java.util.List;
import java.util.stream.Collectors;

public class FavoriteShortcutDao extends BaseDao<FavoriteShortcut> {
    public final String tableName;
    public Context context;

    public List<BaseModel.ColumnInfo> columns;
    public List<String> columnNames;

    public final String tag = "FavoriteShortcutDao";

    public FavoriteShortcutDao(Context context) {
        this.context = context.getApplicationContext();
        tableName = BaseModel.getTableName(FavoriteShortcut.class);
        this.columns = BaseModel.getColumns(FavoriteShortcut.class);
        columnNames = columns.stream().map(colInfo -> colInfo.name).collect(Collectors.toList());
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
     * A null list is skipped. Each item has its own try block, so one bad row is dropped while the
     * other rows in the batch are still written and committed.
     */
    public boolean syncFavorites(List<FavoriteShortcut> added,
                                  List<FavoriteShortcut> updated,
                                  List<FavoriteShortcut> deleted) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        db.beginTransaction();

        try {
            if (added != null) {
                for(FavoriteShortcut it: added) {
                    BaseModel.SqlStatement sqlStatement = it.createInsertSql();
                    try {
                        db.execSQL(sqlStatement.sql, sqlStatement.params);
                    } catch (Exception e) {
                        // a failed item is skipped, the rest of the batch goes on
                    }
                }
            }
            if (updated != null) {
                for (FavoriteShortcut it: updated) {
                    try {
                        // Updates are matched on market_id. A favorite whose market_id has no row
                        // changes nothing and raises no error.
                        db.update(getTableName(), it.createContentValues(),
                                "market_id=?", new String[]{it.market_id + ""});
                    } catch (Exception e) {
                        // a failed item is skipped, the rest of the batch goes on
                    }
                }
            }
            if (deleted != null) {
                // Rows in the custom shortcut table that point to this favorite through
                // favor_market_id are deleted first, then the favorite row itself.
                String customShortcutTableName = BaseModel.getTableName(CustomShortcut.class);
                for (FavoriteShortcut it: deleted) {
                    try {
                        db.delete(customShortcutTableName, "favor_market_id=?",
                                new String[]{it.market_id + ""});
                        db.delete(getTableName(), "market_id=?",
                                new String[]{it.market_id + ""});
                    } catch (Exception e) {
                        // a failed item is skipped, the rest of the batch goes on
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }


    /**
     * Returns the first row with this market_id. Both no match and any query or read error give
     * null.
     */
    public FavoriteShortcut findByMarketId(long marketId) {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] columns = getColumns().stream().map(colInfo -> colInfo.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), columns,
                "market_id=?", new String[]{marketId + ""}, null, null, null)){
            if(cursor.getCount() != 0) {
                List<FavoriteShortcut> favoriteShortcuts = readAll(FavoriteShortcut.class, cursor);
                return favoriteShortcuts.get(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Reads every favorite with the model's full column list. An error gives an empty list, not
     * null.
     */
    public List<FavoriteShortcut> findAll() {
        SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        String[] columns = getColumns().stream().map(colInfo -> colInfo.name).toArray(String[]::new);
        try (Cursor cursor = db.query(getTableName(), columns,
                null, null, null, null, null)){
            return readAll(FavoriteShortcut.class, cursor);
        } catch (Exception e) {
            return ListUtils.emptyList();
        }
    }


}
