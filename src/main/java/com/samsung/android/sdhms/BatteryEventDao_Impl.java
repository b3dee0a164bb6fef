/*
 * Stores and reads battery event rows in the Room table BATTERY_EVENT_HISTORY, whose rows hold id,
 * update_time, event_type and event_value. The constructor builds each write statement once and
 * keeps it for reuse. Each write method acquires its shared statement, binds arguments, runs it
 * inside a transaction and releases it in a finally block. Each read method acquires a pooled
 * RoomSQLiteQuery, maps cursor rows to BatteryEvent or a single value, and closes the cursor and
 * releases the query even when mapping throws.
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

public final class BatteryEventDao_Impl implements BatteryEventDao {
  /**
   * Database that every statement is bound to and whose transactions wrap every write below.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so an event whose key collides with a stored row replaces that row
   * instead of failing the batch.
   */
  private final EntityInsertionAdapter<BatteryEvent> __insertionAdapterOfBatteryEvent;

  /**
   * Matches rows on id alone, so the other fields of the event passed in play no part in what is
   * deleted.
   */
  private final EntityDeletionOrUpdateAdapter<BatteryEvent> __deletionAdapterOfBatteryEvent;

  private final SharedSQLiteStatement __preparedStmtOfInsert;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNotBetweenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShiftedTimestamp;

  public BatteryEventDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBatteryEvent = new EntityInsertionAdapter<BatteryEvent>(__db) {
      @Override
      protected String createQuery() {
        // The placeholder order fixes the bind positions: 1 is id, 2 is update_time, 3 is
        // event_type and 4 is event_value, and bind must keep that order.
        return "INSERT OR REPLACE INTO `BATTERY_EVENT_HISTORY` (`id`,`update_time`,`event_type`,`event_value`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final BatteryEvent value) {
        statement.bindLong(1, value.id);
        statement.bindLong(2, value.time);
        statement.bindLong(3, value.type);
        statement.bindLong(4, value.value);
      }
    };
    this.__deletionAdapterOfBatteryEvent = new EntityDeletionOrUpdateAdapter<BatteryEvent>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `BATTERY_EVENT_HISTORY` WHERE `id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final BatteryEvent value) {
        // Only the id is bound, matching the single placeholder in the DELETE.
        statement.bindLong(1, value.id);
      }
    };
    this.__preparedStmtOfInsert = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Same SQL as the insertion adapter, but bound from loose values by the four-argument
        // insert instead of from a BatteryEvent.
        final String _query = "INSERT OR REPLACE INTO BATTERY_EVENT_HISTORY (id, update_time, event_type, event_value) VALUES (?, ?, ?, ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteNotBetweenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // BETWEEN is inclusive at both ends, so only rows outside [start, end] are removed.
        final String _query = "DELETE FROM BATTERY_EVENT_HISTORY WHERE update_time NOT BETWEEN ? AND ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLessThenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM BATTERY_EVENT_HISTORY WHERE update_time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShiftedTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row moves by the offset; for example, an offset of 100 turns
        // 1000 into 1100, and a negative offset moves rows back.
        final String _query = "UPDATE BATTERY_EVENT_HISTORY SET update_time = update_time + ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final List<BatteryEvent> batteryEvent) {
    // Fails fast when called from inside a suspending transaction, which these blocking calls must
    // not join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in within one transaction, so if any row throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back every row of the batch.
      __insertionAdapterOfBatteryEvent.insert(batteryEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final BatteryEvent batteryEvent) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An event whose id has no stored row deletes nothing, and the transaction still commits.
      __deletionAdapterOfBatteryEvent.handle(batteryEvent);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Long insert(final int id, final long timestamp, final int type, final int value) {
    __db.assertNotSuspendingTransaction();
    // The shared statement must be released in the outer finally so that later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfInsert.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, timestamp);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, type);
    _argIndex = 4;
    _stmt.bindLong(_argIndex, value);
    try {
      __db.beginTransaction();
      try {
        // executeInsert returns the rowid of the row written, and it is boxed into a Long for the
        // caller.
        final Long _result = _stmt.executeInsert();
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Without a prior setTransactionSuccessful, for example when executeInsert throws,
        // endTransaction rolls the insert back.
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfInsert.release(_stmt);
    }
  }

  @Override
  public void deleteNotBetweenTimestamp(final long start, final long end) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotBetweenTimestamp.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, start);
    _argIndex = 2;
    // With start 100 and end 200, rows at 100 and 200 stay while rows at 99 and 201 go. If start
    // is greater than end, no row is between them, so every row is deleted.
    _stmt.bindLong(_argIndex, end);
    try {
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
    // The SQL uses <=, so a row stamped exactly at timestamp is deleted too: with 500, rows at 500
    // and earlier go.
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
  public void updateShiftedTimestamp(final long timeOffset) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShiftedTimestamp.acquire();
    int _argIndex = 1;
    // Offset is the only argument, added to each row's update_time inside one transaction so that
    // all rows shift together.
    _stmt.bindLong(_argIndex, timeOffset);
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
  public List<BatteryEvent> getAll() {
    final String _sql = "SELECT * FROM BATTERY_EVENT_HISTORY";
    // The query takes no arguments, hence zero bind slots; the pooled query is returned by release
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no copy of the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop, and the lookup throws if a
      // column is absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      // Sized from the row count so that the list does not grow while rows are added.
      final List<BatteryEvent> _result = new ArrayList<BatteryEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BatteryEvent _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpTime;
        // update_time is read as a long, while id, event_type and event_value are read as ints.
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        _item = new BatteryEvent(_tmpId,_tmpTime,_tmpType,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getSize() {
    // COUNT(update_time) counts only rows whose update_time is not NULL, so it can be below the
    // total row count.
    final String _sql = "SELECT COUNT(update_time) FROM BATTERY_EVENT_HISTORY";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always yields one row; the zero branch covers a cursor that has none.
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
  public int getLatestInsertedRowId() {
    // Picks the row with the newest update_time and breaks ties with the larger id. An empty table
    // returns 0, which a caller cannot tell apart from a stored id of 0.
    final String _sql = "SELECT id FROM BATTERY_EVENT_HISTORY ORDER BY update_time DESC, id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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
  public List<BatteryEvent> getDataBetweenTimestamp(final long start, final long end) {
    // The range is inclusive and sorted oldest first; with start greater than end, no row matches
    // and the list is empty.
    final String _sql = "SELECT * FROM BATTERY_EVENT_HISTORY WHERE update_time BETWEEN ? AND ? ORDER BY update_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "event_type");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "event_value");
      final List<BatteryEvent> _result = new ArrayList<BatteryEvent>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BatteryEvent _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final int _tmpValue;
        _tmpValue = _cursor.getInt(_cursorIndexOfValue);
        _item = new BatteryEvent(_tmpId,_tmpTime,_tmpType,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getThresholdTimeStamp(final int offset) {
    // LIMIT ?, 1 skips offset rows in ascending update_time order and returns the next one, so
    // offset 0 gives the oldest timestamp and offset 9 gives the tenth-oldest.
    final String _sql = "SELECT update_time FROM BATTERY_EVENT_HISTORY ORDER BY update_time ASC LIMIT ?, 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, offset);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        // An offset at or beyond the row count yields no row and returns 0. For example, offset 5
        // on a table of 5 rows returns 0.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * An empty list means this DAO maps its columns without any type converters.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
