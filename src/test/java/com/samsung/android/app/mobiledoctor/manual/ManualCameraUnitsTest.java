/*
 * Checks the verdict each camera unit code sends to the host, using the ManualUnits helpers and
 * ServiceHarness. Before each test the device info is cleared, and Robolectric's camera list gets
 * one back and one front camera, with both camera features named in the features system property;
 * after each test the device info is cleared again. Some tests change the model, the installed
 * camera apps, a system property or whether Android refuses unknown activities. Those tests put
 * the activity check, the property, the rear-cal flag and the OTP login back before they end.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.openOnly;
import static com.samsung.android.app.mobiledoctor.manual.ManualUnits.press;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

/** The camera units, each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualCameraUnitsTest {

    @After
    public void clearDeviceInfo() throws Exception {
        ManualUnits.clearDeviceInfo();
    }

    @Before
    public void cameras() throws Exception {
        ManualUnits.clearDeviceInfo();
        // The facing constant doubles as the camera id, so the back camera is id 0 and the front
        // camera id 1.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        System.setProperty("features", PackageManager.FEATURE_CAMERA + "," + PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Test
    public void frontCameraFails() throws Exception {
        // press opens the unit and taps the given button; the verdict the host receives is
        // returned.
        assertEquals("FAIL", press("AJ0", R.id.btn_fail));
    }

    @Test
    public void rearCameraFails() throws Exception {
        assertEquals("FAIL", press("AJ1", R.id.btn_fail));
    }

    @Test
    public void frontMultishot() throws Exception {
        // openOnly opens the unit without touching it; the multishot units report PASS that way.
        assertEquals("PASS", openOnly("AJ2"));
    }

    @Test
    public void rearMultishot() throws Exception {
        assertEquals("PASS", openOnly("AJ3"));
    }

    @Test
    public void videoRecordsAndFails() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // The harness stays open here so the same one can press the unit's button and then
            // read the verdict.
            Activity unit = ManualUnits.open(h, "AJ4");
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("AJ4"));
        }
    }

    @Test
    public void sequentialTestFails() throws Exception {
        // First (the all-camera run keeps its flag for the process) on a device whose camera apps
        // lack the screen that a unit starts, which Android refuses: the JDM fourth camera fails,
        // and the triple camera's start leaves its screen up for the operator's verdict.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true);
        AutoInputs.install("com.val.hardware", null);
        ShadowBuild.setModel("SM-A207F");
        System.setProperty("prop.sys.rearcamera4th.support", "1");
        // With com.val.hardware installed, this model set and the fourth-rear-camera property at
        // 1, AJ9 reports FAIL on open.
        assertEquals("FAIL", openOnly("AJ9"));
        // Cleared so the property does not carry into the AJ8 run.
        System.clearProperty("prop.sys.rearcamera4th.support");
        AutoInputs.install("com.sec.factory.camera", null);
        ShadowBuild.setModel("SM-A505F");
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AJ8");
            // Start asks for a screen that Android refuses, so the unit's screen stays up for
            // Fail.
            ManualUnits.click(unit, R.id.btn_start);
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("AJ8"));
        }
        // The activity check and the model are restored before AJI, which reports FAIL when Fail
        // is pressed.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(false);
        ShadowBuild.reset();
        assertEquals("FAIL", press("AJI", R.id.btn_fail));
    }

    @Test
    public void rearDualCalibrationWithoutTheCameraAppWaitsForTheOperator() throws Exception {
        // A listed non-JDM model whose factory camera app lacks the script screen, which Android refuses.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(true);
        ShadowBuild.setModel("SM-A155F");
        try (ServiceHarness h = ServiceHarness.start()) {
            ((DiagnosticsService.LocalBinder) h.service.onBind(null)).startDiagnosticsOtpVerified();
            Activity unit = ManualUnits.open(h, "DAE");
            ManualUnits.click(unit, R.id.btn_start);
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("DAE"));
        } finally {
            shadowOf((Application) ApplicationProvider.getApplicationContext()).checkActivities(false);
            // Static state set during the run: the rear-cal flag and the service's private OTP
            // login are reset, so later tests start logged out.
            MobileDoctor_Manual_Camera_Rear_Dual_CAL_JDM.mCameraRearCal = false;
            Field login = DiagnosticsService.class.getDeclaredField("mIsOtpLoggedIn");
            login.setAccessible(true);
            login.set(null, false);
        }
    }

    @Test
    public void apertureIsNotSupportedOffItsModels() throws Exception {
        // On a model outside its list, the aperture unit reports NOT_SUPPORT as soon as it opens.
        assertEquals("NOT_SUPPORT", openOnly("AJ7"));
    }

    @Test
    public void apertureResultOutOfCenterRangeFailsByTimeout() throws Exception {
        // What the aperture screen hands its result screen after a normal run: one of the five
        // F2.4/F1.5 centre ratios lies outside 0.25~0.65.
        Intent intent = new Intent().putExtra("result_center_f24_f15", new float[]{0.4f, 0.4f, 0.9f, 0.4f, 0.4f})
                .putExtra("center_range", new float[]{0.25f, 0.65f}).putExtra("durability_test", false);
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity result = Robolectric.buildActivity(MobileDoctor_Manual_Camera_Aperture_Result.class, intent).setup().get();
            // Five seconds of fake time pass with no operator action; the result screen then ends
            // with RESULT_CANCELED.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        }
    }

    @Test
    public void camInfo() throws Exception {
        // The camera info unit reports NOT_SUPPORT with only the two cameras set up here.
        assertEquals("NOT_SUPPORT", openOnly("AJH"));
    }

    @Test
    public void modulesWithoutTheirCameraInfoAreNotSupported() throws Exception {
        String[] codes = {"AJ5", "AJ6", "AJ8", "AJ9", "AJA", "AJB", "AJC", "AJE", "AJG"};
        try (ServiceHarness h = ServiceHarness.start()) {
            // One manual START_DIAGNOSIS with the nine codes joined by commas; each
            // PROGRESS_STATUS names the code checked in that round.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", String.join(",", codes));
            for (int i = 0; i < codes.length; i++) {
                String code = h.await("DIAG_MANAGER", "PROGRESS_STATUS").get("DIAG_CODE");
                // Builds the screens started so far before that code's verdict is read.
                h.openActivities();
                assertEquals(code, "NOT_SUPPORT", h.verdict(code));
            }
        }
    }
}
