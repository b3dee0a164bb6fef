/*
 * Drives the burn-in calibration screen as the host starts it. start() resolves and builds the
 * activity for Defines.ACTION_BURN_IN_CAL, sign() fills in and answers the sign pad, and
 * ServiceHarness collects what reaches the host. In the main test, MeasuringStation plays the
 * measuring device over a Robolectric Bluetooth socket, while the test thread advances the main
 * looper and samples the patches drawn. The other tests cover the refusal, unsupported-panel and
 * update-needed finish codes, and a vector write that is retried until it is reported as an error.
 * The 1080×2340 portrait screen with native graphics lets drawn pixels be read.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.BluetoothServer;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.BurninCompensatorContext;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.FinishCode;
import com.samsung.android.app.mobiledoctor.signpad.mobiledoctor_signpad_burnin;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import station.MeasuringStation;

/** The burn-in flow as the host starts it, with the measuring station joining over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2340dp-port-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurnInCalTest {
    /**
     * Opaque ARGB values, in the form Bitmap.getPixel returns them.
     */
    private static final int RED = 0xffff0000;
    private static final int BLACK = 0xff000000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MobileDoctorManualBurnInCalTest start() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent intent = new Intent(Defines.ACTION_BURN_IN_CAL).setPackage(app.getPackageName());
        // Resolves which activity in this package handles the action and sets it as the intent's
        // class before building that activity.
        intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        MobileDoctorManualBurnInCalTest screen = Robolectric.buildActivity(MobileDoctorManualBurnInCalTest.class, intent).setup().get();
        // Runs the work the screen posted during setup, so its sign pad request is already started
        // when sign() looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The customer signs on the sign pad, or declines; its result goes back to the screen. */
    private static void sign(MobileDoctorManualBurnInCalTest screen, boolean agree) {
        // The screen starts the sign pad for a result; that request's intent is built here as a
        // real activity.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        mobiledoctor_signpad_burnin pad = Robolectric.buildActivity(mobiledoctor_signpad_burnin.class, request).setup().get();
        View signature = pad.findViewById(R.id.signpad);
        // A down followed by a move draws a stroke, so after agree GdGlobal.mBurninSignImage is
        // not empty.
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.findViewById(agree ? R.id.btn_agree : R.id.btn_disagree).performClick();
        // Hands the pad's result code and intent back to the screen, then runs whatever that
        // result queued.
        shadowOf(screen).receiveResult(request, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's socket pipe refuses a read while the device thread that wrote last has ended. */
    private static InputStream patient(InputStream pipe) {
        return new InputStream() {
            @Override
            public int read() {
                // Only the buffer form of read is supported; a single-byte read throws.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                while (true) {
                    try {
                        return pipe.read(buffer, offset, length);
                    } catch (IOException e) {
                        // Only the "Write end dead" error is waited out, 5 ms at a time; any other
                        // error still ends the read.
                        if (!"Write end dead".equals(e.getMessage())) {
                            throw e;
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException stop) {
                            // An interrupt, such as the one shutdownNow sends, ends the wait as an
                            // IOException.
                            throw new IOException(stop);
                        }
                    }
                }
            }
        };
    }

    @Test
    public void stationReadingsAreWrittenAndTheFinishCodeReachesTheHost() throws Exception {
        // The model decides which panel path the screen takes; the refusal test shows other models
        // ending with other finish codes.
        ShadowBuild.setModel("SM-S921B");
        ExecutorService stationThread = Executors.newSingleThreadExecutor();
        try (ServiceHarness h = ServiceHarness.start()) {
            MobileDoctorManualBurnInCalTest screen = start();
            sign(screen, true);
            assertFalse(GdGlobal.mBurninSignImage.isEmpty());

            Field listening = BluetoothServer.class.getDeclaredField("serverSocket");
            listening.setAccessible(true);
            BluetoothServerSocket serverSocket;
            // BluetoothServer's private serverSocket stays null until the screen starts listening;
            // this loop waits for it with no time limit.
            while ((serverSocket = (BluetoothServerSocket) listening.get(BluetoothServer.getInstance())) == null) {
                Thread.sleep(10);
            }
            // Robolectric accepts a connection from a made-up remote device and returns the socket
            // the device side holds.
            BluetoothSocket link = shadowOf(serverSocket).deviceConnected(
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
            // The streams cross: the station reads what the device writes (the output sink) and
            // writes what the device reads (the input feeder).
            MeasuringStation station = new MeasuringStation(patient(shadowOf(link).getOutputStreamSink()), shadowOf(link).getInputStreamFeeder());
            // The station runs on its own thread. It asks for three patches, then sends three
            // bytes for the device to save under the name mdnie_block, and returns them.
            Future<byte[]> run = stationThread.submit(() -> station.run(
                    Arrays.asList("GRAY_245_3", "CALI2_255_0_0", "PART_2_2_1_0"), new int[] {12, 34, 56}, "mdnie_block"));

            // The display: each frame is drawn, and the patches that the station waits for are looked at.
            Bitmap frame = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
            List<Integer> shown = new ArrayList<>();
            // Each pass idles the looper for 10 ms. While sendToDoneSignal is set, it draws the
            // view and samples the centre (540, 1170) and two upper points, (60, 292) and (780,
            // 292).
            while (!run.isDone()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (screen.mPatchView.sendToDoneSignal) {
                    screen.mPatchView.draw(new Canvas(frame));
                    shown.addAll(Arrays.asList(frame.getPixel(540, 1170), frame.getPixel(60, 292), frame.getPixel(780, 292)));
                }
                Thread.sleep(10);
            }
            assertArrayEquals(new byte[] {12, 34, 56}, run.get());
            // Nine samples, three per patch in the order asked: GRAY_245_3 is 0xfff5f5f5 at every
            // point, as 245 is 0xf5 per channel, and the next two patches mix black and red.
            assertEquals(Arrays.asList(0xfff5f5f5, 0xfff5f5f5, 0xfff5f5f5, BLACK, RED, RED, BLACK, BLACK, RED), shown);
            // The device saved the station's bytes in external storage under the name the station
            // gave.
            assertArrayEquals(run.get(), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "mdnie_block").toPath()));

            // After its "Done" the screen shows the finish button.
            for (int i = 0; i < 200 && screen.mButtonFinish.getVisibility() != View.VISIBLE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
            assertEquals(View.VISIBLE, screen.mButtonFinish.getVisibility());
            screen.mButtonFinish.performClick();
            // After a full run, Finish sends FINISH_CODE 99 to the host on DIAG_MANAGER's
            // BURN_IN_CAL_FINISHED.
            assertEquals("99", h.await("DIAG_MANAGER", "BURN_IN_CAL_FINISHED").get("FINISH_CODE"));
        } finally {
            // Interrupts the station thread if it is still running, which the patient stream turns
            // into an IOException.
            stationThread.shutdownNow();
        }
    }

    @Test
    public void aRefusalOrAnUnsupportedPanelEndsWithItsFinishCode() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowBuild.setModel("SM-S921B");
            MobileDoctorManualBurnInCalTest screen = start();
            sign(screen, false);
            // Disagreeing on the sign pad finishes with code 2.
            assertEquals("2", h.await("DIAG_MANAGER", "BURN_IN_CAL_FINISHED").get("FINISH_CODE"));

            ShadowBuild.setModel("SM-A515F");
            screen = start();
            // On this model the screen shows its comment, and Close reports 20.
            assertEquals(View.VISIBLE, screen.mTextViewComment.getVisibility());
            screen.mButtonClose.performClick();
            assertEquals("20", h.await("DIAG_MANAGER", "BURN_IN_CAL_FINISHED").get("FINISH_CODE"));

            ShadowBuild.setModel("SM-N975F"); // without its panel's nodes: an update is needed
            screen = start();
            // The toggle is hidden, and Close reports 10.
            assertEquals(View.GONE, screen.mToggleButton.getVisibility());
            screen.mButtonClose.performClick();
            assertEquals("10", h.await("DIAG_MANAGER", "BURN_IN_CAL_FINISHED").get("FINISH_CODE"));
        }
    }

    /**
     * The panel library is not here: Robolectric's instrumentation of the package stands in for it
     * (its load does nothing and each native method returns 0).
     */
    @Test
    @Config(instrumentedPackages = "com.samsung.android.app.mobiledoctor.manual.burnincompensator")
    public void aVectorWhoseChecksumNeverReadsZeroIsRewrittenFiveTimesThenReportedAsAWriteError() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ShadowBuild.setModel("SM-N975F");
            MobileDoctorManualBurnInCalTest screen = start();
            File vector = tmp.newFile("poc.vec");
            Files.write(vector.toPath(), new byte[] {1, 2, 3, 4, 5});
            File panel = new File(tmp.getRoot(), "poc");
            // retryCount is static, so it is zeroed before the task counts its tries.
            BurninCompensatorContext.retryCount = 0;

            // Runs the task with the vector path, the panel path and two flags passed as strings;
            // the panel file is written from the vector.
            new BurninCompensatorContext.POCApplyTask(screen).execute(vector.getPath(), panel.getPath(), "FALSE", "TRUE");
            // Up to 2000 rounds of 100 ms of fake time, about 200 fake seconds, until the write
            // error appears.
            for (int i = 0; i < 2000 && screen.mFinishCode != FinishCode.FINISH_ERROR_WRITE; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(5);
            }
            // The panel file holds the vector's five bytes, so the error comes from the check
            // after the write, not from the write itself.
            assertArrayEquals(Files.readAllBytes(vector.toPath()), Files.readAllBytes(panel.toPath()));
            assertEquals(FinishCode.FINISH_ERROR_WRITE, screen.mFinishCode);
            // Six tries counted: the first write plus five rewrites.
            assertEquals(6, BurninCompensatorContext.retryCount);
            assertEquals(View.VISIBLE, screen.mButtonClose.getVisibility());
        }
    }
}
