package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.login.ui.login.OTPLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import javax.crypto.Cipher;

import host.HostStandIn;
import web.WebStandIn;

/** The session features around the run, each through the app's start with the host and web stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SessionFeaturesTest {

    /** The PC's am broadcast of ACTION_SHOW_OTP_ACTIVITY, extras base64 as adb passes them. */
    static void sendOtp(String action, WebStandIn web, String otpId, String otp) {
        Intent show = new Intent(action)
                .putExtra("PARAM_VER", ServiceHarness.encode("1"))
                .putExtra("CERT_TOKEN", ServiceHarness.encode(web.token))
                .putExtra("OTP_ID", ServiceHarness.encode(otpId))
                .putExtra("OTP", ServiceHarness.encode(otp))
                .putExtra("DEVICE_ID", ServiceHarness.encode("R5CT1234"))
                .putExtra("REQUEST_URL", ServiceHarness.encode(web.url()))
                .putExtra("OTPLOGIN_URL", ServiceHarness.encode(web.url()));
        ApplicationProvider.getApplicationContext().sendBroadcast(show);
    }

    static void awaitFinished(ServiceHarness h, Activity activity) throws Exception {
        for (long end = System.currentTimeMillis() + h.timeoutMs; !activity.isFinishing(); ) {
            assertTrue("still open", System.currentTimeMillis() < end);
            h.pump(20);
        }
    }

    @Test
    public void otpLoginChecksTheOtpAndContinuesThePendingRun() throws Exception {
        try (WebStandIn web = new WebStandIn();
             ServiceHarness h = ServiceHarness.start("OTPLOGIN_URL", web.url(), "CERT_TOKEN", web.token)) {
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "MANUAL", "DIAG_LIST", "DAO");
            web.issueOtp("otp-1");
            sendOtp(Defines.ACTION_SHOW_OTP_ACTIVITY, web, "otp-1", "000000");
            Activity login = h.awaitActivity();
            assertTrue(login instanceof OTPLoginActivity);
            login.findViewById(R.id.login).performClick();
            TextView error = login.findViewById(R.id.errorMessage);
            for (long end = System.currentTimeMillis() + h.timeoutMs; !error.getText().toString().contains("1"); ) {
                assertTrue(System.currentTimeMillis() < end);
                h.pump(20);
            }
            assertFalse(login.isFinishing());
            assertEquals("000000", web.received("/security/app/otp/verify").get(0).json().getString("otp"));

            String otp = web.issueOtp("otp-2");
            sendOtp(Defines.ACTION_REFRESH_OTP, web, "otp-2", otp);
            h.pump(50);
            assertEquals(otp, ((EditText) login.findViewById(R.id.password)).getText().toString());
            login.findViewById(R.id.login).performClick();
            awaitFinished(h, login);
            assertEquals("R5CT1234", web.received("/security/app/otp/verify").get(1).json().getString("deviceId"));
            assertTrue(DiagnosticsService.isLoggedIn(login));
            h.await("DIAG_MANAGER", "PROGRESS_STATUS", "DIAG_CODE", "DAO", "DIAG_TYPE", "MANUAL");
        }
    }

    @Test
    public void linkKeyFromTheWebEncryptsNotificationsToTheHost() throws Exception {
        try (WebStandIn web = new WebStandIn()) {
            byte[] iv = new byte[16];
            iv[3] = 7;
            String hint = Base64.getUrlEncoder().encodeToString(HostStandIn.crypt(Cipher.ENCRYPT_MODE, web.key, iv, "tech01".getBytes()));
            try (ServiceHarness h = ServiceHarness.start("USE_OTP", "ON", "IS_WIRELESS_CONNECTED", "true",
                    "OTPLOGIN_URL", web.url(), "CERT_TOKEN", web.token, "USER_ID", "tech01",
                    "CERT_HINT", hint, "CERT_IV", Base64.getUrlEncoder().encodeToString(iv))) {
                h.host.encKey = web.key;
                h.host.encIv = iv;
                for (long end = System.currentTimeMillis() + h.timeoutMs; web.received("/security/app/authentication/pcmobilesecretkey").isEmpty(); ) {
                    assertTrue(System.currentTimeMillis() < end);
                    h.pump(20);
                }
                h.pump(300);
                int before = h.host.decrypted;
                h.runControl("GET_DIAG_UNIT_INFO");
                assertTrue(HostStandIn.list(h.await("DIAG_MANAGER", "DIAG_UNIT_INFO").get("AUTO_NORMAL_UNITS")).contains("ZZ0"));
                assertTrue(h.host.decrypted > before);
                assertEquals(web.token, web.received("/security/app/authentication/pcmobilesecretkey").get(0).authorization);
            }
        }
    }
}
