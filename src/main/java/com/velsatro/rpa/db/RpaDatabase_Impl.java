/*
 * Implements RpaDatabase for Room. createOpenHelper wires a RoomOpenHelper delegate that creates,
 * drops, opens and validates the popout and first_screen schemas, and createInvalidationTracker
 * registers the same two tables for change tracking. The DAO getters create one DAO per database
 * instance on first use. The CREATE TABLE statements, the column maps in onValidateSchema and the
 * identity hash written to room_master_table must describe the same schema, or opening an existing
 * file fails validation. clearAllTables empties both tables in one transaction and then compacts
 * the file.
 */
package com.velsatro.rpa.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import dao.FirstScreenDao;
import dao.FirstScreenDaoImpl;
import dao.PopoutDao;
import dao.PopoutDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RpaDatabase_Impl extends RpaDatabase {
  /**
   * Cached DAOs stay null until first requested; they are volatile for the double-checked getters
   * below.
   */
  public volatile PopoutDao _popoutDao;

  public volatile FirstScreenDao _firstScreenDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 matches the @Database version; the two trailing strings are the identity
    // hash and legacy hash that Room checks against room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // INTEGER columns are NOT NULL and TEXT columns may hold null, and id is the only primary
        // key column in both tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `popout` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `package_name` TEXT, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `ver` TEXT, `entrypath` TEXT, `exitpath` TEXT, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // first_screen repeats the popout columns and adds activity, depth, wait_time and info.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `first_screen` (`id` INTEGER NOT NULL, `app_id` INTEGER NOT NULL, `package_name` TEXT, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `ver` TEXT, `entrypath` TEXT, `exitpath` TEXT, `time` INTEGER NOT NULL, `activity` TEXT, `depth` INTEGER NOT NULL, `wait_time` INTEGER NOT NULL, `info` TEXT, PRIMARY KEY(`id`))");
        // room_master_table keeps the schema identity hash in a single row with id 42, which Room
        // compares on later opens to detect a changed schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3b134ddea29bf8303f3162f1f7d1c296')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After both tables are dropped, each registered callback gets onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `popout`");
        _db.execSQL("DROP TABLE IF EXISTS `first_screen`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        // Forwards first creation of the file to each registered callback.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the user callbacks run, so a
        // callback that queries sees a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes FTS sync triggers before any migration steps run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each Column lists name, SQL type, NOT NULL flag, primary key position (1 for id, 0
        // otherwise), default value and origin; this map must mirror the CREATE TABLE statement
        // above.
        final HashMap<String, TableInfo.Column> _columnsPopout = new HashMap<String, TableInfo.Column>(9);
        _columnsPopout.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("ver", new TableInfo.Column("ver", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("entrypath", new TableInfo.Column("entrypath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("exitpath", new TableInfo.Column("exitpath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPopout.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPopout = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPopout = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPopout = new TableInfo("popout", _columnsPopout, _foreignKeysPopout, _indicesPopout);
        // TableInfo.read loads the live table's layout; any difference from the expected layout
        // fails validation, and the message shows both layouts.
        final TableInfo _existingPopout = TableInfo.read(_db, "popout");
        if (! _infoPopout.equals(_existingPopout)) {
          return new RoomOpenHelper.ValidationResult(false, "popout(com.velsatro.rpa.db.model.Popout).\n"
                  + " Expected:\n" + _infoPopout + "\n"
                  + " Found:\n" + _existingPopout);
        }
        // Runs the same check for first_screen and its 13 columns.
        final HashMap<String, TableInfo.Column> _columnsFirstScreen = new HashMap<String, TableInfo.Column>(13);
        _columnsFirstScreen.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("app_id", new TableInfo.Column("app_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("package_name", new TableInfo.Column("package_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("ver", new TableInfo.Column("ver", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("entrypath", new TableInfo.Column("entrypath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("exitpath", new TableInfo.Column("exitpath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("activity", new TableInfo.Column("activity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("depth", new TableInfo.Column("depth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("wait_time", new TableInfo.Column("wait_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFirstScreen.put("info", new TableInfo.Column("info", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFirstScreen = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFirstScreen = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFirstScreen = new TableInfo("first_screen", _columnsFirstScreen, _foreignKeysFirstScreen, _indicesFirstScreen);
        final TableInfo _existingFirstScreen = TableInfo.read(_db, "first_screen");
        if (! _infoFirstScreen.equals(_existingFirstScreen)) {
          return new RoomOpenHelper.ValidationResult(false, "first_screen(com.velsatro.rpa.db.model.FirstScreen).\n"
                  + " Expected:\n" + _infoFirstScreen + "\n"
                  + " Found:\n" + _existingFirstScreen);
        }
        // Both tables matched, so the open may proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3b134ddea29bf8303f3162f1f7d1c296", "e710496ca1ade5989f05c7b9182cd0eb");
    // The helper takes the name and factory from the builder's configuration, so it opens the file
    // named in RpaDatabase.getInstance.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // With no FTS shadow tables and no views, only the two tables are tracked for invalidation.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "popout","first_screen");
  }

  @Override
  public void clearAllTables() {
    // Must run off the main thread; calling it there throws.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so the tables are emptied together or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `popout`");
      _db.execSQL("DELETE FROM `first_screen`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes changes into the main file.
      // VACUUM then reclaims space, and it is skipped while an outer transaction is open because
      // SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converters its implementation needs.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(PopoutDao.class, PopoutDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(FirstScreenDao.class, FirstScreenDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public PopoutDao getPopoutDao() {
    // Creates the DAO lazily with double-checked locking on this database. The volatile field lets
    // the unlocked first read see a fully built DAO, and each database instance gets one DAO.
    if (_popoutDao != null) {
      return _popoutDao;
    } else {
      synchronized(this) {
        if(_popoutDao == null) {
          _popoutDao = new PopoutDaoImpl(this);
        }
        return _popoutDao;
      }
    }
  }

  @Override
  public FirstScreenDao getFirstScreenDao() {
    // Uses the same lazy, locked creation for the first-screen DAO.
    if (_firstScreenDao != null) {
      return _firstScreenDao;
    } else {
      synchronized(this) {
        if(_firstScreenDao == null) {
          _firstScreenDao = new FirstScreenDaoImpl(this);
        }
        return _firstScreenDao;
      }
    }
  }
}
