/*
 * Reports the USB connection check as an automatic test that reads no hardware value. An excluded
 * diag code gives NA, and every other run gives PASS. Both paths record the outcome through
 * setGdResult under group "AT" and name "Usb", and pass a summary string to SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.Timer;

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "AT0")
public class MobileDoctor_Auto_UsbConnection extends MobileDoctorBase {

    private static String TAG = "Auto_UsbConnection";
    private Timer mTimer = null;
    private Handler mInternalHandler;

    @Override
    public void Initialize(Context con, Handler handler) {
        mContext = con;
    }

    /**
     * On the NA path the summary goes to SendResult before the result is recorded.
     */
    private void doNA() {
        Log.i(TAG, "Send Data = Usb||na");
        SendResult("Usb||na");
        setGdResult(ResultType.NA);
        Log.i(TAG,"[total count] na");
    }

    @Override
    public void startDiagnosis(GDBundle bundles) {
        Log.i(TAG, "startDiagnosis");
        // Exclusion is the only condition checked, so no run can end in FAIL.
        if (isExceptedTest(getDiagCode())) {
            doNA();
        } else {
            Log.i(TAG, "Send Data = Usb||pass");
            SendResult("Usb||pass");
            setGdResult(ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }
    }

    /**
     * The record carries only the result text, with no measured values.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultBuilder = new GdResultTxt("AT", "Usb", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                getDiagCode(), "", resultBuilder));
    }

    @Override
    public void handleGdException(GDBundle bundledata) {
        setGdResult(ResultType.NA);
    }

    /**
     * Ignores the bundle and the measured value and records the given type.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundledata, int measuredResult) {
        setGdResult(result);
    }

    protected void SendResult(String result) {
    }
}
