/*
 * Stores and queries app history rows in the APP_HISTORY table of a RoomDatabase. It uses one
 * insert adapter, one adapter that deletes on a match of every column, and four reusable
 * statements, all built in the constructor. Each write runs inside a transaction that commits only
 * if its statement returns without throwing, so a failure rolls back the whole call. Each read
 * builds a pooled RoomSQLiteQuery, binds its parameters and runs it through DBUtil.query. It
 * resolves the column indexes once, then maps each cursor row to an AppStats. Cursors, queries and
 * shared statements are released in finally blocks, so they are returned for reuse even after an
 * exception.
 */
package com.samsung.android.sdhms;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppStatsDao_Impl implements AppStatsDao {
  // The database that every method uses for its transactions and queries; the adapters and shared
  // statements below are all bound to it.
  private final RoomDatabase __db;

  // Removes a row only when all sixteen stored values equal the given object's values exactly,
  // including the two doubles.
  private final EntityDeletionOrUpdateAdapter<AppStats> __deletionAdapterOfAppStats;

  // Writes one AppStats per row, putting its sixteen fields into the columns listed in its query.
  private final EntityInsertionAdapter<AppStats> __insertionAdapterOfAppStats;

  // Each SharedSQLiteStatement keeps one compiled statement for reuse; a caller must acquire it,
  // bind, execute and release it, as the delete and update methods below do.
  private final SharedSQLiteStatement __preparedStmtOfDeleteNotBetweenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMatchedUid;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShiftedTimestamp;

  public AppStatsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppStats = new EntityInsertionAdapter<AppStats>(__db) {
      @Override
      protected String createQuery() {
        // With OR ABORT, a constraint conflict throws instead of replacing the stored row, and the
        // transaction opened by insert then rolls back.
        return "INSERT OR ABORT INTO `APP_HISTORY` (`start_time`,`end_time`,`uid`,`power`,`screen_power`,`fg_time`,`bg_time`,`cpu_time`,`wakelock_time`,`mobile_packet`,`wifi_packet`,`wakeup_alarm`,`gps_time`,`audio_time`,`mobile_active`,`bluetooth_scan`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, AppStats value) {
        // Placeholder positions 1 to 16 follow the column order in createQuery; changing one side
        // without the other writes values into the wrong columns.
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindLong(3, value.uid);
        stmt.bindDouble(4, value.power);
        stmt.bindDouble(5, value.screenPower);
        stmt.bindLong(6, value.fgTime);
        stmt.bindLong(7, value.bgTime);
        stmt.bindLong(8, value.cpuTime);
        stmt.bindLong(9, value.wakelockTime);
        stmt.bindLong(10, value.mobilePacket);
        stmt.bindLong(11, value.wifiPacket);
        stmt.bindLong(12, value.wakeupAlarm);
        stmt.bindLong(13, value.gpsTime);
        stmt.bindLong(14, value.audioTime);
        stmt.bindLong(15, value.mobileActiveTime);
        stmt.bindLong(16, value.bluetoothScanCount);
      }
    };
    this.__deletionAdapterOfAppStats = new EntityDeletionOrUpdateAdapter<AppStats>(__db) {
      @Override
      protected String createQuery() {
        // There is no match on a key alone: a power or screen_power value that differs from the
        // stored value in any bit leaves the row in place.
        return "DELETE FROM `APP_HISTORY` WHERE `start_time` = ? AND `end_time` = ? AND `uid` = ? AND `power` = ? AND `screen_power` = ? AND `fg_time` = ? AND `bg_time` = ? AND `cpu_time` = ? AND `wakelock_time` = ? AND `mobile_packet` = ? AND `wifi_packet` = ? AND `wakeup_alarm` = ? AND `gps_time` = ? AND `audio_time` = ? AND `mobile_active` = ? AND `bluetooth_scan` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, AppStats value) {
        // Binds in the same order as the WHERE clause, which is also the column order of the
        // insert query.
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindLong(3, value.uid);
        stmt.bindDouble(4, value.power);
        stmt.bindDouble(5, value.screenPower);
        stmt.bindLong(6, value.fgTime);
        stmt.bindLong(7, value.bgTime);
        stmt.bindLong(8, value.cpuTime);
        stmt.bindLong(9, value.wakelockTime);
        stmt.bindLong(10, value.mobilePacket);
        stmt.bindLong(11, value.wifiPacket);
        stmt.bindLong(12, value.wakeupAlarm);
        stmt.bindLong(13, value.gpsTime);
        stmt.bindLong(14, value.audioTime);
        stmt.bindLong(15, value.mobileActiveTime);
        stmt.bindLong(16, value.bluetoothScanCount);
      }
    };
    this.__preparedStmtOfDeleteNotBetweenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only rows that lie wholly inside the range: with from=100 and to=200, rows
        // spanning 90–150 and 120–210 are deleted, and a row spanning 100–200 stays.
        final String _query = "DELETE FROM APP_HISTORY WHERE start_time < ? OR end_time > ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMatchedUid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM APP_HISTORY WHERE uid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLessThenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is inclusive, so time=100 also removes rows whose start_time is exactly
        // 100.
        final String _query = "DELETE FROM APP_HISTORY WHERE start_time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShiftedTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row moves by the same offset, and both placeholders
        // take that one value.
        final String _query = "UPDATE APP_HISTORY SET start_time = start_time + ?, end_time = end_time + ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(AppStats item) {
    // Room check that this blocking call is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If this throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // transaction back.
      __insertionAdapterOfAppStats.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<AppStats> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a conflict on any item also undoes the
      // items written before it; an empty list writes nothing and still commits.
      __insertionAdapterOfAppStats.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AppStats user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows it deleted, and this method discards that count; an
      // object that matches no row deletes nothing and raises no error.
      __deletionAdapterOfAppStats.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNotBetweenTimestamp(long from, long to) {
    __db.assertNotSuspendingTransaction();
    // Parameters are bound before the transaction begins; the outer finally returns the statement
    // to its shared slot whether or not the delete succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotBetweenTimestamp.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, from);
    _argIndex = 2;
    // from is compared with start_time and to with end_time, so each bound checks a different
    // column.
    _stmt.bindLong(_argIndex, to);
    try {
      __db.beginTransaction();
      try {
        // Any number of rows, including none, may be deleted; the count is not returned to the
        // caller.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteNotBetweenTimestamp.release(_stmt);
    }
  }

  @Override
  public void deleteMatchedUid(int uid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMatchedUid.acquire();
    int _argIndex = 1;
    // The int uid is bound as a long, and every row with that uid is removed, whatever its times.
    _stmt.bindLong(_argIndex, uid);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteMatchedUid.release(_stmt);
    }
  }

  @Override
  public void deleteLessThenTimestamp(long time) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLessThenTimestamp.acquire();
    int _argIndex = 1;
    // Same acquire, bind, transaction and release pattern as the other shared-statement methods.
    _stmt.bindLong(_argIndex, time);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLessThenTimestamp.release(_stmt);
    }
  }

  @Override
  public void updateShiftedTimestamp(long diff) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShiftedTimestamp.acquire();
    int _argIndex = 1;
    // For example, diff=50 turns a row spanning 100–200 into one spanning 150–250, and a negative
    // diff moves rows earlier.
    _stmt.bindLong(_argIndex, diff);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, diff);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateShiftedTimestamp.release(_stmt);
    }
  }

  @Override
  public List<AppStats> getAll() {
    final String _sql = "SELECT * FROM APP_HISTORY";
    // The second argument is the number of bind parameters, which is zero here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up once per query rather than once per row; getColumnIndexOrThrow
      // throws if the result lacks that column name.
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfScreenPower = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_power");
      final int _cursorIndexOfFgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fg_time");
      final int _cursorIndexOfBgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bg_time");
      final int _cursorIndexOfCpuTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cpu_time");
      final int _cursorIndexOfWakelockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "wakelock_time");
      final int _cursorIndexOfMobilePacket = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_packet");
      final int _cursorIndexOfWifiPacket = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi_packet");
      final int _cursorIndexOfWakeupAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "wakeup_alarm");
      final int _cursorIndexOfGpsTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gps_time");
      final int _cursorIndexOfAudioTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_time");
      final int _cursorIndexOfMobileActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_active");
      final int _cursorIndexOfBluetoothScanCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_scan");
      // The list is presized to the row count, so an empty table gives an empty list rather than
      // null.
      final List<AppStats> _result = new ArrayList<AppStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
        final int _tmpUid;
        // uid, wakeup_alarm and bluetooth_scan are read with getInt, so only their low 32 bits
        // reach AppStats; the other columns are read as long or double.
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final double _tmpScreenPower;
        _tmpScreenPower = _cursor.getDouble(_cursorIndexOfScreenPower);
        final long _tmpFgTime;
        _tmpFgTime = _cursor.getLong(_cursorIndexOfFgTime);
        final long _tmpBgTime;
        _tmpBgTime = _cursor.getLong(_cursorIndexOfBgTime);
        final long _tmpCpuTime;
        _tmpCpuTime = _cursor.getLong(_cursorIndexOfCpuTime);
        final long _tmpWakelockTime;
        _tmpWakelockTime = _cursor.getLong(_cursorIndexOfWakelockTime);
        final long _tmpMobilePacket;
        _tmpMobilePacket = _cursor.getLong(_cursorIndexOfMobilePacket);
        final long _tmpWifiPacket;
        _tmpWifiPacket = _cursor.getLong(_cursorIndexOfWifiPacket);
        final int _tmpWakeupAlarm;
        _tmpWakeupAlarm = _cursor.getInt(_cursorIndexOfWakeupAlarm);
        final long _tmpGpsTime;
        _tmpGpsTime = _cursor.getLong(_cursorIndexOfGpsTime);
        final long _tmpAudioTime;
        _tmpAudioTime = _cursor.getLong(_cursorIndexOfAudioTime);
        final long _tmpMobileActiveTime;
        _tmpMobileActiveTime = _cursor.getLong(_cursorIndexOfMobileActiveTime);
        final int _tmpBluetoothScanCount;
        _tmpBluetoothScanCount = _cursor.getInt(_cursorIndexOfBluetoothScanCount);
        // Arguments are positional and must follow the parameter order of the AppStats
        // constructor.
        _item = new AppStats(_tmpStart,_tmpEnd,_tmpUid,_tmpPower,_tmpScreenPower,_tmpFgTime,_tmpBgTime,_tmpCpuTime,_tmpWakelockTime,_tmpMobilePacket,_tmpWifiPacket,_tmpWakeupAlarm,_tmpGpsTime,_tmpAudioTime,_tmpMobileActiveTime,_tmpBluetoothScanCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the query returns the pooled RoomSQLiteQuery for
      // reuse, even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getSizeBetweenTimestamp(long from, long to) {
    // Counts distinct uids that have at least one row with start_time in the inclusive range: rows
    // (uid 5, start 10), (uid 5, start 20) and (uid 7, start 30) with from=10 and to=25 give 1; if
    // from is greater than to, nothing matches and the result is 0.
    final String _sql = "SELECT COUNT(uid) FROM (SELECT uid from APP_HISTORY WHERE start_time BETWEEN ? AND ? GROUP BY uid)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, from);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // A COUNT query yields one row; the else branch only covers an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getBaseTimeBetweenTimestamp(long from, long to) {
    // Returns one entry for each distinct start_time in the inclusive range; with no ORDER BY, the
    // SQL does not fix the order of the list.
    final String _sql = "SELECT start_time FROM APP_HISTORY WHERE start_time BETWEEN ? AND ? GROUP BY start_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, from);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // A NULL start_time becomes a null element in the list, not a skipped row.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppStats> getDataMatchedTimestamp(long time) {
    // Only rows whose start_time equals time exactly are returned; an empty list means no exact
    // match.
    final String _sql = "SELECT * FROM APP_HISTORY WHERE start_time = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfScreenPower = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_power");
      final int _cursorIndexOfFgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fg_time");
      final int _cursorIndexOfBgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bg_time");
      final int _cursorIndexOfCpuTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cpu_time");
      final int _cursorIndexOfWakelockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "wakelock_time");
      final int _cursorIndexOfMobilePacket = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_packet");
      final int _cursorIndexOfWifiPacket = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi_packet");
      final int _cursorIndexOfWakeupAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "wakeup_alarm");
      final int _cursorIndexOfGpsTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gps_time");
      final int _cursorIndexOfAudioTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_time");
      final int _cursorIndexOfMobileActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_active");
      final int _cursorIndexOfBluetoothScanCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_scan");
      final List<AppStats> _result = new ArrayList<AppStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final double _tmpScreenPower;
        _tmpScreenPower = _cursor.getDouble(_cursorIndexOfScreenPower);
        final long _tmpFgTime;
        _tmpFgTime = _cursor.getLong(_cursorIndexOfFgTime);
        final long _tmpBgTime;
        _tmpBgTime = _cursor.getLong(_cursorIndexOfBgTime);
        final long _tmpCpuTime;
        _tmpCpuTime = _cursor.getLong(_cursorIndexOfCpuTime);
        final long _tmpWakelockTime;
        _tmpWakelockTime = _cursor.getLong(_cursorIndexOfWakelockTime);
        final long _tmpMobilePacket;
        _tmpMobilePacket = _cursor.getLong(_cursorIndexOfMobilePacket);
        final long _tmpWifiPacket;
        _tmpWifiPacket = _cursor.getLong(_cursorIndexOfWifiPacket);
        final int _tmpWakeupAlarm;
        _tmpWakeupAlarm = _cursor.getInt(_cursorIndexOfWakeupAlarm);
        final long _tmpGpsTime;
        _tmpGpsTime = _cursor.getLong(_cursorIndexOfGpsTime);
        final long _tmpAudioTime;
        _tmpAudioTime = _cursor.getLong(_cursorIndexOfAudioTime);
        final long _tmpMobileActiveTime;
        _tmpMobileActiveTime = _cursor.getLong(_cursorIndexOfMobileActiveTime);
        final int _tmpBluetoothScanCount;
        _tmpBluetoothScanCount = _cursor.getInt(_cursorIndexOfBluetoothScanCount);
        _item = new AppStats(_tmpStart,_tmpEnd,_tmpUid,_tmpPower,_tmpScreenPower,_tmpFgTime,_tmpBgTime,_tmpCpuTime,_tmpWakelockTime,_tmpMobilePacket,_tmpWifiPacket,_tmpWakeupAlarm,_tmpGpsTime,_tmpAudioTime,_tmpMobileActiveTime,_tmpBluetoothScanCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Map<Long, List<AppStats>> getBulkDataBetweenTimestamp(long from, long to) {
    // The subquery yields one row per distinct start_time, so each APP_HISTORY row joins once and
    // appears once; rows are filtered to the inclusive range and sorted by start time ascending.
    final String _sql = "SELECT * FROM APP_HISTORY as valueTable JOIN (SELECT start_time as startTime FROM APP_HISTORY GROUP BY start_time) as keyTable ON valueTable.start_time = keyTable.startTime WHERE start_time BETWEEN ? AND ? ORDER BY start_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, from);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // This index and the next both look up start_time: one supplies the map key and the other
      // the AppStats start field.
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfScreenPower = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_power");
      final int _cursorIndexOfFgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "fg_time");
      final int _cursorIndexOfBgTime = CursorUtil.getColumnIndexOrThrow(_cursor, "bg_time");
      final int _cursorIndexOfCpuTime = CursorUtil.getColumnIndexOrThrow(_cursor, "cpu_time");
      final int _cursorIndexOfWakelockTime = CursorUtil.getColumnIndexOrThrow(_cursor, "wakelock_time");
      final int _cursorIndexOfMobilePacket = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_packet");
      final int _cursorIndexOfWifiPacket = CursorUtil.getColumnIndexOrThrow(_cursor, "wifi_packet");
      final int _cursorIndexOfWakeupAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "wakeup_alarm");
      final int _cursorIndexOfGpsTime = CursorUtil.getColumnIndexOrThrow(_cursor, "gps_time");
      final int _cursorIndexOfAudioTime = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_time");
      final int _cursorIndexOfMobileActiveTime = CursorUtil.getColumnIndexOrThrow(_cursor, "mobile_active");
      final int _cursorIndexOfBluetoothScanCount = CursorUtil.getColumnIndexOrThrow(_cursor, "bluetooth_scan");
      // LinkedHashMap keeps keys in insertion order, which follows the ascending sort, so rows
      // (start 10, uid 1), (start 10, uid 2) and (start 20, uid 1) give 10 → [uid 1, uid 2] and
      // then 20 → [uid 1].
      final Map<Long, List<AppStats>> _result = new LinkedHashMap<Long, List<AppStats>>();
      while (_cursor.moveToNext()) {
        final Long _tmpKey;
        if (_cursor.isNull(_cursorIndexOfStartTime)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getLong(_cursorIndexOfStartTime);
        }
        List<AppStats> _listRelation;
        // A key seen for the first time gets a new list; later rows with the same start_time add
        // to that list.
        if (_result.containsKey(_tmpKey)) {
          _listRelation = _result.get(_tmpKey);
        } else {
          _listRelation = new ArrayList<AppStats>();
          _result.put(_tmpKey, _listRelation);
        }
        // A row is skipped only when every mapped column is NULL; its key is still in the map,
        // holding an empty list.
        if (!(_cursor.isNull(_cursorIndexOfStart) && _cursor.isNull(_cursorIndexOfEnd) && _cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfPower) && _cursor.isNull(_cursorIndexOfScreenPower) && _cursor.isNull(_cursorIndexOfFgTime) && _cursor.isNull(_cursorIndexOfBgTime) && _cursor.isNull(_cursorIndexOfCpuTime) && _cursor.isNull(_cursorIndexOfWakelockTime) && _cursor.isNull(_cursorIndexOfMobilePacket) && _cursor.isNull(_cursorIndexOfWifiPacket) && _cursor.isNull(_cursorIndexOfWakeupAlarm) && _cursor.isNull(_cursorIndexOfGpsTime) && _cursor.isNull(_cursorIndexOfAudioTime) && _cursor.isNull(_cursorIndexOfMobileActiveTime) && _cursor.isNull(_cursorIndexOfBluetoothScanCount))) {
          final AppStats _item;
          final long _tmpStart;
          _tmpStart = _cursor.getLong(_cursorIndexOfStart);
          final long _tmpEnd;
          _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
          final int _tmpUid;
          _tmpUid = _cursor.getInt(_cursorIndexOfUid);
          final double _tmpPower;
          _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
          final double _tmpScreenPower;
          _tmpScreenPower = _cursor.getDouble(_cursorIndexOfScreenPower);
          final long _tmpFgTime;
          _tmpFgTime = _cursor.getLong(_cursorIndexOfFgTime);
          final long _tmpBgTime;
          _tmpBgTime = _cursor.getLong(_cursorIndexOfBgTime);
          final long _tmpCpuTime;
          _tmpCpuTime = _cursor.getLong(_cursorIndexOfCpuTime);
          final long _tmpWakelockTime;
          _tmpWakelockTime = _cursor.getLong(_cursorIndexOfWakelockTime);
          final long _tmpMobilePacket;
          _tmpMobilePacket = _cursor.getLong(_cursorIndexOfMobilePacket);
          final long _tmpWifiPacket;
          _tmpWifiPacket = _cursor.getLong(_cursorIndexOfWifiPacket);
          final int _tmpWakeupAlarm;
          _tmpWakeupAlarm = _cursor.getInt(_cursorIndexOfWakeupAlarm);
          final long _tmpGpsTime;
          _tmpGpsTime = _cursor.getLong(_cursorIndexOfGpsTime);
          final long _tmpAudioTime;
          _tmpAudioTime = _cursor.getLong(_cursorIndexOfAudioTime);
          final long _tmpMobileActiveTime;
          _tmpMobileActiveTime = _cursor.getLong(_cursorIndexOfMobileActiveTime);
          final int _tmpBluetoothScanCount;
          _tmpBluetoothScanCount = _cursor.getInt(_cursorIndexOfBluetoothScanCount);
          _item = new AppStats(_tmpStart,_tmpEnd,_tmpUid,_tmpPower,_tmpScreenPower,_tmpFgTime,_tmpBgTime,_tmpCpuTime,_tmpWakelockTime,_tmpMobilePacket,_tmpWifiPacket,_tmpWakeupAlarm,_tmpGpsTime,_tmpAudioTime,_tmpMobileActiveTime,_tmpBluetoothScanCount);
          _listRelation.add(_item);
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // AppStats needs no type converters, so the list is empty.
    return Collections.emptyList();
  }
}
