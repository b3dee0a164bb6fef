/*
 * Checks MobileDoctorBase's result handling through SilentUnit, a unit with code TB0 and a
 * 1-second run timeout whose start does nothing. setUp resets the static state that every test
 * shares before each test: GdAutoManager's two result counters (by reflection), the cert hub
 * builder, GdGlobal's total counter and the service's except list. Each test then reads the
 * verdict back from three places: GdGlobal.mTotalResultCounter, GdAutoManager.isResultSet and the
 * cert hub's parameter JSON.
 */
package com.samsung.android.app.mobiledoctor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;

import androidx.test.core.app.ApplicationProvider;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.GdAutoManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultCertHubBuilder;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The auto unit base's own rules: the first result wins, the except list and the product type
 * turn a unit off, and a unit that never answers gets NA when its run timeout expires.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileDoctorBaseTest {

    /** Answers nothing by itself; the verdict it is handed is recorded through the base. */
    @DiagnosticsUnitAnno(DiagCode = "TB0", DiagRunTimeoutSecond = 1)
    public static class SilentUnit extends MobileDoctorBase {
        @Override
        public void Initialize(Context context, Handler handler) {}

        /**
         * startDiagnosis does nothing, so without an explicit setGdResult only the base's run
         * timeout can give this unit a verdict.
         */
        @Override
        public void startDiagnosis(GDBundle bundle) {}

        @Override
        protected void setGdResult(Defines.ResultType result, GDBundle bundle, int hint) {
            // The verdict goes through the base's setResult, with a result text built from the
            // verdict's string and getDiagCode(), so the counters and the cert hub are updated the
            // way the assertions expect.
            setResult(result, new GdResultTxtBuilder(mContext, result.getString(), getDiagCode(), "",
                    new GdResultTxt("TB", "Silent", result.getString())));
        }
    }

    private Context mContext;
    private SilentUnit mUnit;

    @Before
    public void setUp() throws Exception {
        mContext = ApplicationProvider.getApplicationContext();
        // a fresh run's counters, as GdAutoManager.initialize() makes them (its constructor
        // would create every listed unit)
        setAutoCounter("mResultCounter");
        // The fields are private and static, hence reflection. A new ResultCounter per test keeps
        // an earlier test's TB0 verdict from making this one look already set.
        setAutoCounter("mLocalResultCounter");
        GdResultCertHubBuilder.clear();
        // Nulled so that no earlier total verdict for TB0 remains; the tests read it back only
        // after the base has set one.
        GdGlobal.mTotalResultCounter = null;
        // No except list by default; the except-list test sets its own and clears it again.
        DiagnosticsService.mExceptTestList = null;
        mUnit = new SilentUnit();
        // Called before any result is set, since setGdResult uses the inherited mContext.
        mUnit.onCreate(mContext, 0);
    }

    /**
     * Replaces a static GdAutoManager field with a new ResultCounter named after it; set(null,
     * ...) works only because the field is static.
     */
    private static void setAutoCounter(String name) throws Exception {
        Field field = GdAutoManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, new ResultCounter(name));
    }

    @Test
    public void firstResultWins() {
        mUnit.setGdResult(Defines.ResultType.PASS, null, 0);
        // The second verdict is refused and setResult returns false. The checks below show that
        // PASS stayed in all three places.
        assertFalse(mUnit.setResult(Defines.ResultType.FAIL, null));

        assertEquals(Defines.ResultType.PASS, GdGlobal.mTotalResultCounter.getResult("TB0"));
        assertTrue(GdAutoManager.isResultSet("TB0", false));
        // The cert hub's parameter JSON carries the kept verdict as "RESULT":"PASS".
        assertTrue(GdResultCertHubBuilder.buildParamData().contains("\"RESULT\":\"PASS\""));
    }

    @Test
    public void exceptListAndOtherProductTypeTurnTheUnitOff() {
        assertFalse(mUnit.isExceptedTest("TB0"));
        DiagnosticsService.mExceptTestList = "AB0,TB0";
        // Entries are matched whole: TB0 in "AB0,TB0" is excepted, but TB, a prefix of it, is not.
        assertTrue(mUnit.isExceptedTest("TB0"));
        assertFalse(mUnit.isExceptedTest("TB"));

        DiagnosticsService.mExceptTestList = null;
        // With the except list cleared, a product type of BUDS turns the unit off on its own. The
        // type is put back to SMARTPHONE afterwards.
        GdPreferences.set(mContext, "PRODUCT_TYPE", "BUDS");
        assertTrue(mUnit.isExceptedTest("TB0"));
        GdPreferences.set(mContext, "PRODUCT_TYPE", "SMARTPHONE");
    }

    @Test
    public void silentUnitGetsNaWhenItsRunTimeoutExpires() throws Exception {
        // Emptied so the assertion sees only this run's entry; the timed-out code is appended with
        // a trailing comma, giving "TB0,".
        GdGlobal.mTimeOutDiagUnit = "";
        mUnit.start();
        // Polls up to 50 times at 100 ms, 5 seconds in all, which is well past the 1-second
        // DiagRunTimeoutSecond, and stops as soon as a result is set.
        for (int i = 0; i < 50 && !GdAutoManager.isResultSet("TB0", false); i++)
            Thread.sleep(100);

        assertEquals(Defines.ResultType.NA, GdGlobal.mTotalResultCounter.getResult("TB0"));
        assertEquals("TB0,", GdGlobal.mTimeOutDiagUnit);
    }
}
