/*
 * Collects a battery snapshot for the automatic BN0 diagnostic, grades it, and reports it twice:
 * as a TEST_RESULT notification bundle and as a result text record. startDiagnosis reads the
 * sticky ACTION_BATTERY_CHANGED intent through updateBatteryInfo, which fills instance fields with
 * the level, health grade, temperature, voltage, estimated run time, design capacities and
 * GdBatteryManager readings. It then asks checkBatteryWeeklyStats for a weekly verdict from a
 * battery-stats content provider and the report database. Along the way, getTotalPower, isAnormaly
 * and isRsList each add flag values to the shared suddenReason sum. setGdResult reads the same
 * fields, so Initialize must supply mContext before startDiagnosis runs.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.control.GdBatteryManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@DiagnosticsUnitAnno(
        DiagCode = "BN0",
        DiagOrder = 20000,
        DiagType = DiagType.AUTO,
        Repair = false
)
public class MobileDoctor_Auto_BatteryInfo extends MobileDoctorBase {

    private final String TAG = "MobileDoctor_Auto_BatteryInfo";

    /**
     * Raw EXTRA_LEVEL reading; it is divided by mScale to get a percentage only inside
     * getRemainUsageTime.
     */
    int mLevel;
    int mScale;
    int mStatus;
    String mTech;
    String mHealth;
    int mPlugType;
    /**
     * Degrees Celsius as text with one decimal place, formatted with Locale.US so the separator is
     * always a dot.
     */
    String mTemperature;
    String mVoltage;
    /**
     * Whole volts, truncated from millivolts; getRemainUsageTime uses it as its voltage factor
     * when positive.
     */
    int mOverVoltage;
    String mUsageTime;
    String mBatteryLife;
    String mWeeklyStat;
    String mSuddenReason;
    int mTotalCapAc;
    int mTypicalCapAc;
    /**
     * Lower-case twin of mResultType ("pass", "check" or "na"); it is only logged.
     */
    String mTotalResult;
    Defines.ResultType mResultType;
    /**
     * Sum of flag values added by the weekly checks: 1 for an anomaly row, 2 for a short battery
     * run time, 4 for high screen-off drain and 8 for a non-empty background usage list. For
     * example, 2 + 4 gives 6.
     */
    int suddenReason = 0;
    /**
     * Starts as "_", and getTotalPower appends the measured values behind flags 2 and 4.
     * Concatenated after suddenReason, this gives strings such as "6_18.5_2.1,".
     */
    String suddenDetailReason = "_";
    /**
     * Sentinel kept by mAsoc, mBsoh and mBatteryCycle until updateBatteryInfo replaces them with
     * GdBatteryManager readings.
     */
    private final int NOT_SUPPORT = -1;
    private int mAsoc = NOT_SUPPORT, mBsoh = NOT_SUPPORT;
    private int mBatteryCycle = NOT_SUPPORT;
    private boolean mIsSupportBatteryIC = false;
    private boolean mIsSupportSBP = false;
    private String mBatteryQR = "";
    private String mStrSwellingCount = "";

    /**
     * Sets the same defaults as Initialize, so the fields hold a consistent NA state even before
     * Initialize stores a Context.
     */
    public MobileDoctor_Auto_BatteryInfo() {

        mLevel = 0;
        mScale = 100;
        mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mTech = "Unknown";
        mHealth = "";
        mPlugType = -1;
        mTemperature = "";
        mVoltage = "";
        mOverVoltage = -1;
        mUsageTime = "";
        mBatteryLife = "";
        mWeeklyStat = "";
        mSuddenReason = "";
        mTotalCapAc = 0;
        mTypicalCapAc = 0;
        mTotalResult = "na";
        mResultType = Defines.ResultType.NA;
    }


    @Override
    public void Initialize(Context context, Handler handler) {
        Log.i(TAG, "Initialize");

        // Every provider query, resource lookup and registerReceiver call below goes through this
        // context, so Initialize has to run before startDiagnosis.
        mContext = context;

        mLevel = 0;
        mScale = 100;
        mStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;
        mTech = "Unknown";
        mHealth = "";
        mPlugType = -1;
        mTemperature = "";
        mVoltage = "";
        mOverVoltage = -1;
        mUsageTime = "";
        mBatteryLife = "";
        mWeeklyStat = "";
        mSuddenReason = "";
        mTotalCapAc = 0;
        mTypicalCapAc = 0;
        mTotalResult = "na";
        mResultType = Defines.ResultType.NA;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {

        Log.i(TAG, "startDiagnosis");

        // For an excepted diagnostic code, the bundle carries fixed "na" and 0 values without
        // touching the battery. The result grade is whatever mResultType already holds, which is
        // NA after Initialize.
        if(isExceptedTest(getDiagCode())){
            GDNotiBundle result = new GDNotiBundle("TEST_RESULT");
            result.putString("RESULT_TEMPERATURE", "na");
            result.putString("RESULT_VOLTAGE", "na");
            result.putString("RESULT_TECH", "na");
            result.putInt("RESULT_LEVEL", 0);
            result.putString("RESULT_HEALTH", "na");
            result.putString("RESULT_USAGE_TIME", "na");
            result.putInt("RESULT_TOTAL_CAP_AC", 0);
            result.putInt("RESULT_TYPICAL_CAP_AC", 0);
            result.putString("RESULT_BATTERY_LIFE", "na");
            result.putString("RESULT_WEEKLY_STAT", "na");
            result.putString("RESULT_SUDDEN_REASON", "na");
            sendDiagMessage(result);
            setGdResult(mResultType);
        }else {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryIntent;
            // Registering a null receiver only returns the current sticky battery intent and
            // leaves nothing registered. The flag overload is chosen on API 26 and later.
            if(Build.VERSION.SDK_INT >= 26) batteryIntent = mContext.registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);
            else batteryIntent = mContext.registerReceiver(null, ifilter);
            // Must run before checkBatteryWeeklyStats and before the bundle is built, because
            // every RESULT_ value below is read from fields this call fills.
            updateBatteryInfo(batteryIntent);

            if (MainReportDatabaseManager.isDqaModel()) {
                // Only models that isDqaModel accepts read the battery-life value from the report
                // database. All others report "-1".
                mBatteryLife = MainReportDatabaseManager.getDataValue("EBLT+RUT");
            } else {
                mBatteryLife = "-1";
            }

            mWeeklyStat = checkBatteryWeeklyStats();
            Log.i(TAG, "checkBatteryWeeklyStats RESULT : " + mWeeklyStat);

            Log.i(TAG, "suddenReason RESULT : " + suddenReason);
            Log.i(TAG, "suddenDetailReason RESULT : " + suddenDetailReason);
            // Adding an int to a String concatenates the two. For example, 6 and "_18.5_2.1,"
            // become "6_18.5_2.1,".
            mSuddenReason = suddenReason + suddenDetailReason;

            Log.i(TAG, "mAsoc : " + mAsoc +
                    " mBsoh : " + mBsoh +
                    " Cycle : " + mBatteryCycle +
                    " HIGH_SWELLING_COUNT : " + mStrSwellingCount);

            GDNotiBundle result = new GDNotiBundle("TEST_RESULT");
            result.putString("RESULT_TEMPERATURE", mTemperature);
            result.putString("RESULT_VOLTAGE", mVoltage);
            result.putString("RESULT_TECH", mTech);
            result.putInt("RESULT_LEVEL", mLevel);
            result.putString("RESULT_HEALTH", mHealth);
            result.putString("RESULT_USAGE_TIME", mUsageTime);
            result.putInt("RESULT_TOTAL_CAP_AC", mTotalCapAc);
            result.putInt("RESULT_TYPICAL_CAP_AC", mTypicalCapAc);
            result.putString("RESULT_BATTERY_LIFE", mBatteryLife);
            result.putString("RESULT_WEEKLY_STAT", mWeeklyStat);
            result.putString("RESULT_SUDDEN_REASON", mSuddenReason);
            result.putInt("RESULT_ASOC", mAsoc);
            result.putInt("RESULT_BSOH", mBsoh);
            result.putInt("RESULT_CYCLE", mBatteryCycle);
            result.putString("RESULT_HIGH_SWELLING_COUNT", mStrSwellingCount);
            result.putBoolean("RESULT_SUPPORT_BATTERY_IC", mIsSupportBatteryIC);
            result.putBoolean("RESULT_SUPPORT_SBP", mIsSupportSBP);
            sendDiagMessage(result);

            setGdResult(mResultType);
            Log.i(TAG, "[total count] " + mTotalResult);
        }
    }

    /**
     * Converts the sticky intent into fields and chooses the grade. GOOD health passes; overheat,
     * dead, over-voltage and unspecified failure stay CHECK; any other health code becomes NA. The
     * order of later steps matters, since getRemainUsageTime reads mLevel, mScale and mOverVoltage
     * set earlier in this method.
     */
    private void updateBatteryInfo(Intent BatteryIntent) {
        mLevel = BatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        mScale = BatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        mStatus = BatteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
                BatteryManager.BATTERY_STATUS_UNKNOWN);
        mTech = BatteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        int health = BatteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH,
                BatteryManager.BATTERY_HEALTH_UNKNOWN);

        // CHECK is the default grade, so only the GOOD branch raises it to PASS and only the final
        // else lowers it to NA.
        mTotalResult = "check";
        mResultType = Defines.ResultType.CHECK;
        Log.e(TAG,"BatteryInfoReceiver health : " + health);

        if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
            mHealth = "Good";
            mResultType = Defines.ResultType.PASS;
            mTotalResult = "pass";
        } else if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            mHealth = "OverHeat";

        } else if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
            mHealth = "Dead";

        } else if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
            mHealth = "Over voltage";

        } else if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
            mHealth = "Unspecified Failure";

        } else {
            mHealth = "Unknown";
            mResultType = Defines.ResultType.NA;
            mTotalResult = "na";
        }

        mPlugType = BatteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

        // The extra is in tenths of a degree Celsius. Example: 312 gives "31.2".
        mTemperature = String.format(Locale.US, "%.1f",
                BatteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);

        // EXTRA_VOLTAGE is in millivolts. For example, 3850 gives mVoltage "3.85" and mOverVoltage
        // 3 after integer division.
        int voltage = BatteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);

        mVoltage = String.format(Locale.US, "%.2f",voltage/1000.0);

        mOverVoltage = voltage / 1000;
        // Called here rather than earlier because it depends on the level, scale and truncated
        // voltage assigned just above.
        mUsageTime = getRemainUsageTime();
        mTotalCapAc = getBatteryTotalCapacity();
        mTypicalCapAc = getBatteryTypicalTotalCapacity();

        // A fresh GdBatteryManager supplies the ASOC, BSOH and cycle readings plus the two support
        // checks, replacing the NOT_SUPPORT sentinels.
        GdBatteryManager gdBatteryManager = new GdBatteryManager();
        mAsoc = gdBatteryManager.readASOCValue();
        mBsoh = gdBatteryManager.readBSOHValue();
        mBatteryCycle = gdBatteryManager.readBatteryCycle();

        mIsSupportBatteryIC = gdBatteryManager.checkSupportBatteryICModel();
        mIsSupportSBP = gdBatteryManager.checkSupportSBPModel();

        mStrSwellingCount = MainReportDatabaseManager.getDataValue("BATT+HIGH_SWELLING_CNT");
    }


    /**
     * Estimates the remaining run time from charge percentage and whole volts. For example, level
     * 80 of 100 at 3850 mV gives batlevel 80 and voltage 3, so timer = (240 / 0.1685) / 100 ≈
     * 14.24. That formats as "14hours  12minutes".
     */
    private String getRemainUsageTime() {
        int batlevel = mLevel * 100 / mScale;
        // When the whole-volt value is 0 (under 1000 mV or a missing extra), 4 volts is assumed so
        // the estimate is not zero.
        int voltage = mOverVoltage > 0 ? mOverVoltage : 4;
        int hour = 0, minute = 0;
        double timer = 0.0;
        // batlevel * voltage is an int product that is widened to double only at the division.
        timer = (batlevel * voltage / 0.1685) / 100;

        hour = getHourTimer(timer);
        minute = getMinuteTimer(timer);

        StringBuilder totaltimer = new StringBuilder();
        totaltimer.append(hour);
        totaltimer.append("hours");
        totaltimer.append("  ");
        totaltimer.append(minute);
        totaltimer.append("minutes");

        return totaltimer.toString();
    }

    private String getResString(int strResId){
        return mContext.getResources().getString(strResId);
    }

    /**
     * Builds the BN/BatteryInfo text record from the current fields and hands it, with the grade,
     * to setResult. The bundle path and this record therefore report the same snapshot.
     */
    private void setGdResult(Defines.ResultType result){
        GdResultTxt txt = new GdResultTxt("BN", "BatteryInfo", Utils.getResultString(result));

        // Shows the raw level with the health text in brackets, for example "80(Good)".
        txt.addValue("BatteryLevel", String.valueOf(mLevel) + "(" + mHealth + ")");
        txt.addValue("BatteryTemp", mTemperature);
        txt.addValue("BatteryVolt", mVoltage);
        txt.addValue("BatteryType", mTech);
        txt.addValue("BattLife", mBatteryLife);
        txt.addValue("WeeklyStats", mWeeklyStat);
        txt.addValue("SuddenReason", mSuddenReason);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext,
                Utils.getResultString(result),getDiagCode(),"",txt);

        setResult(result, builder);
    }

    protected void SendResult(String s) {
    }

    /**
     * Any diagnostic exception still produces a record, graded NA, built from whatever fields were
     * filled before the failure.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int i) {
        setGdResult(resultType);
    }

    // Rounds to one decimal place
    private double onePointOne(double input){
        // Locale.US keeps the decimal separator a dot, so parseDouble can read the formatted text
        // back. For example, 20.04 becomes 20.0. NaN and Infinity also survive the round trip,
        // because format writes them as "NaN" and "Infinity".
        return Double.parseDouble(String.format(Locale.US, "%.1f", input));
    }

    /**
     * Returns "N/A" when the all-power table is missing or empty. Otherwise all three sources are
     * queried, and each may add to suddenReason. The anomaly result is used first; the background
     * list is used only when the anomaly check returned -1. The verdict is PASS when both chosen
     * values are 0, CHECK when either is 1, and N/A otherwise. For example, totalPower -1 with
     * anomaly 0 gives N/A.
     */
    private String checkBatteryWeeklyStats() {
        Log.i(TAG, "checkBatteryWeeklyStats");
        if(!isEnable()) return "N/A";
        int totalPower = getTotalPower();
        int anormaly = isAnormaly();
        // This runs even when the anomaly result will decide the verdict, so its +8 can still land
        // in suddenReason.
        int rsList = isRsList();

        if (anormaly != -1) {
            if (totalPower == 0 && anormaly == 0) return "PASS";
            else if (totalPower != 1 && anormaly != 1) return "N/A";
            else return "CHECK";
        } else if (rsList != -1) {
            if (totalPower == 0 && rsList == 0) return "PASS";
            else if (totalPower != 1 && rsList != 1) return "N/A";
            else return "CHECK";
        } else {
            return "N/A";
        }
    }

    //< Get total power consumption data for all items AllPower>
    public final String PROVIDER_NAME = "com.sec.smartmanager.provider";
    public final String URL = "content://" + PROVIDER_NAME;
    /**
     * Same authority with a "0@" prefix; getUri and getAnomalyUri switch to these URIs in user
     * repair mode.
     */
    public final String URL_REPAIR = "content://0@" + PROVIDER_NAME;
    final Uri CONTENT_URI_EXT_ALL_POWER
            = Uri.parse(URL + "/batterystat_ext/all_power");
    final Uri CONTENT_URI_EXT_ANOMALY = Uri.parse(URL + "/batterystat_ext/anomaly_list");
    /**
     * Anomaly path without the batterystat_ext segment, chosen by getAnomalyUri on SDK levels
     * above 30.
     */
    final Uri CONTENT_URI_EXT_ANOMALY_S = Uri.parse(URL + "/anomaly_list");
    final Uri CONTENT_URI_EXT_ALL_POWER_REPAIR
            = Uri.parse(URL_REPAIR + "/batterystat_ext/all_power");
    final Uri CONTENT_URI_EXT_ANOMALY_REPAIR = Uri.parse(URL_REPAIR + "/batterystat_ext/anomaly_list");
    final Uri CONTENT_URI_EXT_ANOMALY_S_REPAIR = Uri.parse(URL_REPAIR + "/anomaly_list");


    /**
     * Column names requested from the all-power table; getTotalPower looks up their indexes by
     * these names.
     */
    public final String KEY_START_TIME = "start_time";
    public final String KEY_SCREEN_ON_DISCHARGE = "screen_on_discharge";
    public final String KEY_SCREEN_OFF_DISCHARGE = "screen_off_discharge";
    public final String KEY_SCREEN_ON_TIME = "screen_on_time";
    public final String KEY_SCREEN_OFF_TIME = "screen_off_time";

    /**
     * Returns -1 when the provider is absent or any step throws, including a null cursor. It
     * returns 0 when no row trips a threshold, and 1 at the first row that does. Rows are walked
     * from last to first, and the loop stops at the first flagged row, so flags 2 and 4 are each
     * added at most once per call.
     */
    public int getTotalPower() {
        int result = -1;
        String[] projection;
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            // Changing the zone leaves the epoch milliseconds unchanged, so end is simply the
            // current time, and it is used only in the log line.
            cal.setTimeZone( TimeZone.getTimeZone("GMT+9"));
            long end = cal.getTimeInMillis();

            final ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient(getUri());
            // A null client means the provider cannot be reached; the method reports -1 without
            // querying.
            if (client == null) {
                Log.i(TAG, "ALL_POWER content provider for all table is null");
                if (client != null) client.release();
                return -1;
            }

            projection = new String[] {KEY_START_TIME, KEY_SCREEN_ON_DISCHARGE, KEY_SCREEN_OFF_DISCHARGE, KEY_SCREEN_ON_TIME, KEY_SCREEN_OFF_TIME};
            try(Cursor cursor = client.query(getUri(), projection, null, null, null)) {
                Log.i(TAG, "# of Total Power row: " + cursor.getCount());
                // Set only once the query has returned, so an empty table yields 0 rather than -1.
                result = 0;
                if (cursor.moveToLast()) {
                    int startColumn = cursor.getColumnIndex(KEY_START_TIME);
                    int screenOnColumn = cursor.getColumnIndex(KEY_SCREEN_ON_DISCHARGE);
                    int screenOffColumn = cursor.getColumnIndex(KEY_SCREEN_OFF_DISCHARGE);
                    int screenOnTimeColumn = cursor.getColumnIndex(KEY_SCREEN_ON_TIME);
                    int screenOffTimeColumn = cursor.getColumnIndex(KEY_SCREEN_OFF_TIME);
                    while (!cursor.isBeforeFirst()) {
                        long begin = cursor.getLong(startColumn);
                        double screenOnDischarge = cursor.getDouble(screenOnColumn);
                        double screenOffDischarge = cursor.getDouble(screenOffColumn);
                        double tScreenOn = cursor.getDouble(screenOnTimeColumn);
                        double tScreenOff = cursor.getDouble(screenOffTimeColumn);
                        Log.i(TAG, "start=" + new Date(begin) + "/ end=" + new Date(end));
                        Log.i(TAG, "ScreenOnDischarge: " + screenOnDischarge);
                        Log.i(TAG, "ScreenOffDischarge: " + screenOffDischarge);
                        Log.i(TAG, "ScreenOnTime: " + tScreenOn);
                        Log.i(TAG, "ScreenOffTime: " + tScreenOff);

                        // On-time plus off-time in milliseconds is converted to hours and divided
                        // by the total discharge, times 1000. For example, 2 h on plus 10 h off
                        // with a discharge sum of 600 gives 12 / 600 * 1000 = 20.0. A zero
                        // discharge sum makes this Infinity, which fails the < 24 test.
                        double bbut=onePointOne(((tScreenOn + tScreenOff)/1000/3600)/(screenOnDischarge + screenOffDischarge)*1000);
                        double screeOnT = tScreenOn/1000/3600;
                        Log.i(TAG, "BBUT : " + bbut);
                        Log.i(TAG, "ScreenOnT : " + screeOnT);
                        // Flag 2 needs both a run-time figure under 24 and under 8 hours of
                        // screen-on time. The value is recorded with a trailing "_".
                        if (bbut < 24 && screeOnT < 8) {
                            suddenReason = suddenReason + 2;
                            suddenDetailReason = suddenDetailReason + bbut + "_";
                        }
                        // Screen-off discharge divided by 10 per screen-off hour. For example, 200
                        // over 10 hours gives 2.0, which exceeds 1.5 and adds flag 4 with a
                        // trailing ",".
                        double screenOff = onePointOne(screenOffDischarge / 10 / (tScreenOff / 1000 / 3600));
                        if (screenOff > 1.5D) {
                            suddenReason = suddenReason + 4;
                            suddenDetailReason = suddenDetailReason + screenOff + ",";
                        }
                        Log.i(TAG, "ScreenOff : " + screenOff);

                        // Repeats the two threshold tests to decide whether to stop. The flags
                        // above have already been added for this row.
                        if (bbut < 24 && screeOnT < 8) {
                            result = 1;
                            break;
                        } else if (screenOff > 1.5D) {
                            result = 1;
                            break;
                        }

                        cursor.moveToPrevious();
                    }
                }
            } finally {
                // The client is released whether the row walk finishes, breaks or throws.
                client.release();
            }

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * True only when the all-power table returns at least one row. A missing provider, a null
     * cursor or any exception leaves it false.
     */
    public boolean isEnable(){
        boolean result = false;
        try {
            ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient(getUri());
            if (client != null) {
                String[] projection = {KEY_START_TIME};
                try(Cursor cursor = client.query(getUri(), projection, null, null, null)) {
                    if (cursor.moveToFirst()) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (RemoteException r) {
                    Log.i(TAG, "isEnable RemoteException : " + r);
                    r.printStackTrace();
                } catch (Exception e) {
                    Log.i(TAG, "isEnable Exception : " + e);
                } finally {
                    client.release();
                }
            } else {
                Log.i(TAG, "isEnable content provider for all table is null");
                if (client != null) client.release();
            }
        } catch (Exception e) {
            Log.i(TAG, "isEnable provider Exception : " + e);
            result = false;
        }
        return result;
    }

    /**
     * Returns -1 when the provider is absent or throws, 0 for an empty anomaly list, and 1 when
     * any row exists. Returning 1 also adds 1 to suddenReason. The backward loop only logs package
     * names and anomaly types; moveToFirst alone decides the result.
     */
    public int isAnormaly() {
        int anormaly = -1;
        try {
            ContentProviderClient client = mContext.getContentResolver().acquireContentProviderClient(getAnomalyUri());
            if (client != null) {
                String[] projection = {"package_name", "anomaly_type"};
                try(Cursor cursor = client.query(getAnomalyUri(), projection, null, null, null)) {
                    Log.i(TAG, "# of Anomaly List row: " + cursor.getCount());
                    if (cursor.moveToLast()) {
                        while (!cursor.isBeforeFirst()) {
                            Log.i(TAG, "# of Anomaly package_name :  " + cursor.getString(0));
                            Log.i(TAG, "# of Anomaly anomaly_type :  " + cursor.getString(1));
                            cursor.moveToPrevious();
                        }
                    }
                    if (cursor.moveToFirst()) {
                        anormaly = 1;
                        suddenReason = suddenReason + 1;
                    } else {
                        anormaly = 0;
                    }
                } catch (Exception m) {
                    Log.e(TAG, "isAnormaly() ] cursor exception : " + m.getMessage());
                    anormaly = -1;
                } finally {
                    client.release();
                }
            } else {
                Log.i(TAG, "ANOMALY content provider for all table is null");
            }
        }catch (Exception e){
            Log.e(TAG, "isAnormaly() ] provider exception : " + e.getMessage());
            anormaly = -1;
        }
        return anormaly;
    }

    /**
     * Applies only to models accepted by isDqaModel and returns -1 on other models or on an
     * exception. An empty background usage list gives 0; any content gives 1 and adds 8 to
     * suddenReason.
     */
    public int isRsList() {
        int rsList = -1;
        try {
            if(MainReportDatabaseManager.isDqaModel()) {
                StringBuilder backgroundBattUsageList = MainReportDatabaseManager.getBackgroundBattUsageList();
                Log.i(TAG, "BackgroundBattUsageList: " + backgroundBattUsageList);
                if (backgroundBattUsageList.length() == 0) {
                    rsList = 0;
                } else {
                    rsList = 1;
                    suddenReason = suddenReason + 8;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return rsList;
    }

    /**
     * Creates the hidden PowerProfile class by reflection and reads its "battery.capacity" entry.
     * The double is truncated to int, so 4500.0 gives 4500. Any reflection failure returns -1.
     */
    public int getBatteryTotalCapacity() {
        int totalPower = -1;
        try {
            Object mPowerProfile = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(mContext);
            totalPower = (int) (double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class).invoke(mPowerProfile, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return totalPower;
    }

    public int getBatteryTypicalTotalCapacity() {
        int totalPower = -1;
        try {
            Object mPowerProfile_ = Class.forName("com.android.internal.os.PowerProfile").getConstructor(Context.class).newInstance(mContext);
            // Same reflective path as getBatteryTotalCapacity, but it reads the
            // "battery.typical.capacity" entry, with -1 on any failure.
            totalPower = (int) (double) Class.forName("com.android.internal.os.PowerProfile").getMethod("getAveragePower", String.class).invoke(mPowerProfile_, "battery.typical.capacity");
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return totalPower;
    }

    /**
     * isEnable and getTotalPower both call this, so repair mode switches both to the "0@" form of
     * the all-power URI.
     */
    Uri getUri() {
        Uri contentUri = CONTENT_URI_EXT_ALL_POWER;
        if( Utils.isDeviceUserRepairMode(mContext)) {
            contentUri = CONTENT_URI_EXT_ALL_POWER_REPAIR;
        }
        Log.i(TAG, "getUri : " + contentUri);
        return contentUri;
    }

    /**
     * Chooses one of four anomaly URIs. Repair mode picks the "0@" form, and SDK levels above 30
     * drop the batterystat_ext segment. For example, SDK 31 outside repair mode gives the plain
     * "/anomaly_list" path.
     */
    Uri getAnomalyUri() {
        Uri contentUri = CONTENT_URI_EXT_ANOMALY;
        if( Utils.isDeviceUserRepairMode(mContext)) {
            if(android.os.Build.VERSION.SDK_INT > 30) {
                contentUri = CONTENT_URI_EXT_ANOMALY_S_REPAIR;
            }else{
                contentUri = CONTENT_URI_EXT_ANOMALY_REPAIR;
            }
        }else if (android.os.Build.VERSION.SDK_INT > 30) {
            contentUri = CONTENT_URI_EXT_ANOMALY_S;
        }else{
            contentUri = CONTENT_URI_EXT_ANOMALY;
        }

        Log.i(TAG, "getAnomalyUri : " + contentUri);
        return contentUri;
    }

    private int getHourTimer(double d){
        // Multiplying and dividing by 10 leaves d unchanged, so this is plain truncation: 14.24
        // gives 14.
        return (int)(d * 10.0 / 10.0);
    }
    private int getMinuteTimer(double d){
        // Uses only the tenths digit, times 6, so minutes move in 6-minute steps from 0 to 54. For
        // example, 14.24 becomes 142.4 % 10 = 2.4, truncated to 2, giving 12 minutes.
        return ((int)((d * 10.0) % 10.0) * 6);
    }

}
