/*
 * Checks a device with two batteries by reading the main and sub battery voltages and
 * connection-detect values from sysfs, then reports one combined result. startDiagnosis runs
 * CheckBatteryStatus, which fills the four string fields, Vol_diff and mTotalResult. It then sends
 * these in a TEST_RESULT notification and maps mTotalResult to a result type. The test passes when
 * the voltages differ by at most 400 and both batteries are connected, fails when the voltage
 * check fails, and gives check when only the connection check fails. Missing files, unparsable
 * values or a charge below 15% give na, which is reported as NS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "BN3",
        DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_BatteryDual extends MobileDoctorBase {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Raw sysfs text, kept as strings so it is reported as read; each value stays "na" if its file
     * was not reached.
     */
    String mMainVoltage = "na", mSubVoltage = "na", mMainCon = "na", mSubCon = "na";
    /**
     * Outcome code set by CheckBatteryStatus: pass, fail, check or na.
     */
    String mTotalResult = "na";
    /**
     * Absolute difference between the main and sub voltages; it remains -1 when CheckBatteryStatus
     * returns before both voltages are parsed.
     */
    int Vol_diff = -1;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mMainVoltage = "na";
        mSubVoltage = "na";
        mMainCon = "na";
        mSubCon = "na";
    }

    @Override
    public void startDiagnosis(GDBundle results) {
        Log.i(TAG, "startDiagnosis");

        if (isExceptedTest(getDiagCode()) == true) {
            Log.i(TAG, "ExceptedTest()");
            setGdResult(Defines.ResultType.NA);
        } else {
            try {
                // An IOException is only printed; other exceptions are caught inside
                // CheckBatteryStatus, which then sets mTotalResult to na.
                CheckBatteryStatus();
            } catch (IOException e) {
                e.printStackTrace();
            }

            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("MAIN_VOL", mMainVoltage)
                    .putString("SUB_VOL", mSubVoltage)
                    .putString("MAIN_CON", mMainCon)
                    .putString("SUB_CON", mSubCon)
                    .putInt("VOL_DIFF", Vol_diff)
            );

            Defines.ResultType resultType;


            // na maps to NS rather than NA, and any unexpected string falls back to CHECK.
            switch (mTotalResult) {
                case "pass":
                    resultType = Defines.ResultType.PASS;
                    break;
                case "fail":
                    resultType = Defines.ResultType.FAIL;
                    break;
                case "check":
                    resultType = Defines.ResultType.CHECK;
                    break;
                case "na":
                    resultType = Defines.ResultType.NS;
                    break;
                default:
                    resultType = Defines.ResultType.CHECK;
                    break;
            }

            Log.i(TAG, "resultType - " + resultType);
            setGdResult(resultType);
        }
    }

    /**
     * Builds the report entry under code BN with both voltages and both connection values as they
     * stand after CheckBatteryStatus.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt txt = new GdResultTxt("BN", "BatteryDual", Utils.getResultString(result));
        txt.addValue("MainVoltage", mMainVoltage);
        txt.addValue("SubVoltage", mSubVoltage);
        txt.addValue("MainConn", mMainCon);
        txt.addValue("SubConn", mSubCon);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt);
        setResult(result, builder);
    }

    @Override
    public void handleGdException(GDBundle options) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Passes the requested result type through and ignores options and testKind.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle options, int testKind) {
        setGdResult(result);
    }

    public void CheckBatteryStatus() throws IOException {

        Log.i(TAG, "CheckBatteryStatus");

        // Each step below returns early with na as soon as a needed file is missing, so fields not
        // yet read keep their "na" defaults.
        File MainVoltage = new File("/sys/class/power_supply/battery/batt_main_voltage");
        File SubVoltage = new File("/sys/class/power_supply/battery/batt_sub_voltage");
        File MainConn = new File("/sys/class/power_supply/battery/batt_main_con_det");
        File SubConn = new File("/sys/class/power_supply/battery/batt_sub_con_det");

        try {
            boolean Voltage_result = false;
            boolean connection_result = false;
            if (MainVoltage.exists()) {
                mMainVoltage = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_main_voltage");
            } else {
                Log.i(TAG, "MainVoltage.exists() EMPTY!");
                mTotalResult = "na";
                return;
            }
            // A non-integer value throws NumberFormatException, which the catch below turns into
            // na.
            int mainVol = Integer.parseInt(mMainVoltage);
            Log.i(TAG, "MainVoltage.exists() :  MainVoltage - " + mMainVoltage);

            if (SubVoltage.exists()) {
                mSubVoltage = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_sub_voltage");
            } else {
                Log.i(TAG, "SubVoltage.exists() EMPTY!");
                mTotalResult = "na";
                return;
            }
            int subVol = Integer.parseInt(mSubVoltage);
            Log.i(TAG, "SubVoltage.exists() : SubVoltage - " + mSubVoltage);


            Intent batteryInfoIntent;
            IntentFilter batteryStatusFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

            // Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without installing any receiver.
            if (Build.VERSION.SDK_INT >= 26)
                batteryInfoIntent = mContext.getApplicationContext().registerReceiver(null, batteryStatusFilter, Context.RECEIVER_EXPORTED);
            else
                batteryInfoIntent = mContext.getApplicationContext().registerReceiver(null, batteryStatusFilter);

            // Charge fraction is level over scale: level 14 with scale 100 gives 0.14, which is
            // below 0.15 and makes the result na.
            final float batteryLev = (batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
            Log.i(TAG, "batteryPct : " + batteryLev);


            // Example: main 3850 and sub 3700 give 150, within 400, so the voltage check passes;
            // 4000 and 3500 give 500 and fail it.
            Vol_diff = Math.abs(mainVol - subVol);
            Log.i(TAG, "Vol_diff : " + Vol_diff);

            // Low charge is checked first, so a low battery returns before the connection files
            // are read.
            if (batteryLev < 0.15) {          //battery capacity is lower than 15%
                Log.i(TAG, "Batt Level is Low! ");
                mTotalResult = "na";
                return;
            } else if (mainVol == 0 && subVol == 0) {
                Log.i(TAG, "Voltage 0!! ");
                Voltage_result = false;
            } else if (Vol_diff <= 400) {           //voltage difference between two batteries is within 400
                Log.i(TAG, "Voltage Diff PASS! ");
                Voltage_result = true;
            } else {
                Log.i(TAG, "Voltage Diff over 400!! ");
                Voltage_result = false;
            }
            if (MainConn.exists()) {
                mMainCon = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_main_con_det");
                Log.i(TAG, "MainConn.exists() :  MainConn - " + mMainCon);
            } else {
                Log.i(TAG, "MainConn.exists() EMPTY!");
                mTotalResult = "na";
                return;
            }

            if (SubConn.exists()) {
                mSubCon = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_sub_con_det");
                Log.i(TAG, "SubConn.exists() : SubConn - " + mSubCon);
            } else {
                Log.i(TAG, "SubConn.exists() EMPTY!");
                mTotalResult = "na";
                return;
            }

            // Only the exact string "0" counts as disconnected for either battery.
            if (!mMainCon.equals("0") && !mSubCon.equals("0")) {      // 0: disconnected
                connection_result = true;
                Log.i(TAG, "Batt Connection PASS!!");
            } else {
                connection_result = false;
                Log.i(TAG, "Batt Connection FAIL!!");
            }

            // A voltage failure outweighs the connection check: a failed voltage gives fail
            // whatever the connections, while a passing voltage with a disconnected battery gives
            // check.
            if (Voltage_result & connection_result)
                mTotalResult = "pass";
            else if (Voltage_result == false)
                mTotalResult = "fail";
            else
                mTotalResult = "check";

        } catch (Exception e) {
            // Any runtime failure, such as a missing battery intent or a malformed number,
            // collapses to na.
            Log.e(TAG, "Exception : " + e.getMessage());
            Log.i(TAG, "NA");
            mTotalResult = "na";
        }
    }
}
