/*
 * Exercises the session features around a diagnostic run end to end: each test starts
 * DiagnosticsService through ServiceHarness, which plays the PC host over loopback, and often a
 * WebStandIn that answers the app's web requests. The tests then drive the screens and check what
 * the host or the web received. Login tests send the PC's OTP broadcast and wait for the login
 * screen. Upload tests go through uploadedBody, which asks for the upload and reads the first body
 * the web received. startLinked opens a wireless OTP session and hands the host the web's key and
 * IV before the device info is asked. Several tests change process-wide state (system properties,
 * GdGlobal fields, GdResultCertHubBuilder), which is either cleared after each test or reset where
 * a test begins.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.login.ui.login.KOTPLoginActivity;
import com.samsung.android.app.mobiledoctor.login.ui.login.OTPLoginActivity;
import com.samsung.android.app.mobiledoctor.login.ui.login.QRScannerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import host.HostStandIn;
import web.WebStandIn;

/** The session features around the run, each through the app's start with the host and web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionFeaturesTest {
    /** The device's id and serial in the PC's OTP broadcast; the Korean login checks the OTP issued under it. */
    static final String SERIAL = "R5CT1234";

    /**
     * Runs after every test and removes the system properties that
     * scPlusSessionPostsItsReportThere and loginGivenUpUninstallsAndRestoresTheDevice set, so no
     * later test sees that imei or an enabled ADB setting.
     */
    @After
    public void forgetDevice() {
        System.clearProperty("imei");
        // The key is built from the same Settings constant the ADB test uses, so it names exactly
        // the property that test set.
        System.clearProperty("setting.secure." + Settings.Secure.ADB_ENABLED);
    }

    /** The PC's am broadcast of ACTION_SHOW_OTP_ACTIVITY, extras base64 as adb passes them. */
    static void sendOtp(String action, WebStandIn web, String otpId, String otp) {
        // Each extra goes through ServiceHarness.encode, as adb passes values. SERIAL fills both
        // DEVICE_ID and SERIAL_NO, and the web's url fills both REQUEST_URL and OTPLOGIN_URL, so
        // the login's verify requests reach that server.
        Intent show = new Intent(action)
                .putExtra("PARAM_VER", ServiceHarness.encode("1"))
                .putExtra("CERT_TOKEN", ServiceHarness.encode(web.token))
                .putExtra("OTP_ID", ServiceHarness.encode(otpId))
                .putExtra("OTP", ServiceHarness.encode(otp))
                .putExtra("DEVICE_ID", ServiceHarness.encode(SERIAL))
                .putExtra("MODEL_NO", ServiceHarness.encode(Build.MODEL))
                .putExtra("SERIAL_NO", ServiceHarness.encode(SERIAL))
                .putExtra("REQUEST_URL", ServiceHarness.encode(web.url()))
                .putExtra("OTPLOGIN_URL", ServiceHarness.encode(web.url()));
        // The broadcast goes out through the application context; callers then use awaitActivity
        // to open whatever screen the app asked to start in response.
        ApplicationProvider.getApplicationContext().sendBroadcast(show);
    }

    static void awaitFinished(ServiceHarness h, Activity activity) throws Exception {
        // until pumps the main looper in 10 ms steps and throws an AssertionError once the
        // harness's timeoutMs has passed without the Activity finishing.
        h.until(activity::isFinishing);
    }

    @Test
    public void otpLoginChecksTheOtpAndContinuesThePendingRun() throws Exception {
        try (WebStandIn web = new WebStandIn();
             ServiceHarness h = ServiceHarness.start("OTPLOGIN_URL", web.url(), "CERT_TOKEN", web.token)) {
            // The MANUAL run is asked for before any login, so it is still pending when the login
            // succeeds; the final await for its PROGRESS_STATUS checks that the run went on
            // afterwards.
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAO");
            web.issueOtp("otp-1");
            // The OTP under otp-1 is issued, but the broadcast carries 000000 instead of it, so
            // the first login attempt is expected to fail verification and keep the screen open.
            sendOtp(Defines.ACTION_SHOW_OTP_ACTIVITY, web, "otp-1", "000000");
            Activity login = h.awaitActivity();
            assertTrue(login instanceof OTPLoginActivity);
            login.findViewById(R.id.login).performClick();
            TextView error = login.findViewById(R.id.errorMessage);
            h.until(() -> error.getText().toString().contains("1"));
            assertFalse(login.isFinishing());
            // The first verify request carries the code that was typed, here the 000000 from the
            // broadcast.
            assertEquals("000000", web.received("/security/app/otp/verify").get(0).json().getString("otp"));

            String otp = web.issueOtp("otp-2");
            // A refresh broadcast carries the newly issued code for otp-2. The open login screen
            // must put that code into its password field, and the 50 ms pump gives the broadcast
            // time to be handled.
            sendOtp(Defines.ACTION_REFRESH_OTP, web, "otp-2", otp);
            h.pump(50);
            assertEquals(otp, ((EditText) login.findViewById(R.id.password)).getText().toString());
            login.findViewById(R.id.login).performClick();
            awaitFinished(h, login);
            // The second verify request, index 1, is the successful one, and its deviceId comes
            // from the broadcast's DEVICE_ID extra.
            assertEquals("R5CT1234", web.received("/security/app/otp/verify").get(1).json().getString("deviceId"));
            assertTrue(DiagnosticsService.isLoggedIn(login));
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "DAO", "DIAG_TYPE", "MANUAL");
        }
    }

    /**
     * A fixed 16-byte IV. It is used to encrypt the hint, is passed URL-safe base64 as CERT_IV,
     * and becomes the host's IV.
     */
    static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /** A wireless OTP session as the PC starts it: the web's token, the user and its hint under the link key. */
    static ServiceHarness startLinked(WebStandIn web, String... extras) throws Exception {
        // The hint is the bytes of the USER_ID value, encrypted with the web's key and this IV,
        // then URL-safe base64.
        String hint = Base64.getUrlEncoder().encodeToString(HostStandIn.crypt(Cipher.ENCRYPT_MODE, web.key, IV, "tech01".getBytes()));
        // The caller's extras are appended after these. open puts pairs in order and putExtra
        // replaces an existing key, so a caller's value for a key given here wins.
        List<String> all = new ArrayList<>(Arrays.asList("USE_OTP", "ON", "IS_WIRELESS_CONNECTED", "true",
                "OTPLOGIN_URL", web.url(), "CERT_TOKEN", web.token, "USER_ID", "tech01",
                "CERT_HINT", hint, "CERT_IV", Base64.getUrlEncoder().encodeToString(IV)));
        all.addAll(Arrays.asList(extras));
        ServiceHarness h = ServiceHarness.open(all.toArray(new String[0]));
        // The key and IV are set between open and grapDeviceInfo, so the host already holds them
        // when the device info request brings its first reports.
        h.host.encKey = web.key;
        h.host.encIv = IV;
        return h.grapDeviceInfo();
    }

    @Test
    public void linkKeyFromTheWebEncryptsNotificationsToTheHost() throws Exception {
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = startLinked(web)) {
            // Waits until the app has fetched the link key from the web; the extra 300 ms pump
            // gives it time to take effect before the count is read.
            h.until(() -> !web.received("/security/app/authentication/pcmobilesecretkey").isEmpty());
            h.pump(300);
            // The host's count of decrypted messages is read before the request, so a rise
            // afterwards shows that the DIAG_UNIT_INFO reply came encrypted.
            int before = h.host.decrypted;
            h.runControl("GET_DIAG_UNIT_INFO");
            assertTrue(HostStandIn.list(h.await("DIAG_MANAGER", "DIAG_UNIT_INFO").get("AUTO_NORMAL_UNITS")).contains("ZZ0"));
            assertTrue(h.host.decrypted > before);
            // The key request carried the CERT_TOKEN from the start extras as its authorization.
            assertEquals(web.token, web.received("/security/app/authentication/pcmobilesecretkey").get(0).authorization);
        }
    }

    @Test
    public void signatureDrawnReachesTheHostAsPng() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_SIGNPAD");
            Activity pad = h.awaitActivity();
            pad.findViewById(R.id.btn_agree).performClick();
            // Agreeing before anything is drawn leaves the pad open; only after the stroke below
            // does agreeing finish it.
            assertFalse(pad.isFinishing());
            View sv = pad.findViewById(R.id.signpad);
            // A single stroke from (10,10) to (40,30): a down event at time 0 and a move at time
            // 5.
            sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            sv.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.findViewById(R.id.btn_agree).performClick();
            // MESSAGE holds fields split on "||". As the disagree case shows with
            // "Signpad||fail||null", field 1 is the verdict and field 2 the image.
            String[] message = h.await("DEVICE_SIGN_PAD", null).get("MESSAGE").split("\\|\\|");
            assertEquals("pass", message[1]);
            byte[] png = android.util.Base64.decode(message[2], android.util.Base64.DEFAULT);
            // A PNG file begins with one byte before the letters PNG, so bytes 1 to 3 of the
            // decoded image read "PNG".
            assertEquals("PNG", new String(png, 1, 3));
            assertTrue(pad.isFinishing());

            // A second pad in the same session; disagreeing sends no image, so the third field is
            // the text null.
            h.runControl("START_SIGNPAD");
            h.awaitActivity().findViewById(R.id.btn_disagree).performClick();
            assertEquals("Signpad||fail||null", h.await("DEVICE_SIGN_PAD", null).get("MESSAGE"));
        }
    }

    @Test
    public void uploadHoldsBothResultsAndTheEndScreenFollows() throws Exception {
        // Clears what GdResultCertHubBuilder holds before the run, so the two ParamData entries
        // counted below can only be ZZ0 and ZZ5.
        GdResultCertHubBuilder.clear();
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = startLinked(web, "MODEL_NO", "SM-T100")) {
            // The probe units wait for the host's NOTI_MESSAGE1, so without echoProbes the AUTO
            // run would not reach ALL_DIAG_FINISHED.
            h.echoProbes();
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "ZZ0,ZZ5");
            h.await("DIAG_MANAGER", "ALL_DIAG_FINISHED", "DIAG_TYPE", "AUTO");
            JSONObject body = uploadedBody(h, web);
            // MODEL_NO comes from the start extra that was appended to startLinked's own extras.
            assertEquals("SM-T100", body.getJSONObject("ParamKey").getString("MODEL_NO"));
            String data = body.getJSONArray("ParamData").toString();
            assertTrue(data.contains("\"ZZ0\"") && data.contains("\"ZZ5\""));
            assertEquals(2, body.getJSONArray("ParamData").length());
            // After the upload the app opens MobileDoctorEnd, whose log must show the same total
            // as GdGlobal's result counter.
            assertTrue(h.awaitActivity() instanceof MobileDoctorEnd);
            assertTrue(ShadowLog.getLogsForTag("MobileDoctorEnd").toString()
                    .contains("mTotalCnt: " + GdGlobal.mTotalResultCounter.getAllResultCount()));
        }
    }

    @Test
    public void uploadAfterAFailedUnitCarriesTheErrorAndTheRunTimeOnceAgreedAndSkipOnceDisagreed() throws Exception {
        GdResultCertHubBuilder.clear();
        GdGlobal.mDisagree = "F"; // as a new process starts, before any customer's answer
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = startLinked(web)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1");
            // Fails ZZ1 through its result popup, so the uploaded TEST_RESULT carries an error.
            ServiceHarness.pressResult(h.awaitActivity(), R.id.btn_fail);
            assertEquals("FAIL", h.verdict("ZZ1"));
            // Two minutes pass on the clock before the signature, so the TOTAL_TIME uploaded later
            // is checked to start with "2.".
            ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(2));
            h.runControl("START_SIGNPAD");
            Activity pad = h.awaitActivity();
            View sv = pad.findViewById(R.id.signpad);
            sv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            sv.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 30, 0));
            pad.findViewById(R.id.btn_agree).performClick();
            h.await("DEVICE_SIGN_PAD", null);
            JSONObject key = uploadedBody(h, web).getJSONObject("ParamKey");
            // A failed unit and an agreed signature give ERROR,D10002.
            assertEquals("ERROR,D10002", key.getString("TEST_RESULT"));
            assertTrue(key.getString("TOTAL_TIME"), key.getString("TOTAL_TIME").startsWith("2."));
        }
        // A second session, with a new web and harness, runs no unit and disagrees at the pad; its
        // upload gives SKIP,S10002.
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = startLinked(web)) {
            h.runControl("START_SIGNPAD");
            h.awaitActivity().findViewById(R.id.btn_disagree).performClick();
            h.await("DEVICE_SIGN_PAD", null);
            JSONObject key = uploadedBody(h, web).getJSONObject("ParamKey");
            assertEquals("SKIP,S10002", key.getString("TEST_RESULT"));
        }
    }

    @Test
    public void scPlusSessionPostsItsReportThere() throws Exception {
        GdResultCertHubBuilder.clear();
        // The imei the device reports through its info, later checked as IMEI_NO in the report.
        System.setProperty("imei", "356938035643809"); // the device's, which its info reports
        try (WebStandIn web = new WebStandIn();
             ServiceHarness h = startLinked(web, "PROC_TYPE", "SCP", "SCP_SERVER_URL", web.url())) {
            synchronized (web) { // the server answers once the screen holds the service, as a remote one does
                h.runControl("SEND_RESULT_TO_SERVER");
                h.awaitActivity();
            }
            // The SCP session posts its report to /mc/v4/diagnostic and nothing to gdResult.
            h.await("DIAG_MANAGER", "DEVICE_SHOW_RESULT", "MESSAGE", "SEND_RESULT_SUCCESS");
            JSONObject report = web.received("/mc/v4/diagnostic").get(0).json();
            assertEquals("356938035643809", report.getString("IMEI_NO"));
            assertTrue(web.received("/security/gspn/gdResult").isEmpty());
        }
    }

    @Test
    public void failedUploadIsResentFromItsPopupOnce() throws Exception {
        GdResultCertHubBuilder.clear();
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = startLinked(web)) {
            // The web fails the first upload, so the app's failure popup should appear.
            web.uploadFailures = 1;
            h.runControl("SEND_RESULT_TO_SERVER");
            String title = h.awaitActivity().getString(R.string.sending_result_fail_popup_title);
            AlertDialog failed = null;
            // Polls the shown dialogs every 20 ms until one that is still showing has the failure
            // popup's title, and fails once timeoutMs has passed.
            for (long end = System.currentTimeMillis() + h.timeoutMs; failed == null; h.pump(20)) {
                assertTrue(System.currentTimeMillis() < end);
                for (Dialog shown : ShadowDialog.getShownDialogs()) {
                    if (shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                        failed = (AlertDialog) shown;
                    }
                }
            }
            assertEquals(1, web.received("/security/gspn/gdResult").size());
            // Before the resend, the host has had no DEVICE_SHOW_RESULT at all.
            assertEquals(null, h.next("DIAG_MANAGER", "DEVICE_SHOW_RESULT"));
            failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            h.await("DIAG_MANAGER", "DEVICE_SHOW_RESULT", "MESSAGE", "SEND_RESULT_SUCCESS");
            assertEquals(2, web.received("/security/gspn/gdResult").size());
            // The await above took the success notification, and next skips taken ones, so a null
            // after 200 ms means no second result was reported and the upload was resent only
            // once.
            h.pump(200);
            assertEquals(null, h.next("DIAG_MANAGER", "DEVICE_SHOW_RESULT"));
        }
    }

    /** Asks the app to upload the session's result, waits for its success and returns the body that the server received. */
    private static JSONObject uploadedBody(ServiceHarness h, WebStandIn web) throws Exception {
        h.runControl("SEND_RESULT_TO_SERVER");
        h.awaitActivity();
        h.await("DIAG_MANAGER", "DEVICE_SHOW_RESULT", "MESSAGE", "SEND_RESULT_SUCCESS");
        // Reads the first gdResult request, so it relies on a fresh WebStandIn with no earlier
        // upload, as each caller creates.
        return web.received("/security/gspn/gdResult").get(0).json().getJSONObject("gspn_body");
    }

    static String awaitText(ServiceHarness h, TextView view, String part) throws Exception {
        // Polls every 20 ms until the text holds part. On timeout the assertion message is the
        // current text, and on success the whole text is returned.
        for (long end = System.currentTimeMillis() + h.timeoutMs; !view.getText().toString().contains(part); ) {
            assertTrue(view.getText().toString(), System.currentTimeMillis() < end);
            h.pump(20);
        }
        return view.getText().toString();
    }

    @Test
    public void koreanOtpLoginTellsItsErrorsApartAndTakesAScannedCode() throws Exception {
        try (WebStandIn web = new WebStandIn();
             ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            // This broadcast carries only the model, serial and request url, with no OTP or token.
            Intent show = new Intent(Defines.ACTION_SHOW_OTP_ACTIVITY)
                    .putExtra("MODEL_NO", ServiceHarness.encode("SM-T100"))
                    .putExtra("SERIAL_NO", ServiceHarness.encode("R5CT1234"))
                    .putExtra("REQUEST_URL", ServiceHarness.encode(web.url()));
            ApplicationProvider.getApplicationContext().sendBroadcast(show);
            Activity login = h.awaitActivity();
            assertTrue(login instanceof KOTPLoginActivity);
            TextView error = login.findViewById(R.id.errorMessage);
            EditText password = login.findViewById(R.id.password);

            password.setText("123456");
            login.findViewById(R.id.login).performClick();
            // Before any OTP is issued for this serial, a login gives the not-issued error.
            awaitText(h, error, login.getString(R.string.login_failed_otp_not_issued));

            String otp = web.issueOtp("R5CT1234");
            // Picks a six-digit code that is sure to differ from the issued one: if the issued
            // code is 000000 it types 000001, otherwise 000000.
            password.setText(otp.equals("000000") ? "000001" : "000000");
            login.findViewById(R.id.login).performClick();
            awaitText(h, error, login.getString(R.string.login_failed_message, 1));

            login.findViewById(R.id.qrlogin).performClick();
            // The QR button starts QRScannerActivity for a result. The scanner is never opened;
            // receiveResult hands the login the issued code as SCAN_RESULT, and the screen copies
            // it into the password field.
            Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
            assertEquals(QRScannerActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", otp));
            assertEquals(otp, password.getText().toString());
            login.findViewById(R.id.login).performClick();
            awaitFinished(h, login);
            assertTrue(DiagnosticsService.isLoggedIn(login));
            // Index 2 is the third check request, the scanned code, after the not-issued and the
            // wrong-code attempts.
            JSONObject last = web.received("/OTP_CheckAPI/2.0.0/OTP_CheckAPI").get(2).json();
            assertEquals("SM-T100", last.getString("model"));
            assertEquals(otp, last.getString("otp"));
        }
    }

    /** The session screen's network check that ends while another screen covers it shows no popup there. */
    @Test
    public void networkCheckEndingBehindAnotherScreenShowsNoPopup() throws Exception {
        List<Runnable> checks = new ArrayList<>();
        // The network check's background step is queued in checks instead of running, so it cannot
        // end until the signpad covers the session screen.
        ShadowPausedAsyncTask.overrideExecutor(checks::add); // the check's background step waits here
        try (ServiceHarness h = ServiceHarness.start("USE_OTP", "ON")) {
            h.runControl("START_SIGNPAD");
            h.awaitActivity();
            // The queued steps run only now, and the pump lets their results reach the main thread
            // while the pad is on top.
            checks.forEach(Runnable::run);
            h.pump(50);
            String title = h.main.getString(R.string.alive_warning_popup_title);
            // No dialog that is still showing may carry the session screen's alive warning title.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                assertFalse(shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())));
            }
        }
    }

    @Test
    public void retriedManualUnitIsOpenedAgain() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ1,ZZ2");
            Activity unit = h.awaitActivity();
            // Retry finishes the unit; RecreateActivity opens next, and then a new screen of the
            // unit's class marked CREATED_AGAIN.
            ServiceHarness.pressResult(unit, R.id.btn_retry);
            assertTrue(unit.isFinishing());
            assertTrue(h.awaitActivity() instanceof RecreateActivity);
            Activity again = h.awaitScreen(unit.getClass());
            assertTrue(again.getIntent().getBooleanExtra("CREATED_AGAIN", false));
            ServiceHarness.pressResult(again, R.id.btn_pass);
            assertEquals("PASS", h.verdict("ZZ1"));
        }
    }

    @Test
    public void installedRiskyAppsGoBackToTheHost() throws Exception {
        // Installed as version 1.5, inside the 1.0 to 2.0 range the host's list gives below.
        PackageInfo risky = new PackageInfo();
        risky.packageName = "com.example.risky";
        risky.versionName = "1.5";
        risky.applicationInfo = new ApplicationInfo();
        risky.applicationInfo.packageName = risky.packageName;
        risky.applicationInfo.uid = 10123;
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(risky);
        try (ServiceHarness h = ServiceHarness.start("TARGET_KOREA", "true")) {
            // The host asks for the update; the app first requests the risk list, which the host
            // then supplies as GET_RISK_APP_LIST_COMPLETE.
            h.host.send("RISK_APP_MANAGER", "REQ_UPDATE_INSTALLED_RISK_APP");
            h.await("RISK_APP_MANAGER", "GET_RISK_APP_LIST");
            JSONArray list = new JSONArray()
                    .put(riskApp("com.example.risky", "1.0", "2.0"))
                    .put(riskApp("com.example.absent", "all", ""));
            h.host.send("RISK_APP_MANAGER", "GET_RISK_APP_LIST_COMPLETE", "RiskAppInfoList", list.toString());
            String installed = h.await("RISK_APP_MANAGER", "UPDATE_INSTALLED_RISK_APP").get("InstalledRiskAppInfoList");
            assertTrue(installed, installed.contains("com.example.risky") && installed.contains("1.5"));
            // com.example.absent matches every version on the list but is not installed, so it
            // must not be reported.
            assertFalse(installed.contains("com.example.absent"));
        }
    }

    private static String riskApp(String pkg, String from, String to) throws Exception {
        return new JSONObject().put("RiskAppFileInfo", new JSONObject().put("PackageName", pkg).put("AppName", pkg)
                .put("AppVerFrom", from).put("AppVerTo", to).put("RegDate", "2000-01-01 00:00:00")).toString();
    }

    @Test
    public void assetThatTheHostPushedIsRead() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // Plays the PC's push: writes a file into the directory and under the name the unit
            // asked for, then reports completion back to the asking unit.
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("REQUEST_DOWNLOAD_GDASSET")) {
                    File dir = new File(n.get("DESTINATION_DIR"));
                    dir.mkdirs();
                    Files.write(new File(dir, n.get("GDASSET_NAME")).toPath(), "pushed by the host\n".getBytes());
                    host.send(n.receiver, "RESPONSE_GDASSET_DOWNLOAD_COMPLETE", "DESTINATION_DIR", n.get("DESTINATION_DIR"),
                            "GDASSET_NAME", n.get("GDASSET_NAME"));
                }
            });
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "ZZ2");
            Activity unit = h.awaitActivity();
            unit.findViewById(R.id.get_host_message_button).performClick();
            assertEquals("a.txt", h.await("ZZ2", "REQUEST_DOWNLOAD_GDASSET").get("GDASSET_NAME"));
            // The unit reads the pushed file and logs its contents under Manual_HelloN.
            h.until(() -> ShadowLog.getLogsForTag("Manual_HelloN").toString().contains("gdasset contents = pushed by the host"));
        }
    }

    @Test
    public void grantedVpnEnablesWifiOnTheHost() throws Exception {
        try (ServiceHarness h = ServiceHarness.start("USE_VPN", "ON", "LOGIN_WIFI_AUTO_CONNECT", "ON")) {
            // With USE_VPN on, ENABLE_WIFI must wait until the VPN app's screen has returned
            // RESULT_OK to the session screen.
            assertEquals(null, h.next("DIAG_MANAGER", "ENABLE_WIFI"));
            Intent vpn = new Intent(Intent.ACTION_MAIN).setClassName("com.samsung.android.app.mobiledoctor.gdvpn",
                    "com.samsung.android.app.mobiledoctor.gdvpn.MainActivity");
            shadowOf(h.main).receiveResult(vpn, Activity.RESULT_OK, null);
            h.await("DIAG_MANAGER", "ENABLE_WIFI");
        }
    }

    @Test
    public void loginGivenUpUninstallsAndRestoresTheDevice() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off; the start turns it on, as the next assertion checks.
        wifi.setWifiEnabled(false);
        System.setProperty("setting.secure." + Settings.Secure.ADB_ENABLED, "1");
        String[] apps = {context.getPackageName(), "com.samsung.benchmarks", "com.samsung.android.app.mobiledoctor.gdvpn"};
        AutoInputs.install(apps[1], "1.0");
        AutoInputs.install(apps[2], "1.0");
        try (WebStandIn web = new WebStandIn(); ServiceHarness h = ServiceHarness.start()) {
            assertTrue(wifi.isWifiEnabled());
            sendOtp(Defines.ACTION_SHOW_OTP_ACTIVITY, web, "otp-1", "");
            Activity login = h.awaitActivity();
            // After the first back press Wi-Fi stays on; only the second back press gives up the
            // login.
            login.onBackPressed();
            h.pump(50);
            assertTrue(wifi.isWifiEnabled());
            login.onBackPressed();
            h.pump(50);
            assertFalse(wifi.isWifiEnabled());
            assertEquals(0, Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED));
            // Uninstalls stay pending until their callbacks run; afterwards the deleted packages
            // must include the app itself and both helper apps.
            shadowOf(context.getPackageManager()).doPendingUninstallCallbacks();
            assertTrue(shadowOf(context.getPackageManager()).getDeletedPackages().containsAll(Arrays.asList(apps)));
        }
    }
}
