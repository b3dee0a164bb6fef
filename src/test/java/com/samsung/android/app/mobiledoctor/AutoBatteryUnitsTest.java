/*
 * Runs the battery, charging and power units through a started service harness and compares each
 * unit's verdict. Each test first sets up the inputs the units read: battery state, agent (DQA)
 * records, host-measured figures, system properties or the device model. It then asks for verdicts
 * by unit code. Agent records and the properties are cleared around each test, so no input carries
 * over to the next one.
 */
package com.samsung.android.app.mobiledoctor;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;
import java.util.Map;

import host.AutoUnitAnswers;
import host.HostStandIn;

/** The battery, charging and power units, run by the host as a session does. */
@RunWith(RobolectricTestRunner.class)
public class AutoBatteryUnitsTest {
    /**
     * Host-measured figures keyed by name. Each test fills them before run, and AutoUnitAnswers
     * returns them to the units.
     */
    private final Map<String, String> mMeasured = new HashMap<>();

    /**
     * Clearing both before and after keeps records left by another test class out of this one, and
     * this class's records out of the next.
     */
    @Before
    @After
    public void forgetAgentRecords() {
        AutoInputs.clearDqa();
    }

    @After
    public void forgetFeatures() {
        // System properties are JVM-wide, so the properties set by single tests are removed after
        // each test.
        System.clearProperty("floating.SEC_FLOATING_FEATURE_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF");
        System.clearProperty("prop.ro.build.version.oneui");
    }

    /**
     * Starts a harness whose host answers from mMeasured, returns the verdict of each code, and
     * closes the harness when done.
     */
    private Map<String, String> run(String... codes) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(mMeasured, null));
            return AutoInputs.verdicts(h, codes);
        }
    }

    @Test
    public void everyBatteryUnitReachesItsVerdict() throws Exception {
        long now = System.currentTimeMillis();
        // Battery level 80, good health, and temperature 300 in tenths of a degree.
        AutoInputs.battery(80, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // Both records carry the current time. The AICL count of 3 shows up later as CCL's AICL
        // value, and a VSYS_OVP count above zero makes CCB CHECK.
        AutoInputs.dqa(AutoInputs.record("BATD", now, "{\"AICL_IS\":\"1\",\"AICL_COUNT\":\"3\"}"),
                AutoInputs.record("BATT", now, "{\"VSYS_OVP\":\"3\"}"));
        // 120 is over the per-day limit of 100, so BN1 is CHECK. The figure 99 in
        // hostFiguresUnderTheLimitsPass passes.
        mMeasured.put("BATTERY_CURRENT_PER_DAY", "120");
        // These failure days count as five failures, which makes BN5 CHECK. The four failures in
        // hostFiguresUnderTheLimitsPass pass.
        mMeasured.put("CHARGING_FAILURE_DAYS", "1,3");
        try (ServiceHarness h = ServiceHarness.start()) {
            h.host.setAnswer(new AutoUnitAnswers(mMeasured, null));
            Map<String, String> v = AutoInputs.verdicts(h, "BN0", "BN1", "BN2", "BN3", "BN4", "BN5", "BN6", "BN7",
                    "BN8", "BN9", "BNA", "BNC", "BND", "BW4", "CCA", "CCB", "CCC", "CCD", "CCL", "CCM");
            // Health good; over 100 per day drawn; 1 + 2 + 2 charging failures; AICL and VSYS OVP
            // recorded by the agent; no sysfs battery nodes, folding model or BSOH on this device.
            assertEquals("{BN0=PASS, BN1=CHECK, BN2=NOT_SUPPORT, BN3=NOT_SUPPORT, BN4=N/A, BN5=CHECK, BN6=PASS, "
                    + "BN7=PASS, BN8=NOT_SUPPORT, BN9=NOT_SUPPORT, BNA=NOT_SUPPORT, BNC=PASS, BND=NOT_SUPPORT, "
                    + "BW4=PASS, CCA=PASS, CCB=CHECK, CCC=PASS, CCD=PASS, CCL=CHECK, CCM=PASS}", v.toString());
            // BN0 reports the level given to AutoInputs.battery.
            assertEquals("80", h.await("BN0", "TEST_RESULT").get("RESULT_LEVEL"));
            assertEquals("3", h.await("CCL", "TEST_RESULT").get("AICL"));
        }
    }

    @Test
    public void aVsysOvpCountOfZeroPasses() throws Exception {
        // a count over zero is CHECK (everyBatteryUnitReachesItsVerdict)
        AutoInputs.dqa(AutoInputs.record("BATT", System.currentTimeMillis(), "{\"VSYS_OVP\":\"0\"}"));
        assertEquals("{CCB=PASS}", run("CCB").toString());
    }

    @Test
    public void batteryHealthDecidesBatteryInfoAndItsTemperatureIsReported() throws Exception {
        AutoInputs.battery(50, BatteryManager.BATTERY_HEALTH_OVERHEAT, 470);
        try (ServiceHarness h = ServiceHarness.start()) {
            // Overheat health alone turns BN0 into CHECK.
            assertEquals("CHECK", AutoInputs.verdicts(h, "BN0").get("BN0"));
            HostStandIn.Notification info = h.await("BN0", "TEST_RESULT");
            // The temperature of 470 tenths is reported as 47.0 degrees.
            assertEquals("47.0", info.get("RESULT_TEMPERATURE"));
            assertEquals("OverHeat", info.get("RESULT_HEALTH"));
        }
    }

    @Test
    public void hostFiguresUnderTheLimitsPass() throws Exception {
        mMeasured.put("BATTERY_CURRENT_PER_DAY", "99");
        mMeasured.put("CHARGING_FAILURE_DAYS", "1,20"); // 1 + 1 + 2 = 4 failures, under 5
        assertEquals("{BN1=PASS, BN5=PASS}", run("BN1", "BN5").toString());
    }

    @Test
    public void protectBatteryIsReadOnADeviceWithTheFloatingFeature() throws Exception {
        // With this floating feature set, BND is read from the device, where the first test
        // reports NOT_SUPPORT.
        System.setProperty("floating.SEC_FLOATING_FEATURE_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF", "true");
        System.setProperty("prop.ro.build.version.oneui", "60100");
        assertEquals("{BND=PASS}", run("BND").toString()); // protection off on One UI 6.1
    }

    @Test
    public void snoreModeOnAFoldableTakesThePcsFinding() throws Exception {
        // This model makes the device a foldable, so BN9 takes the host's SNORE_MODE finding
        // instead of NOT_SUPPORT.
        ShadowBuild.setModel("SCV47");
        mMeasured.put("SNORE_MODE", "CHECK");
        assertEquals("{BN9=CHECK}", run("BN9").toString());
    }

    @Test
    public void withoutTheAgentHistoryUnitsAreNotSupportedAndExceptedUnitsAreNa() throws Exception {
        AutoInputs.battery(80, BatteryManager.BATTERY_HEALTH_GOOD, 300);
        // BN0 is on the except list, so it is N/A even with a good battery. No agent records are
        // given, so CCL and CCM are NOT_SUPPORT, and CCB is N/A.
        try (ServiceHarness h = ServiceHarness.start("EXCEPT_TEST_LIST", "BN0")) {
            assertEquals("{BN0=N/A, CCL=NOT_SUPPORT, CCB=N/A, CCM=NOT_SUPPORT}", AutoInputs.verdicts(h, "BN0", "CCL", "CCB", "CCM").toString());
        }
    }
}
