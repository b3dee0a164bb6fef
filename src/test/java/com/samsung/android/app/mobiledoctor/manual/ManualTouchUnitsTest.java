/*
 * Runs each touch and touch-panel (TSP) unit through a ServiceHarness session in one of three
 * ways: by only opening it, by pressing a result-popup button, or by dispatching MotionEvents and
 * key events to its views and reading the verdict and notifications the host receives. For the
 * calibration tests, TspDriver shadows Utils.shellCommand and answers the driver's cmd/cmd_result
 * pair from a map that the test fills. calibrate puts the TUNE history in place before AI5 opens,
 * then swaps in the replies for after calibration before pressing Yes. DeviceInfoManager flags are
 * reset around each test, and the foldable tests set the Build model first.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.openOnly;
import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.GdManualManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Touch_Drag_Grid.MobileDoctor_Check_GridDiagnosisDragViewSurface;
import com.samsung.android.app.mobiledoctor.utils.MobileDoctor_Utils_DragMyRect;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import host.HostStandIn;

/** The touch and TSP units, each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualTouchUnitsTest {

    /**
     * Resets the flags on both sides of each test, so no feature flag carries over from one test
     * to another.
     */
    @Before
    @After
    public void clearDeviceInfo() throws Exception {
        ManualUnits.clearDeviceInfo();
    }

    /**
     * On the default model AI7 gives N/A, while with this model it passes (compare
     * singleTouchSubIsNaOnABarPhone and singleTouchSubPassesOnAFoldable).
     */
    private static final String FOLDABLE = "SM-F916N";

    @Test
    public void singleTouchPassesOnOpening() throws Exception {
        // AI0 returns PASS without any touch being sent.
        assertEquals("PASS", openOnly("AI0"));
    }

    @Test
    public void multiTouchPassesItselfOnceTwoFingersAreLifted() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AI1");
            // The touch surface is the first child of displayDistortedLayout; events are
            // dispatched straight to it.
            View screen = ((ViewGroup) unit.findViewById(R.id.displayDistortedLayout)).getChildAt(0);
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            ManualUnits.touch(screen, MotionEvent.ACTION_UP, 100, 100);
            // After one finger goes down and up and 4000 ms are pumped, AI1 still has not sent
            // PROGRESS_DIAG_FINISHED, so a single touch does not finish it.
            h.pump(4000);
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AI1"));
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            // pinch brings a second pointer down at (300, 300) while the first stays at (100,
            // 100); lifting that pointer is what leads to the PASS.
            ManualUnits.pinch(screen, MotionEvent.ACTION_POINTER_DOWN);
            ManualUnits.pinch(screen, MotionEvent.ACTION_POINTER_UP);
            assertEquals("PASS", h.verdict("AI1"));
        }
    }

    /** Opens the grid, whose surface the device creates once the view has its size. */
    private static MobileDoctor_Check_GridDiagnosisDragViewSurface openGrid(ServiceHarness h) throws Exception {
        Activity unit = ManualUnits.open(h, "AI2");
        // The cast relies on the grid view being the frame's first child.
        return (MobileDoctor_Check_GridDiagnosisDragViewSurface) ((ViewGroup) unit.findViewById(R.id.frame)).getChildAt(0);
    }

    private static void touchCell(View grid, int action, MobileDoctor_Utils_DragMyRect cell) {
        // Touches the centre of the cell's rectangle r, so each event lands inside that cell.
        ManualUnits.touch(grid, action, cell.r.centerX(), cell.r.centerY());
    }

    @Test
    public void dragGridPassesWhenTheFingerLiftsAfterEveryCellIsDragged() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            MobileDoctor_Check_GridDiagnosisDragViewSurface grid = openGrid(h);
            Activity unit = (Activity) grid.getContext();
            // One ACTION_DOWN on the first cell, then an ACTION_MOVE through the centre of every
            // cell, in getRect order.
            touchCell(grid, MotionEvent.ACTION_DOWN, grid.getRect().get(0));
            for (MobileDoctor_Utils_DragMyRect cell : grid.getRect()) {
                touchCell(grid, MotionEvent.ACTION_MOVE, cell);
            }
            // popupButton opens the menu popup on each pass and closes it with back. The pass
            // button appears once every cell is dragged, but the verdict comes only with the lift
            // below.
            ManualUnits.waitFor(() -> ManualUnits.popupButton(unit, R.id.btn_pass) != null);
            touchCell(grid, MotionEvent.ACTION_UP, grid.getRect().get(0));
            assertEquals("PASS", h.verdict("AI2"));
        }
    }

    @Test
    public void dragGridWithCellsLeftFailsOnTheVolumeKeysAndListsThem() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            MobileDoctor_Check_GridDiagnosisDragViewSurface grid = openGrid(h);
            Activity unit = (Activity) grid.getContext();
            touchCell(grid, MotionEvent.ACTION_DOWN, grid.getRect().get(0));
            // Only the first cell is touched, so the rest remain unchecked.
            touchCell(grid, MotionEvent.ACTION_UP, grid.getRect().get(0));
            h.pump(500);
            // Even after 500 ms the unit has not finished, and its popup has no pass button.
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AI2"));
            assertNull(ManualUnits.popupButton(unit, R.id.btn_pass));
            // Volume down on the unit, followed by volume up on the latest dialog, gives the FAIL
            // that the test name describes.
            unit.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals("FAIL", h.verdict("AI2"));
            // NOT_CHECKED_LIST holds cell names, each followed by "/". L0 was touched and is
            // absent, so the list starts at L1 and ends with DI39.
            String notChecked = h.await("AI2", "DRAG_GRID").get("NOT_CHECKED_LIST");
            assertFalse(notChecked, notChecked.startsWith("L0/"));
            assertTrue(notChecked, notChecked.startsWith("L1/") && notChecked.endsWith("DI39/"));
        }
    }

    /**
     * The touch panel driver's command node: "echo NAME > .../cmd" selects a command, and
     * "cat .../cmd_result" then reads "NAME:REPLY", with REPLY as the test set it (none: empty).
     */
    @Implements(Utils.class)
    public static class TspDriver {
        /**
         * Keyed by the exact text echoed, including arguments such as the ",67" in
         * run_force_calibration,67.
         */
        static final Map<String, String> sReplies = new HashMap<>();
        /**
         * The last command echoed. cmd_result answers only for this command, so each cat must
         * follow its echo.
         */
        private static String sCommand = "";

        @Implementation
        protected static String shellCommand(String[] command) {
            // Only the last array element is read, which is the shell line itself.
            String line = command[command.length - 1];
            if (line.startsWith("echo ") && line.endsWith("/cmd")) {
                // Takes the text between "echo " (5 characters) and " >": for "echo
                // get_pat_information > x/cmd" this gives get_pat_information.
                sCommand = line.substring(5, line.indexOf(" >"));
            } else if (line.endsWith("/cmd_result") && sReplies.containsKey(sCommand)) {
                // With the reply C1F.TUNE, for example, cat returns "get_pat_information:C1F.TUNE"
                // followed by a newline.
                return sCommand + ":" + sReplies.get(sCommand) + "\n";
            }
            // Any other shell line, and a cat for a command with no reply, yields the empty
            // string.
            return "";
        }
    }

    /** Opens AI5 on a panel whose history asks for calibration (TUNE), and presses Yes on its dialog. */
    private static void calibrate(ServiceHarness h, String calReply, String historyAfter, String misCalReply) throws Exception {
        // The TUNE history must be in place before AI5 opens, and the dialog is taken as the
        // latest one right after opening.
        TspDriver.sReplies.put("get_pat_information", "C1F.TUNE");
        ManualUnits.open(h, "AI5");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // These replies are set only after the dialog is up, and the history reply is overwritten,
        // so every read after Yes sees historyAfter.
        TspDriver.sReplies.put("run_force_calibration,67", calReply);
        TspDriver.sReplies.put("get_pat_information", historyAfter);
        TspDriver.sReplies.put("run_miscalibration", misCalReply);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(instrumentedPackages = "com.samsung.android.app.mobiledoctor.utils", shadows = TspDriver.class)
    public void tspCalibrationRunsAndPassesWithANewCentreHistory() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // A good calibration, the new history C20.CENT and a good miscalibration check give
            // PASS, and the TEST_RESULT notification carries CAL_CNT 32 and LOCATION CENT.
            calibrate(h, "OK", "C20.CENT", "OK");
            assertEquals("PASS", h.verdict("AI5"));
            HostStandIn.Notification data = h.await("AI5", "TEST_RESULT");
            assertEquals("32", data.get("CAL_CNT"));
            assertEquals("CENT", data.get("LOCATION"));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.samsung.android.app.mobiledoctor.utils", shadows = TspDriver.class)
    public void tspCalibrationFailsOnAMisCalibrationAfterIt() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // Only the miscalibration reply differs from the PASS test: NG after a good
            // calibration fails the unit.
            calibrate(h, "OK", "C20.CENT", "NG");
            assertEquals("FAIL", h.verdict("AI5"));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.samsung.android.app.mobiledoctor.utils", shadows = TspDriver.class)
    public void tspCalibrationFailsOnItsThirdRefusedCalibration() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // The calibration answers NG on every try, so each refusal brings a retry dialog.
            calibrate(h, "NG", "C20.CENT", "OK");
            for (String retry : new String[] {"Retry(1/3)", "Retry(2/3)"}) {
                // Waits for each retry message, Retry(1/3) and then Retry(2/3). Before each Yes,
                // no finish has been sent; the refusal after the second retry gives FAIL.
                ManualUnits.waitFor(() -> shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith(retry));
                assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AI5"));
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            assertEquals("FAIL", h.verdict("AI5"));
        }
    }

    @Test
    @Config(instrumentedPackages = "com.samsung.android.app.mobiledoctor.utils", shadows = TspDriver.class)
    public void tspCalibrationIsNotSupportedOnceTheRepairCalibrationHasRun() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            TspDriver.sReplies.put("get_pat_information", "C1F.TUNE");
            // Once a PASS is recorded for DA2, AI5 is NOT_SUPPORT even with TUNE history, and it
            // shows no dialog at all.
            GdManualManager.setRepairResultCounter("DA2", ResultType.PASS);
            ManualUnits.open(h, "AI5");
            assertEquals("NOT_SUPPORT", h.verdict("AI5"));
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void dragDrawingPassesOnOpening() throws Exception {
        assertEquals("PASS", openOnly("AI3"));
    }

    @Test
    public void edgeTouchIsNaWithoutEdgePanel() throws Exception {
        // With every flag false, AI4 opens as N/A.
        assertEquals("N/A", openOnly("AI4"));
    }

    @Test
    public void forceTouchCalibrationIsNotSupportedWithoutHistory() throws Exception {
        assertEquals("NOT_SUPPORT", openOnly("AI6"));
    }

    @Test
    public void singleTouchSubIsNaOnABarPhone() throws Exception {
        assertEquals("N/A", openOnly("AI7"));
    }

    @Test
    public void dragDrawingSubPassesOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("PASS", openOnly("AIA"));
    }

    @Test
    public void singleTouchSubPassesOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("PASS", openOnly("AI7"));
    }

    @Test
    public void multiTouchSubFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("FAIL", press("AI8", R.id.btn_fail));
    }

    @Test
    public void tspSelfTestIsNotSupportedWithoutTheFeature() throws Exception {
        ContentResolver settings = ApplicationProvider.getApplicationContext().getContentResolver();
        // A known value is stored first, to check that opening AIC leaves the setting at 2; the
        // -99 default would show if the key had been removed.
        Settings.System.putInt(settings, "edge_lighting_show_condition", 2);
        assertEquals("NOT_SUPPORT", openOnly("AIC"));
        assertEquals(2, Settings.System.getInt(settings, "edge_lighting_show_condition", -99));
    }

    @Test
    public void ghostTouchSkips() throws Exception {
        assertEquals("SKIP", press("AIE", R.id.btn_skip));
    }

    @Test
    public void ghostTouchPassesOnItsTenPacedTouches() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AIE");
            // The operator gives no input here: waitFor moves looper time until the unit finishes
            // itself, and the verdict must be PASS.
            ManualUnits.waitFor(unit::isFinishing);
            assertEquals("PASS", h.verdict("AIE"));
        }
    }

    @Test
    public void exceptedUnitIsNa() throws Exception {
        // Starting the session with EXCEPT_TEST_LIST set to AI0 makes AI0 N/A.
        try (ServiceHarness h = ServiceHarness.start("EXCEPT_TEST_LIST", "AI0")) {
            ManualUnits.open(h, "AI0");
            assertEquals("N/A", h.verdict("AI0"));
        }
    }

    @Test
    public void tspFirmwareUpdateIsNaOutsideKorea() throws Exception {
        assertEquals("N/A", openOnly("AIG"));
    }

    @Test
    public void tspFirmwareUpdateWithoutDeviceInfoSendsOneResultInKorea() throws Exception {
        // With TARGET_KOREA true but no device info, AIG gives N/A and sends one TEST_RESULT with
        // MSG NS_NO_DEV_INFO; after 500 ms more, no second TEST_RESULT has arrived.
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            ManualUnits.open(h, "AIG");
            assertEquals("N/A", h.verdict("AIG"));
            assertEquals("NS_NO_DEV_INFO", h.await("AIG", "TEST_RESULT").get("MSG"));
            h.pump(500);
            assertNull(h.next("AIG", "TEST_RESULT"));
        }
    }

    @Test
    public void subTspFirmwareUpdateIsNaOutsideKorea() throws Exception {
        assertEquals("N/A", openOnly("AIH"));
    }
}
