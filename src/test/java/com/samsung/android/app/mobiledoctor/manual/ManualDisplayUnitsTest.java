/*
 * Drives the display units through ServiceHarness and reads each unit's verdict. Some tests open a
 * unit by its code and give its screen the touches, pinches or clicks it waits for before a Pass
 * button appears. Others use the ManualUnits shortcuts openOnly and press to get a verdict with no
 * input, or after one button. The model set through ShadowBuild and the "displays" system property
 * decide which branch a unit takes. ManualUnits.clearDeviceInfo runs before and after each test,
 * because system properties otherwise stay set for later tests in the same JVM.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.openOnly;
import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Presentation;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** The display units, each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualDisplayUnitsTest {

    @Before
    @After
    public void clearDeviceInfo() throws Exception {
        ManualUnits.clearDeviceInfo();
    }

    /**
     * With this model set, the sub-display units reach a Fail button instead of reporting
     * NOT_SUPPORT, as subDisplayUnitsAreNotSupportedOnABarPhone shows for AF5 without it.
     */
    private static final String FOLDABLE = "SM-F916N";

    @Test
    public void distortionOffersPassOnlyAfterAPinch() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AF1");
            // Before any gesture the popup has no Pass button, so the operator cannot pass the
            // grid untouched.
            assertNull(ManualUnits.popupButton(unit, R.id.btn_pass));
            View grid = ((ViewGroup) unit.findViewById(R.id.displayDistortedLayout)).getChildAt(0);
            // A down touch followed by a pointer down and a pointer up on the grid makes one
            // pinch, after which Pass can be pressed.
            ManualUnits.touch(grid, MotionEvent.ACTION_DOWN, 100, 100);
            ManualUnits.pinch(grid, MotionEvent.ACTION_POINTER_DOWN);
            ManualUnits.pinch(grid, MotionEvent.ACTION_POINTER_UP);
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("AF1"));
        }
    }

    @Test
    public void dimmingOffersPassOnlyAfterADimCycle() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AF2");
            View screen = unit.getWindow().getDecorView();
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            // After the first touch Pass is still absent; only the second touch completes the dim
            // cycle.
            assertNull(ManualUnits.popupButton(unit, R.id.btn_pass));
            ManualUnits.touch(screen, MotionEvent.ACTION_DOWN, 100, 100);
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("AF2"));
        }
    }

    @Test
    public void brightnessPassesOnOpening() throws Exception {
        // openOnly gives no input, so this PASS comes from opening the unit alone.
        assertEquals("PASS", openOnly("AF3"));
    }

    @Test
    public void subDisplayUnitsAreNotSupportedOnABarPhone() throws Exception {
        // No foldable model is set here, so the sub-display unit declines with NOT_SUPPORT.
        assertEquals("NOT_SUPPORT", openOnly("AF5"));
    }

    @Test
    public void bitMissingSubFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("FAIL", press("AF4", R.id.btn_fail));
    }

    @Test
    public void bitMissingSubCyclesItsColoursOnAFlipsCoverScreen() throws Exception {
        ShadowBuild.setModel("SM-F711N");
        // Two displays give the unit a second screen for its cover Presentation, which the asserts
        // below check.
        System.setProperty("displays", "2");
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AF4");
            Presentation cover = (Presentation) ShadowDialog.getLatestDialog();
            assertTrue(cover.isShowing());
            // The presentation must sit on a display other than the default one.
            assertNotEquals(Display.DEFAULT_DISPLAY, cover.getDisplay().getDisplayId());
            // Pass stays hidden until the colours have been cycled.
            assertNull(ManualUnits.popupButton(unit, R.id.btn_pass));
            View colours = ((ViewGroup) cover.findViewById(android.R.id.content)).getChildAt(0);
            // Four clicks on the cover's content view step through its colours; only then is Pass
            // pressed.
            for (int i = 0; i < 4; i++) colours.performClick();
            ServiceHarness.pressResult(unit, R.id.btn_pass);
            assertEquals("PASS", h.verdict("AF4"));
        }
    }

    @Test
    public void distortionSubFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("FAIL", press("AF5", R.id.btn_fail));
    }

    @Test
    public void dimmingSubFailsOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("FAIL", press("AF6", R.id.btn_fail));
    }

    @Test
    public void brightnessSubPassesOnAFoldable() throws Exception {
        ShadowBuild.setModel(FOLDABLE);
        assertEquals("PASS", openOnly("AF7"));
    }
}
