package com.samsung.android.app.mobiledoctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.AutoUnitAnswers;
import host.HostStandIn;
import host.HostStandIn.Notification;

/**
 * The start command (README): runs the app in Robolectric as its host and drives it from the host
 * stand-in. It starts DiagnosticsService with the PC's adb start extras (-Dchannel, -Dproduct, and
 * -Dextra.NAME=value for the others, e.g. -Dextra.TARGET_KOREA=true), lists
 * the units, runs the DiagCodes of -Dunits (default: two auto probe units) through DIAG_MANAGER and
 * prints every notification and each verdict; a manual unit's screen is opened and waits up to
 * -Dwait seconds for the operator. The device's battery, model and the PC's readings for the auto
 * units come from the properties that AutoInputs.fromProperties() reads. Not part of the test suite:
 * run it with -Dtest=StartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    @Test
    public void run() throws Exception {
        List<String> units = Arrays.asList(System.getProperty("units", "ZZ0,ZZ5").split(","));
        String product = System.getProperty("product", "SMARTPHONE");
        earbuds.EarbudPeer peer = product.equals("BUDS") ? EarbudsSessionTest.pair(System.getProperty("earbuds", "Galaxy Buds2 (4455)")) : null;
        List<String> extras = new ArrayList<>(Arrays.asList("CHANNEL_NUMBER", System.getProperty("channel", "0"),
                "PRODUCT_TYPE", product, "USE_VPN", product.equals("SMARTPHONE") ? "OFF" : "ON"));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) extras.addAll(Arrays.asList(name.substring(6), System.getProperty(name)));
        }
        try (ServiceHarness h = ServiceHarness.start(extras.toArray(new String[0]))) {
            h.timeoutMs = Long.parseLong(System.getProperty("wait", "120")) * 1000;
            if (peer != null) {
                EarbudsSessionTest.connect(h, peer);
            } else if (product.equals("SMARTRING")) {
                RingSessionTest.companion();
                RingSessionTest.connect(h);
            }
            System.out.println("HOST WhoAreYou = " + h.host.whoAreYou() + ", UUID = " + h.host.getAppUUID());
            h.echoProbes();
            h.host.setAnswer(new AutoUnitAnswers(AutoInputs.fromProperties(), h.host.getAnswer()));
            h.runControl("GET_DIAG_UNIT_INFO");
            Notification info = h.await("DIAG_MANAGER", "DIAG_UNIT_INFO");
            String[] keys = {"AUTO_NORMAL_UNITS", "AUTO_LOCAL_UNITS", "MANUAL_NORMAL_UNITS", "MANUAL_LOCAL_UNITS"};
            List<List<String>> lists = new ArrayList<>();
            for (String key : keys) {
                List<String> codes = new ArrayList<>(HostStandIn.list(info.get(key)));
                codes.retainAll(units);
                lists.add(codes);
            }
            if (!lists.get(0).isEmpty()) {
                h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", String.join(",", lists.get(0)));
            }
            if (!lists.get(1).isEmpty()) {
                h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", String.join(",", lists.get(1)));
            }
            if (!lists.get(2).isEmpty() || !lists.get(3).isEmpty()) {
                h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", String.join(",", lists.get(2)),
                        "LOCAL_DIAG_LIST", String.join(",", lists.get(3)));
            }
            for (String code : units) {
                boolean listed = false;
                for (List<String> list : lists) {
                    listed |= list.contains(code);
                }
                Notification verdict = null;
                long end = System.currentTimeMillis() + h.timeoutMs;
                while (listed && (verdict = h.next("DIAG_MANAGER", "PROGRESS_DIAG_FINISHED", "DIAG_CODE", code)) == null
                        && System.currentTimeMillis() < end) {
                    h.openActivities();
                    h.pump(100);
                }
                System.out.println("VERDICT " + code + " = " + (!listed ? "not a unit the app lists"
                        : verdict == null ? "none within " + h.timeoutMs / 1000 + " s" : verdict.get("RESULT")));
            }
        }
    }
}
