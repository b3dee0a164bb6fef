package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.samsung.android.app.mobiledoctor.manual.smartring.GdSmartRingPopupActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ring.RingCompanion;

/** Ring sessions: the identification popup and the units, against the companion app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RingSessionTest {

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
        Intent vpn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(vpn, Activity.RESULT_OK, null);
        GdSmartRingPopupActivity popup = (GdSmartRingPopupActivity) h.awaitActivity();
        popup.findViewById(R.id.buttonConnectToSmartRing).performClick();
        long end = System.currentTimeMillis() + h.timeoutMs;
        while (!popup.isFinishing() && System.currentTimeMillis() < end) {
            h.pump(20);
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(popup);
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
        StringBuilder hrm = new StringBuilder("HRMOSENS:0,0,0");
        for (int i = 3; i < 32; i++) {
            hrm.append(i < 9 ? ",65000" : ",0");
        }
        ring.replies.put("00F9", hrm + "\r\n");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "SMARTRING", "USE_VPN", "ON")) {
            connect(h);
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA5,QA1,QA3,QA4");
            assertEquals("PASS", run(h, "QA5"));
            assertEquals("PASS", run(h, "QA1"));
            assertEquals("PASS", run(h, "QA3"));
            assertEquals("PASS", run(h, "QA4"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            ring.replies.put("00EF", "TEMPSSOR:0,61.0,OK\r\n");
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "QA5");
            assertEquals("FAIL", run(h, "QA5"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "QA6");
            assertEquals("PASS", run(h, "QA6"));
            assertEquals("SM-Q500", h.await(null, "TEST_RESULT_INFO", "ModelName", "SM-Q500").get("ModelName"));
        }
    }

    /** The verdict of a unit of the run, opening each screen the app asks for meanwhile. */
    public static String run(ServiceHarness h, String code) throws Exception {
        long end = System.currentTimeMillis() + h.timeoutMs;
        while (h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", code) == null
                && System.currentTimeMillis() < end) {
            h.openActivities();
            h.pump(10);
        }
        return h.verdict(code);
    }
}
