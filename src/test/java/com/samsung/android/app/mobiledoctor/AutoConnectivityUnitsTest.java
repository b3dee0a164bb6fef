/*
 * Runs the Wi-Fi, Bluetooth, NFC and GPS units through a ServiceHarness and compares the verdict
 * map that AutoInputs.verdicts returns, keyed in the order the codes were asked for. Device inputs
 * are system properties, Robolectric shadows and quality-agent records, and each test sets them
 * before starting the harness that should see them. The forget method wipes the properties and the
 * agent state around every test, because both outlive a single test.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.HashMap;

import host.AutoUnitAnswers;
import host.HostStandIn;

/** The Wi-Fi, Bluetooth, NFC and GPS units, run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectivityUnitsTest {
    /**
     * Runs both before and after each test, because System properties and the agent fields that
     * clearDqa resets are static and would otherwise carry a Wi-Fi feature, GPS fix or agent
     * record into the next test.
     */
    @Before
    @After
    public void forget() {
        AutoInputs.clearDqa();
        System.clearProperty("features");
        System.clearProperty("location");
    }

    /**
     * Each call gets a fresh harness whose host answers every exchange with an empty map of
     * readings, and try-with-resources closes that harness before the map is returned.
     */
    private static java.util.Map<String, String> run(String... codes) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(new HashMap<>(), null));
            return AutoInputs.verdicts(h, codes);
        }
    }

    /** The start's last GPS fix. */
    private static void gpsFix() {
        // AutoInputs.device splits this on the comma and sets latitude 37.5 and longitude 127.0 as
        // the GPS provider's last known location.
        System.setProperty("location", "37.5,127.0");
    }

    @Test
    public void everyConnectivityUnitReachesItsVerdict() throws Exception {
        // With no features property yet, the device lists no Wi-Fi and AK1 is NOT_SUPPORT, so this
        // call has to come before the property is set.
        assertEquals("{AK1=NOT_SUPPORT}", run("AK1").toString()); // before the device lists Wi-Fi
        gpsFix();
        System.setProperty("features", "android.hardware.wifi");
        ShadowBuild.setModel("F916");
        // An init count of 29 stays under the limit and passes, while the second test shows that
        // 30 fails.
        ShadowSystemProperties.override("vendor.bluetooth_init_fail", "29");
        ShadowSystemProperties.override("vendor.bluetooth_slimbus_fail", "9");
        // dqa first clears earlier records, then writes this one to the -Ddqa file and sets
        // prop.sys.hqm.support=true.
        AutoInputs.dqa(AutoInputs.record("ESES", System.currentTimeMillis(), "{\"NFC_CHECK\":\"1\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(java.util.Map.of("GPS_APPS", "org.example.maps"), null));
            // Wi-Fi present, Bluetooth failure counts under their limits, an NFC check recorded
            // by the agent; the host completes every exchange; a satellite fix but none from the network.
            assertEquals("{AGW=PASS, AGZ=PASS, AK1=PASS, AK2=PASS, AK3=PASS, AK4=PASS, AK5=PASS, AL1=PASS, AL2=PASS, "
                    + "AL3=PASS, AL4=PASS, AL5=PASS, BA0=PASS, BA1=FAIL, CCG=PASS, CCH=PASS, CCI=CHECK}",
                    AutoInputs.verdicts(h, "AGW", "AGZ", "AK1", "AK2", "AK3", "AK4", "AK5", "AL1", "AL2", "AL3", "AL4",
                            "AL5", "BA0", "BA1", "CCG", "CCH", "CCI").toString());
            // The AL5 notification carries the raw property value, so the 29 given above reaches
            // the host unchanged.
            HostStandIn.Notification counts = h.await("AL5", "BT_HW_ERROR_VALUE");
            assertEquals("29", counts.get("BT_INIT_FAIL"));
            assertEquals("[]", h.await("AK4", "APP_INFO_RESULT").get("FILLED_TABLE_ITEMS"));
        }
        // the only app that switched Wi-Fi is reported
        AutoInputs.dqa(AutoInputs.record("ONOF", System.currentTimeMillis(), "{\"on_app\":\"org.example.toggler\",\"on_enb\":\"1\"}"));
        try (ServiceHarness h = ServiceHarness.start()) {
            // With an ONOF record naming an app that turned Wi-Fi on, AK2 moves from PASS to
            // CHECK, and the app is listed in WIFI_APP_LIST.
            assertEquals("CHECK", AutoInputs.verdicts(h, "AK2").get("AK2"));
            String apps = h.await("AK2", "WIFI_APP_LIST").get("APP_LIST");
            assertTrue(apps, apps.contains("org.example.toggler"));
        }
    }

    @Test
    public void bluetoothFailureCountsAtTheLimitFailOtherModelsAreNotSupportedAndAnExceptedGpsIsNotApplicable() throws Exception {
        ShadowBuild.setModel("F916");
        ShadowSystemProperties.override("vendor.bluetooth_init_fail", "30");
        // A count of 30 is at the limit and fails.
        assertEquals("{AL5=FAIL, CCI=NOT_SUPPORT}", run("AL5", "CCI").toString());
        gpsFix();
        // The extra EXCEPT_TEST_LIST entry makes BA0 N/A even though a GPS fix is set.
        try (ServiceHarness h = ServiceHarness.start("EXCEPT_TEST_LIST", "BA0")) {
            assertEquals("N/A", AutoInputs.verdicts(h, "BA0").get("BA0")); // excepted: no fix is read
        }
    }
}
