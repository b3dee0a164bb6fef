/*
 * Runs an automatic battery-life diagnosis and reports it twice: as a result record through
 * setGdResult and as a TEST_RESULT notification bundle through sendDiagMessage. startDiagnosis
 * first filters out excluded and unsupported devices. checkBatteryLife(boolean) then reads cycle
 * count, ASOC, BSOH and HSC through GdBatteryManager into fields, uses SBP cycle/SOH or BSOH where
 * supported, and passes the chosen cycle and health pair to the rule-based evaluator
 * checkBatteryLife(int, int, boolean). The evaluator writes the aged flags as a side effect, and
 * getGDBundle and setGdResult read all these fields afterwards, so they must run after the check.
 * For three models on Korean targets, getGDBundle also compares the cycle count against a
 * per-month table indexed by months since a stored battery start date.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GdBatteryManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.samsung.android.compat.SemCompat;

/**
 * Battery Life Test
 *
 * Test Method Description
 * - check Battery support SBP Type
 * - read SBP Battery cycle
 * - read SBP Battery SOH
 * - calculate result from battery cycle and ASOC / BSOH
 */
@DiagnosticsUnitAnno(DiagCode = "BN2", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_BatteryLife extends MobileDoctorBase {

    private final String TAG = getClass().getSimpleName();
    /**
     * Sentinel for a value that could not be read; every reading field starts at it, and the
     * evaluator treats a cycle of -1 or lower as not supported.
     */
    private final int NOT_SUPPORT = -1;

    private int mAsoc = NOT_SUPPORT;                    // Actual SOC Value
    private int mBsoh = NOT_SUPPORT;                    // Battery SOH Value
    private int mBatteryCycle = NOT_SUPPORT;            // Battery cycle count
    private int mSoh = NOT_SUPPORT;
    private int mSoh_2nd = NOT_SUPPORT;
    private int mBatteryCycle_2nd = NOT_SUPPORT;
    private int mHighSwellingCount = NOT_SUPPORT;       //on High Swelling Condition Cycle Count;

    private boolean mBatteryAged = false;
    private boolean mBatteryAged_2nd = false;
    private boolean mIsBsohSupport = false;
    /**
     * Set by checkBatteryLife(boolean) when BSOH replaces ASOC; it switches the evaluator to the
     * BSOH thresholds and is also required for isNewWarrantyCycleModel to return true.
     */
    private boolean mUsedBsohCriteria = false;

    /**
     * Only read, as a string, when the bundle includes the second SBP battery.
     */
    private Defines.ResultType mResult_2nd = Defines.ResultType.NS;

    private GdBatteryManager mBatteryManager;

    private final boolean isTempUse = false;

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
        // The manager is created once here and reused by every run; its checkSupport calls are
        // made again in each run by checkBatteryLife(boolean).
        mBatteryManager = new GdBatteryManager();
    }

    @Override
    public void startDiagnosis(GDBundle mBundle) {
        Log.i(TAG, "startDiagnosis");

        // Only the aged flags are cleared per run; the readings keep their last values until
        // checkBatteryLife(boolean) overwrites them, so an early return below reports earlier
        // readings alongside NA or NS.
        mBatteryAged = false;
        mBatteryAged_2nd = false;
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test");
            setGdResult(Defines.ResultType.NA);
            return;
        }
        // Both the model check and the cycle-file check must pass; if either fails the result is
        // NS and nothing is read.
        if (!mBatteryManager.isDiagnosticSupportModel() || !mBatteryManager.checkBatteryCycleFile()) {
            Log.i(TAG, "Not Support Model");
            setGdResult(Defines.ResultType.NS);
            return;
        }

        // Starts as NA so that an exception thrown inside the check still leaves a result of NA to
        // report.
        Defines.ResultType result = Defines.ResultType.NA;

        // HSC check is not applied
        boolean rammingSupport = false;
        try {
            // With false passed, the HSC override above 5000 never applies, and SUPPORT_HSC is
            // sent as false.
            result = checkBatteryLife(rammingSupport);

            // set data to GDNotiBundle
            GDNotiBundle mGDNotiBundle = getGDBundle(rammingSupport);
            // getGDBundle returns null when building fails; then no message is sent, but the
            // result is still set below.
            if (mGDNotiBundle != null) {
                sendDiagMessage(mGDNotiBundle);
            }

        } catch (Exception e) {
            Log.e(TAG, "startDiagnosis - Exception : " + e.getMessage());
        }

        // Runs after the check so the result record carries the freshly read cycle, ASOC, BSOH and
        // aged flag.
        setGdResult(result);
    }

    /**
     * Returns true only when the model string contains S90.
     */
    private boolean checkSupportHSC() {

        boolean result = false;
        Log.i(TAG, "checkSupportHSC() ] MODEL : " + Build.MODEL);

        if (Build.MODEL.contains("S90")) {
            result = true;
        }

        return result;
    }

    /**
     * Builds the TEST_RESULT bundle from the fields left by the last check plus live capability
     * queries; battery IC keys appear only on IC models, SBP SOH only on SBP models,
     * second-battery keys only when SBP has a second battery, and any exception yields null.
     */
    private GDNotiBundle getGDBundle(boolean isSupportHSC) {

        try {

            boolean isSupportBatteryIC = mBatteryManager.isSupportBatteryICModel();
            boolean isSupportSBP = mBatteryManager.isSupportSBPModel();
            boolean isSupportSBP2ndBattery = false;

            if (isSupportSBP) {
                if (mBatteryManager.isSupportSBPModel2ndBattery()) {
                    isSupportSBP2ndBattery = true;
                }
            }

            // Evaluated after the check, so mUsedBsohCriteria reflects this run; called before any
            // check it would report false.
            boolean isSupportNewWarrantyCycleModel = isNewWarrantyCycleModel();
            Log.i(TAG, "getGDBundle() ] isSupportNewWarrantyCycleModel: " + isSupportNewWarrantyCycleModel);

            GDNotiBundle mGDNotiBundle = new GDNotiBundle("TEST_RESULT");
            mGDNotiBundle.putInt("BATTERY_CYCLE", mBatteryCycle);
            mGDNotiBundle.putInt("ASOC", mAsoc);
            mGDNotiBundle.putInt("BSOH", mBsoh);
            mGDNotiBundle.putInt("HSC", mHighSwellingCount);
            mGDNotiBundle.putBoolean("SUPPORT_BSOH", mIsBsohSupport);
            mGDNotiBundle.putBoolean("BATTERY_AGED", mBatteryAged);
            mGDNotiBundle.putBoolean("SUPPORT_BATTERY_IC", isSupportBatteryIC);
            mGDNotiBundle.putBoolean("SUPPORT_SBP", isSupportSBP);
            mGDNotiBundle.putBoolean("SUPPORT_HSC", isSupportHSC);
            mGDNotiBundle.putBoolean("SUPPORT_NEW_WARRANTY_CYCLE", isSupportNewWarrantyCycleModel);

            if (isSupportBatteryIC) {
                mGDNotiBundle.putBoolean("MOUNTING_BATTERY_IC", mBatteryManager.isMountingBatteryIC())
                        .putBoolean("GENUINE_BATTERY_IC", mBatteryManager.isGenuineBatteryIC());
            }
            mGDNotiBundle.putBoolean("SUPPORT_SBP_2nd_BATTERY", isSupportSBP2ndBattery);

            if (isSupportSBP) {
                Log.i(TAG, "getGDBundle() ] mSoh: " + mSoh + ", mBatteryCycle: " + mBatteryCycle);
                mGDNotiBundle.putInt("SBP_BATTERY_SOH", mSoh);
                if (isSupportSBP2ndBattery) {
                    Log.i(TAG, "getGDBundle() ] isSupportSBP2ndBattery mSoh_2nd: " + mSoh_2nd + ", mBatteryCycle_2nd: " + mBatteryCycle_2nd);
                    mGDNotiBundle.putInt("SBP_2nd_BATTERY_CYCLE", mBatteryCycle_2nd);
                    mGDNotiBundle.putInt("SBP_2nd_BATTERY_SOH", mSoh_2nd);
                    mGDNotiBundle.putBoolean("SBP_2nd_BATTERY_AGED", mBatteryAged_2nd);
                    mGDNotiBundle.putString("SBP_2nd_BATTERY_RESULT", mResult_2nd.toString());
                }
            }

            String country_code = SystemProperties.get("ro.csc.country_code");
            Log.i(TAG, "Country code :" + country_code);
            // NEED_TO_CHECK_CRITERIA_VALUE is added only on Korea targets whose country code
            // contains KOREA, for the three listed models, once at least 13 months have passed;
            // the month helper returns 0 on any failure, which keeps the key out.
            if (GdGlobal.IS_TARGET_KOREA && country_code.toUpperCase().contains("KOREA")) {
                if (Build.MODEL.contains("A536") || Build.MODEL.contains("G991") || Build.MODEL.contains("N981")) {
                    long batteryUsedMonth = getBatteryUsedMonthFromFUD();
                    final long LEAST_USED_MONTH_CHECK_CRITERIA_VALUE = 13L;
                    if (LEAST_USED_MONTH_CHECK_CRITERIA_VALUE <= batteryUsedMonth) {
                        mGDNotiBundle.putBoolean("NEED_TO_CHECK_CRITERIA_VALUE", checkBatteryCriteriaUsage(batteryUsedMonth));
                    }
                }
            }

            return mGDNotiBundle;

        } catch (Exception e) {
            Log.e(TAG, "getGDBundle - Exception : " + e.getMessage());
            return null;
        }
    }


    /**
     * Check Battery Life protocol
     * 1. read Battery Life add SBP Battery Life, if support SBP
     * 2. check battery Life and Improve result
     * 3. read dual battery cycle and soh, if support SBP 2nd Battery
     */
    private Defines.ResultType checkBatteryLife(boolean isHSCSupport) {
        Log.i(TAG, "checkBatteryLife");

        Defines.ResultType result = Defines.ResultType.NS;

        // Cleared first because the branch below decides it anew, and both the evaluator and
        // isNewWarrantyCycleModel read it.
        mUsedBsohCriteria = false;

        // Run first so every later isSupport query in this run comes after them.
        mBatteryManager.checkSupportSBPModel();
        mBatteryManager.checkSupportBatteryICModel();
        mBatteryCycle = mBatteryManager.readBatteryCycle();
        mAsoc = mBatteryManager.readASOCValue();
        mBsoh = mBatteryManager.readBSOHValue();
        mIsBsohSupport = mBatteryManager.isSupportBsohWithValue();
        mHighSwellingCount = mBatteryManager.readHSC();
        boolean isSupportSBP = mBatteryManager.isSupportSBPModel();

        final String DATA_FORM = "checkBatteryLife() ] BatteryCycle : %d, ASOC : %d, BSOH : %d, supportBSOH : %s, support Battery IC : %s, support SBP : %s, support SBP Dual battery : %s";
        String msg = String.format(DATA_FORM,
                mBatteryCycle,
                mAsoc,
                mBsoh,
                mIsBsohSupport,
                mBatteryManager.isSupportBatteryICModel(),
                isSupportSBP,
                mBatteryManager.isSupportSBPModel2ndBattery());

        Log.i(TAG, msg);

        msg = String.format("checkBatteryLife() ] HSC : %d, isHSCSupport : %s", mHighSwellingCount, isHSCSupport);
        Log.i(TAG, msg);

        // need to find correct Battery ASOC value
        int mImprovedAsoc = mAsoc;

        // SBP takes precedence over BSOH: an SBP model replaces the cycle with the SBP cycle and
        // keeps ASOC as the health input, while mSoh is only reported. Only non-SBP models with
        // BSOH switch the input to BSOH.
        if (isSupportSBP) {
            Log.i(TAG, "support SBP Model, read SBP cycle and SOH");
            mBatteryCycle = mBatteryManager.readSbpBatteryCycle(false);
            mSoh = mBatteryManager.readSbpSOHValue(false);
            Log.i(TAG, "support SBP Model, Cycle: " + mBatteryCycle + ", SOH: " + mSoh);

        } else if (mIsBsohSupport) {
            Log.i(TAG, "support BSOH, so change ASOC to BSOH");
            mImprovedAsoc = mBsoh;
            mUsedBsohCriteria = true;
        }

        // The first battery is judged here with isSbp2nd false, so its outcome lands in
        // mBatteryAged.
        result = checkBatteryLife(mBatteryCycle, mImprovedAsoc, false);
        Log.i(TAG, "result_1: " + result + ", BatteryAged_1 : " + mBatteryAged);


        // Replaces any earlier result, including PASS or FAIL, with CHECK and marks the battery
        // aged when the swelling count exceeds 5000.
        if (isHSCSupport) {
            if (mHighSwellingCount > 5000) {
                Log.i(TAG, "HSC supported and over 5000");
                result = Defines.ResultType.CHECK;
                mBatteryAged = true;
            }
        }

        if (isSupportSBP) {

            // The second battery's cycle and SOH are read only for the bundle; they are not passed
            // to the evaluator, so they never change the returned result.
            if (mBatteryManager.isSupportSBPModel2ndBattery()) {
                mBatteryCycle_2nd = mBatteryManager.readSbpBatteryCycle(true);
                mSoh_2nd = mBatteryManager.readSbpSOHValue(true);
            }
        }

        Log.i(TAG, "total result : " + result);
        return result;
    }

    /**
     * Check Battery Life.
     * 1. check Battery Life and get result value. ( check order is important )
     * 2. check result and change mBatteryAged value.
     *
     * @param Cycle battery cycle count
     * @param Aoso ASOC, or BSOH when BSOH criteria is used
     * @param isSbp2nd true to store the aged flag of the 2nd SBP battery
     * @return test result
     */
    private Defines.ResultType checkBatteryLife(int Cycle, int Aoso, boolean isSbp2nd) {

        Defines.ResultType result = Defines.ResultType.NS;
        boolean bAged = false;

        // Without BSOH criteria and with ASOC unsupported, only the cycle count decides; for
        // example 1300 gives CHECK and aged, 500 gives PASS, and -1 gives NS.
        if (!mUsedBsohCriteria && !mBatteryManager.isSupportAsoc(Aoso)) {
            Log.i(TAG, "Not Support Asoc");
            if (Cycle <= -1) {
                Log.i(TAG, "not Support BatteryCycle - NS");
                result = Defines.ResultType.NS;
            } else {
                if (Cycle > 700) {
                    result = Defines.ResultType.CHECK;
                    if (Cycle > 1200) {
                        bAged = true;
                    }
                } else {
                    result = Defines.ResultType.PASS;
                }
            }
        } else {
            // Otherwise the cycle is compared to a warranty limit of 500, or 800 when
            // isNewWarrantyCycleModel holds, which needs BSOH criteria and a first SDK of at least
            // 34.
            int warrantyCycle = 500;
            boolean isNewWarrantyCycleModel = isNewWarrantyCycleModel();
            if (isNewWarrantyCycleModel) {
                warrantyCycle = 800;
            }
            if (Cycle > warrantyCycle) {
                result = Defines.ResultType.CHECK;

                // Past the warranty limit with BSOH, for example at cycle 900: BSOH 86 gives PASS,
                // 82 stays CHECK, and 78 stays CHECK but is marked aged.
                if (mUsedBsohCriteria) {
                    if (Aoso >= 85) {
                        result = Defines.ResultType.PASS;
                    } else if (Aoso < 80) {
                        bAged = true;
                    }
                } else {
                    // Past the limit with ASOC, the result is CHECK unless the cycle is at most
                    // 700 and ASOC at least 85; cycle 600 with ASOC 90 gives PASS, while cycle 900
                    // with ASOC 60 gives CHECK and aged.
                    if (Cycle > 1200 || Aoso < 65) {
                        bAged = true;
                    }
                    if (Cycle <= 700 && Aoso >= 85) {
                        result = Defines.ResultType.PASS;
                    }
                }
            } else {
                // Within warranty, fewer than 30 cycles gives NA; otherwise 85 or more passes,
                // below 80 fails, and 80 to 84 is CHECK, so cycle 100 with 78 gives FAIL. The aged
                // flag stays false on this path.
                if (Cycle < 30) {
                    result = Defines.ResultType.NA;
                } else {
                    result = Defines.ResultType.CHECK;
                    if (Aoso >= 85) {
                        result = Defines.ResultType.PASS;
                    } else if (Aoso < 80) {
                        result = Defines.ResultType.FAIL;
                    }
                }
            }
        }

        // The aged flag is written on every call, overwriting the chosen battery's flag even when
        // the new value is false.
        if (isSbp2nd) {
            mBatteryAged_2nd = bAged;
        } else {
            mBatteryAged = bAged;
        }

        return result;
    }

    /**
     * Returns true only on SDK 34 or above when the device's first SDK is also at least 34 and
     * this run used BSOH criteria.
     */
    private boolean isNewWarrantyCycleModel() {
        boolean isNewWarrantyCycleModel = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Log.i(TAG, "isNewWarrantyCycle() ] Current SDK is under U OS - false");
            return false;
        }
        Log.i(TAG, "isNewWarrantyCycle() ] Check FIRST_SDK");
        //Build.VERSION_CODES.UPSIDE_DOWN_CAKE = 34
        if (mUsedBsohCriteria && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            isNewWarrantyCycleModel = true;
        }
        return isNewWarrantyCycleModel;
    }

    /**
     * Returns the per-month cycle threshold table for models containing A536, G991 or N981, where
     * index 0 stands for month 13, or an empty array for any other model.
     */
    private int[] getMonthlyCycleCriteriaValues() {
        int[] mOldBatteryCriteriaValues = {};
        if (Build.MODEL.contains("A536")) {
            /* A536 */
            mOldBatteryCriteriaValues = new int[]{346, 364, 381, 401, 422, 444, 466, 490, 514, 539, 562, 586,
                    610, 633, 656, 678, 702, 729, 758};

        } else if (Build.MODEL.contains("G991")) {
            /* G991 */
            mOldBatteryCriteriaValues = new int[]{454, 487, 522, 555, 589, 624, 659, 694, 726, 758, 789, 820,
                    848, 878, 906, 934, 961, 989, 1017, 1045, 1072, 1098,
                    1127, 1156, 1186, 1218, 1252, 1280, 1309, 1336, 1362, 1380, 1398};

        } else if (Build.MODEL.contains("N981")) {
            /* N981 */
            mOldBatteryCriteriaValues = new int[]{421, 453, 485, 517, 550, 581, 613, 645, 677, 705, 735,
                    761, 787, 814, 840, 866, 893, 921, 949, 977, 1004, 1030, 1057, 1081,
                    1104, 1123, 1140, 1168, 1196, 1224, 1253, 1282, 1311, 1337, 1357, 1377, 1384, 1411};
        }

        return mOldBatteryCriteriaValues;
    }

    /**
     * Returns true when the cycle count meets or exceeds the threshold for the given month; month
     * 14 on A536 uses index 1, which is 364, so 370 cycles returns true. A month past the table,
     * such as 32 on A536 with its 19 entries, returns false, as does any month on a model with an
     * empty table.
     */
    private boolean checkBatteryCriteriaUsage(long usedMonth) {
        Log.i(TAG, "checkBatteryUsage() usedMonth : " + usedMonth + ", Model : " + Build.MODEL);
        int[] mOldBatteryCriteriaValues = getMonthlyCycleCriteriaValues();

        int i = (int) (usedMonth - 13L);
        if(mOldBatteryCriteriaValues.length <= i) {
            Log.i(TAG, "checkBatteryUsage() no data for the period.");
            return false;
        }
        int cycleCriteria = mOldBatteryCriteriaValues[i];

        Log.i(TAG, "checkBatteryUsage() cycleCriteria : " + cycleCriteria);
        if (mBatteryCycle >= cycleCriteria) {
            return true;
        }
        return false;
    }

    /**
     * Reads a yyyyMMdd start date through a shell cat and returns the whole 30-day periods from
     * that date to today, so 400 days gives 13; an empty or unparsable date, or any exception,
     * returns 0.
     */
    private long getBatteryUsedMonthFromFUD() {
        try {
            String fromDateStr = Utils.shellCommand(new String[]{"sh", "-c", "cat /efs/FactoryApp/batt_beginning_date"}).trim();

            Log.i(TAG, "getBatteryUsedMonthFromFUD() fromDateStr : " + fromDateStr);
            if(!TextUtils.isEmpty(fromDateStr)) {
                SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Date fromDate = inFormat.parse(fromDateStr);

                // Formatting and reparsing today drops the time of day, so both dates sit at
                // midnight before they are subtracted.
                String nowDateStr = inFormat.format(new Date());
                Date nowDate = inFormat.parse(nowDateStr);

                if (nowDate != null && fromDate != null) {
                    long shiftTime = nowDate.getTime() - fromDate.getTime();
                    final long MONTH_MILLIS = 1000L * 60 * 60 * 24 * 30;
                    long diffMonth = shiftTime / MONTH_MILLIS;
                    Log.i(TAG, "getBatteryUsedMonthFromFUD() diffMonth : " + diffMonth);
                    return diffMonth;
                } else {
                    Log.i(TAG, "getBatteryUsedMonthFromFUD() null error, nowDate : " + nowDate + " fromDate : " + fromDate);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkBatteryFUD() Exception : " + e.getMessage());
        }
        return 0L;
    }

    /**
     * set result for GD notification
     *
     * @param resultType test result
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("BN", "BatteryCapacity",
                Utils.getResultString(resultType));
        // Values come from the fields of the last check, so the record shows whatever that run
        // left, including -1 for unread values.
        txt.addValue("BatteryCapacity_Cnt", mBatteryCycle);
        txt.addValue("BatteryCapacity_ASOC", mAsoc);
        txt.addValue("BatteryCapacity_Aged", (mBatteryAged) ? "Y" : "N");
        txt.addValue("BatteryCapacity_BSOH", mBsoh);
        txt.addValue("flag_SupportBSOH_T", mIsBsohSupport);

        GdResultTxtBuilder result =
                new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
                        getDiagCode(), "", txt);
        setResult(resultType, result);
    }

    /**
     * Any diagnostic exception reports NA together with the current readings.
     */
    @Override
    public void handleGdException(GDBundle e) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The error bundle and repair code are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle error, int repairResult) {
        setGdResult(result);
    }
}
