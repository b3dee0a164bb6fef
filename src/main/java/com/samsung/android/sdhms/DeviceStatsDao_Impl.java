/*
 * Keeps DeviceStats records in the DEVICE_HISTORY SQLite table through Room, mapping the eleven
 * columns one-to-one onto the record's fields. The constructor compiles the insert, the whole-row
 * delete and three shared update or delete statements once against the given database. Each write
 * method binds its arguments and runs inside a transaction that commits only if the statement
 * finishes without throwing. Each read method borrows a pooled query, walks the cursor into
 * DeviceStats objects or a single number, and closes the cursor and returns the query in a finally
 * block. Every query and write method runs synchronously on the calling thread.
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
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceStatsDao_Impl implements DeviceStatsDao {
  // Database shared by every adapter and statement below; all transactions in this class are
  // opened and ended on it.
  private final RoomDatabase __db;

  // Built once and reused, so the INSERT is compiled a single time rather than on each insert
  // call.
  private final EntityInsertionAdapter<DeviceStats> __insertionAdapterOfDeviceStats;

  // Deletes by matching every column, because DEVICE_HISTORY is addressed here by the full row
  // rather than by a key.
  private final EntityDeletionOrUpdateAdapter<DeviceStats> __deletionAdapterOfDeviceStats;

  // A SharedSQLiteStatement hands out one compiled statement; callers must acquire it, bind,
  // execute and release it in that order.
  private final SharedSQLiteStatement __preparedStmtOfDeleteNotBetweenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShiftedTimestamp;

  public DeviceStatsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceStats = new EntityInsertionAdapter<DeviceStats>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation throw; the caller's transaction is then ended
        // without being marked successful, so nothing from that call is kept.
        return "INSERT OR ABORT INTO `DEVICE_HISTORY` (`start_time`,`end_time`,`all_power`,`screen_power`,`screen_on_time`,`screen_off_time`,`screen_on_discharge`,`screen_off_discharge`,`screen_on_count`,`high_brightness_time`,`high_refresh_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceStats value) {
        // Bind indexes 1 to 11 must follow the column list in the INSERT text exactly; reordering
        // one without the other stores values in the wrong columns.
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindDouble(3, value.power);
        stmt.bindDouble(4, value.screenPower);
        stmt.bindLong(5, value.screenOnTime);
        stmt.bindLong(6, value.screenOffTime);
        stmt.bindLong(7, value.screenOnDischarge);
        stmt.bindLong(8, value.screenOffDischarge);
        stmt.bindLong(9, value.screenOnCount);
        stmt.bindLong(10, value.screenHighBrightnessTime);
        stmt.bindLong(11, value.screenHighRefreshRateTime);
      }
    };
    this.__deletionAdapterOfDeviceStats = new EntityDeletionOrUpdateAdapter<DeviceStats>(__db) {
      @Override
      protected String createQuery() {
        // Removes every row whose eleven columns all equal the given record, so identical
        // duplicates all go together, and a row differing in any one column, including the two
        // doubles compared with =, is left alone.
        return "DELETE FROM `DEVICE_HISTORY` WHERE `start_time` = ? AND `end_time` = ? AND `all_power` = ? AND `screen_power` = ? AND `screen_on_time` = ? AND `screen_off_time` = ? AND `screen_on_discharge` = ? AND `screen_off_discharge` = ? AND `screen_on_count` = ? AND `high_brightness_time` = ? AND `high_refresh_time` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, DeviceStats value) {
        // Same binding order as the insert adapter, matching the eleven placeholders of the WHERE
        // clause.
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindDouble(3, value.power);
        stmt.bindDouble(4, value.screenPower);
        stmt.bindLong(5, value.screenOnTime);
        stmt.bindLong(6, value.screenOffTime);
        stmt.bindLong(7, value.screenOnDischarge);
        stmt.bindLong(8, value.screenOffDischarge);
        stmt.bindLong(9, value.screenOnCount);
        stmt.bindLong(10, value.screenHighBrightnessTime);
        stmt.bindLong(11, value.screenHighRefreshRateTime);
      }
    };
    this.__preparedStmtOfDeleteNotBetweenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Keeps only rows lying inside the window. With startTime 100 and endTime 200, rows
        // (90,150) and (120,210) are deleted while (120,180) stays.
        final String _query = "DELETE FROM DEVICE_HISTORY WHERE start_time < ? OR end_time > ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLessThenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The comparison is inclusive, so a row whose start_time equals the argument is removed
        // too.
        final String _query = "DELETE FROM DEVICE_HISTORY WHERE start_time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShiftedTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The same offset is added to both ends, so each row's length end_time minus start_time is
        // unchanged; a negative offset moves rows earlier.
        final String _query = "UPDATE DEVICE_HISTORY SET start_time = start_time + ?, end_time = end_time + ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final DeviceStats db) {
    // Confirms the caller is not inside a suspending transaction, which this blocking call cannot
    // take part in.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Marking success only after the insert returns means a thrown exception leaves the
      // transaction to roll back in finally.
      __insertionAdapterOfDeviceStats.insert(db);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final List<DeviceStats> db) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so if any element fails the insert, none of the
      // list is kept.
      __insertionAdapterOfDeviceStats.insert(db);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final DeviceStats user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the column-matching DELETE; a record that matches no row deletes nothing and
      // raises no error.
      __deletionAdapterOfDeviceStats.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteNotBetweenTimestamp(final long startTime, final long endTime) {
    __db.assertNotSuspendingTransaction();
    // Acquired and bound before the try, and released in the outer finally so the shared statement
    // goes back to the pool even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotBetweenTimestamp.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, endTime);
    try {
      // The transaction sits inside the release block, so it is always ended before the statement
      // is handed back.
      __db.beginTransaction();
      try {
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
  public void deleteLessThenTimestamp(final long timestamp) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLessThenTimestamp.acquire();
    int _argIndex = 1;
    // One placeholder only; rows with start_time at or below this value are removed.
    _stmt.bindLong(_argIndex, timestamp);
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
  public void updateShiftedTimestamp(final long tzDiff) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShiftedTimestamp.acquire();
    int _argIndex = 1;
    // The offset is bound twice because the UPDATE has separate placeholders for start_time and
    // end_time.
    _stmt.bindLong(_argIndex, tzDiff);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, tzDiff);
    try {
      __db.beginTransaction();
      try {
        // Applies to every row in the table, since the UPDATE has no WHERE clause.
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
  public List<DeviceStats> getAll() {
    final String _sql = "SELECT * FROM DEVICE_HISTORY";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Reads outside any transaction; the cursor holds the result until it is closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name, so the order SELECT * returns them in does not
      // matter; a missing column throws here before any row is read.
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "all_power");
      final int _cursorIndexOfScreenPower = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_power");
      final int _cursorIndexOfScreenOnTime = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_time");
      final int _cursorIndexOfScreenOffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_off_time");
      final int _cursorIndexOfScreenOnDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_discharge");
      final int _cursorIndexOfScreenOffDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_off_discharge");
      final int _cursorIndexOfScreenOnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_count");
      final int _cursorIndexOfScreenHighBrightnessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "high_brightness_time");
      final int _cursorIndexOfScreenHighRefreshRateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "high_refresh_time");
      // Pre-sized to the row count; an empty table yields an empty list rather than null.
      final List<DeviceStats> _result = new ArrayList<DeviceStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEndTime);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final double _tmpScreenPower;
        _tmpScreenPower = _cursor.getDouble(_cursorIndexOfScreenPower);
        final long _tmpScreenOnTime;
        _tmpScreenOnTime = _cursor.getLong(_cursorIndexOfScreenOnTime);
        final long _tmpScreenOffTime;
        _tmpScreenOffTime = _cursor.getLong(_cursorIndexOfScreenOffTime);
        final int _tmpScreenOnDischarge;
        // The discharge and count columns are read as int, while time columns are read as long and
        // power columns as double, matching the types the constructor below takes.
        _tmpScreenOnDischarge = _cursor.getInt(_cursorIndexOfScreenOnDischarge);
        final int _tmpScreenOffDischarge;
        _tmpScreenOffDischarge = _cursor.getInt(_cursorIndexOfScreenOffDischarge);
        final int _tmpScreenOnCount;
        _tmpScreenOnCount = _cursor.getInt(_cursorIndexOfScreenOnCount);
        final long _tmpScreenHighBrightnessTime;
        _tmpScreenHighBrightnessTime = _cursor.getLong(_cursorIndexOfScreenHighBrightnessTime);
        final long _tmpScreenHighRefreshRateTime;
        _tmpScreenHighRefreshRateTime = _cursor.getLong(_cursorIndexOfScreenHighRefreshRateTime);
        // Constructor arguments follow the same order as the insert bindings.
        _item = new DeviceStats(_tmpStart,_tmpEnd,_tmpPower,_tmpScreenPower,_tmpScreenOnTime,_tmpScreenOffTime,_tmpScreenOnDischarge,_tmpScreenOffDischarge,_tmpScreenOnCount,_tmpScreenHighBrightnessTime,_tmpScreenHighRefreshRateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Returns the query object to Room's pool; it must not be used after this.
      _statement.release();
    }
  }

  @Override
  public int getSize() {
    // COUNT(start_time) counts rows whose start_time is not NULL.
    final String _sql = "SELECT COUNT(start_time) FROM DEVICE_HISTORY";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // If the cursor has no row the count falls back to 0.
      if (_cursor.moveToFirst()) {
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
  public int getSizeBetweenTimestamp(final long startTime, final long endTime) {
    // BETWEEN includes both ends. With startTime 200 and endTime 100 nothing matches and the
    // result is 0.
    final String _sql = "SELECT COUNT(start_time) FROM DEVICE_HISTORY WHERE start_time BETWEEN ? AND ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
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
  public List<DeviceStats> getDataBetweenTimestamp(final long startTime, final long endTime) {
    // Uses the same inclusive start_time filter as getSizeBetweenTimestamp, so the returned list's
    // size equals that count for the same arguments, and the rows come back oldest start first.
    final String _sql = "SELECT * FROM DEVICE_HISTORY WHERE start_time BETWEEN ? AND ? ORDER BY start_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    // Filtering uses start_time alone, so a row that starts inside the window but ends after
    // endTime is still returned.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "all_power");
      final int _cursorIndexOfScreenPower = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_power");
      final int _cursorIndexOfScreenOnTime = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_time");
      final int _cursorIndexOfScreenOffTime = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_off_time");
      final int _cursorIndexOfScreenOnDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_discharge");
      final int _cursorIndexOfScreenOffDischarge = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_off_discharge");
      final int _cursorIndexOfScreenOnCount = CursorUtil.getColumnIndexOrThrow(_cursor, "screen_on_count");
      final int _cursorIndexOfScreenHighBrightnessTime = CursorUtil.getColumnIndexOrThrow(_cursor, "high_brightness_time");
      final int _cursorIndexOfScreenHighRefreshRateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "high_refresh_time");
      // An empty window gives an empty list, not null.
      final List<DeviceStats> _result = new ArrayList<DeviceStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DeviceStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEndTime);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final double _tmpScreenPower;
        _tmpScreenPower = _cursor.getDouble(_cursorIndexOfScreenPower);
        final long _tmpScreenOnTime;
        _tmpScreenOnTime = _cursor.getLong(_cursorIndexOfScreenOnTime);
        final long _tmpScreenOffTime;
        _tmpScreenOffTime = _cursor.getLong(_cursorIndexOfScreenOffTime);
        final int _tmpScreenOnDischarge;
        _tmpScreenOnDischarge = _cursor.getInt(_cursorIndexOfScreenOnDischarge);
        final int _tmpScreenOffDischarge;
        _tmpScreenOffDischarge = _cursor.getInt(_cursorIndexOfScreenOffDischarge);
        final int _tmpScreenOnCount;
        _tmpScreenOnCount = _cursor.getInt(_cursorIndexOfScreenOnCount);
        final long _tmpScreenHighBrightnessTime;
        _tmpScreenHighBrightnessTime = _cursor.getLong(_cursorIndexOfScreenHighBrightnessTime);
        final long _tmpScreenHighRefreshRateTime;
        _tmpScreenHighRefreshRateTime = _cursor.getLong(_cursorIndexOfScreenHighRefreshRateTime);
        _item = new DeviceStats(_tmpStart,_tmpEnd,_tmpPower,_tmpScreenPower,_tmpScreenOnTime,_tmpScreenOffTime,_tmpScreenOnDischarge,_tmpScreenOffDischarge,_tmpScreenOnCount,_tmpScreenHighBrightnessTime,_tmpScreenHighRefreshRateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public DeviceStats getSummarizedDataBetweenTimestamp(final long startTime, final long endTime) {
    // Collapses the window into one record: earliest start, latest end, and the sum of every other
    // column over rows whose start_time lies in the inclusive range.
    final String _sql = "SELECT MIN(start_time) AS start_time, MAX(end_time) AS end_time, SUM(all_power) as all_power,SUM(screen_power) AS screen_power, SUM(screen_on_time) AS screen_on_time, SUM(screen_off_time) AS screen_off_time, SUM(screen_on_discharge) AS screen_on_discharge, SUM(screen_off_discharge) AS screen_off_discharge, SUM(screen_on_count) AS screen_on_count, SUM(high_brightness_time) AS high_brightness_time, SUM(high_refresh_time) AS high_refresh_time FROM main.DEVICE_HISTORY WHERE start_time >= ? AND start_time <= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final DeviceStats _result;
      // Columns are read by position 0 to 10 rather than by name, so the order of expressions in
      // the SELECT list above must stay aligned with these reads and with the constructor's
      // argument order.
      if(_cursor.moveToFirst()) {
        final long _tmpStart;
        // For rows starting at 10 and 20 and ending at 15 and 30 with all_power 2.5 and 1.5, this
        // yields start 10, end 30 and, at index 2, power 4.0.
        _tmpStart = _cursor.getLong(0);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(1);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(2);
        final double _tmpScreenPower;
        _tmpScreenPower = _cursor.getDouble(3);
        final long _tmpScreenOnTime;
        _tmpScreenOnTime = _cursor.getLong(4);
        final long _tmpScreenOffTime;
        _tmpScreenOffTime = _cursor.getLong(5);
        final int _tmpScreenOnDischarge;
        _tmpScreenOnDischarge = _cursor.getInt(6);
        final int _tmpScreenOffDischarge;
        _tmpScreenOffDischarge = _cursor.getInt(7);
        final int _tmpScreenOnCount;
        _tmpScreenOnCount = _cursor.getInt(8);
        final long _tmpScreenHighBrightnessTime;
        _tmpScreenHighBrightnessTime = _cursor.getLong(9);
        final long _tmpScreenHighRefreshRateTime;
        _tmpScreenHighRefreshRateTime = _cursor.getLong(10);
        _result = new DeviceStats(_tmpStart,_tmpEnd,_tmpPower,_tmpScreenPower,_tmpScreenOnTime,_tmpScreenOffTime,_tmpScreenOnDischarge,_tmpScreenOffDischarge,_tmpScreenOnCount,_tmpScreenHighBrightnessTime,_tmpScreenHighRefreshRateTime);
      } else {
        // Callers must handle a null result from this branch.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getThresholdTimeStamp(final int thresholdCnt) {
    // In SQLite, LIMIT ?, 1 means skip the bound number of rows and return one, giving the
    // start_time at zero-based position thresholdCnt in ascending order.
    final String _sql = "SELECT start_time FROM DEVICE_HISTORY ORDER BY start_time ASC LIMIT ?, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With rows starting at 10, 20 and 30, thresholdCnt 1 returns 20 and thresholdCnt 0 returns
    // 10.
    _statement.bindLong(_argIndex, thresholdCnt);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // When thresholdCnt is at or beyond the row count, for example 3 with three rows, no row
      // comes back and 0 is returned.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // Passing a value returned from here to deleteLessThenTimestamp would remove that row and
        // every row with an earlier or equal start.
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Room asks for this list of converter classes; it is empty because every column here is bound
  // and read as long, int or double.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
