package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.openOnly;
import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The touch and TSP units (M03), each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualTouchUnitsTest {

    @Before
    @After
    public void clearDeviceInfo() throws Exception {
        ManualUnits.clearDeviceInfo();
    }

    private static final String FOLDABLE = "SM-F916N";

    @Test
    public void singleTouchPassesOnOpening() throws Exception {
        assertEquals("PASS", openOnly("AI0"));
    }

    @Test
    public void multiTouchPassesItselfOnceTwoFingersAreLifted() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AI1");
            View screen = ((ViewGroup) unit.findViewById(R.id.displayDistortedLayout)).getChildAt(0);
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            ManualUnits.touch(screen, MotionEvent.ACTION_UP, 100, 100);
            h.pump(4000);
            assertNull(h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", "AI1"));
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            ManualUnits.pinch(screen, MotionEvent.ACTION_POINTER_DOWN);
            ManualUnits.pinch(screen, MotionEvent.ACTION_POINTER_UP);
            assertEquals("PASS", h.verdict("AI1"));
        }
    }

    @Test
    public void dragDrawingPassesOnOpening() throws Exception {
        assertEquals("PASS", openOnly("AI3"));
    }

    @Test
    public void edgeTouchIsNaWithoutEdgePanel() throws Exception {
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
        assertEquals("NOT_SUPPORT", openOnly("AIC"));
    }

    @Test
    public void ghostTouchSkips() throws Exception {
        assertEquals("SKIP", press("AIE", R.id.btn_skip));
    }

    @Test
    public void exceptedUnitIsNa() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            DiagnosticsService.mExceptTestList = "AI0";
            ManualUnits.open(h, "AI0");
            assertEquals("N/A", h.verdict("AI0"));
        } finally {
            DiagnosticsService.mExceptTestList = null;
        }
    }

    @Test
    public void tspFirmwareUpdateIsNaOutsideKorea() throws Exception {
        assertEquals("N/A", openOnly("AIG"));
    }

    @Test
    public void subTspFirmwareUpdateIsNaOutsideKorea() throws Exception {
        assertEquals("N/A", openOnly("AIH"));
    }
}
