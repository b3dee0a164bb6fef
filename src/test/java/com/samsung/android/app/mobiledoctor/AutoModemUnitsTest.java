/*
 * Runs the cellular modem, RF, SIM and IMS units through a ServiceHarness and checks their
 * verdicts. SIM and network state come in as sim.* system properties, which the telephony helper
 * sets before each harness starts, and board revisions come in as prop.* properties. Data stalls
 * come in as quality-agent records. A final test skips the host entirely: it serves a framed debug
 * screen from a fake phone service and reads the band that GdCpDebugScreen parses. The @After
 * methods remove every property these tests set, along with the agent state.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.control.GdCpDebugScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The cellular modem, RF, SIM and IMS units, run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoModemUnitsTest {
    @Before
    @After
    public void noAgentRecords() {
        AutoInputs.clearDqa();
    }

    /**
     * Runs only after each test, because the properties it removes are the ones that tests in this
     * class set.
     */
    @After
    public void forgetProperties() {
        System.clearProperty("prop.ro.boot.revision");
        System.clearProperty("prop.ro.boot.subpcb");
        for (String name : new String[] {"sim.state", "sim.operator", "sim.service", "sim.smsc", "sim.signal"}) System.clearProperty(name);
    }

    /** The start's SIM and network inputs; a null SMS centre is none. */
    private static void telephony(int simState, int serviceState, String smsc) {
        // AutoInputs.device parses this as TelephonyManager's SIM_STATE number and sets it both as
        // the default SIM state and as the state of slot 0.
        System.setProperty("sim.state", String.valueOf(simState));
        // The fixed MCCMNC 45005 comes back unchanged as VOLTE_MCC_MNC from AGQ.
        System.setProperty("sim.operator", "45005");
        System.setProperty("sim.service", String.valueOf(serviceState));
        // When left unset, AutoInputs.device still calls setSmscAddress, with the null property
        // value, so the device has no SMS centre.
        if (smsc != null) System.setProperty("sim.smsc", smsc);
    }

    @Test
    public void everyModemUnitReachesItsVerdict() throws Exception {
        telephony(TelephonyManager.SIM_STATE_READY, ServiceState.STATE_IN_SERVICE, "+821012345678");
        try (ServiceHarness h = ServiceHarness.start()) {
            // A ready SIM in service; no modem logs, quality agent, RIL or signal readings here (AG0 checks).
            assertEquals("{AG0=CHECK, AG1=PASS, AG2=PASS, AG3=PASS, AG4=PASS, AG5=N/A, AG6=PASS, AG7=N/A, AG8=PASS, "
                    + "AG9=PASS, AGA=N/A, AGB=N/A, AGC=N/A, AGE=NOT_SUPPORT, AGF=NOT_SUPPORT, AGG=NOT_SUPPORT, "
                    + "AGH=N/A, AGI=N/A, AGJ=NOT_SUPPORT, AGK=NOT_SUPPORT, AGL=NOT_SUPPORT, AGM=N/A, AGN=N/A, AGO=N/A, "
                    + "AGP=N/A, AGQ=N/A, AGU=NOT_SUPPORT, AGV=NOT_SUPPORT, AGY=N/A, BG2=NOT_SUPPORT, BG8=PASS, BG9=FAIL, "
                    + "BGB=NOT_SUPPORT, BGE=NOT_SUPPORT, CC4=N/A, CN1=NOT_SUPPORT}",
                    AutoInputs.verdicts(h, "AG0", "AG1", "AG2", "AG3", "AG4", "AG5", "AG6", "AG7", "AG8", "AG9", "AGA",
                            "AGB", "AGC", "AGE", "AGF", "AGG", "AGH", "AGI", "AGJ", "AGK", "AGL", "AGM", "AGN", "AGO", "AGP",
                            "AGQ", "AGU", "AGV", "AGY", "BG2", "BG8", "BG9", "BGB", "BGE", "CC4", "CN1").toString());
            // STATUS1 is the raw SIM state, and SIM_STATE_READY is 5.
            assertEquals("5", h.await("AG3", "USIM_INFO").get("STATUS1"));
            assertEquals("45005", h.await("AGQ", "VOLTE_MCCMNC_RESULT").get("VOLTE_MCC_MNC"));
        }
    }

    @Test
    public void signalStrengthThatTheDeviceReportsPasses() throws Exception {
        telephony(TelephonyManager.SIM_STATE_READY, ServiceState.STATE_IN_SERVICE, null);
        // AutoInputs.device puts -85 dBm into both GSM RSSI and LTE RSRP of the signal strength
        // reported to listeners, which AG0 rates as Very Strong.
        System.setProperty("sim.signal", "-85"); // with none, AG0 checks (everyModemUnitReachesItsVerdict)
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AG0=PASS}", AutoInputs.verdicts(h, "AG0").toString());
            assertEquals("Very Strong", h.await("AG0", "SIGNALSTRENGTH_INFO").get("AVRLEVEL"));
        }
    }

    @Test
    public void dataStallThatTheAgentRecordedIsListedAndChecked() throws Exception {
        // NRCN 2 becomes the RECOVERY value checked below, and any recorded stall makes AGA CHECK.
        AutoInputs.dqa(AutoInputs.record("DSTA", System.currentTimeMillis(), "{\"NRCN\":\"2\",\"SCNT\":\"1\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AGA=CHECK}", AutoInputs.verdicts(h, "AGA").toString());
            // DATASTALL_LIST is a JSON array whose items are strings, each holding its own JSON
            // object, so each item is parsed a second time.
            JSONArray stalls = new JSONArray(h.await("AGA", "DATASTALL_TEST_RESULT").get("DATASTALL_LIST"));
            assertEquals(1, stalls.length());
            assertEquals("2", new JSONObject(stalls.getString(0)).getJSONObject("DATA_STALL_INFO").getString("RECOVERY"));
        }
    }

    @Test
    public void rfSwitchMatchesTheBoardRevisionsThatGetpropPrints() throws Exception {
        ShadowBuild.setModel("SM-G990U");
        System.setProperty("prop.ro.boot.revision", "10");
        System.setProperty("prop.ro.boot.subpcb", "7");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AGV=PASS}", AutoInputs.verdicts(h, "AGV").toString());
        }
    }

    @Test
    public void noSmscOrNoServiceIsChecked() throws Exception {
        // Compared with the ready SIM in service with an SMS centre, where AG1 and AG3 pass and
        // BG8 passes, being out of service with no SMS centre turns AG1 and AG3 into CHECK and BG8
        // into FAIL.
        telephony(TelephonyManager.SIM_STATE_READY, ServiceState.STATE_OUT_OF_SERVICE, null);
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AG1=CHECK, AG3=CHECK, BG8=FAIL}", AutoInputs.verdicts(h, "AG1", "AG3", "BG8").toString());
        }
    }

    @Test
    public void absentSimIsNa() throws Exception {
        // An absent SIM makes AG3 N/A even while in service with an SMS centre.
        telephony(TelephonyManager.SIM_STATE_ABSENT, ServiceState.STATE_IN_SERVICE, "+821012345678");
        try (ServiceHarness h = ServiceHarness.start()) {
            assertEquals("{AG3=N/A}", AutoInputs.verdicts(h, "AG3").toString());
        }
    }

    /** The phone service answers each read with a diagnostic debug screen, its lines framed as the parser reads them; the band is kept. */
    @Test
    public void debugScreenBandIsReported() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        String[] lines = {"Diagnostic Debug Screen", "Band:3", "EARFCN:1300"};
        // Each line is framed as two header bytes (1 then 0 for the first line, 2 then 0 for the
        // others) followed by its text, zero-padded to 32 bytes by Arrays.copyOf, so three lines
        // make 3 × 34 = 102 bytes.
        for (int i = 0; i < lines.length; i++) {
            screen.write(new byte[] {(byte) (i == 0 ? 1 : 2), 0});
            screen.write(Arrays.copyOf(lines[i].getBytes(), 32));
        }
        // The handler runs on the main looper and answers every message with the same what,
        // carrying the whole screen under response, so every read the parser makes sees the same
        // lines.
        Messenger phone = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            Message reply = Message.obtain(null, m.what);
            reply.getData().putByteArray("response", screen.toByteArray());
            try {
                m.replyTo.send(reply);
            } catch (RemoteException e) {
                // A failed reply fails the test instead of leaving the parser waiting.
                throw new AssertionError(e);
            }
            return true;
        }));
        ComponentName service = new ComponentName("com.sec.phone", "com.sec.phone.SecPhoneService");
        // Binding an intent to this component returns the messenger's binder, so
        // connectToRilService reaches the handler above.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(service), service, phone.getBinder());
        GdCpDebugScreen debugScreen = new GdCpDebugScreen();
        debugScreen.connectToRilService(ApplicationProvider.getApplicationContext());
        // Advances the main looper by 20 seconds so the bind, the requests and the replies queued
        // on it all run before the band is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The band comes from the Band:3 line, with the label and colon stripped.
        assertEquals("3", debugScreen.mGdDebugScreenValues.Band);
    }
}
