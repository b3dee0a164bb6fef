package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.common.Defines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.AutoUnitAnswers;
import host.HostStandIn;
import host.HostStandIn.Notification;
import web.WebStandIn;

/**
 * The start command (README): runs the app in Robolectric as its host and drives it from the host
 * stand-in. It starts DiagnosticsService with the PC's adb start extras (-Dchannel, -Dproduct, and
 * -Dextra.NAME=value for the others, e.g. -Dextra.TARGET_KOREA=true), lists
 * the units, runs the DiagCodes of -Dunits (default: two auto probe units) through DIAG_MANAGER and
 * prints every notification and each verdict; a manual unit's screen is opened and waits up to
 * -Dwait seconds for the operator. With -Dotp (an OTP as typed, or "issued" for the one that the web
 * stand-in issued) the session is a wireless OTP one against the web stand-in: the login screen comes
 * first, and after the units the customer signs and the results are uploaded; it prints the login
 * outcome, what the upload stand-in holds and the end screen's totals. -Duser (the device's current user), -Ddatalog
 * (a folder of files for the device's /data/log) and -Dresetlog (the device's reset log, RR.p or eRR.p) are set before the app starts. The device's battery, model and the PC's readings for the auto
 * units come from the properties that AutoInputs.fromProperties() reads, the device's properties, features, dumps and the
 * quality agent's records from those that AutoInputs.device() reads. Not part of the test suite:
 * run it with -Dtest=StartCommand.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {
    @Test
    public void run() throws Exception {
        List<String> units = Arrays.asList(System.getProperty("units", "ZZ0,ZZ5").split(","));
        String otp = System.getProperty("otp");
        String product = System.getProperty("product", "SMARTPHONE");
        earbuds.EarbudPeer peer = product.equals("BUDS") ? EarbudsSessionTest.pair(System.getProperty("earbuds", "Galaxy Buds2 (4455)")) : null;
        List<String> extraList = new ArrayList<>(Arrays.asList("CHANNEL_NUMBER", System.getProperty("channel", "0"),
                "PRODUCT_TYPE", product, "USE_VPN", product.equals("SMARTPHONE") ? "OFF" : "ON"));
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) extraList.addAll(Arrays.asList(name.substring(6), System.getProperty(name)));
        }
        String[] extras = extraList.toArray(new String[0]);
        Map<String, String> readings = AutoInputs.fromProperties(); // the device's before the start, the PC's
        if (System.getProperty("user") != null) AutoInputs.user(Integer.parseInt(System.getProperty("user")));
        // the device's /data/log holds the files of -Ddatalog for this run
        for (File log : System.getProperty("datalog") == null ? new File[0] : new File(System.getProperty("datalog")).listFiles()) {
            File copy = new File("/data/log", log.getName());
            copy.getParentFile().mkdirs();
            Files.copy(log.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            for (String suffix : new String[] {"", "-wal", "-shm", "-journal"}) new File(copy + suffix).deleteOnExit(); // with SQLite's files
        }
        // the device's reset log (RR.p, or eRR.p) is the file of -Dresetlog for this run
        if (System.getProperty("resetlog") != null) {
            File log = new File(System.getProperty("resetlog")), copy = new File("/data/system/users/service/data", log.getName());
            copy.getParentFile().mkdirs();
            Files.copy(log.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            copy.deleteOnExit();
        }
        try (WebStandIn web = otp == null ? null : new WebStandIn();
             ServiceHarness h = web == null ? ServiceHarness.start(extras) : SessionFeaturesTest.startLinked(web, extras)) {
            if (web != null) {
                // the Korean login checks the OTP issued under the device's serial, the global one under its id
                String issued = web.issueOtp("true".equals(System.getProperty("extra.TARGET_KOREA")) ? SessionFeaturesTest.SERIAL : "otp-1");
                System.out.println("WEB issued OTP " + issued);
                SessionFeaturesTest.sendOtp(Defines.ACTION_SHOW_OTP_ACTIVITY, web, "otp-1", otp.equals("issued") ? issued : otp);
                Activity login = h.awaitActivity();
                login.findViewById(R.id.login).performClick();
                TextView message = login.findViewById(R.id.errorMessage);
                while (!login.isFinishing() && !message.getText().toString().contains("failed")) {
                    h.pump(50);
                }
                System.out.println("LOGIN " + (login.isFinishing() ? "verified" : message.getText()));
            }
            h.timeoutMs = Long.parseLong(System.getProperty("wait", "120")) * 1000;
            if (peer != null) {
                EarbudsSessionTest.connect(h, peer);
            } else if (product.equals("SMARTRING")) {
                RingSessionTest.companion();
                RingSessionTest.connect(h);
            }
            System.out.println("HOST WhoAreYou = " + h.host.whoAreYou() + ", UUID = " + h.host.getAppUUID());
            h.echoProbes();
            h.host.setAnswer(new AutoUnitAnswers(readings, h.host.getAnswer()));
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
            if (web != null) {
                h.runControl("START_SIGNPAD");
                View pad = h.awaitActivity().findViewById(R.id.signpad);
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 60, 40, 0));
                ((View) pad.getParent()).getRootView().findViewById(R.id.btn_agree).performClick();
                System.out.println("SIGNPAD " + h.await("DEVICE_SIGN_PAD", null).get("MESSAGE").length() + " characters");
                h.runControl("SEND_RESULT_TO_SERVER");
                h.awaitActivity();
                h.await("DIAG_MANAGER", "DEVICE_SHOW_RESULT");
                for (WebStandIn.Request upload : web.received("/security/gspn/gdResult")) {
                    System.out.println("UPLOAD " + upload.json().getJSONObject("gspn_body").getJSONArray("ParamData"));
                }
                h.awaitActivity();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileDoctorEnd")) {
                    if (item.msg.contains("Cnt")) System.out.println("END " + item.msg);
                }
            }
            h.pump(1000); // a moment more: the details that the units send after their verdict reach the host
        }
    }
}
