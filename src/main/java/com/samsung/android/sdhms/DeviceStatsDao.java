/*
 * Declares storage operations for DeviceStats records: single and bulk inserts, deletion, full and
 * timestamp-range reads, counts, a threshold timestamp lookup, pruning by time and shifting every
 * stored timestamp by an offset.
 */
package com.samsung.android.sdhms;

import java.util.List;

interface DeviceStatsDao {
    List<DeviceStats> getAll();

    int getSize();

    List<DeviceStats> getDataBetweenTimestamp(long start, long end);

    DeviceStats getSummarizedDataBetweenTimestamp(long start, long end);
    
    int getSizeBetweenTimestamp(long start, long end);

    long getThresholdTimeStamp(int offset);

    void insert(List<DeviceStats> entries);

    void insert(DeviceStats entry);

    void deleteNotBetweenTimestamp(long start, long end);

    void deleteLessThenTimestamp(long timestamp);

    void updateShiftedTimestamp(long timeOffset);

    void delete(DeviceStats entry);
}
