package com.samsung.android.app.mobiledoctor.manual.hearable;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.EarbudsSessionTest;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.RingSessionTest;
import com.samsung.android.app.mobiledoctor.ServiceHarness;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_DcCal;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_LedBrightness;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_MicSoundTest;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_PinchSensor;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_SkinSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import earbuds.EarbudPeer;
import host.HostStandIn;

/**
 * The earbud sensor units (DC calibration, hall IC, accelerometer, cradle moisture, ANC and
 * ambient mics, skin and pinch sensors, LED brightness) against the earbud peer stand-in: the
 * factory replies are queued before the units ask for them, in the order that they ask.
 */
@RunWith(RobolectricTestRunner.class)
public class EarbudSensorUnitsTest {
    /** The colours of a mic cell that the screen judged passed or failed. */
    private static final int PASSED = Color.parseColor("#649ff2");
    /**
     * colour() reads a mic cell's ColorDrawable so it can be compared with PASSED or FAILED.
     */
    private static final int FAILED = Color.parseColor("#ee94ae");

    private EarbudPeer mPeer;
    private EarbudPeer mRebooted;

    @After
    public void stopPeers() {
        // Either field can be null, because not every test reboots and a test can stop before
        // pairing.
        for (EarbudPeer peer : new EarbudPeer[]{mPeer, mRebooted}) {
            if (peer != null) {
                peer.shutdown();
            }
        }
    }

    private static int colour(Activity a, int id) {
        // The cast assumes the cell's background is a plain ColorDrawable; any other drawable
        // would make it throw.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A mic sound reply: three readings for each of the three mics of each side. */
    private static String mics(String left, String right) {
        // Each side's line holds nine readings in groups of three, one group per mic, and the
        // screen shows the average of each group.
        return "L+LOOPTEST:0," + left + "\r\nR+LOOPTEST:0," + right + "\r\n";
    }

    private static String touch(int left, int right) {
        // The number after OK_ is the pinch reading that side reports.
        return "L+TSPPTEST:1,OK_" + left + "\r\nR+TSPPTEST:1,OK_" + right + "\r\n";
    }

    @Test
    public void budsProUnitsJudgeTheFactoryReplies() throws Exception {
        EarbudPeer peer = mPeer = EarbudsSessionTest.pair("Galaxy Buds2 Pro (4455)");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            h.timeoutMs = 30000;
            EarbudsSessionTest.connect(h, peer);
            // the replies to the requests that the units send by themselves, in the units' order
            peer.factoryReplies.add("L+DCCALCHK:0,OK\r\nR+DCCALCHK:0,NG\r\n");
            peer.factoryReplies.add("L+HAICTEST:0,OK\r\nR+HAICTEST:0,NG\r\n");
            peer.factoryReplies.add("L+ACSENSOR:0,OK\r\nR+ACSENSOR:0,OK\r\n");
            peer.factoryReplies.add("L+WDETECCC:0,0\r\nR+WDETECCC:0,1\r\n");
            peer.factoryReplies.add("L+SPKSTEST:0,OK\r\nR+SPKSTEST:0,OK\r\n"); // cradle test mode on
            // The units do not run in list order: the DC calibration screen (RAK) comes up first.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAH,RAI,RAN,RAJ,RAK");

            // DC calibration fails on one side: Start calibrates again, then the operator fails it
            Activity dcCal = h.awaitScreen(MobileDoctor_Manual_Hearable_DcCal.class);
            EarbudsSessionTest.awaitStep(h, dcCal, R.string.IDS_HEARABLE_DC_CAL_DESCRIPTION);
            // addFirst puts the retry's reply ahead of the four replies still waiting, so the
            // recalibration started by Start reads it and not the hall IC reply.
            peer.factoryReplies.addFirst("L+DCCALCHK:0,NG\r\nR+DCCALCHK:0,OK\r\n");
            dcCal.findViewById(R.id.buttonStart).performClick();
            EarbudsSessionTest.awaitStep(h, dcCal, R.string.IDS_HEARABLE_DC_CAL_DESCRIPTION);
            // Four replies left means the retry's reply was used and the hall IC, accelerometer,
            // moisture and cradle replies are still queued.
            assertEquals(4, peer.factoryReplies.size()); // the retry's reply was asked for
            ServiceHarness.pressResult(dcCal, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("RAK"));

            // RAJ reads the hall IC reply, whose right side is NG; the info notification shows the
            // left passing and the right failing.
            assertEquals("FAIL", RingSessionTest.run(h, "RAJ"));
            assertEquals("FAIL", h.await(null, "TEST_RESULT_INFO", "L_RESULT", "PASS").get("R_RESULT"));
            // RAN reads the accelerometer reply, where both sides are OK.
            assertEquals("PASS", RingSessionTest.run(h, "RAN"));
            // In the moisture reply a 1 on the right gives CHECK rather than FAIL.
            assertEquals("CHECK", RingSessionTest.run(h, "RAI"));

            // mic 1 and 2 pass below 150, mic 3 below 250 (averages of three readings)
            Activity mic = h.awaitScreen(MobileDoctor_Manual_Hearable_MicSoundTest.class);
            // Each Start uses two replies: the first holds the ANC mics and the second the ambient
            // mics. In this round left ANC mic 1 averages exactly 150 and right ambient mic 3
            // averages 250, and both fail because a mic must be strictly below its limit.
            peer.factoryReplies.add(mics("150,150,150,100,100,100,100,100,100", "100,100,100,100,100,100,100,100,100"));
            peer.factoryReplies.add(mics("100,100,100,100,100,100,100,100,100", "100,100,100,100,100,100,250,250,250"));
            EarbudsSessionTest.pressStartOn(h, mic, R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION);
            EarbudsSessionTest.awaitStep(h, mic, R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION);
            assertEquals("150", text(mic, R.id.anc_mic_1_left));
            assertEquals(FAILED, colour(mic, R.id.anc_mic_1_left));
            assertEquals(PASSED, colour(mic, R.id.anc_mic_1_right));
            assertEquals("250", text(mic, R.id.ambient_mic_3_right));
            assertEquals(FAILED, colour(mic, R.id.ambient_mic_3_right));
            // Just under the limits: 149,149,150 averages 149.33 and is reported as 149, and right
            // ambient 249,249,250 is reported as 249, so every cell passes.
            peer.factoryReplies.add(mics("149,149,150,149,149,149,249,249,249", "100,100,100,100,100,100,100,100,100"));
            peer.factoryReplies.add(mics("100,100,100,100,100,100,100,100,100", "149,149,149,149,149,149,249,249,250"));
            peer.factoryReplies.add("L+SPKSTEST:0,OK\r\nR+SPKSTEST:0,OK\r\n"); // cradle test mode off
            EarbudsSessionTest.pressStartOn(h, mic, R.string.IDS_HEARABLE_MIC_LOOPBACK_DESCRIPTION);
            // Every reading is within its limit, so RAH passes with no operator result needed.
            assertEquals("PASS", h.verdict("RAH"));
            HostStandIn.Notification mics = h.await(null, "TEST_RESULT_INFO", "L_ANC_MIC1_VALUE", "149");
            assertEquals("249", mics.get("L_ANC_MIC3_VALUE"));
            assertEquals("249", mics.get("R_AMBIENT_MIC3_VALUE"));
            // Waits for the whole run to finish before the next diagnosis is started.
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // Rechecking RAN alone needs only its accelerometer reply; a right-side NG fails it
            // while the left still passes.
            peer.factoryReplies.add("L+ACSENSOR:0,OK\r\nR+ACSENSOR:0,NG\r\n");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAN");
            assertEquals("FAIL", RingSessionTest.run(h, "RAN"));
            assertEquals("PASS", h.await(null, "BUDS_ACCELEROMETER_RESULT_INFO", "RIGHT_RESULT", "FAIL").get("LEFT_RESULT"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // both sides calibrate: the buds reboot and the unit passes once they are back
            peer.onReboot = () -> {
                ShadowBluetoothDevice.reset();
                try {
                    mRebooted = EarbudsSessionTest.pair("Galaxy Buds2 Pro (4455)");
                } catch (Exception e) {
                    // The lambda is a Runnable, which cannot throw checked exceptions, so the
                    // failure is wrapped in an unchecked one.
                    throw new IllegalStateException(e);
                }
                mRebooted.start();
            };
            peer.factoryReplies.add("L+DCCALCHK:0,OK\r\nR+DCCALCHK:0,0\r\n");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAK");
            // PASS comes only after the rebooted peer has connected.
            assertEquals("PASS", RingSessionTest.run(h, "RAK"));
        }
    }

    @Test
    public void budsLiteUnitsJudgeTheSensorReplies() throws Exception {
        EarbudPeer peer = mPeer = EarbudsSessionTest.pair("Galaxy Buds Lite (4455)");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            EarbudsSessionTest.connect(h, peer);
            // The LED screen (RAO) comes up first, whatever the order of the list.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAM,RAL,RAN,RAJ,RAO");

            // the LED unit needs buds software from R630XXU0AXG3 on; these report R410...
            h.awaitScreen(MobileDoctor_Manual_Hearable_LedBrightness.class);
            // Instead of testing, the LED unit shows a dialog on this software; confirming it
            // records N/A.
            h.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("N/A", h.verdict("RAO"));

            // these buds have no hall IC nor accelerometer test
            assertEquals("NOT_SUPPORT", RingSessionTest.run(h, "RAJ"));
            assertEquals("NOT_SUPPORT", RingSessionTest.run(h, "RAN"));

            // uncovered the sensor must not report skin, covered it must
            Activity skin = h.awaitScreen(MobileDoctor_Manual_Hearable_SkinSensor.class);
            // The same reply is used for both rounds. Uncovered, the expected answer is
            // NOT_DETECTED, so left passes and right fails; covered, the expected answer is
            // SKIN_DETECTED, so left fails and right passes. Any failed side fails RAL.
            peer.factoryReplies.add("L+SKINSENS:0,NOT_DETECTED\r\nR+SKINSENS:0,SKIN_DETECTED\r\n");
            EarbudsSessionTest.pressStartOn(h, skin, R.string.IDS_HEARABLE_NO_SKIN_SENSOR_DESCRIPTION);
            peer.factoryReplies.add("L+SKINSENS:0,NOT_DETECTED\r\nR+SKINSENS:0,SKIN_DETECTED\r\n");
            EarbudsSessionTest.pressStartOn(h, skin, R.string.IDS_HEARABLE_SKIN_SENSOR_DESCRIPTION);
            assertEquals("FAIL", h.verdict("RAL"));
            HostStandIn.Notification skinInfo = h.await(null, "TEST_RESULT_INFO", "L_SKIN_NO_COVER_RESULT", "PASS");
            assertEquals("FAIL", skinInfo.get("R_SKIN_NO_COVER_RESULT"));
            assertEquals("FAIL", skinInfo.get("L_SKIN_COVER_RESULT"));
            assertEquals("PASS", skinInfo.get("R_SKIN_COVER_RESULT"));

            // absolute values pass from 17000 to 33000, the untouched force delta up to 100 and
            // the touched one from 400 to 9000; a failed round starts again
            Activity pinch = h.awaitScreen(MobileDoctor_Manual_Hearable_PinchSensor.class);
            // Five replies for the uncovered round. The first two put each side on or just past
            // the absolute limits (17000 passes and 16999 fails, 33000 passes and 33001 fails).
            // The fifth sets the untouched delta at 100, which passes, and 101, which fails.
            peer.factoryReplies.add(touch(17000, 16999));
            peer.factoryReplies.add(touch(33000, 33001));
            peer.factoryReplies.add(touch(20000, 20000));
            peer.factoryReplies.add(touch(20000, 20000));
            peer.factoryReplies.add(touch(100, 101));
            EarbudsSessionTest.pressStartOn(h, pinch, R.string.IDS_HEARABLE_NO_PINCH_SENSOR_DESCRIPTION);
            // For the touched delta, 400 is the lowest passing value and 399 fails.
            peer.factoryReplies.add(touch(400, 399));
            EarbudsSessionTest.pressStartOn(h, pinch, R.string.IDS_HEARABLE_PINCH_SENSOR_DESCRIPTION);
            HostStandIn.Notification failed = h.await(null, "TEST_RESULT_INFO", "R_TSP_ABS_VALUE", "16999");
            assertEquals("PASS", failed.get("L_TSP_ABS_RESULT"));
            assertEquals("FAIL", failed.get("R_TSP_ABS_RESULT"));
            assertEquals("PASS", failed.get("L_TSP2_ABS_RESULT"));
            assertEquals("FAIL", failed.get("R_TSP2_ABS_RESULT"));
            assertEquals("PASS", failed.get("L_FORCE_DELTA_RESULT"));
            assertEquals("FAIL", failed.get("R_FORCE_DELTA_RESULT"));
            assertEquals("PASS", failed.get("L_FORCE_DELTA_TOUCH_RESULT"));
            assertEquals("FAIL", failed.get("R_FORCE_DELTA_TOUCH_RESULT"));
            // A failed round starts again from the uncovered step, so its five replies are queued
            // once more, this time all in range.
            for (int i = 0; i < 4; i++) {
                peer.factoryReplies.add(touch(20000, 20000));
            }
            peer.factoryReplies.add(touch(0, 50));
            EarbudsSessionTest.pressStartOn(h, pinch, R.string.IDS_HEARABLE_NO_PINCH_SENSOR_DESCRIPTION);
            // 9000 is the touched upper limit and still passes.
            peer.factoryReplies.add(touch(9000, 5000));
            EarbudsSessionTest.pressStartOn(h, pinch, R.string.IDS_HEARABLE_PINCH_SENSOR_DESCRIPTION);
            assertEquals("PASS", h.verdict("RAM"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // Rechecks both units: the skin sensor now gets the expected answer in each round, and
            // the pinch unit is failed by the operator without any replies queued.
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAL,RAM");
            Activity skinAgain = h.awaitScreen(MobileDoctor_Manual_Hearable_SkinSensor.class);
            peer.factoryReplies.add("L+SKINSENS:0,NOT_DETECTED\r\nR+SKINSENS:0,NOT_DETECTED\r\n");
            EarbudsSessionTest.pressStartOn(h, skinAgain, R.string.IDS_HEARABLE_NO_SKIN_SENSOR_DESCRIPTION);
            peer.factoryReplies.add("L+SKINSENS:0,SKIN_DETECTED\r\nR+SKINSENS:0,SKIN_DETECTED\r\n");
            EarbudsSessionTest.pressStartOn(h, skinAgain, R.string.IDS_HEARABLE_SKIN_SENSOR_DESCRIPTION);
            assertEquals("PASS", h.verdict("RAL"));
            ServiceHarness.pressResult(h.awaitScreen(MobileDoctor_Manual_Hearable_PinchSensor.class), R.id.btn_fail);
            assertEquals("FAIL", h.verdict("RAM"));
        }
    }
}
