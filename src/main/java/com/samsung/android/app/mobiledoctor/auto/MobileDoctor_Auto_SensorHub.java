/*
 * Checks the sensor hub firmware by reading one line from a sysfs node and passing when the two
 * comma-separated versions in it match. startDiagnosis turns the outcome into a string in
 * mSensorHubResult, then into a result type through setGdResult, which records no detail values.
 * onIsNotTestDisable reads the same node to answer the framework's disable query.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CE0",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_SensorHub extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_SensorHub";
    /**
     * Starts as "check", which is reported as FAIL; it keeps that value when the node holds text
     * without a comma.
     */
    String mSensorHubResult = "check";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    protected void SendResult(String result) {

    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");

        // Stays "-1" when the read throws. "-1" has no comma, so it reaches the "Strange Value"
        // branch and ends as FAIL.
        String readData = "-1";

        try {
            readData =  Utils.readOneLine("/sys/class/sensors/ssp_sensor/mcu_rev");
        } catch(Exception e) {
            //do nothing
        }

        Log.i(TAG,"Sensor Hub firmware Ver : " + readData);

        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support!!");
            mSensorHubResult = "na";
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Log.i(TAG, "Not Support!! OS ver : " +Build.VERSION.SDK_INT );
            mSensorHubResult = "NS";
        } else if ("".equals(readData)) {
            Log.i(TAG, "Not Support!!");
            mSensorHubResult = "NS";
        } else if (readData.contains(","))
        {
            // Two comma-separated firmware versions that must match
            String[] cut = readData.split(",");
            // The halves are trimmed before comparing, so "1234, 1234" passes and "1234,1235"
            // fails.
            Log.i(TAG, "Sensor Hub firmware Ver compare  : " + cut[0] + " and " + cut[1]);

            if (cut[0] != null) {
                if (cut[0].trim().equals(cut[1].trim())) {
                    Log.i(TAG,"PASS!!");
                    mSensorHubResult = "pass";
                } else {
                    Log.i(TAG, "FAIL!!");
                    mSensorHubResult = "fail";
                }
            }
        }
        else {
            Log.i(TAG, "Strange Value!!");
        }

        // "check" and "fail" both become FAIL, "na" becomes NA and "NS" becomes NS. == matches
        // because the field only ever holds string literals.
        if (mSensorHubResult == "pass") {
            setGdResult(Defines.ResultType.PASS);
        }
        else if ((mSensorHubResult == "fail")|| (mSensorHubResult == "check")) {
            setGdResult(Defines.ResultType.FAIL);
        }
        else if (mSensorHubResult == "na") {
            setGdResult(Defines.ResultType.NA);
        }
        else if (mSensorHubResult.contains("NS")) {
            setGdResult(Defines.ResultType.NS);
        }

        String strResult = "SensorHub||" + mSensorHubResult;

        Log.i(TAG, "Result : " + strResult);

        SendResult(strResult);
    }

    /**
     * Returns true only when the node reads as an empty line; a failed read leaves "-1" and
     * returns false.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        String readData = "-1";

        try {
            readData =  Utils.readOneLine("/sys/class/sensors/ssp_sensor/mcu_rev");
        } catch(Exception e) {
            //do nothing
        }

        if ("".equals(readData)) {
            return true;
        } else {
            return false ;
        }
    }

    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle bundle, int diagCode) {
        setGdResult(type);
    }

    @Override
    public void handleGdException(GDBundle d) {
        setGdResult(Defines.ResultType.NA);
    }

    private void setGdResult(Defines.ResultType type) {
        // Records only the result type; the firmware versions are logged but not stored.
        GdResultTxt result = new GdResultTxt("CE", "UpdateSensorHub", Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", result));
    }
}
