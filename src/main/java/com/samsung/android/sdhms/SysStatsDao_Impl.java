/*
 * Implements SysStatsDao with Room against the SYSTEM_HISTORY table, whose columns start_time,
 * end_time, drain_type, power and used_time map in that order to the five SysStats fields. Every
 * write runs inside a transaction that commits only when its statement completes. The three bulk
 * statements are compiled once, then borrowed and returned around each call. Reads build SysStats
 * objects from a cursor that a finally block closes, releasing the query with it.
 * getBulkDataBetweenTimestamp groups rows into lists keyed by start time for getBatteryStats.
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

@SuppressWarnings("unchecked")
public final class SysStatsDao_Impl implements SysStatsDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<SysStats> __insertionAdapterOfSysStats;

  private final EntityDeletionOrUpdateAdapter<SysStats> __deletionAdapterOfSysStats;

  private final SharedSQLiteStatement __preparedStmtOfDeleteNotBetweenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLessThenTimestamp;

  private final SharedSQLiteStatement __preparedStmtOfUpdateShiftedTimestamp;

  public SysStatsDao_Impl(RoomDatabase __db) {
    this.db = __db;
    // With INSERT OR ABORT, a constraint conflict makes the insert throw, so the transaction is
    // never marked successful and endTransaction rolls it back.
    this.__insertionAdapterOfSysStats = new EntityInsertionAdapter<SysStats>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `SYSTEM_HISTORY` (`start_time`,`end_time`,`drain_type`,`power`,`used_time`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SysStats value) {
        // Binds the five fields in column order; both insert overloads use this binding.
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindLong(3, value.type);
        stmt.bindDouble(4, value.power);
        stmt.bindLong(5, value.time);
      }
    };
    // Deletes by exact match on all five columns, including the double power, so every row
    // identical in each column is removed, and a value that differs in any field removes nothing.
    this.__deletionAdapterOfSysStats = new EntityDeletionOrUpdateAdapter<SysStats>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `SYSTEM_HISTORY` WHERE `start_time` = ? AND `end_time` = ? AND `drain_type` = ? AND `power` = ? AND `used_time` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, SysStats value) {
        stmt.bindLong(1, value.start);
        stmt.bindLong(2, value.end);
        stmt.bindLong(3, value.type);
        stmt.bindDouble(4, value.power);
        stmt.bindLong(5, value.time);
      }
    };
    // Keeps only rows lying wholly inside [start, end]: with bounds 100 and 200, rows spanning
    // 90-150 or 150-210 are deleted, while a row spanning 100-200 stays.
    this.__preparedStmtOfDeleteNotBetweenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SYSTEM_HISTORY WHERE start_time < ? OR end_time > ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLessThenTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Inclusive bound: a row starting exactly at oldTimestamp is deleted too.
        final String _query = "DELETE FROM SYSTEM_HISTORY WHERE start_time <= ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateShiftedTimestamp = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, the whole table shifts; a diff of -3600000 turns a row spanning
        // 7200000-10800000 into one spanning 3600000-7200000.
        final String _query = "UPDATE SYSTEM_HISTORY SET start_time = start_time + ?, end_time = end_time + ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(SysStats sysWrapper) {
    // Room's guard that has to pass before this blocking call touches the database.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      __insertionAdapterOfSysStats.insert(sysWrapper);
      // If the insert throws, this line is skipped and endTransaction in the finally block rolls
      // the transaction back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(List<SysStats> sysStats) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // The whole list goes in one transaction, so a failure on any row discards every row of this
      // call.
      __insertionAdapterOfSysStats.insert(sysStats);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(SysStats sysWrapper) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      // Runs the match-all-columns delete for this one value.
      __deletionAdapterOfSysStats.handle(sysWrapper);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteNotBetweenTimestamp(long startTimestamp, long endTimestamp) {
    db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; the outer finally returns it even when the delete
    // throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteNotBetweenTimestamp.acquire();
    int _argIndex = 1;
    // Indexes follow placeholder order: 1 is the lower bound and 2 the upper bound.
    _stmt.bindLong(_argIndex, startTimestamp);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, endTimestamp);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteNotBetweenTimestamp.release(_stmt);
    }
  }

  @Override
  public void deleteLessThenTimestamp(long oldTimestamp) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLessThenTimestamp.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, oldTimestamp);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteLessThenTimestamp.release(_stmt);
    }
  }

  @Override
  public void updateShiftedTimestamp(long diffTimestamp) {
    db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShiftedTimestamp.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, diffTimestamp);
    _argIndex = 2;
    // The same offset fills both placeholders, so start and end move together and each row keeps
    // its length.
    _stmt.bindLong(_argIndex, diffTimestamp);
    try {
      db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateShiftedTimestamp.release(_stmt);
    }
  }

  @Override
  public List<SysStats> getAll() {
    final String _sql = "SELECT * FROM SYSTEM_HISTORY";
    // A pooled query object sized for zero arguments; it is released together with the cursor in
    // the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Throws if a column is missing, so a schema mismatch fails at this point rather than
      // reading the wrong data.
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "drain_type");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "used_time");
      // Presized from the row count; with no ORDER BY, rows come in whatever order the database
      // returns them.
      final List<SysStats> _result = new ArrayList<SysStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SysStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new SysStats(_tmpStart,_tmpEnd,_tmpType,_tmpPower,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getBaseTimeBetweenTimestamp(long startTimestamp, long endTimestamp) {
    // GROUP BY yields each start time only once, within inclusive bounds, so the result lists
    // distinct periods rather than rows.
    final String _sql = "SELECT start_time FROM SYSTEM_HISTORY WHERE start_time >= ? AND start_time <= ? GROUP BY start_time";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTimestamp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTimestamp);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // A null start_time becomes a null element rather than 0.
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
  public List<SysStats> getDataMatchedTimestamp(long origintimestamp) {
    // An exact match on start_time returns every drain row of one period.
    final String _sql = "SELECT * FROM SYSTEM_HISTORY WHERE start_time = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, origintimestamp);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "drain_type");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "used_time");
      final List<SysStats> _result = new ArrayList<SysStats>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SysStats _item;
        final long _tmpStart;
        _tmpStart = _cursor.getLong(_cursorIndexOfStart);
        final long _tmpEnd;
        _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final double _tmpPower;
        _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new SysStats(_tmpStart,_tmpEnd,_tmpType,_tmpPower,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Map<Long, List<SysStats>> getBulkDataBetweenTimestamp(long startTimestamp,
      long endTimestamp) {
    // The inner join with the distinct start times pairs each row with its own start once, so no
    // row is duplicated; BETWEEN includes both bounds, and ORDER BY makes the keys arrive in
    // ascending order.
    final String _sql = "SELECT * FROM SYSTEM_HISTORY as valueTable JOIN (SELECT start_time as startTime FROM SYSTEM_HISTORY GROUP BY start_time) as keyTable ON valueTable.start_time = keyTable.startTime WHERE start_time BETWEEN ? AND ? ORDER BY start_time ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTimestamp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endTimestamp);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
    final int _cursorIndexOfStart_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end_time");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "drain_type");
      final int _cursorIndexOfPower = CursorUtil.getColumnIndexOrThrow(_cursor, "power");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "used_time");
      // LinkedHashMap keeps the keys in the ascending order in which the cursor delivers them.
      final Map<Long, List<SysStats>> _result = new LinkedHashMap<Long, List<SysStats>>();
      while(_cursor.moveToNext()) {
        final Long _tmpKey;
        if (_cursor.isNull(_cursorIndexOfStart)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getLong(_cursorIndexOfStart);
        }
        List<SysStats> _tmpRelation = null;
        // Rows that share a start time collect into one list: rows at 1000, 1000 and 2000 give key
        // 1000 with two entries and key 2000 with one.
        if(_result.containsKey(_tmpKey)) {
          _tmpRelation = _result.get(_tmpKey);
        } else {
          _tmpRelation = new ArrayList<SysStats>();
          _result.put(_tmpKey, _tmpRelation);
        }
        // A row whose columns are all null adds nothing, although its key still maps to a list,
        // possibly an empty one.
        if (!(_cursor.isNull(_cursorIndexOfStart_1) && _cursor.isNull(_cursorIndexOfEnd) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfPower) && _cursor.isNull(_cursorIndexOfTime))) {
          final long _tmpStart;
          _tmpStart = _cursor.getLong(_cursorIndexOfStart_1);
          final long _tmpEnd;
          _tmpEnd = _cursor.getLong(_cursorIndexOfEnd);
          final int _tmpType;
          _tmpType = _cursor.getInt(_cursorIndexOfType);
          final double _tmpPower;
          _tmpPower = _cursor.getDouble(_cursorIndexOfPower);
          final long _tmpTime;
          _tmpTime = _cursor.getLong(_cursorIndexOfTime);
          _tmpRelation.add(new SysStats(_tmpStart,_tmpEnd,_tmpType,_tmpPower,_tmpTime));
        }
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because every column holds a plain number.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
