/*
 * Runs three auto units and two local units in one session, feeding them quality-agent records and
 * a host that answers the third-party app exchange. Five CAMI records with I2C failure counts 1 to
 * 5 and one AUDI record are loaded before the start. The scripted host answers DIAG_START by
 * asking about a non-system camera app, and it completes the unit once the details come back. The
 * @After hook clears the records.
 */
package com.samsung.android.app.mobiledoctor.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.AutoInputs;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** The front camera's I2C failures and the speaker heat from the quality data, and the third-party app exchanges. */
@RunWith(RobolectricTestRunner.class)
public class CameraAudioUnitsTest {

    @After
    public void unloadQualityData() {
        AutoInputs.clearDqa();
    }

    @Test
    public void unitsGiveVerdictsFromQualityDataAndHostReplies() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        PackageInfo camera = new PackageInfo();
        camera.packageName = "org.example.camera";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        camera.applicationInfo.nonLocalizedLabel = "Other Camera";
        shadowOf(app.getPackageManager()).installPackage(camera);
        // The model is set before the session starts.
        ShadowBuild.setModel("SM-G988U");
        List<String> records = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // All five records are stamped now, with I2CF_AF counts of 1, 2, 3, 4 and 5.
            records.add(AutoInputs.record("CAMI", System.currentTimeMillis(), "{\"I2CF_AF\":\"" + (i + 1) + "\"}"));
        }
        records.add(AutoInputs.record("AUDI", System.currentTimeMillis(), "{\"SPK_TEMP_MAX\":\"500\",\"SPK_TEMP_OVERCNT\":\"30\"}"));
        AutoInputs.dqa(records.toArray(new String[0]));
        try (ServiceHarness h = ServiceHarness.start()) {
            List<String> completed = new ArrayList<>();
            h.host.setAnswer((host, n) -> {
                if (n.what.equals("DIAG_START")) {
                    JSONArray apps = new JSONArray().put(new JSONObject().put("DT3rdApp",
                            new JSONObject().put("PACKAGE_NAME", "org.example.camera")).toString());
                    // PACKAGE_LIST is an array of JSON strings naming the camera package, sent
                    // back to whichever unit sent DIAG_START.
                    host.send(n.receiver, "GET_MORE_APP_INFO", new JSONObject().put("PACKAGE_LIST", apps), null);
                } else if (n.what.equals("GET_MORE_APP_INFO_RESULT")) {
                    completed.add(n.receiver + " " + n.get("PACKAGE_LIST"));
                    host.send(n.receiver, "DIAG_COMPLETE");
                }
            });
            h.runControl("START_DIAGNOSIS", "DIAG_TYPE", "AUTO", "DIAG_LIST", "AJF,CC5,CC6");
            h.runControl("START_LOCAL_DIAGNOSIS", "DIAG_LIST", "ZL5,ZL3");
            // Five days with front-camera I2C failures fail; the speaker's logged heat and its count over
            // the limit ask for checks.
            assertEquals("FAIL", h.verdict("AJF"));
            String failures = h.await("AJF", "TEST_RESULT").get("CAM_F_AF_I2C_LIST");
            // The list must hold exactly five "date=count" pairs, each ending with "&" and each
            // count between 1 and 5.
            assertTrue(failures, failures.matches("([0-9-]+=[1-5]&){5}"));
            assertEquals("CHECK", h.verdict("CC5"));
            assertEquals("500", h.await("CC5", "TEST_RESULT").get("SPK_TEMP_MAX"));
            assertEquals("CHECK", h.verdict("CC6"));
            assertEquals("PASS", h.verdict("ZL5"));
            assertEquals("PASS", h.verdict("ZL3"));
            // Exactly two units go through the app exchange in this session.
            assertEquals(2, completed.size());
            for (String reply : completed) {
                assertTrue(reply, reply.contains("Other Camera") && reply.contains("\\\"IS_DELETABLE_APK\\\":true"));
            }
        }
    }
}
