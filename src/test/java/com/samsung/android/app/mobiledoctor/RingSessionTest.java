/*
 * Drives smart ring sessions through ServiceHarness against RingCompanion. RingCompanion answers
 * each command code from its replies map and reports a connection status that the tests switch
 * between OK and NG. companion installs it with the identification replies, and connect walks a
 * session from VPN consent through the popup's Connect button. The tests change replies between
 * steps and then read popup fields, reported JSON, unit verdicts and screen state. run, retry and
 * awaitStart poll the harness until a verdict or screen state appears.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_SmartRing_BasicInfo;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_SmartRing_BatteryChargingCurrent;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_SmartRing_HallIc;
import com.samsung.android.app.mobiledoctor.manual.smartring.GdSmartRingPopupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ring.RingCompanion;

/** Ring sessions: the identification popup and the units, against the companion app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RingSessionTest {

    /**
     * Each call installs the companion again. Tagged replies have the form TAG:index,value
     * followed by CRLF, and the screens show the value after the comma: "VERSNAME:0,SM-Q500" is
     * shown as SM-Q500.
     */
    static RingCompanion companion() {
        RingCompanion ring = RingCompanion.install(ApplicationProvider.getApplicationContext());
        ring.replies.put("FD04C012039525DD", "OK");
        ring.replies.put("0004", "VERSNAME:0,SM-Q500\r\n");
        ring.replies.put("0006", "VERSNAME:1,Q500XXU1AXK1\r\n");
        ring.replies.put("0003", "VERSNAME:2,REV0.3\r\n");
        ring.replies.put("000C", "SERIALNO:0,RFAX629Y0AM\r\n");
        ring.replies.put("0151", "SERIALNO:1,RFCR00001\r\n");
        ring.replies.put("00F2", "RINGSIZE:0,9\r\n");
        return ring;
    }

    /** The start path of a ring session: the VPN app agrees, the popup opens and Connect is pressed. */
    static GdSmartRingPopupActivity connect(ServiceHarness h) throws Exception {
        Activity main = h.main;
        // The first activity the main screen started for a result is taken as the VPN consent.
        // Answering RESULT_OK sends that result back to the main screen, which then opens the
        // popup.
        Intent vpn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(vpn, Activity.RESULT_OK, null);
        GdSmartRingPopupActivity popup = (GdSmartRingPopupActivity) h.awaitActivity();
        popup.findViewById(R.id.buttonConnectToSmartRing).performClick();
        // The popup finishes once it has connected. Activities started meanwhile are opened only
        // after that, and the popup's views can still be read.
        h.until(popup::isFinishing);
        h.openActivities();
        return popup;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void popupShowsTheRingAndReportsIt() throws Exception {
        companion();
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTRING", "USE_VPN", "ON")) {
            GdSmartRingPopupActivity popup = connect(h);
            assertEquals("SM-Q500", text(popup, R.id.modelNameTextView));
            assertEquals("Q500XXU1AXK1", text(popup, R.id.swVersionTextView));
            assertEquals("RFAX629Y0AM", text(popup, R.id.serialNumberTextView));
            assertEquals("9", text(popup, R.id.ringSizeTextView));
            // DEVICE_INFO arrives as a JSON string. The cradle serial in it comes from the reply
            // to 0151.
            JSONObject info = new JSONObject(h.await("DIAG_MANAGER", "DEVICE_INFO_COMPLETED").get("DEVICE_INFO"));
            assertEquals("RFCR00001", info.getJSONObject("deviceinfo").getString("CRADLE_SERIAL_NUMBER"));
        }
    }

    @Test
    public void unitsJudgeTheRingReplies() throws Exception {
        RingCompanion ring = companion();
        ring.replies.put("00ED", "OK");
        ring.replies.put("00EF", "TEMPSSOR:0,33.4,OK\r\n");
        ring.replies.put("00B3", "ACSENSOR:0,OK,12,-3,981\r\n");
        ring.replies.put("0107", "HRMOSENS:0,0,0,0,1\r\n");
        // The loop adds 29 fields to the three already present, giving 32 comma-separated numbers
        // after the tag, of which six (i from 3 to 8) are 65000.
        StringBuilder hrm = new StringBuilder("HRMOSENS:0,0,0");
        for (int i = 3; i < 32; i++) {
            hrm.append(i < 9 ? ",65000" : ",0");
        }
        ring.replies.put("00F9", hrm + "\r\n");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTRING", "USE_VPN", "ON")) {
            connect(h);
            // The verdicts below are awaited in the order of this list.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA5,QA1,QA3,QA4");
            assertEquals("PASS", run(h, "QA5"));
            assertEquals("PASS", run(h, "QA1"));
            assertEquals("PASS", run(h, "QA3"));
            assertEquals("PASS", run(h, "QA4"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // A temperature reading of 61.0 makes QA5 fail on the check run, where 33.4 passed.
            ring.replies.put("00EF", "TEMPSSOR:0,61.0,OK\r\n");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA5");
            assertEquals("FAIL", run(h, "QA5"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "QA6");
            assertEquals("PASS", run(h, "QA6"));
            // The TEST_RESULT_INFO message is matched by its ModelName, which comes from the 0004
            // reply.
            assertEquals("SM-Q500", h.await(null, "TEST_RESULT_INFO", "ModelName", "SM-Q500").get("ModelName"));
        }
    }

    /** Waits until the screen offers Start again, with its fail line shown or hidden. */
    private static void awaitStart(ServiceHarness h, Activity unit, boolean failShown) throws Exception {
        // Polls until Start is enabled again and the fail line's visibility matches failShown,
        // which marks the end of one attempt.
        h.until(() -> unit.findViewById(R.id.buttonStart).isEnabled()
                && (unit.findViewById(R.id.textViewFail).getVisibility() == View.VISIBLE) == failShown);
    }

    /** Presses Start and waits until the screen asks for it again with a failure shown. */
    private static String retry(ServiceHarness h, Activity unit) throws Exception {
        unit.findViewById(R.id.buttonStart).performClick();
        awaitStart(h, unit, true);
        // The fail text is returned so that callers can compare it with a string resource.
        return text(unit, R.id.textViewFail);
    }

    @Test
    public void chargingCurrentAndHallIcFollowTheRingBetweenSteps() throws Exception {
        RingCompanion ring = companion();
        // With the hall IC reading OFF, the charging screen reports the ring as not in its cradle.
        ring.replies.put("0078", "HAICTEST:0,OFF\r\n");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTRING", "USE_VPN", "ON")) {
            connect(h);
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA2,QA0");

            // the ring must sit in its cradle; from 3.8 V on, -25 to 5 mA of current passes
            Activity charging = h.awaitScreen(MobileDoctor_Manual_SmartRing_BatteryChargingCurrent.class);
            awaitStart(h, charging, true);
            assertEquals(charging.getString(R.string.IDS_SMARTRING_NOT_IN_CRADLE), text(charging, R.id.textViewFail));
            String tryAgain = charging.getString(R.string.IDS_SMARTRING_FAILED_TRY_AGAIN);
            ring.replies.put("0078", "HAICTEST:0,ON\r\n");
            // Values are in thousandths: 3800 is shown as 3.8 V, and 5000 as 5.0 mA. So 5100 (5.1
            // mA) and -25100 (-25.1 mA) each fall just outside the -25 to 5 mA range and fail.
            ring.replies.put("0050", "BATTTEST:0,3800\r\n");
            ring.replies.put("0077", "BATTTEST:0,5100\r\n");
            assertEquals(tryAgain, retry(h, charging));
            ring.replies.put("0077", "BATTTEST:0,-25100\r\n");
            assertEquals(tryAgain, retry(h, charging));
            ring.replies.put("0077", "BATTTEST:0,5000\r\n");
            charging.findViewById(R.id.buttonStart).performClick();
            // The pass at 5000 shows that the upper bound of 5 mA is included.
            assertEquals("PASS", h.verdict("QA0"));
            assertEquals("3.8", h.await(null, "TEST_RESULT_INFO", "Current", "5.0").get("Voltage"));

            // the hall IC must read ON in the cradle and OFF out of it, both in one round
            Activity hall = h.awaitScreen(MobileDoctor_Manual_SmartRing_HallIc.class);
            // The hall screen starts without a failure and asks the operator to wear the ring,
            // then press Start.
            awaitStart(h, hall, false);
            assertEquals(hall.getString(R.string.IDS_SMARTRING_DESCRIPTION_WEAR_THEN_START), text(hall, R.id.textViewDescription));
            retry(h, hall); // still ON out of the cradle
            ring.replies.put("0078", "HAICTEST:0,OFF\r\n");
            hall.findViewById(R.id.buttonStart).performClick();
            awaitStart(h, hall, false);
            retry(h, hall); // OFF out of the cradle, but it was OFF in it too
            ring.replies.put("0078", "HAICTEST:0,ON\r\n");
            // The final round: an ON reading is taken with no failure shown, and the OFF reading
            // after it passes QA2.
            hall.findViewById(R.id.buttonStart).performClick();
            awaitStart(h, hall, false);
            ring.replies.put("0078", "HAICTEST:0,OFF\r\n");
            hall.findViewById(R.id.buttonStart).performClick();
            assertEquals("PASS", h.verdict("QA2"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // below 3.8 V only -25 to -1.5 mA passes
            ring.replies.put("0078", "HAICTEST:0,ON\r\n");
            // 3799 is just below 3.8 V, and a current of 0 falls outside -25 to -1.5 mA, so the
            // screen opens already failed.
            ring.replies.put("0050", "BATTTEST:0,3799\r\n");
            ring.replies.put("0077", "BATTTEST:0,0\r\n");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA0");
            Activity low = h.awaitScreen(MobileDoctor_Manual_SmartRing_BatteryChargingCurrent.class);
            awaitStart(h, low, true);
            // -1400 is -1.4 mA, just above -1.5, so it still fails; -1500 passes, so -1.5 mA is
            // included.
            ring.replies.put("0077", "BATTTEST:0,-1400\r\n");
            assertEquals(tryAgain, retry(h, low));
            ring.replies.put("0077", "BATTTEST:0,-1500\r\n");
            low.findViewById(R.id.buttonStart).performClick();
            assertEquals("PASS", h.verdict("QA0"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // a ring the companion app does not reach leaves the operator only Fail
            ring.status = "NG";
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA0");
            Activity lost = h.awaitScreen(MobileDoctor_Manual_SmartRing_BatteryChargingCurrent.class);
            // The screen is waited on until it reports that the ring is not connected. Start stays
            // disabled, and only the result buttons remain.
            h.until(() -> lost.getString(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED).equals(text(lost, R.id.textViewDescription)));
            assertFalse(lost.findViewById(R.id.buttonStart).isEnabled());
            ServiceHarness.pressResult(lost, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("QA0"));
        }
    }

    @Test
    public void basicInfoStartsAgainOnceTheRingIsReached() throws Exception {
        RingCompanion ring = companion();
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTRING", "USE_VPN", "ON")) {
            connect(h);
            // The status turns NG only after the connect, so the session starts but the unit finds
            // the ring unreachable.
            ring.status = "NG";
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "QA6");
            Activity info = h.awaitScreen(MobileDoctor_Manual_SmartRing_BasicInfo.class);
            h.until(() -> info.getString(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED).equals(text(info, R.id.textViewDescription)));
            ring.status = "OK";
            // Once the status is back to OK, pressing Start retries the reading and the unit
            // passes.
            info.findViewById(R.id.buttonStart).performClick();
            assertEquals("PASS", h.verdict("QA6"));
        }
    }

    /** The verdict of a unit of the run, opening each screen the app asks for meanwhile. */
    public static String run(ServiceHarness h, String code) throws Exception {
        // Polls until PROGRESS_DIAG_FINISHED arrives for the code or the harness timeout runs out.
        // Each round opens any activity the app started and pumps for 10 ms. After a timeout it
        // still falls through to verdict.
        long end = System.currentTimeMillis() + h.timeoutMs;
        while (h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", code) == null
                && System.currentTimeMillis() < end) {
            h.openActivities();
            h.pump(10);
        }
        return h.verdict(code);
    }
}
