package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velsatro.db.model.AlarmHistory;
import com.velsatro.db.model.AlarmTrigger;
import com.velsatro.db.model.AppIcon;
import com.velsatro.db.model.AppNickName;
import com.velsatro.db.model.AppUsage;
import com.velsatro.db.model.BaseModel;
import com.velsatro.db.model.BlockTapAppSelected;
import com.velsatro.db.model.BlockTapScene;
import com.velsatro.db.model.ChatDraftInfo;
import com.velsatro.db.model.ChatGatherMessageInfo;
import com.velsatro.db.model.ChatHistoryInfo;
import com.velsatro.db.model.ChatSuggestConfig;
import com.velsatro.db.model.ChatSuggestHistory;
import com.velsatro.db.model.ChatTopicInfo;
import com.velsatro.db.model.ClipboardRule;
import com.velsatro.db.model.ClipboardRuleConfig;
import com.velsatro.db.model.Contact;
import com.velsatro.db.model.ContactMessage;
import com.velsatro.db.model.CustomShortcut;
import com.velsatro.db.model.Directive;
import com.velsatro.db.model.DirectiveHistory;
import com.velsatro.db.model.DisplayCode;
import com.velsatro.db.model.Distribute;
import com.velsatro.db.model.DistributeConfig;
import com.velsatro.db.model.DistributeShortcut;
import com.velsatro.db.model.ExclusionApp;
import com.velsatro.db.model.FavoriteShortcut;
import com.velsatro.db.model.GlobalVariateStore;
import com.velsatro.db.model.GlobalVariateUse;
import com.velsatro.db.model.HomeRule;
import com.velsatro.db.model.InstalledApp;
import com.velsatro.db.model.LocalAppIcon;
import com.velsatro.db.model.LocalConfig;
import com.velsatro.db.model.MarketProcess;
import com.velsatro.db.model.MatchAction;
import com.velsatro.db.model.MenuShortcut;
import com.velsatro.db.model.MenuShortcutAlias;
import com.velsatro.db.model.MyselfPic;
import com.velsatro.db.model.PublishShortcut;
import com.velsatro.db.model.RequestContact;
import com.velsatro.db.model.Robot;
import com.velsatro.db.model.RobotCategory;
import com.velsatro.db.model.RobotUseData;
import com.velsatro.db.model.ScanPreference;
import com.velsatro.db.model.ScanPreferenceSelect;
import com.velsatro.db.model.ServiceVariateStore;
import com.velsatro.db.model.ShortcutHome;
import com.velsatro.db.model.SpecialRule;
import com.velsatro.db.model.UserData;
import com.velsatro.db.model.UserDirective;
import com.velsatro.db.model.UserRobot;
import com.velsatro.db.model.UserRobotUseData;
import com.velsatro.model.ActionKey;

import app.util.LocalConfigManager;
import util.ListUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * SQLiteOpenHelper subclass serving three database files (base, main and per-user). All three
 * share one schema version and one table layout built from the BaseModel classes, and only the
 * base file gets a few extra tables.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Cached helper per file; each is assigned only inside its getter below while holding lock.
     */
    public static AppDatabaseHelper userDatabase = null;
    public static AppDatabaseHelper mainDatabase = null;
    public static AppDatabaseHelper baseDatabase = null;
    public Context appContext;
    /**
     * Schema version given to every helper. onUpgrade keys its steps to thresholds up to this
     * value, and onCreate builds the same final layout for fresh files, so both have to change
     * together when this is raised.
     */
    private static final int VERSION = 97;
    /**
     * Single monitor guarding creation of all three cached helpers, so the base, main and user
     * getters serialize against one another.
     */
    public static final Object lock = new Object();

    public AppDatabaseHelper(final Context context, String name) {
        super(context, name, null, VERSION);
        // Later lookups in onCreate and the migrations use this stored application context rather
        // than the context the caller passed.
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the helper for the "velsatro_base" file, placed in device-protected storage so it
     * can be opened before the user first unlocks the device. The unsynchronized check returns a
     * cached helper at once; the check is repeated under lock so two first callers still create
     * only one helper. Constructing a helper does not open the file; that happens on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static AppDatabaseHelper getBaseInstance(Context context) {
        if (baseDatabase != null) {
            return baseDatabase;
        }
        synchronized (lock) {
            if (baseDatabase == null) {
                Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
                baseDatabase = new AppDatabaseHelper(deviceProtectedContext, "velsatro_base");
            }
            return baseDatabase;
        }
    }

    /**
     * Same pattern as the base instance, for the "velsatro" file, also in device-protected
     * storage.
     */
    public static AppDatabaseHelper getMainInstance(Context context) {
        if (mainDatabase != null) {
            return mainDatabase;
        }
        synchronized (lock) {
            if (mainDatabase == null) {
                Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
                mainDatabase = new AppDatabaseHelper(deviceProtectedContext, "velsatro");
            }
            return mainDatabase;
        }
    }

    /**
     * The per-user file name comes from the stored uid. An empty uid maps to "as_velsatro", and
     * uid "42" maps to "as_42". When the uid changes, the previous helper is closed and replaced.
     * Any caller still holding the old helper then has a closed handle.
     */
    public static AppDatabaseHelper  getUserInstance(Context context) {
        // Unlike the other two getters this one locks on every call, because the uid is re-read
        // each time and may differ from the last call.
        synchronized (lock) {
            String uid = LocalConfigManager.getString("uid", "");
            String dbName = TextUtils.isEmpty(uid) ? "as_velsatro" : "as_" + uid;
            // The name returned by getDatabaseName is compared with the freshly built one, so a
            // cached helper is reused only while the uid stays the same.
            if (userDatabase == null || !userDatabase.getDatabaseName().equals(dbName)) {
                if (userDatabase != null) {
                    try {
                        // Errors from closing the old helper are swallowed so the switch to the
                        // new file still happens.
                        userDatabase.close();
                    } catch (Exception ignored) {
                    }
                }
                // Uses the caller's context directly rather than a device-protected one, so
                // per-user files go to the app's default credential-protected storage.
                userDatabase = new AppDatabaseHelper(context, dbName);
            }
            return userDatabase;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        createTable(ShortcutHome.class, sQLiteDatabase);
        createTable(HomeRule.class, sQLiteDatabase);
        createTable(SpecialRule.class, sQLiteDatabase);

        createTable(AppNickName.class, sQLiteDatabase);
        createTable(Contact.class, sQLiteDatabase);
        createTable(RequestContact.class, sQLiteDatabase);
        createTable(ContactMessage.class, sQLiteDatabase);
        createTable(MenuShortcut.class, sQLiteDatabase);
        createTable(DisplayCode.class, sQLiteDatabase);
        createTable(UserData.class, sQLiteDatabase);
        createTable(ScanPreference.class, sQLiteDatabase);
        createTable(ExclusionApp.class, sQLiteDatabase);
        createTable(MenuShortcutAlias.class, sQLiteDatabase);

        createTable(Distribute.class, sQLiteDatabase);
        createTable(DistributeShortcut.class, sQLiteDatabase);
        createTable(BlockTapScene.class, sQLiteDatabase);
        createTable(BlockTapAppSelected.class, sQLiteDatabase);
        createTable(LocalAppIcon.class, sQLiteDatabase);

        createTable(MatchAction.class, sQLiteDatabase);
        createTable(ClipboardRule.class, sQLiteDatabase);
        createTable(ClipboardRuleConfig.class, sQLiteDatabase);
        createTable(ScanPreferenceSelect.class, sQLiteDatabase);
        createTable(DistributeConfig.class, sQLiteDatabase);

        createTable(CustomShortcut.class, sQLiteDatabase);
        createTable(MyselfPic.class, sQLiteDatabase);

        createTable(ServiceVariateStore.class, sQLiteDatabase);
        createTable(GlobalVariateStore.class, sQLiteDatabase);
        createTable(AlarmTrigger.class, sQLiteDatabase);
        createTable(PublishShortcut.class, sQLiteDatabase);
        createTable(FavoriteShortcut.class, sQLiteDatabase);
        // The temp table takes CustomShortcut's current columns, so it matches custom_shortcut as
        // built just above.
        createCustomShortcutTemp(sQLiteDatabase);
        createTable(MarketProcess.class, sQLiteDatabase);
        createTable(Directive.class, sQLiteDatabase);
        createTable(UserDirective.class, sQLiteDatabase);
        createTable(DirectiveHistory.class, sQLiteDatabase);
        createTable(InstalledApp.class, sQLiteDatabase);

        createTable(FavoriteShortcut.class, sQLiteDatabase);
        createTable(Robot.class, sQLiteDatabase);
        // Identity test against the cached base helper limits the app icon, usage and local config
        // tables, and the transfer from the main file, to the base file. This works for the base
        // helper because it is cached before its file is first opened. When the main or user file
        // is created first, this call also creates, but does not open, the base helper.
        if (this == AppDatabaseHelper.getBaseInstance(appContext)) {
            createTable(AppIcon.class, sQLiteDatabase);
            createTable(AppUsage.class, sQLiteDatabase);
            createTable(LocalConfig.class, sQLiteDatabase);
            // Runs after LocalConfig exists in this file, because the transfer writes into it.
            transferLocalConfig(sQLiteDatabase);
        }

        createTable(ChatHistoryInfo.class, sQLiteDatabase);
        createTable(ChatDraftInfo.class, sQLiteDatabase);
        createTable(RobotCategory.class, sQLiteDatabase);
        createTable(RobotUseData.class, sQLiteDatabase);
        createTable(UserRobot.class, sQLiteDatabase);
        createTable(UserRobotUseData.class, sQLiteDatabase);
        createTable(AlarmHistory.class, sQLiteDatabase);
        createTable(GlobalVariateUse.class, sQLiteDatabase);
        createTable(ChatSuggestConfig.class, sQLiteDatabase);
        createTable(ChatSuggestHistory.class, sQLiteDatabase);
        createTable(ChatTopicInfo.class, sQLiteDatabase);
        createTable(ChatGatherMessageInfo.class, sQLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop and recreate: existing exclusion rows are discarded, not migrated.
        if (oldVersion < 64) {
            dropModelTable(ExclusionApp.class, db);
            createTable(ExclusionApp.class, db);
        }
        if (oldVersion < 68) {
            createTable(MenuShortcutAlias.class, db);
        }
        if (oldVersion < 69) {
            createTable(Distribute.class, db);
            createTable(DistributeShortcut.class, db);
        }

        if (oldVersion < 70) {
            createTable(BlockTapScene.class, db);
            createTable(BlockTapAppSelected.class, db);
            createTable(LocalAppIcon.class, db);
        }

        if (oldVersion < 72) {
            createTable(MatchAction.class, db);
            createTable(ClipboardRule.class, db);
            createTable(ClipboardRuleConfig.class, db);
        }

        // Each table is created before its migration fills it from the matching SharedPreferences
        // file; inserts into a table that does not yet exist would fail silently.
        if (oldVersion < 75) {
            createTable(ScanPreferenceSelect.class, db);
            migrateScanPreferences(db);

            // This creates and fills local_config in whichever file is being upgraded, not only
            // the base file.
            createTable(LocalConfig.class, db);
            migrateLocalConfig(db);

            createTable(DistributeConfig.class, db);
            migrateDistributeConfig(db);

            // Neither "info" nor "package_name" gets a default, so rows already stored read NULL
            // in them.
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "info";
            columnInfo.type = "TEXT";
            addModelColumn(BlockTapScene.class, db, columnInfo);

            columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "package_name";
            columnInfo.type = "TEXT";
            addModelColumn(Distribute.class, db, columnInfo);
        }

        // No block exists for 76, 77 or 79, so reaching those versions needs nothing beyond the
        // earlier steps.
        if (oldVersion < 78) {
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "priority";
            columnInfo.type = "INTEGER";
            addModelColumn(Distribute.class, db, columnInfo);
        }

        if (oldVersion < 80) {
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "skillname";
            columnInfo.type = "TEXT";
            addModelColumn(Distribute.class, db, columnInfo);
        }

        // When oldVersion is below 81, the table created here is dropped and rebuilt again by the
        // next block.
        if (oldVersion < 81) {
            createTable(CustomShortcut.class, db);
        }

        // recreateCustomShortcut discards every custom_shortcut row. Then display_code is rebuilt
        // with its rows converted to the new layout.
        if (oldVersion < 83) {
            recreateCustomShortcut(db);
            migrateDisplayCode(db);
        }


        // Same threshold as the block above, so both run together, this one second.
        if (oldVersion < 83) {
            createTable(MyselfPic.class, db);
        }

        if (oldVersion < 85) {
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "favor_market_id";
            columnInfo.type = "INTEGER";
            // The "0" default makes rows already in custom_shortcut read 0 rather than NULL.
            columnInfo.defaultValue = "0";
            addModelColumn(CustomShortcut.class, db, columnInfo);

            // The remaining CustomShortcut columns go through the shorthand wrapper, which issues
            // the same ALTER with DEFAULT '0'.
            addCustomShortcutColumn("process_id", "INTEGER", "0", db);
            addCustomShortcutColumn("parent_market_id", "INTEGER", "0", db);
            addCustomShortcutColumn("origin_market_id", "INTEGER", "0", db);
            addCustomShortcutColumn("file_version", "INTEGER", "0", db);
            addCustomShortcutColumn("msg_version", "INTEGER", "0", db);
            addCustomShortcutColumn("check_change", "INTEGER", "0", db);

            createTable(PublishShortcut.class, db);
            createTable(FavoriteShortcut.class, db);
            // Created after the new custom_shortcut columns were added, from the model's full
            // column list.
            createCustomShortcutTemp(db);

            createTable(AlarmTrigger.class, db);
        }

        if (oldVersion < 88) {
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "does";
            columnInfo.type = "INTEGER";
            columnInfo.defaultValue = "0";
            addModelColumn(AlarmTrigger.class, db, columnInfo);
        }

        // Three AlarmTrigger flag columns, each reading 0 for rows already stored.
        if (oldVersion < 89) {
            BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "has_join_await";
            columnInfo.type = "INTEGER";
            columnInfo.defaultValue = "0";
            addModelColumn(AlarmTrigger.class, db, columnInfo);

            columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "has_locked";
            columnInfo.type = "INTEGER";
            columnInfo.defaultValue = "0";
            addModelColumn(AlarmTrigger.class, db, columnInfo);

            columnInfo = new BaseModel.ColumnInfo();
            columnInfo.name = "lock_action_id";
            columnInfo.type = "INTEGER";
            columnInfo.defaultValue = "0";
            addModelColumn(AlarmTrigger.class, db, columnInfo);
        }

        if (oldVersion < 91) {
            createTable(MarketProcess.class, db);
            createTable(Directive.class, db);
            createTable(UserDirective.class, db);
            createTable(DirectiveHistory.class, db);
            createTable(InstalledApp.class, db);
            // AppUsage is created in every upgraded file here, whereas onCreate builds it only in
            // the base file.
            createTable(AppUsage.class, db);

            addModelColumn(Distribute.class, db, new BaseModel.ColumnInfo("category", "INTEGER", "0"));
            addModelColumn(PublishShortcut.class, db, new BaseModel.ColumnInfo("tag_type", "INTEGER", "0"));
            addModelColumn(FavoriteShortcut.class, db, new BaseModel.ColumnInfo("tag_type", "INTEGER", "0"));
            addModelColumn(AlarmTrigger.class, db, new BaseModel.ColumnInfo("action_type", "INTEGER", "0"));
        }

        if (oldVersion < 92) {
            createTable(ChatHistoryInfo.class, db);
            createTable(ChatDraftInfo.class, db);
            createTable(Robot.class, db);
        }
        if (oldVersion < 93) {
            createTable(RobotCategory.class, db);
            createTable(RobotUseData.class, db);

            addModelColumn(ChatHistoryInfo.class, db, new BaseModel.ColumnInfo("session_id", "TEXT", ""));
        }
        if (oldVersion < 94) {
            createTable(UserRobotUseData.class, db);
            createTable(UserRobot.class, db);

            addModelColumn(Robot.class, db, new BaseModel.ColumnInfo("tag", "TEXT", ""));
            addModelColumn(ChatHistoryInfo.class, db, new BaseModel.ColumnInfo("ai_type", "INTEGER", "1"));
            addModelColumn(ChatDraftInfo.class, db, new BaseModel.ColumnInfo("ai_type", "INTEGER", "1"));
            addModelColumn(RobotUseData.class, db, new BaseModel.ColumnInfo("sticky_time", "INTEGER", "0"));
        }
        // Dropped by table name through dropTable; if a table is already gone, the error is
        // ignored and the block goes on to create the new tables.
        if (oldVersion < 95) {
            dropTable("default_shortcut", db);
            dropTable("user_shortcut", db);
            dropTable("default_shortcut_extra", db);

            createTable(AlarmHistory.class, db);
            createTable(ChatSuggestConfig.class, db);
            createTable(ChatSuggestHistory.class, db);
        }
        if (oldVersion < 96) {
            createTable(GlobalVariateStore.class, db);
            createTable(ServiceVariateStore.class, db);
            createTable(GlobalVariateUse.class, db);

            addModelColumn(CustomShortcut.class, db, new BaseModel.ColumnInfo("variate_list", "TEXT", ""));
            addModelColumn(MarketProcess.class, db, new BaseModel.ColumnInfo("variate_list", "TEXT", ""));
            // custom_shortcut_temp has no model class, so its new column is added by table name to
            // keep it matching custom_shortcut.
            addColumn("custom_shortcut_temp", db, new BaseModel.ColumnInfo("variate_list", "TEXT", ""));

            createTable(ChatTopicInfo.class, db);
            createTable(ChatGatherMessageInfo.class, db);

            addModelColumn(ChatSuggestHistory.class, db, new BaseModel.ColumnInfo("chat_tab_type", "TEXT", ""));
            addModelColumn(ChatSuggestHistory.class, db, new BaseModel.ColumnInfo("chat_button_name", "TEXT", ""));
        }
        if (oldVersion < 97) {
            addModelColumn(ChatSuggestConfig.class, db, new BaseModel.ColumnInfo("config_item_group_index", "INTEGER", ""));
            addModelColumn(ChatSuggestConfig.class, db, new BaseModel.ColumnInfo("config_item_group_name", "TEXT", ""));
        }
    }

    /**
     * No IF EXISTS: dropping a missing table throws, and the catch discards that along with any
     * other failure. The name is concatenated into the SQL exactly as given.
     */
    public final void dropTable(String table, SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE " + table, new Object[0]);
        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the CREATE statement from the model's column list. For example, columns (id INTEGER,
     * primary, autoincrement) and (key TEXT) give "CREATE TABLE IF NOT EXISTS <table>(id INTEGER
     * PRIMARY KEY AUTOINCREMENT,key TEXT)". IF NOT EXISTS leaves an existing table and its rows
     * untouched. Column defaults are not written here; only addColumn writes them. Any failure is
     * swallowed, leaving the table absent without notice.
     */
    public void createTable(Class<? extends BaseModel> cls, SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS " + BaseModel.getTableName(cls) + "(";
            List<BaseModel.ColumnInfo> ls = BaseModel.getColumns(cls);
            for (int i = 0; i < ls.size(); i++) {
                BaseModel.ColumnInfo info = ls.get(i);
                sql += info.name + " " + info.type;
                if (info.isPrimary) {
                    sql += " PRIMARY KEY";
                }
                if (info.isAutoincrement) {
                    sql += " AUTOINCREMENT";
                }
                // The comma goes between entries only, never after the last one.
                if (i != ls.size() - 1) {
                    sql = sql + ",";
                }
            }
            sql += ")";
            db.execSQL(sql);
        } catch (Exception ignored) {

        }
    }

    /**
     * Same as dropTable but takes the name from the model class; no IF EXISTS, and errors are
     * swallowed.
     */
    public final void dropModelTable(Class<? extends BaseModel> cls, SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE " + BaseModel.getTableName(cls), new Object[0]);
        } catch (Exception ignored) {

        }
    }

    /**
     * Shorthand for adding a column with a default to the CustomShortcut model table.
     */
    public void addCustomShortcutColumn(String name, String type, String defaultValue, SQLiteDatabase db) {
        BaseModel.ColumnInfo columnInfo = new BaseModel.ColumnInfo();
        columnInfo.name = name;
        columnInfo.type = type;
        columnInfo.defaultValue = defaultValue;
        addModelColumn(CustomShortcut.class, db, columnInfo);
    }

    /**
     * Produces, for example, "ALTER TABLE <table> ADD COLUMN category INTEGER DEFAULT '0'";
     * SQLite's INTEGER affinity stores the quoted numeric default '0' as the integer 0. A null
     * default omits the clause, so existing rows get NULL. SQLite rejects adding a column that
     * already exists, and that error is swallowed like any other.
     */
    public final void addColumn(String tableName, SQLiteDatabase db, BaseModel.ColumnInfo col) {
        try {
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN ";
            sql += col.name + " " + col.type;
            if (col.defaultValue != null) {
                sql += " DEFAULT '" + col.defaultValue + "'";
            }
            db.execSQL(sql);
        } catch (Exception ignored) {

        }
    }

    /**
     * Resolves the table name from the model class and delegates. The outer catch also covers a
     * failure while resolving the name.
     */
    public final void addModelColumn(Class<? extends BaseModel> cls, SQLiteDatabase db, BaseModel.ColumnInfo col) {
        try {
            String tableName = BaseModel.getTableName(cls);
            addColumn(tableName, db, col);
        } catch (Exception ignored) {

        }
    }

    /**
     * Writes one key/value row with both parts stored as text. Integer 5 becomes "5", Boolean
     * false becomes "false", and a null value becomes the string "null". SQLiteDatabase.insert
     * reports a failed insert by returning -1 rather than throwing, and that result is not
     * checked.
     */
    public static void insertKeyValue(SQLiteDatabase db, String tableName, String key, Object value) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", Objects.toString(key));
            values.put("value", Objects.toString(value));
            db.insert(tableName, null, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * The value is turned into a boolean. Only a string equal to "true", ignoring case, gives
     * true; any other value, including null, stores false.
     */
    public static void insertKeyChecked(SQLiteDatabase db, String tableName, String key, Object value) {
        try {
            ContentValues values = new ContentValues();
            values.put("key", Objects.toString(key));
            values.put("checked", Boolean.valueOf(Objects.toString(value)));
            db.insert(tableName, null, values);
        } catch (Exception ignored) {
        }
    }

    /**
     * Maps one preference entry to a row: the preference key goes into function and its value into
     * package_name.
     */
    public static void insertFunctionPackage(SQLiteDatabase db, String tableName, String function, Object packageName) {
        try {
            ContentValues values = new ContentValues();
            values.put("function", Objects.toString(function));
            values.put("package_name", Objects.toString(packageName));
            db.insert(tableName, null, values);
        } catch (Exception ignored) {
        }
    }

    // Moves local config rows from the main database into this one, then deletes the moved rows there
    public void transferLocalConfig(SQLiteDatabase db) {
        try {
            List<String> keys = ListUtils.newEmptyList();
            // Opening the main file writable here, from inside the base file's onCreate, can
            // itself run the main file's onCreate or onUpgrade first.
            SQLiteDatabase database = AppDatabaseHelper.getMainInstance(appContext).getWritableDatabase();
            // Reads every column of every row. If local_config is missing in the main file, the
            // query throws and the outer catch ends the transfer with nothing moved.
            try (Cursor cursor = database.query("local_config",
                    null, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    try {
                        LocalConfig config = new LocalConfig();
                        config.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
                        config.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                        BaseModel.SqlStatement sqlStatement = config.createInsertSql();
                        db.execSQL(sqlStatement.sql, sqlStatement.params);
                        // A key is recorded only after its insert succeeded, so a row that failed
                        // to copy is never deleted from the main file.
                        keys.add(config.key);
                    } catch (Exception ignore) {
                    }
                }
            }
            // Deletes run after the cursor is closed, one key at a time. A failed delete leaves
            // that row in both files.
            for (String key : keys) {
                try {
                    database.delete("local_config", "key=?", new String[] {key});
                } catch (Exception ignore) {
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Copies every entry as a stringified key/value row. A null SharedPreferences copies nothing.
     */
    public final void copyPreferences(SharedPreferences sharedPreferences, SQLiteDatabase db, String toTable) {
        Map<String, ?> map = (sharedPreferences != null ? sharedPreferences.getAll() : null);
        if (map != null) {
            map.forEach((k, v) -> insertKeyValue(db, toTable, k, v));
        }
    }

    /**
     * Reads the "scan_selected" preferences and stores each entry as a function/package_name row
     * in the ScanPreferenceSelect table.
     */
    public final void migrateScanPreferences(SQLiteDatabase db) {
        try {
            String table = BaseModel.getTableName(ScanPreferenceSelect.class);
            Map<String, ?> map = appContext.getSharedPreferences("scan_selected", Context.MODE_PRIVATE).getAll();
            if (map != null) {
                map.forEach((k, v) -> insertFunctionPackage(db, table, k, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The manager is initialized first because its SharedPreferences are the first source copied
     * below.
     */
    public final void migrateLocalConfig(SQLiteDatabase db) {
        if (!LocalConfigManager.isInitialized()) {
            LocalConfigManager.init(appContext);
        }
        try {
            String table = BaseModel.getTableName(LocalConfig.class);
            // Sources are copied in this order: the manager's preferences, a
            // need_merge_display_code flag set to "true", then the block_tap_scene and
            // voice_config_service files, each entry as text.
            SharedPreferences common = LocalConfigManager.getSharedPreferences();
            copyPreferences(common, db, table);
            try {
                ContentValues values = new ContentValues();
                values.put("key", "need_merge_display_code");
                values.put("value", Boolean.toString(true));
                db.insert(table, null, values);
            } catch (Exception ignored) {
            }
            SharedPreferences topSheet = appContext.getSharedPreferences("block_tap_scene", Context.MODE_PRIVATE);
            copyPreferences(topSheet, db, table);
            SharedPreferences voice = appContext.getSharedPreferences("voice_config_service", Context.MODE_PRIVATE);
            copyPreferences(voice, db, table);
            // tap tap
            SharedPreferences tapTap = appContext.getSharedPreferences("tap_config_service", Context.MODE_PRIVATE);
            if (tapTap != null) {
                List<ContentValues> contentValuesList = ListUtils.newList();
                // Missing tap settings default to enabled, and a row is written only for a setting
                // that is disabled.
                boolean topTap = tapTap.getBoolean("preference_toptap", true);
                boolean backTap = tapTap.getBoolean("preference_backtap", true);
                // Both possible rows share one serialized ActionKey whose action type is -1.
                ActionKey actionKey = new ActionKey();
                actionKey.setActionType(-1);
                String value = ActionKey.serialize(actionKey);
                // A disabled back tap writes preference_tap_tap_open, and a disabled top tap
                // writes preference_top_tap_open. For example, backtap false with toptap true
                // inserts exactly one row.
                if (!backTap) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key", "preference_tap_tap_open");
                    contentValues.put("value", value);
                    contentValuesList.add(contentValues);
                }
                if (!topTap) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key", "preference_top_tap_open");
                    contentValues.put("value", value);
                    contentValuesList.add(contentValues);
                }
                // Each insert is tried on its own, so one failed row does not stop the other.
                for (ContentValues contentValues : contentValuesList) {
                    try {
                        db.insert(table, null, contentValues);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads "distribute_check" and stores each entry as a key/checked row through
     * insertKeyChecked.
     */
    public final void migrateDistributeConfig(SQLiteDatabase db) {
        try {
            String table = BaseModel.getTableName(DistributeConfig.class);
            Map<String, ?> map = appContext.getSharedPreferences("distribute_check", Context.MODE_PRIVATE).getAll();
            if (map != null) {
                map.forEach((k, v) -> insertKeyChecked(db, table, k, v));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Same statement builder as createTable, but with the fixed table name custom_shortcut_temp
     * and CustomShortcut's columns. Its layout therefore mirrors the model at call time, and any
     * column added to custom_shortcut afterwards has to be added to this table by name too.
     */
    public final void createCustomShortcutTemp(SQLiteDatabase db) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS " + "custom_shortcut_temp" + "(";
            List<BaseModel.ColumnInfo> ls = BaseModel.getColumns(CustomShortcut.class);
            for (int i = 0; i < ls.size(); i++) {
                BaseModel.ColumnInfo info = ls.get(i);
                sql += info.name + " " + info.type;
                if (info.isPrimary) {
                    sql += " PRIMARY KEY";
                }
                if (info.isAutoincrement) {
                    sql += " AUTOINCREMENT";
                }
                if (i != ls.size() - 1) {
                    sql = sql + ",";
                }
            }
            sql += ")";
            db.execSQL(sql);
        } catch (Exception ignored) {

        }
    }

    /**
     * Drops and rebuilds custom_shortcut from the model, discarding every existing row.
     */
    public final void recreateCustomShortcut(SQLiteDatabase db) {
        dropModelTable(CustomShortcut.class, db);
        createTable(CustomShortcut.class, db);
    }

    /**
     * Rebuilds display_code in one transaction: rename the old table, create the new layout, copy
     * each row, then drop the renamed copy. Any failure puts the old table back under its name
     * with its data, without failing an enclosing upgrade transaction.
     */
    public final void migrateDisplayCode(SQLiteDatabase db) {
        // When called from onUpgrade, this transaction nests inside the one SQLiteOpenHelper opens
        // around the upgrade, so its outcome feeds that outer transaction.
        db.beginTransaction();
        String table = "display_code";
        String tmp = table + "_tmp";
        boolean renamed = false;
        try {
            // If this rename fails, for example because display_code does not exist, renamed stays
            // false and the catch restores nothing.
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + tmp);
            renamed = true;

            // createTable swallows its own errors. If it fails, the first insert below throws and
            // sends control to the restore path.
            createTable(DisplayCode.class, db);

            ListUtils.newList();

            try (Cursor cursor = db.query(tmp, null, null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    DisplayCode shortcut = new DisplayCode();
                    // The old integer menu_shortcut_id becomes a text service id, for example 12
                    // becomes "12". With service_type fixed to 1, the row key is built from those
                    // two values.
                    shortcut.service_id =  "" + cursor.getInt(cursor.getColumnIndexOrThrow("menu_shortcut_id"));
                    shortcut.service_type = 1;
                    shortcut.setKey(DisplayCode.buildKey(shortcut.service_type, shortcut.service_id, null));
                    // getColumnIndexOrThrow throws if the old table lacks a column, which abandons
                    // the whole copy and restores the old table.
                    shortcut.category = cursor.getInt(cursor.getColumnIndexOrThrow("category"));
                    shortcut.package_name = cursor.getString(cursor.getColumnIndexOrThrow("package_name"));
                    shortcut.code_name = cursor.getString(cursor.getColumnIndexOrThrow("code_name"));
                    shortcut.display_text = cursor.getString(cursor.getColumnIndexOrThrow("display_text"));
                    shortcut.weight = cursor.getInt(cursor.getColumnIndexOrThrow("weight"));
                    shortcut.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                    BaseModel.SqlStatement sqlStatement = shortcut.createInsertSql();
                    // Each converted row goes into the new display_code table through the model's
                    // own insert statement.
                    db.execSQL(sqlStatement.sql, sqlStatement.params);
                }
            }
            db.execSQL("DROP TABLE " + tmp);

            // Only reached when every row copied and the temporary table was dropped. The catch
            // below puts the old table back and then marks the transaction successful.
            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            try {
                if (renamed) {
                    // Removes the partly filled new table before renaming the old one back, since
                    // the rename would fail while display_code still exists.
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                    db.execSQL("ALTER TABLE " + tmp + " RENAME TO " + table);
                }
                db.setTransactionSuccessful();
            } catch (Exception ignoredRestore) {
            }
        } finally {
            // Always ends the transaction. It commits on either path that reached
            // setTransactionSuccessful and rolls back otherwise.
            db.endTransaction();
        }
    }
}
