/*
 * Stores and looks up ChatSuggestConfig rows through the helper from
 * AppDatabaseHelper.getMainInstance. The constructor takes the table name and columns from
 * BaseModel once. Lookups filter on group_name combined with the item name, item group, package or
 * state, and the inherited readAll turns each cursor into model objects. Single-row finders return
 * the first match, and list finders return null instead of an empty list, so callers must check
 * for null. insert and updateById report -1 when anything throws.
 */
package app.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppDatabaseHelper;

import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BaseModel.ColumnInfo;
import com.velsatro.db.model.BaseModel.SqlStatement;
import com.velsatro.db.model.ChatSuggestConfig;

import java.util.List;
import java.util.stream.Collectors;

public class ChatConfigDao extends BaseDao<ChatSuggestConfig> {
    public Context context;
    public final String tableName;
    public List<ColumnInfo> columnInfos;
    public List<String> columnNames;

    public ChatConfigDao(Context context) {
        this.context = context;
        this.tableName = BaseModel.getTableName(ChatSuggestConfig.class);
        this.columnInfos = BaseModel.getColumns(ChatSuggestConfig.class);
        this.columnNames = columnInfos.stream().map(ChatConfigDao::getColumnName).collect(Collectors.toList());
    }

    public static String getColumnName(ColumnInfo columnInfo) {
        return columnInfo.name;
    }

    @Override
    public AppDatabaseHelper getDatabaseHelper() {
        return AppDatabaseHelper.getMainInstance(context);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public List<ColumnInfo> getColumns() {
        return columnInfos;
    }

    public long insert(ChatSuggestConfig config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // Returns the new row id, or -1 both when SQLiteDatabase.insert fails and when an
            // exception is caught below.
            return db.insert(getTableName(), null, sqlStatement.contentValues);
        } catch (Exception e) {
        }
        return -1;
    }

    public List<ChatSuggestConfig> findByGroupName(String groupName) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // groupName is bound as a parameter. Because String.valueOf turns a null groupName into
        // the text "null", a null call matches rows whose group_name is that literal text instead
        // of throwing.
        List<ChatSuggestConfig> chatSuggestConfigList = readAll(ChatSuggestConfig.class,
                db.rawQuery("select * from " + tableName + " WHERE group_name = ?",
                        new String[]{String.valueOf(groupName)})
        );
        if (chatSuggestConfigList.size() > 0) {
            return chatSuggestConfigList;
        }
        return null;
    }

    public ChatSuggestConfig findByGroupAndItemName(String groupName, String itemName) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Unlike the rawQuery finders, these arguments are passed as they are. Android's query
        // binding throws IllegalArgumentException for a null value, and nothing here catches it.
        List<ChatSuggestConfig> chatSuggestConfigList = readAll(ChatSuggestConfig.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "group_name=? and config_item_name=?",
                        new String[]{groupName, itemName},
                        null, null, null)
        );
        if (chatSuggestConfigList.size() > 0) {
            // When several rows share the same group and item name, only the first row the cursor
            // yields is returned. With no ORDER BY, that order is whatever SQLite produces.
            return chatSuggestConfigList.get(0);
        }
        return null;
    }

    public ChatSuggestConfig findByGroupItemGroupAndName(String groupName, String itemGroupName, String itemName) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Also filters on config_item_group_name, so two items with the same name in different
        // item groups are told apart.
        List<ChatSuggestConfig> chatSuggestConfigList = readAll(ChatSuggestConfig.class,
                db.query(tableName,
                        columnNames.toArray(new String[0]),
                        "group_name=? and config_item_group_name=? and config_item_name=?",
                        new String[]{groupName, itemGroupName, itemName},
                        null, null, null)
        );
        if (chatSuggestConfigList.size() > 0) {
            return chatSuggestConfigList.get(0);
        }
        return null;
    }

    public ChatSuggestConfig findByGroupAndPackage(String groupName, String packageName) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // Matches on group and app_package_name. Both values go through String.valueOf, so a null
        // becomes the text "null".
        List<ChatSuggestConfig> chatSuggestConfigList = readAll(ChatSuggestConfig.class,
                db.rawQuery("select * from " + tableName + " WHERE group_name = ? AND app_package_name = ?",
                        new String[]{String.valueOf(groupName), String.valueOf(packageName)})
        );
        if (chatSuggestConfigList.size() > 0) {
            return chatSuggestConfigList.get(0);
        }
        return null;
    }

    public List<ChatSuggestConfig> findByGroupAndState(String groupName, int state) {
        AppDatabaseHelper databaseHelper = getDatabaseHelper();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String tableName = getTableName();
        // state is spliced into the SQL text as a quoted literal, so state 1 gives
        // config_item_state = '1'. groupName stays a bound argument.
        List<ChatSuggestConfig> chatSuggestConfigList = readAll(ChatSuggestConfig.class,
                db.rawQuery("select * from " + tableName + " WHERE group_name = ? AND config_item_state = '" + state + "'",
                        new String[]{String.valueOf(groupName)})
        );
        if (chatSuggestConfigList.size() > 0) {
            return chatSuggestConfigList;
        }
        return null;
    }

    public long updateById(int id, ChatSuggestConfig config) {
        try {
            AppDatabaseHelper databaseHelper = getDatabaseHelper();
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            SqlStatement sqlStatement = config.createInsertSql();
            // Overwrites the row with this id using the createInsertSql values. Returns the number
            // of rows updated: 0 if no id matched, or -1 if anything threw.
            return db.update(getTableName(),
                    sqlStatement.contentValues,
                    "id='" + id + "'",
                    null);
        } catch (Exception e) {
        }
        return -1;
    }

}
