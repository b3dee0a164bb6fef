/*
 * Checks whether the S Pen digitizer is connected by querying the input device service, after
 * screening out devices where the check should not run. startDiagnosis works through its gates in
 * order: an excluded test, then a missing S Pen or an SDK below TIRAMISU, then the
 * pen_digitizer_enabled setting. Only after those does it ask the service. Every reported result
 * goes through the one-argument setGdResult, which the three-argument override and
 * handleGdException also use.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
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
import com.samsung.android.hardware.secinputdev.SemInputDeviceManager;

@DiagnosticsUnitAnno(DiagCode = "AR4", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Digitizer_Connection extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_Digitizer_Connection.class.getSimpleName();
    public static final String SEM_INPUT_DEVICE_SERVICE = "SemInputDeviceManagerService";
    SemInputDeviceManager mInputDeviceManager;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");
        if(isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NS);
            return;
        }
        // The check needs both the S Pen flag and API level 33 or later; if either is missing, the
        // result is NS.
        if (!DeviceInfoManager.mSpen || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            setGdResult(Defines.ResultType.NS);
            return;
        }
        try {
            int spen_setting = Settings.System.getInt(mContext.getContentResolver(), "pen_digitizer_enabled", 0);
            Log.i(TAG,"spen_setting : " + spen_setting);
            // A value of 0, which is also the fallback when the setting is absent, is reported as
            // NA rather than as a failure.
            if (spen_setting == 0) {
                setGdResult(Defines.ResultType.NA);
                return;
            }
        } catch (Exception e) {
            // A failed settings read ends the test as NS before the service is touched.
            e.printStackTrace();
            setGdResult(Defines.ResultType.NS);
            return;
        }
        Context mContextApp = mContext.getApplicationContext();
        mInputDeviceManager = (SemInputDeviceManager)mContextApp.getSystemService(SEM_INPUT_DEVICE_SERVICE);
        // Only the first space-separated token of the reply decides the result: "OK ..." gives
        // PASS, "NA ..." gives NS, and anything else, including an empty reply, gives FAIL. A null
        // reply sets no result.
        String result = mInputDeviceManager.runEmergency(11, "get_digitizer_connection");
        Log.i(TAG,"result : " + result);
        if (result != null){
            String[] resultArray = result.split(" ");
            if ("OK".equalsIgnoreCase(resultArray[0])) {
                setGdResult(Defines.ResultType.PASS);
            } else if("NA".equalsIgnoreCase(resultArray[0])) {
                setGdResult(Defines.ResultType.NS);
            }else{
                setGdResult(Defines.ResultType.FAIL);
            }
        }
    }

    private void setGdResult(Defines.ResultType type) {
        GdResultTxt resultTxt
                = new GdResultTxt("AR", "Digitizer_Connection", Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type),getDiagCode(), "", resultTxt));
    }

    /**
     * Exceptions raised during diagnosis are reported as NS.
     */
    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * data and testCaseCount are ignored, and the call is forwarded to the one-argument form.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle data, int testCaseCount) {
        setGdResult(type);
    }

}
