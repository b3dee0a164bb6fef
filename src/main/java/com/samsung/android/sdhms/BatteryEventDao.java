/*
 * Declares the battery event operations that batteryEventDao hands out: full and time-bounded
 * reads, batch and single inserts, deletes by row or timestamp, a timestamp shift, and size and
 * latest row id lookups.
 */
package com.samsung.android.sdhms;

import java.util.List;

interface BatteryEventDao {
    List<BatteryEvent> getAll();

    List<BatteryEvent> getDataBetweenTimestamp(long startTime, long endTime);

    long getThresholdTimeStamp(int startIndex);

    void insert(List<BatteryEvent> batteryStats);

    Long insert(int id, long updateTime, int eventType, int eventValue);

    void delete(BatteryEvent batteryStats);

    void deleteLessThenTimestamp(long endTime);

    void deleteNotBetweenTimestamp(long startTime, long endTime);

    void updateShiftedTimestamp(long shiftInterval);

    int getLatestInsertedRowId();

    int getSize();
}
