/*
 * Serves battery statistics from the local battery database to callers holding the BATTERY_STATS
 * permission. getBatteryStats pairs each device-level period with the app and system rows that
 * share its start timestamp. getBatteryEventHistory replays stored events and splits combined
 * events (type -1) into separate per-type changes. Both public methods check the permission first,
 * return null when the database file is missing or unreadable, and otherwise return a list. The
 * split step tracks the last value of each event type in mPreviousValue, which each history replay
 * resets before it starts.
 */
package com.samsung.android.sdhms;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SemMaintenanceModeBatteryStatsManager {
    private static final String TAG = SemMaintenanceModeBatteryStatsManager.class.getSimpleName();

    // Single-bit event types packed into a combined battery event
    private static final int[] mBatteryEventType = {1, 2, 4, 8, 16, 32};
    // Last reported value per event type; -1 means nothing reported yet
    private int[] mPreviousValue = {-1, -1, -1, -1, -1, -1};

    /**
     * Static, so each new instance overwrites the handle that every instance shares.
     */
    private static BatteryDatabase sBatteryDatabase;

    private final Context mContext;

    public static final int DRAIN_TYPE_PHONE = 1;
    public static final int DRAIN_TYPE_SCREEN = 2;
    public static final int DRAIN_TYPE_AMBIENT_DISPLAY = 3;
    public static final int DRAIN_TYPE_CELL_STANDBY = 4;
    public static final int DRAIN_TYPE_WIFI = 5;
    public static final int DRAIN_TYPE_BLUETOOTH = 6;
    public static final int DRAIN_TYPE_IDLE = 7;
    public static final int DRAIN_TYPE_POWERSHARING = 8;


    public SemMaintenanceModeBatteryStatsManager(Context context) {
        mContext = context;
        sBatteryDatabase = BatteryDatabase.getInstance(context);
    }

    /**
     * Only tests that the file at Util.DATABASE_PATH exists and is readable; it does not open the
     * database.
     */
    private boolean isValidDatabase() {
        File file = new File(Util.DATABASE_PATH);
        return file.exists() && file.canRead();
    }

    /**
     * Get battery statistics for a specific period.
     * @param startTime the start timestamp of the period
     * @param endTime the end timestamp of the period
     * @return list of battery usage stats
     */
    public List<SemBatteryUsageStats> getBatteryStats(long startTime, long endTime) {
        // Throws SecurityException when neither the caller nor this process holds BATTERY_STATS,
        // so nothing below runs without the permission.
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BATTERY_STATS,
                "Need permission to use the API as described in the API documentation.");

        // A missing or unreadable file gives null rather than an empty list, so callers must
        // handle both results.
        if (!isValidDatabase()) {
            Log.e(TAG, "Cannot access to " + Util.DATABASE_PATH);
            return null;
        }

        ArrayList<SemBatteryUsageStats> batteries = new ArrayList<>();

        // An empty or reversed range returns an empty list without querying; the permission and
        // file checks still run first.
        if(startTime >= endTime) { // invalid request
            return batteries;
        }

        List<DeviceStats> deviceStats = sBatteryDatabase.deviceStatsDao()
                .getDataBetweenTimestamp(startTime, endTime);

        if (!deviceStats.isEmpty()) {
            // App and system rows arrive grouped by start timestamp, so each device period below
            // finds its details with one map lookup instead of one query per period.
            HashMap<Long, List<AppStats>> appStats = new HashMap<>(sBatteryDatabase.appStatsDao()
                    .getBulkDataBetweenTimestamp(startTime, endTime));
            HashMap<Long, List<SysStats>> sysStats = new HashMap<>(sBatteryDatabase.sysStatsDao()
                    .getBulkDataBetweenTimestamp(startTime, endTime));

            for (DeviceStats deviceStat : deviceStats) {
                long baseTimestamp = deviceStat.start;
                ArrayList<SemBatteryUsageStats.AppDetailUsage> appDetail = new ArrayList<>();
                ArrayList<SemBatteryUsageStats.SysDetailUsage> sysDetail = new ArrayList<>();

                // Example: a period starting at 1000 with three app rows keyed 1000 gets three
                // AppDetailUsage entries.
                if(appStats.containsKey(baseTimestamp)) {
                    for(AppStats stat : appStats.get(baseTimestamp)) {
                        appDetail.add(new SemBatteryUsageStats.AppDetailUsage.Builder()
                                .uid(stat.uid)
                                .power(stat.power)
                                .screenPower(stat.screenPower)
                                .fgTime(stat.fgTime)
                                .bgTime(stat.bgTime)
                                .cpuTime(stat.cpuTime)
                                .wakelockTime(stat.wakelockTime)
                                .mobilePackets(stat.mobilePacket)
                                .wifiPackets(stat.wifiPacket)
                                .walarm(stat.wakeupAlarm)
                                .gpsTime(stat.gpsTime)
                                .audioTime(stat.audioTime)
                                .mobileRadioActiveTime(stat.mobileActiveTime)
                                .bluetoothScanCount(stat.bluetoothScanCount)
                                .build());
                    }
                } else {
                    // A period with no app rows still carries one AppDetailUsage built from 0, so
                    // appDetail is never empty; sysDetail below follows the same rule.
                    appDetail.add(new SemBatteryUsageStats.AppDetailUsage(0));
                }

                if(sysStats.containsKey(baseTimestamp)) {
                    for(SysStats stat : sysStats.get(baseTimestamp)) {
                        sysDetail.add(new SemBatteryUsageStats.SysDetailUsage.Builder()
                                .drainType(stat.type)
                                .power(stat.power)
                                .usedTime(stat.time)
                                .build());
                    }
                } else {
                    sysDetail.add(new SemBatteryUsageStats.SysDetailUsage(0));
                }

                // One result per device row, in the order the DAO returned them; the end time and
                // screen figures come from the device row alone.
                batteries.add(new SemBatteryUsageStats(baseTimestamp,
                        deviceStat.end,
                        deviceStat.power,
                        deviceStat.screenPower,
                        deviceStat.screenOnTime,
                        deviceStat.screenOffTime,
                        deviceStat.screenOnDischarge,
                        deviceStat.screenOffDischarge,
                        appDetail,
                        sysDetail));
            }
        }
        return batteries;
    }

    /**
     * A mask passes only if it has no bits outside the supported six: 5 passes because 5 & ~63 is
     * 0, while 64 or -1 fails.
     */
    private boolean isValidBatteryEventType(int value) {
        return (value & ~(getSupportedHistoryTypes())) == 0;
    }

    /**
     * Expands one combined event into separate entries, one for each requested type whose decoded
     * value differs from the last value seen in this replay; unchanged values produce nothing.
     */
    private ArrayList<SemBatteryStatsHistory> getSplitCurrentBatteryEvent(long updateTime, int combinationEvents, int requestedEventTypes) {
        ArrayList<SemBatteryStatsHistory> currentEvents = new ArrayList<>();

        for (int i = 0; i < mBatteryEventType.length; i++) {
            if ((requestedEventTypes & mBatteryEventType[i]) != 0) {
                int value = getValidValueFromBatteryEventInt(mBatteryEventType[i], combinationEvents);

                // Decoded values are never negative, so the -1 reset value makes the first
                // combined event in a replay report every requested type; later events with the
                // same low byte skip type 1.
                if (mPreviousValue[i] != value) {
                    mPreviousValue[i] = value;

                    currentEvents.add(new SemBatteryStatsHistory.Builder()
                            .updateTime(updateTime)
                            .eventType(mBatteryEventType[i])
                            .eventValue(mPreviousValue[i])
                            .build());
                }
            }
        }
        return currentEvents;
    }

    /**
     * Get battery event history.
     * @param start the start timestamp of the period
     * @param end the end timestamp of the period
     * @param eventType a bitmask of event type to request
     * @return list of battery event history
     */
    public List<SemBatteryStatsHistory> getBatteryEventHistory(long start, long end, int eventType) {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.BATTERY_STATS,
                "Need permission to use the API as described in the API documentation.");

        if (!isValidDatabase()) {
            Log.e(TAG, "Cannot access to " + Util.DATABASE_PATH);
            return null;
        }

        ArrayList<SemBatteryStatsHistory> events = new ArrayList<>();

        // An invalid range or mask returns an empty list, except when eventType is -1: the query
        // then runs anyway, and because -1 has every bit set, every stored type and every
        // combined-event field matches below.
        if(start >= end || !isValidBatteryEventType(eventType)) {
            if (eventType != -1) {
                return events;
            }
        }

        ArrayList<BatteryEvent> batteryEventStats = (ArrayList<BatteryEvent>) sBatteryDatabase.batteryEventDao()
                .getDataBetweenTimestamp(start, end);

        if (!batteryEventStats.isEmpty()) {
            // Reset before the replay so that change detection starts fresh instead of carrying
            // values over from an earlier call on this instance.
            Arrays.fill(mPreviousValue, -1);
            for (BatteryEvent batteryEvent : batteryEventStats) {
                // Type -1 rows pack several values into one int and are split; any other row is
                // kept only if its type bit is in the requested mask.
                if (batteryEvent.type == -1) {
                    events.addAll(getSplitCurrentBatteryEvent(batteryEvent.time, batteryEvent.value, eventType));
                } else if ((batteryEvent.type & eventType) != 0) {
                    events.add(new SemBatteryStatsHistory.Builder()
                            .updateTime(batteryEvent.time)
                            .eventType(batteryEvent.type)
                            .eventValue(batteryEvent.value)
                            .build());
                }
            }
        }
        return events;
    }

    // Bitmask of all six supported event types
    private int getSupportedHistoryTypes() {
        return 63;
    }

    /**
     * Extracts one field of a combined event by its type bit: types 1 and 2 read bytes 0 and 1,
     * types 4 and 8 read single bits 16 and 17, and types 16 and 32 read five bits starting at bit
     * 18 and bit 24. Any other type gives 0. Example: (3<<24)|(2<<18)|(1<<17)|(80<<8)|45 gives 45,
     * 80, 0, 1, 2 and 3 for types 1 through 32.
     */
    private int getValidValueFromBatteryEventInt(int type, int value){
        switch (type) {
            case 1:
                value = value & 0xff;
                break;
            case 2:
                value = (value >> 8) & 0xff;
                break;
            case 4:
                value = (value >> 16) & 0x01;
                break;
            case 8:
                value = (value >> 17) & 0x01;
                break;
            case 16:
                value = (value >> 18) & 0x1f;
                break;
            case 32:
                value = (value >> 24) & 0x1f;
                break;
            default:
                value = 0;
        }
        return value;
    }
}
