/*
 * Declares storage for SysStats rows: inserting them, deleting them by value or by time bounds,
 * shifting every timestamp by an offset, and reading all rows, a single period, the distinct start
 * times, or the rows grouped by start time.
 */
package com.samsung.android.sdhms;

import java.util.List;
import java.util.Map;

public interface SysStatsDao {
    void insert(SysStats sysWrapper);

    void insert(List<SysStats> sysStats);

    void delete(SysStats sysWrapper);

    void deleteNotBetweenTimestamp(long startTimestamp, long endTimestamp);

    void deleteLessThenTimestamp(long oldTimestamp);

    void updateShiftedTimestamp(long diffTimestamp);

    List<SysStats> getAll();

    List<SysStats> getDataMatchedTimestamp(long origintimestamp);

    List<Long> getBaseTimeBetweenTimestamp(long startTimestamp, long endTimestamp);

    Map<Long, List<SysStats>> getBulkDataBetweenTimestamp(long startTimestamp, long endTimestamp);
}
