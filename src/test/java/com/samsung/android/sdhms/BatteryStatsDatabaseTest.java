/*
 * Tests the battery statistics library against its real Room database file. Setup clears leftover
 * files and grants permissions, and teardown closes and forgets the cached database singleton so
 * each test opens a fresh file. Every DAO or manager query goes through onWorker on one background
 * thread; only the permission check is called directly, because it throws before touching the
 * database. The tests cover how stored period, app and system rows become SemBatteryUsageStats,
 * range and permission rules of the manager, how packed battery events are split, DAO queries and
 * sums, and recreation of a database left at an older schema version. One test also runs the BN7
 * and BN1 units through ServiceHarness and reads their results.
 */
package com.samsung.android.sdhms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import host.AutoUnitAnswers;

/**
 * The library's database lives at the fixed path Util.DATABASE_PATH (/data/log/...): these tests
 * create its folder on this machine and remove the file afterwards. Room refuses queries on the
 * main thread, which is the test's thread here, so database calls run on a worker as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryStatsDatabaseTest {
    private static final File DB_FILE = new File(Util.DATABASE_PATH);
    /**
     * A file beside the database whose presence the maintenance-mode test relies on as the user's
     * agreement to logs; teardown removes it.
     */
    private static final File CONSENT = new File(DB_FILE.getParent(), "repairdump");
    /**
     * One thread, so database calls run one at a time in submission order.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private Application mContext;

    @Before
    public void setUp() throws Exception {
        // The folder must exist before any database file can be created at the fixed path.
        DB_FILE.getParentFile().mkdirs();
        // Clears files a previous aborted run may have left, so every test starts with no
        // database.
        deleteDatabaseFiles();
        mContext = ApplicationProvider.getApplicationContext();
        ServiceHarness.grantManifestPermissions();
    }

    @After
    public void tearDown() throws Exception {
        // getInstance caches the database in this static field, so it is closed and nulled by
        // reflection; otherwise the next test would reuse a connection to a file deleted below.
        Field instance = BatteryDatabase.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        BatteryDatabase db = (BatteryDatabase) instance.get(null);
        if (db != null) {
            db.close();
        }
        instance.set(null, null);
        deleteDatabaseFiles();
        CONSENT.delete();
        // the folders go too when this test made them (a folder with other files stays)
        DB_FILE.getParentFile().delete();
        DB_FILE.getParentFile().getParentFile().delete();
        mWorker.shutdown();
    }

    private static void deleteDatabaseFiles() {
        // SQLite keeps journal, WAL and shared-memory side files next to the main file; leaving
        // one would pair stale data with the next test's new database.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            new File(Util.DATABASE_PATH + suffix).delete();
        }
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        // get() blocks until the call ends and rethrows its failure wrapped in ExecutionException,
        // so asserts inside a worker lambda still fail the test.
        return mWorker.submit(call).get();
    }

    private static AppStats app(long start, int uid, double power) {
        // Each period lasts 100 ms and the other columns get distinct values, so a swapped column
        // shows up: the 50, 90 and final 3 come back as mobile data, radio active time and
        // Bluetooth scan count.
        return new AppStats(start, start + 100, uid, power, 0.5, 10, 20, 30, 40, 50, 60, 2, 70, 80, 90, 3);
    }

    private static DeviceStats device(long start, double power) {
        // The 600, 5 and 3 come back as screen-on time and screen-on and screen-off discharge in
        // the tests below.
        return new DeviceStats(start, start + 100, power, 1.0, 600, 400, 5, 3, 2, 7, 8);
    }

    @Test
    public void rowsWrittenToTheDatabaseComeBackAsUsageStats() throws Exception {
        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        onWorker(() -> {
            db.deviceStatsDao().insert(Arrays.asList(device(1000, 12.5), device(2000, 4.0)));
            db.appStatsDao().insert(Arrays.asList(app(1000, 10001, 3.5), app(1000, 10002, 1.5)));
            db.sysStatsDao().insert(new SysStats(1000, 1100, SemMaintenanceModeBatteryStatsManager.DRAIN_TYPE_SCREEN, 2.0, 600));
            return null;
        });

        // One SemBatteryUsageStats per device row whose start falls in the range, in start order.
        List<SemBatteryUsageStats> stats = onWorker(() ->
                new SemMaintenanceModeBatteryStatsManager(mContext).getBatteryStats(0, 5000));

        assertEquals(2, stats.size());
        SemBatteryUsageStats first = stats.get(0);
        assertEquals(1000, first.getStartTimestamp());
        assertEquals(1100, first.getEndTimestamp());
        assertEquals(12.5, first.getTotalPowerUsage(), 0);
        assertEquals(600, first.getScreenOnTime());
        assertEquals(5, first.getScreenOnDischarge());
        assertEquals(3, first.getScreenOffDischarge());
        // Both app rows start at 1000, so both attach to the first period.
        assertEquals(2, first.getAppDetailUsages().size());
        SemBatteryUsageStats.AppDetailUsage usage = first.getAppDetailUsages().get(0);
        assertEquals(10001, usage.getUid());
        assertEquals(3.5, usage.getPowerUsage(), 0);
        assertEquals(50, usage.getMobileDataUsage());
        assertEquals(90, usage.getMobileRadioActiveTime());
        assertEquals(3, usage.getBluetoothScanCount());
        assertEquals(SemMaintenanceModeBatteryStatsManager.DRAIN_TYPE_SCREEN,
                first.getSysDetailUsages().get(0).getDrainType());
        assertEquals(600, first.getSysDetailUsages().get(0).getUsedTime());
        // the second period has no app or system rows: one empty entry stands for each
        SemBatteryUsageStats second = stats.get(1);
        assertEquals(1, second.getAppDetailUsages().size());
        // The placeholder usage carries zero power.
        assertEquals(0, second.getAppDetailUsages().get(0).getPowerUsage(), 0);
        assertEquals(1, second.getSysDetailUsages().size());
    }

    @Test
    public void batteryUnitsInMaintenanceModeReportTheHistoryRows() throws Exception {
        // Installs the package so the app row's uid resolves to a package name in the unit
        // reports.
        AutoInputs.install("org.example.drain", "1.0");
        int uid = mContext.getPackageManager().getApplicationInfo("org.example.drain", 0).uid;
        // An hour back, a period recent relative to the 2 given below as BATTERY_GRAPH_APP_HOURS.
        long start = System.currentTimeMillis() - 3600000;
        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        onWorker(() -> {
            db.deviceStatsDao().insert(device(start, 10));
            db.appStatsDao().insert(app(start, uid, 4));
            db.sysStatsDao().insert(new SysStats(start, start + 100, SemMaintenanceModeBatteryStatsManager.DRAIN_TYPE_SCREEN, 2.0, 600));
            return null;
        });
        Files.write(CONSENT.toPath(), new byte[0]); // the maintenance user agreed to logs
        AutoInputs.user(77); // the start grants the permissions to this user
        // try-with-resources shuts the harness down even when an assert fails.
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(Map.of("BATTERY_GRAPH_APP_HOURS", "2", "BATTERY_CURRENT_PER_DAY", "50"), null));
            assertEquals("{BN7=PASS, BN1=PASS}", AutoInputs.verdicts(h, "BN7", "BN1").toString());
            String usage = h.await("BN7", "TEST_RESULT").get("USAGE_LIST");
            // The 40.0 equals the app's 4 out of the period's total of 10, as a percent.
            assertTrue(usage, usage.contains("|org.example.drain|40.0|"));
            String apps = h.await("BN1", "BATTERY_USING_APP_LIST").get("APP_LIST");
            assertTrue(apps, apps.contains("org.example.drain"));
            // 5 tenths of a percent with the screen on and 3 with it off
            assertTrue(apps, apps.contains("\"totalBatteryUsagePercent\":\"0.80\"")
                    && apps.contains("\"totalBatteryUsagePercentScreenOff\":\"0.30\""));
        }
    }

    @Test
    public void usageQueryKeepsToItsRangeAndPermission() throws Exception {
        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        final SemMaintenanceModeBatteryStatsManager manager = new SemMaintenanceModeBatteryStatsManager(mContext);
        // no database file yet: null, not an empty list
        assertEquals(null, onWorker(() -> manager.getBatteryStats(0, 5000)));

        onWorker(() -> {
            db.deviceStatsDao().insert(Arrays.asList(device(1000, 1), device(2000, 2), device(3000, 3)));
            return null;
        });
        // both bounds inclusive, on the period's start
        List<SemBatteryUsageStats> stats = onWorker(() -> manager.getBatteryStats(2000, 3000));
        // Starts 2000 and 3000 are both kept and 1000 is not, which shows that both bounds are
        // inclusive.
        assertEquals(2, stats.size());
        assertEquals(2000, stats.get(0).getStartTimestamp());
        assertEquals(3000, stats.get(1).getStartTimestamp());
        // reversed or empty range: empty list
        assertTrue(onWorker(() -> manager.getBatteryStats(3000, 2000)).isEmpty());

        // Called on the test thread because the permission check throws before any query; Room
        // would otherwise reject a main-thread read.
        shadowOf(mContext).denyPermissions(Manifest.permission.BATTERY_STATS);
        try {
            manager.getBatteryStats(0, 5000);
            fail("read without BATTERY_STATS");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void packedEventsAreSplitIntoChangedTypesOnly() throws Exception {
        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        final SemMaintenanceModeBatteryStatsManager manager = new SemMaintenanceModeBatteryStatsManager(mContext);
        onWorker(() -> {
            db.batteryEventDao().insert(Arrays.asList(
                    new BatteryEvent(1, 100, -1, 0x0305),   // level 5, status 3
                    new BatteryEvent(2, 200, -1, 0x0306),   // level 6, status unchanged
                    new BatteryEvent(3, 300, 4, 1),         // a single typed event
                    new BatteryEvent(4, 900, 1, 50)));      // outside the range
            return null;
        });

        // Mask 3 asks for types 1 and 2, so the typed event at 300 (type 4) is skipped; at 200
        // only the level changed, which gives 3 entries, with level before status at time 100.
        List<SemBatteryStatsHistory> events = onWorker(() -> manager.getBatteryEventHistory(0, 500, 3));
        assertEquals(3, events.size());
        assertEvent(events.get(0), 100, 1, 5);
        assertEvent(events.get(1), 100, 2, 3);
        assertEvent(events.get(2), 200, 1, 6);

        // a second call starts its change detection afresh; typed events pass when their bit is asked
        events = onWorker(() -> manager.getBatteryEventHistory(0, 500, 1 | 4));
        assertEquals(4, events.size());
        assertEvent(events.get(0), 100, 1, 5);
        // The packed value at 100 also yields type 4 with value 0; at 200 that value is unchanged,
        // so the typed event at 300 is the fourth entry.
        assertEvent(events.get(1), 100, 4, 0);
        assertEvent(events.get(3), 300, 4, 1);

        // a type outside the six supported bits asks for nothing
        assertTrue(onWorker(() -> manager.getBatteryEventHistory(0, 500, 64)).isEmpty());
    }

    private static void assertEvent(SemBatteryStatsHistory event, long time, int type, int value) {
        assertEquals(time, event.getUpdatedTimestamp());
        assertEquals(type, event.getType());
        assertEquals(value, event.getValue());
    }

    @Test
    public void daoFiltersKeepInclusiveRangesAndSums() throws Exception {
        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        onWorker(() -> {
            DeviceStatsDao devices = db.deviceStatsDao();
            devices.insert(Arrays.asList(device(1000, 1), device(2000, 2), device(3000, 4)));
            // Over the rows starting 2000 and 3000: earliest start 2000, latest end 3100, power 2
            // + 4 = 6, and screenOnCount 2 + 2 = 4.
            DeviceStats sum = devices.getSummarizedDataBetweenTimestamp(2000, 3000);
            assertEquals(2000, sum.start);
            assertEquals(3100, sum.end);
            assertEquals(6, sum.power, 0);
            assertEquals(4, sum.screenOnCount);
            // With starts 1000, 2000 and 3000, asking 2 gives 3000 and asking 3 gives 0.
            assertEquals(3000, devices.getThresholdTimeStamp(2));
            assertEquals(0, devices.getThresholdTimeStamp(3));
            // keeps only rows wholly inside [start, end]
            devices.deleteNotBetweenTimestamp(1000, 2100);
            // The row 3000 to 3100 ends past 2100 and goes; 1000 to 1100 and 2000 to 2100 stay.
            assertEquals(2, devices.getSize());

            AppStatsDao apps = db.appStatsDao();
            apps.insert(Arrays.asList(app(1000, 1, 1), app(1000, 2, 1), app(2000, 1, 1)));
            // The bulk result is keyed by start time; both uids at 1000 share one entry.
            assertEquals(2, apps.getBulkDataBetweenTimestamp(0, 5000).get(1000L).size());
            assertEquals(2, apps.getSizeBetweenTimestamp(1000, 2000));
            apps.updateShiftedTimestamp(-500);
            // After the shift the starts are 500, 500 and 1500: the two rows at 500 give one entry
            // and 1500 lies outside the range.
            assertEquals(Arrays.asList(500L), apps.getBaseTimeBetweenTimestamp(0, 1000));

            BatteryEventDao events = db.batteryEventDao();
            events.insert(7, 100, 1, 10);
            events.insert(7, 150, 1, 20);   // same id replaces the row
            assertEquals(1, events.getSize());
            assertEquals(20, events.getAll().get(0).value);
            // The row at exactly 150 is removed, so this bound is inclusive.
            events.deleteLessThenTimestamp(150);
            assertEquals(0, events.getSize());
            return null;
        });
    }

    @Test
    public void olderSchemaVersionIsDroppedAndRecreated() throws Exception {
        // Writes a raw SQLite file at the fixed path before Room opens it, with a table lacking
        // the entity's columns.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(DB_FILE, null);
        old.execSQL("CREATE TABLE BATTERY_EVENT_HISTORY (id INTEGER PRIMARY KEY, update_time INTEGER)");
        old.execSQL("INSERT INTO BATTERY_EVENT_HISTORY VALUES (?, ?)", new Object[]{1, 100});
        // One below the version Room expects, so opening it goes through the downgrade-from-older
        // path.
        old.setVersion(BatteryStatsCollector.BATTERY_STATS_DATABASE_VERSION - 1);
        old.close();

        final BatteryDatabase db = BatteryDatabase.getInstance(mContext);
        // Zero rows and the current version show that the old table and its row were dropped
        // rather than migrated.
        assertEquals(0, (int) onWorker(() -> db.batteryEventDao().getSize()));
        assertEquals(BatteryStatsCollector.BATTERY_STATS_DATABASE_VERSION,
                (int) onWorker(() -> db.getOpenHelper().getReadableDatabase().getVersion()));
        // the recreated table has the entity's columns
        onWorker(() -> db.batteryEventDao().insert(3, 300, 2, 1));
        assertEquals(300, (long) onWorker(() -> db.batteryEventDao().getAll().get(0).time));
    }
}
