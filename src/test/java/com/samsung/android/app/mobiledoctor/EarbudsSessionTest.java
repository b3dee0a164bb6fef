/*
 * Drives earbuds sessions end to end over an emulated Bluetooth link. pair bonds one device and
 * hands the two ends of its socket to an EarbudPeer, and connect walks the start screens until the
 * popup closes. Each test sets the peer's values before connect, since connect starts the peer. It
 * then checks what the popup, the units or the log manager made of those values, and the peer is
 * shut down after each test.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_BatteryLife;
import com.samsung.android.app.mobiledoctor.manual.MobileDoctor_Manual_Hearable_TouchSensor;
import com.samsung.android.app.mobiledoctor.manual.hearable.BtDisconnectionInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsLogManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsLogTraceDialog;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgLogTraceStart;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import earbuds.EarbudPeer;

/** Earbuds sessions: the identification popup, the units and the log pull, against the earbud peer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EarbudsSessionTest {
    private EarbudPeer mPeer;

    /** Pairs earbuds of the given name and puts the peer stand-in at the far end of their SPP socket. */
    public static EarbudPeer pair(String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A single fixed address; the bonded set holds only this device, so the picker's first row
        // is this device.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The peer gets the sink of what the app writes to the socket and the feeder of what the
        // app reads from it.
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(null));
        return new EarbudPeer(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
    }

    /**
     * The start path of an earbuds session: the main screen asks the VPN app, which agrees, the
     * popup opens, Connect shows the paired devices, the earbuds are picked and the popup closes
     * once it has reported them.
     */
    public static GdBudsPopupActivity connect(ServiceHarness h, EarbudPeer peer) throws Exception {
        Activity main = h.main;
        // The main screen asks for the VPN app's consent through a start that expects a result;
        // answering RESULT_OK lets it go on to the popup.
        Intent vpn = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(vpn, Activity.RESULT_OK, null);
        GdBudsPopupActivity popup = (GdBudsPopupActivity) h.awaitActivity();
        // The Connect handler is called directly, with no view.
        popup.onClickConnect(null);
        Activity picker = h.awaitActivity();
        // The picker's content view holds the list as its first child; clicking position 0 picks
        // the one bonded device.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, 0, 0);
        h.openActivities();
        // The peer starts answering only after the earbuds are picked.
        peer.start();
        h.until(popup::isFinishing);
        h.openActivities();
        return popup;
    }

    @After
    public void stopPeer() {
        if (mPeer != null) {
            mPeer.shutdown();
        }
    }

    private static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the unit shows the given step with Start enabled. */
    public static void awaitStep(ServiceHarness h, Activity unit, int step) throws Exception {
        h.until(() -> unit.getString(step).equals(text(unit, R.id.textViewDescription))
                && unit.findViewById(R.id.buttonStart).isEnabled());
    }

    /** Presses Start as the operator does once the unit shows the given step. */
    public static void pressStartOn(ServiceHarness h, Activity unit, int step) throws Exception {
        awaitStep(h, unit, step);
        unit.findViewById(R.id.buttonStart).performClick();
    }

    @Test
    public void popupShowsTheEarbudsAndReportsThem() throws Exception {
        // The name given to pair is what the app reads from the bonded device; the model, serials,
        // case battery and software version then come back through the popup.
        EarbudPeer peer = mPeer = pair("Galaxy Buds2 (4455)");
        peer.serialLeft = "R1LEFT0001";
        peer.serialRight = "R1RIGHT001";
        peer.batteryCase = 40;
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            GdBudsPopupActivity popup = connect(h, peer);
            assertEquals("SM-R177", text(popup, R.id.modelNameTextView));
            assertEquals("R1LEFT0001", text(popup, R.id.leftSerialTextView));
            assertEquals("R1RIGHT001", text(popup, R.id.rightSerialTextView));
            // The case battery level 40 is shown as the plain text 40.
            assertEquals("40", text(popup, R.id.cradleBatteryLevelTextView));
            assertEquals("R177XXU0AVC1", text(popup, R.id.leftSwVersionTextView));
            // The same serials reach the host in the DEVICE_INFO JSON of DEVICE_INFO_COMPLETED.
            JSONObject info = new JSONObject(h.await("DIAG_MANAGER", "DEVICE_INFO_COMPLETED").get("DEVICE_INFO"));
            assertEquals("R1LEFT0001", info.getJSONObject("deviceinfo").getString("LEFT_SERIAL_NUMBER"));
        }
    }

    @Test
    public void popupReadsTheFirstBudsOverTheirOwnFrames() throws Exception {
        // A different earbuds name; its serials still reach the popup, read here over that model's
        // own frames.
        EarbudPeer peer = mPeer = pair("Galaxy Buds (4455)");
        peer.serialLeft = "R0LEFT0001";
        peer.serialRight = "R0RIGHT001";
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            GdBudsPopupActivity popup = connect(h, peer);
            assertEquals("SM-R170", text(popup, R.id.modelNameTextView));
            assertEquals("R0LEFT0001", text(popup, R.id.leftSerialTextView));
            assertEquals("R0RIGHT001", text(popup, R.id.rightSerialTextView));
        }
    }

    @Test
    public void unitsJudgeTheEarbudsValues() throws Exception {
        EarbudPeer peer = mPeer = pair("Galaxy Buds2 (4455)");
        // Charge cycles of each side, set before connect so the peer can report them.
        peer.cycleLeft = 120;
        peer.cycleRight = 450;
        // the units run by DiagOrder: RAC, RA1, RA3 (Bluetooth ids), RA9 (temperature),
        // RAA (level, voltage, current), RA7 (untouched absolute and delta, then delta while touched)
        peer.factoryReplies.add("L+BTIDTEST:0,AABBCCDDEE01\r\nR+BTIDTEST:0,\r\n");
        peer.factoryReplies.add("L+TEMPTEST:1,31.5\r\nR+TEMPTEST:1,30.0\r\n");
        peer.factoryReplies.add("L+FUELGAIC:1,50\r\nR+FUELGAIC:1,55\r\n");
        peer.factoryReplies.add("L+BATTTEST:1,3.8\r\nR+BATTTEST:1,3.8\r\n");
        // The two BATTTEST replies are RAA's voltage, 3.8 on both sides, and then its current,
        // -175 on the left and 0 on the right.
        peer.factoryReplies.add("L+BATTTEST:1,-175\r\nR+BATTTEST:1,0\r\n");
        // RA7 takes three TSPPTEST replies: the untouched absolute values, the untouched deltas,
        // then the deltas while touched, for example left 20 untouched against 400 touched.
        peer.factoryReplies.add("L+TSPPTEST:1,OK_3000\r\nR+TSPPTEST:1,OK_3100\r\n");
        peer.factoryReplies.add("L+TSPPTEST:1,OK_20\r\nR+TSPPTEST:1,OK_25\r\n");
        peer.factoryReplies.add("L+TSPPTEST:1,OK_400\r\nR+TSPPTEST:1,OK_420\r\n");
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            connect(h, peer);
            // DIAG_LIST is sent with RAA first, yet RAC runs first, so the app orders the units
            // itself.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RAA,RA1,RA9,RA7,RA3,RAC");
            assertEquals("N/A", RingSessionTest.run(h, "RAC")); // no disconnection history on the phone
            assertEquals("CHECK", RingSessionTest.run(h, "RA1"));
            // RA3 fails with the right side's Bluetooth id left empty in its reply.
            assertEquals("FAIL", RingSessionTest.run(h, "RA3"));
            assertEquals("PASS", RingSessionTest.run(h, "RA9"));
            assertEquals("PASS", RingSessionTest.run(h, "RAA")); // 3.8 V takes the window from 3.8 V up
            // The touch unit's screen is found by polling the resumed activities, opening pending
            // ones and pumping 10 ms per pass, until one of them is the touch sensor screen.
            Activity touch = null;
            while (touch == null) {
                h.openActivities();
                h.pump(10);
                for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                    touch = a instanceof MobileDoctor_Manual_Hearable_TouchSensor ? a : touch;
                }
            }
            // Start is pressed once for the untouched step and once for the touched one; RA7's
            // verdict follows the second press.
            pressStartOn(h, touch, R.string.IDS_HEARABLE_NO_TOUCH_DESCRIPTION_01);
            pressStartOn(h, touch, R.string.IDS_HEARABLE_TOUCH_DESCRIPTION);
            assertEquals("PASS", h.verdict("RA7"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // A second run with only local units; RAE runs before RAG although it is listed after
            // it.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "LOCAL_DIAG_LIST", "RAG,RAE");
            assertEquals("PASS", RingSessionTest.run(h, "RAE"));
            assertEquals("PASS", RingSessionTest.run(h, "RAG"));
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "MANUAL");

            // the buds no longer answer and the operator fails the battery life
            peer.shutdown();
            // join waits for the peer to end, so the buds are gone before the check starts.
            peer.join();
            h.runControl("CHECK_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "RA1");
            // With no answer from the buds, the check of RA1 opens the battery life screen, and
            // pressing fail there records FAIL.
            ServiceHarness.pressResult(h.awaitScreen(MobileDoctor_Manual_Hearable_BatteryLife.class), R.id.btn_fail);
            assertEquals("FAIL", h.verdict("RA1"));
        }
    }


    @Test
    public void logPullReadsBothEarbudsTraces() throws Exception {
        EarbudPeer peer = mPeer = pair("Galaxy Buds Pro (4455)");
        peer.logLeft = "boot\nLinkLoss {2024-12-01 10:00:00, btAddr=AA:BB:CC:DD:EE:01 Bud_role=P LSR_RSSI=-60}\n";
        peer.logRight = "LinkLoss {2024-12-02 11:00:00, btAddr=AA:BB:CC:DD:EE:02 Bud_role=S LSR_RSSI=-80}\n";
        try (ServiceHarness h = ServiceHarness.start("PRODUCT_TYPE", "BUDS", "USE_VPN", "ON")) {
            // The harness waits up to 40 s here for the log pull.
            h.timeoutMs = 40000;
            connect(h, peer);
            // The manager comes from the service's local binder; binding with a null intent is
            // enough here.
            HearableManager buds = ((DiagnosticsService.LocalBinder) h.service.onBind(null)).getHearableManager();
            // the right side's transfer outlasts the role switch's 10 s wait
            buds.registerSppMessageListener(new ISppMessageListener() {
                @Override
                public void onSppMessage(ReceivedMsgInfo msg) {
                    // On the LOG_TRACE_START whose deviceType is 0 the clock jumps 10 s, so the
                    // role switch's wait has already run out during that transfer.
                    if (msg.msgType == MessageType.LOG_TRACE_START && ((MsgLogTraceStart) msg).deviceType == 0) {
                        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
                    }
                }

                @Override
                public void onBtStatusMessage(MessageType msgType) {
                }
            });
            // Wall time just before the dialog is shown, compared below against a 3 s limit.
            long shown = System.currentTimeMillis();
            buds.showBudsLogTraceDialog(h.main);
            Activity dialog = h.awaitActivity();
            assertTrue(dialog instanceof BudsLogTraceDialog);
            h.pump(100);
            // the pause before the session opens does not hold the main thread
            assertTrue(System.currentTimeMillis() - shown < 3000);
            h.until(dialog::isFinishing);
            // the role switch is not sent again in the middle of the right side's transfer
            assertEquals(1, ShadowLog.getLogsForTag("GDBUDS_HearableManager").stream()
                    .filter(l -> l.msg.startsWith("sendSppMessage() : LOG_TRACE_ROLE_SWITCH")).count());
            // The dialog closes with RESULT_OK once both traces are read.
            assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
            ArrayList<BtDisconnectionInfo> left = BudsLogManager.instance().getBtDisconnectionResult(BudsLogManager.DeviceType.LEFT);
            ArrayList<BtDisconnectionInfo> right = BudsLogManager.instance().getBtDisconnectionResult(BudsLogManager.DeviceType.RIGHT);
            // Each side's first disconnection comes from the LinkLoss line of its log: the left
            // side's address and its RSSI of -60, read as a float, and the right side's date and
            // its role S.
            assertEquals("AA:BB:CC:DD:EE:01", left.get(0).btAddress);
            assertEquals(-60f, left.get(0).getRssi(), 0f);
            assertEquals("2024-12-02 11:00:00", right.get(0).date);
            assertEquals("S", right.get(0).role);
        }
    }
}
