/*
 * Declares the storage operations for AppStats rows: reading all rows, rows in a timestamp range
 * or at one timestamp, counting, inserting one or many, and deleting or shifting rows by
 * timestamp, uid or row.
 */
package com.samsung.android.sdhms;

import java.util.List;
import java.util.Map;

interface AppStatsDao {
    List<AppStats> getAll();

    Map<Long, List<AppStats>> getBulkDataBetweenTimestamp(long s, long e);

    List<AppStats> getDataMatchedTimestamp(long timestamp);

    List<Long> getBaseTimeBetweenTimestamp(long s, long e);

    int getSizeBetweenTimestamp(long s, long e);

    void insert(List<AppStats> appStatsList);

    void insert(AppStats appStats);

    void deleteNotBetweenTimestamp(long s, long e);

    void deleteLessThenTimestamp(long s);

    void updateShiftedTimestamp(long s);

    void deleteMatchedUid(int uid);

    void delete(AppStats appStats);
}
