/*
 * Declares one process-wide Room database holding four tables for battery events and device, app
 * and system stats, and hands out one DAO per table.
 */
package com.samsung.android.sdhms;

import android.content.Context;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {BatteryEvent.class, DeviceStats.class, AppStats.class, SysStats.class}, version = BatteryStatsCollector.BATTERY_STATS_DATABASE_VERSION, exportSchema = false)
abstract class BatteryDatabase extends RoomDatabase {
    private static final String TAG = "BatteryDatabase";
    private static BatteryDatabase sInstance;

    abstract BatteryEventDao batteryEventDao();

    abstract DeviceStatsDao deviceStatsDao();

    abstract AppStatsDao appStatsDao();

    abstract SysStatsDao sysStatsDao();

    static BatteryDatabase getInstance(Context context) {
        // The class lock lets concurrent first calls build only one instance; the context of any
        // later call is ignored.
        synchronized(BatteryDatabase.class) {
            if (sInstance == null) {
                // When the schema version changes and no migration is given, the tables are
                // dropped and recreated, and all stored history is lost.
                sInstance = Room.databaseBuilder(context, BatteryDatabase.class, "/data/log/sec_batterystats_history").fallbackToDestructiveMigration().build();
                Log.i(TAG, "BatteryStatsApi version : 1.15.1");
            }
            return sInstance;
        }
    }
}
