/*
 * Builds the Room storage for four battery history tables: a RoomOpenHelper callback creates,
 * drops and validates their schema, the invalidation tracker watches them, and a getter hands out
 * one lazily built DAO per table. createOpenHelper wires that callback into the SQLite open helper
 * made by the configured factory. When the database opens, the callback stores the handle in
 * mDatabase and starts the tracker before any registered callbacks run. The SQL in
 * createAllTables, the column lists in onValidateSchema and the stored identity hash must all
 * describe the same tables, or opening fails validation. The DAO getters use this instance as
 * their lock and pass it to each DAO they build.
 */
package com.samsung.android.sdhms;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BatteryDatabase_Impl extends BatteryDatabase {
  /**
   * Each DAO field starts null and is set at most once by its getter; volatile lets the unlocked
   * first read in the getter see a fully built instance.
   */
  private volatile AppStatsDao _appStatsDao;

  private volatile DeviceStatsDao _deviceStatsDao;

  private volatile SysStatsDao _sysStatsDao;

  private volatile BatteryEventDao _batteryEventDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 18 is the schema version handed to the delegate; the two strings after the delegate are the
    // identity and legacy hashes that RoomOpenHelper compares with the row in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every column is part of the primary key, so two rows clash only when all sixteen values
        // are equal; an exact duplicate row violates the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `APP_HISTORY` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `power` REAL NOT NULL, `screen_power` REAL NOT NULL, `fg_time` INTEGER NOT NULL, `bg_time` INTEGER NOT NULL, `cpu_time` INTEGER NOT NULL, `wakelock_time` INTEGER NOT NULL, `mobile_packet` INTEGER NOT NULL, `wifi_packet` INTEGER NOT NULL, `wakeup_alarm` INTEGER NOT NULL, `gps_time` INTEGER NOT NULL, `audio_time` INTEGER NOT NULL, `mobile_active` INTEGER NOT NULL, `bluetooth_scan` INTEGER NOT NULL, PRIMARY KEY(`start_time`, `end_time`, `uid`, `power`, `screen_power`, `fg_time`, `bg_time`, `cpu_time`, `wakelock_time`, `mobile_packet`, `wifi_packet`, `wakeup_alarm`, `gps_time`, `audio_time`, `mobile_active`, `bluetooth_scan`))");
        // As in APP_HISTORY, the key here spans all eleven columns, and in SYSTEM_HISTORY below it
        // spans all five.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DEVICE_HISTORY` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `all_power` REAL NOT NULL, `screen_power` REAL NOT NULL, `screen_on_time` INTEGER NOT NULL, `screen_off_time` INTEGER NOT NULL, `screen_on_discharge` INTEGER NOT NULL, `screen_off_discharge` INTEGER NOT NULL, `screen_on_count` INTEGER NOT NULL, `high_brightness_time` INTEGER NOT NULL, `high_refresh_time` INTEGER NOT NULL, PRIMARY KEY(`start_time`, `end_time`, `all_power`, `screen_power`, `screen_on_time`, `screen_off_time`, `screen_on_discharge`, `screen_off_discharge`, `screen_on_count`, `high_brightness_time`, `high_refresh_time`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `SYSTEM_HISTORY` (`start_time` INTEGER NOT NULL, `end_time` INTEGER NOT NULL, `drain_type` INTEGER NOT NULL, `power` REAL NOT NULL, `used_time` INTEGER NOT NULL, PRIMARY KEY(`start_time`, `end_time`, `drain_type`, `power`, `used_time`))");
        // Only this table keys on a single id column, so two events with the same id collide
        // whatever their time, type or value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `BATTERY_EVENT_HISTORY` (`id` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `event_value` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored here equals the identity hash passed to RoomOpenHelper below, so a later
        // open finds a matching schema; INSERT OR REPLACE keeps a single row at that id however
        // often this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0fbef4737c40aca21b6ae83f939c01cf')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops only the four data tables and leaves room_master_table in place, then tells each
        // registered callback that a destructive migration happened; mCallbacks is null when no
        // callbacks were added, hence the check.
        db.execSQL("DROP TABLE IF EXISTS `APP_HISTORY`");
        db.execSQL("DROP TABLE IF EXISTS `DEVICE_HISTORY`");
        db.execSQL("DROP TABLE IF EXISTS `SYSTEM_HISTORY`");
        db.execSQL("DROP TABLE IF EXISTS `BATTERY_EVENT_HISTORY`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        // Runs after createAllTables on a fresh database and only forwards to registered
        // callbacks.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // mDatabase must be set before the tracker is initialised, and both must happen before the
        // callbacks run, so that callbacks already see an open database whose tables are tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before any migration step runs; onPostMigrate has
        // nothing to do afterward.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Tables are checked in the order APP_HISTORY, DEVICE_HISTORY, SYSTEM_HISTORY,
        // BATTERY_EVENT_HISTORY, and the method returns at the first mismatch with a message
        // holding the expected and the found TableInfo; the valid result at the end comes only
        // when all four match.
        final HashMap<String, TableInfo.Column> _columnsAPPHISTORY = new HashMap<String, TableInfo.Column>(16);
        // Column arguments are name, SQL type, not-null flag and position in the primary key;
        // positions 1 to 16 follow the column order of PRIMARY KEY in createAllTables, so
        // reordering that key means renumbering these.
        _columnsAPPHISTORY.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("uid", new TableInfo.Column("uid", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("power", new TableInfo.Column("power", "REAL", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("screen_power", new TableInfo.Column("screen_power", "REAL", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("fg_time", new TableInfo.Column("fg_time", "INTEGER", true, 6, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("bg_time", new TableInfo.Column("bg_time", "INTEGER", true, 7, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("cpu_time", new TableInfo.Column("cpu_time", "INTEGER", true, 8, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("wakelock_time", new TableInfo.Column("wakelock_time", "INTEGER", true, 9, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("mobile_packet", new TableInfo.Column("mobile_packet", "INTEGER", true, 10, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("wifi_packet", new TableInfo.Column("wifi_packet", "INTEGER", true, 11, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("wakeup_alarm", new TableInfo.Column("wakeup_alarm", "INTEGER", true, 12, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("gps_time", new TableInfo.Column("gps_time", "INTEGER", true, 13, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("audio_time", new TableInfo.Column("audio_time", "INTEGER", true, 14, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("mobile_active", new TableInfo.Column("mobile_active", "INTEGER", true, 15, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPHISTORY.put("bluetooth_scan", new TableInfo.Column("bluetooth_scan", "INTEGER", true, 16, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPPHISTORY = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPPHISTORY = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAPPHISTORY = new TableInfo("APP_HISTORY", _columnsAPPHISTORY, _foreignKeysAPPHISTORY, _indicesAPPHISTORY);
        // TableInfo.read describes the table as it exists in the open file, which is then compared
        // field by field with the expected description built above.
        final TableInfo _existingAPPHISTORY = TableInfo.read(db, "APP_HISTORY");
        if (!_infoAPPHISTORY.equals(_existingAPPHISTORY)) {
          // The text names the table and its entity class, followed by the expected and the found
          // layouts, so a failed open shows exactly which columns differ.
          return new RoomOpenHelper.ValidationResult(false, "APP_HISTORY(com.samsung.android.sdhms.AppStats).\n"
                  + " Expected:\n" + _infoAPPHISTORY + "\n"
                  + " Found:\n" + _existingAPPHISTORY);
        }
        final HashMap<String, TableInfo.Column> _columnsDEVICEHISTORY = new HashMap<String, TableInfo.Column>(11);
        _columnsDEVICEHISTORY.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("all_power", new TableInfo.Column("all_power", "REAL", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_power", new TableInfo.Column("screen_power", "REAL", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_on_time", new TableInfo.Column("screen_on_time", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_off_time", new TableInfo.Column("screen_off_time", "INTEGER", true, 6, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_on_discharge", new TableInfo.Column("screen_on_discharge", "INTEGER", true, 7, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_off_discharge", new TableInfo.Column("screen_off_discharge", "INTEGER", true, 8, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("screen_on_count", new TableInfo.Column("screen_on_count", "INTEGER", true, 9, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("high_brightness_time", new TableInfo.Column("high_brightness_time", "INTEGER", true, 10, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDEVICEHISTORY.put("high_refresh_time", new TableInfo.Column("high_refresh_time", "INTEGER", true, 11, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDEVICEHISTORY = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDEVICEHISTORY = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDEVICEHISTORY = new TableInfo("DEVICE_HISTORY", _columnsDEVICEHISTORY, _foreignKeysDEVICEHISTORY, _indicesDEVICEHISTORY);
        final TableInfo _existingDEVICEHISTORY = TableInfo.read(db, "DEVICE_HISTORY");
        if (!_infoDEVICEHISTORY.equals(_existingDEVICEHISTORY)) {
          return new RoomOpenHelper.ValidationResult(false, "DEVICE_HISTORY(com.samsung.android.sdhms.DeviceStats).\n"
                  + " Expected:\n" + _infoDEVICEHISTORY + "\n"
                  + " Found:\n" + _existingDEVICEHISTORY);
        }
        final HashMap<String, TableInfo.Column> _columnsSYSTEMHISTORY = new HashMap<String, TableInfo.Column>(5);
        _columnsSYSTEMHISTORY.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSYSTEMHISTORY.put("end_time", new TableInfo.Column("end_time", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSYSTEMHISTORY.put("drain_type", new TableInfo.Column("drain_type", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSYSTEMHISTORY.put("power", new TableInfo.Column("power", "REAL", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSYSTEMHISTORY.put("used_time", new TableInfo.Column("used_time", "INTEGER", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSYSTEMHISTORY = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSYSTEMHISTORY = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSYSTEMHISTORY = new TableInfo("SYSTEM_HISTORY", _columnsSYSTEMHISTORY, _foreignKeysSYSTEMHISTORY, _indicesSYSTEMHISTORY);
        final TableInfo _existingSYSTEMHISTORY = TableInfo.read(db, "SYSTEM_HISTORY");
        if (!_infoSYSTEMHISTORY.equals(_existingSYSTEMHISTORY)) {
          return new RoomOpenHelper.ValidationResult(false, "SYSTEM_HISTORY(com.samsung.android.sdhms.SysStats).\n"
                  + " Expected:\n" + _infoSYSTEMHISTORY + "\n"
                  + " Found:\n" + _existingSYSTEMHISTORY);
        }
        final HashMap<String, TableInfo.Column> _columnsBATTERYEVENTHISTORY = new HashMap<String, TableInfo.Column>(4);
        _columnsBATTERYEVENTHISTORY.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 0 marks a column outside the primary key; only id carries position 1, matching
        // PRIMARY KEY(`id`) in createAllTables.
        _columnsBATTERYEVENTHISTORY.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBATTERYEVENTHISTORY.put("event_type", new TableInfo.Column("event_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBATTERYEVENTHISTORY.put("event_value", new TableInfo.Column("event_value", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBATTERYEVENTHISTORY = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBATTERYEVENTHISTORY = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBATTERYEVENTHISTORY = new TableInfo("BATTERY_EVENT_HISTORY", _columnsBATTERYEVENTHISTORY, _foreignKeysBATTERYEVENTHISTORY, _indicesBATTERYEVENTHISTORY);
        final TableInfo _existingBATTERYEVENTHISTORY = TableInfo.read(db, "BATTERY_EVENT_HISTORY");
        if (!_infoBATTERYEVENTHISTORY.equals(_existingBATTERYEVENTHISTORY)) {
          return new RoomOpenHelper.ValidationResult(false, "BATTERY_EVENT_HISTORY(com.samsung.android.sdhms.BatteryEvent).\n"
                  + " Expected:\n" + _infoBATTERYEVENTHISTORY + "\n"
                  + " Found:\n" + _existingBATTERYEVENTHISTORY);
        }
        // A null message goes with a passing result, since there is nothing to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0fbef4737c40aca21b6ae83f939c01cf", "55ba840bd9094eb0403f8a9242e85141");
    // The helper receives the configured file name and the callback above, so opening the database
    // drives create, migrate, validate and open through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so the SQLite implementation behind the helper is
    // chosen by whoever built the database, not here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these four tables are observed for changes; the empty maps mean no shadow tables or
    // views feed notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "APP_HISTORY","DEVICE_HISTORY","SYSTEM_HISTORY","BATTERY_EVENT_HISTORY");
  }

  @Override
  public void clearAllTables() {
    // Blocks calls from the main thread, since deleting all rows and vacuuming can take a long
    // time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs share one transaction, so if any of them throws, endTransaction in
      // finally runs without setTransactionSuccessful and none of the deletes are kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `APP_HISTORY`");
      _db.execSQL("DELETE FROM `DEVICE_HISTORY`");
      _db.execSQL("DELETE FROM `SYSTEM_HISTORY`");
      _db.execSQL("DELETE FROM `BATTERY_EVENT_HISTORY`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The FULL checkpoint copies write-ahead log pages into the main file before VACUUM, and its
      // cursor is closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when the caller already holds an outer one
      // the rows are still deleted but the file is not compacted.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keys are the DAO interfaces and values the converter classes that each implementation
    // reports needing, one entry per DAO getter below.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppStatsDao.class, AppStatsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceStatsDao.class, DeviceStatsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SysStatsDao.class, SysStatsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BatteryEventDao.class, BatteryEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so this set and the migration list below both come
    // back empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  AppStatsDao appStatsDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the second
    // null check inside the lock stops two threads that both saw null from each building an
    // instance.
    if (_appStatsDao != null) {
      return _appStatsDao;
    } else {
      synchronized(this) {
        if(_appStatsDao == null) {
          _appStatsDao = new AppStatsDao_Impl(this);
        }
        return _appStatsDao;
      }
    }
  }

  @Override
  DeviceStatsDao deviceStatsDao() {
    // Same lazy pattern as appStatsDao, locking on the same database instance.
    if (_deviceStatsDao != null) {
      return _deviceStatsDao;
    } else {
      synchronized(this) {
        if(_deviceStatsDao == null) {
          _deviceStatsDao = new DeviceStatsDao_Impl(this);
        }
        return _deviceStatsDao;
      }
    }
  }

  @Override
  SysStatsDao sysStatsDao() {
    // Same lazy pattern; only one SysStatsDao_Impl is ever stored for this database.
    if (_sysStatsDao != null) {
      return _sysStatsDao;
    } else {
      synchronized(this) {
        if(_sysStatsDao == null) {
          _sysStatsDao = new SysStatsDao_Impl(this);
        }
        return _sysStatsDao;
      }
    }
  }

  @Override
  BatteryEventDao batteryEventDao() {
    // Same lazy pattern for the event DAO, so all callers share one BatteryEventDao_Impl built
    // with this database.
    if (_batteryEventDao != null) {
      return _batteryEventDao;
    } else {
      synchronized(this) {
        if(_batteryEventDao == null) {
          _batteryEventDao = new BatteryEventDao_Impl(this);
        }
        return _batteryEventDao;
      }
    }
  }
}
