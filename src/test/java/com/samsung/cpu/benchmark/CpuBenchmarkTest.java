/*
 * Exercises the CPU benchmark under Robolectric, both end to end and in parts. One test selects
 * the native workloads on the auto-mode screen and starts the run. It then waits for the intent
 * that opens the result screen and checks the CSV file written to external storage and the rows
 * that screen shows. A second test feeds fixed times into ResultData and checks the derived scores
 * and totals for the Java and native commands. A third runs Java workloads through CoreBenchWork
 * into one ResultData, checks which types and thread counts it records, and checks that a native
 * type is refused.
 */
package com.samsung.cpu.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.sdet.benchmarkcommomlib.Constant.TestCommand;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestJavaType;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestNativeType;
import com.samsung.sdet.benchmarkcommomlib.Constant.TestThreadNum;
import com.samsung.sdet.benchmarkcommomlib.ResultData;
import com.samsung.sdet.benchmarkcommomlib.Util;
import com.samsung.sdet.benchmarkcommomlib.activity.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CpuBenchmarkTest {

    @Test
    public void runningTheNativeWorkloadsShowsTheirScores() throws Exception {
        // setup() takes the activity through create, start and resume, so its views can be found.
        AutoModeActivity activity = Robolectric.buildActivity(AutoModeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are strings, and only those with the NATIVE_ prefix are clicked.
            // Each click passes no view and uses the position as the id.
            if (((String) list.getAdapter().getItem(i)).startsWith("NATIVE_")) {
                list.performItemClick(null, i, i);
            }
        }
        activity.findViewById(R.id.testbtn).performClick();

        Intent result = null;
        // Polls at most 600 times at 100 ms, about 60 seconds. Each pass idles the main looper so
        // that work posted to the UI thread runs, then takes the next started intent, which stays
        // null until the run opens a screen.
        for (int wait = 0; wait < 600 && result == null; wait++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the run opens the result screen", result);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());

        // Exactly one file is expected, so the result folder must hold no file from an earlier
        // run.
        File[] csv = new File(Util.getExternalStorageDir(), "SDETBenchmark/Result").listFiles();
        assertEquals(1, csv.length);
        assertTrue(new String(Files.readAllBytes(csv[0].toPath())).startsWith("Type,SubType,Thread_1,"));

        // The result screen is built from the very intent the run started, so it shows what the
        // run passed on.
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        ListView rows = screen.findViewById(com.samsung.sdet.benchmarkcommomlib.R.id.cpuResultList);
        List<String> shown = new ArrayList<>();
        ListAdapter adapter = rows.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position. Rows whose
            // name view is not visible are skipped, so only shown results count.
            View row = adapter.getView(i, null, rows);
            TextView name = row.findViewById(com.samsung.sdet.benchmarkcommomlib.R.id.TV_type_content);
            TextView value = row.findViewById(com.samsung.sdet.benchmarkcommomlib.R.id.TV_result124_content);
            if (name.getVisibility() == View.VISIBLE) {
                shown.add(name.getText() + "=" + value.getText());
            }
        }
        // four workload scores and the total, each a positive number
        assertEquals(shown.toString(), 5, shown.size());
        for (String type : new String[]{"FLOAT", "PI", "MANDELBROT", "BRANCH"}) {
            assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("[NATIVE>" + type + "]=")));
        }
        for (String row : shown) {
            // The text after the first '=' is trimmed and must parse as a long above zero; a value
            // that is not a number throws and fails the test.
            assertTrue(row, Long.parseLong(row.substring(row.indexOf('=') + 1).trim()) > 0);
        }
    }

    @Test
    public void scoresWeighTheStandardAgainstTheTimeAndTotalBothCommands() {
        // The totals carry over from one ResultData object to the next: the native CSV includes
        // the Java run's 500 ms and 84000. The expected figures therefore hold only for these
        // calls in this order.
        ResultData java = new ResultData(TestCommand.JAVA);
        java.addResult(TestJavaType.FLOAT, TestThreadNum.THREAD_1, 500);
        ResultData nativeData = new ResultData(TestCommand.NATIVE);
        nativeData.addResult(TestNativeType.FLOAT, TestThreadNum.THREAD_1, 1000);
        nativeData.addResult(TestNativeType.PI, TestThreadNum.THREAD_1, 1000);

        // Java FLOAT: 2 x 21000 x 1000 / 500 ms; shown as well as written, it still counts once
        java.getStringListForPrint();
        assertEquals(Arrays.asList("JAVA,FLOAT,500ms", "JAVA,FLOAT,84000"), java.getStringListForCSV());
        // native FLOAT: 0.6 x 47000 x 1000 / 1000 ms; PI: 1.4 x 1700 x 1000 / 1000 ms; the
        // totals carry the Java run's time and score
        assertEquals(Arrays.asList("NATIVE,FLOAT,1000ms", "NATIVE,FLOAT,28200",
                "NATIVE,PI,1000ms", "NATIVE,PI,2380",
                "Total Result,2500ms", "Total Result,114580"), nativeData.getStringListForCSV());
        // the native output resets the totals
        assertEquals(Arrays.asList("[NATIVE>FLOAT]\t1000ms, ", "[NATIVE>FLOAT]\t28200, ",
                "[NATIVE>PI]\t1000ms, ", "[NATIVE>PI]\t2380, ",
                "Total Result\t2000ms, ", "Total Result\t30580, "), nativeData.getStringListForPrint());
    }

    @Test
    public void benchWorkRecordsEachTypeUnderOneThreadAndRefusesUnknownJavaTypes() {
        CoreBenchWork bench = new CoreBenchWork();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // The JVM-wide count of started threads is read before the run. The difference afterwards
        // counts every thread started meanwhile, so the check is only a lower bound.
        long started = threads.getTotalStartedThreadCount();
        ResultData data = bench.startBenchWork(TestCommand.JAVA, TestJavaType.STRING);
        // each processor runs its share of the divided work
        assertTrue(threads.getTotalStartedThreadCount() - started >= Runtime.getRuntime().availableProcessors());
        bench.startBenchWork(TestCommand.JAVA, TestJavaType.BRANCH, data);
        // BRANCH comes before STRING although STRING ran first, so the types are not listed in run
        // order. Each run records the single thread count THREAD_1.
        assertEquals(Arrays.asList(TestJavaType.BRANCH, TestJavaType.STRING), new ArrayList<>(data.getTypesOfResult()));
        assertEquals(Arrays.asList(TestThreadNum.THREAD_1), new ArrayList<>(data.getThreadNumsOfResult(TestJavaType.STRING)));

        // The JAVA command paired with a native type must throw IllegalArgumentException, and the
        // empty catch lets the test pass.
        try {
            bench.startBenchWork(TestCommand.JAVA, TestNativeType.PI);
            fail("a native type has no Java thread");
        } catch (IllegalArgumentException expected) {
        }
    }
}
