/*
 * Checks grip sensor presence through MobileDoctor_Auto_GripSensorTask, which is run directly on
 * the calling thread rather than on a new thread. The task writes mGripSensorResult and calls back
 * into setGdResult and SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

/**
 * Diagnostic "BU0". startDiagnosis logs the country ISO code, which is read once when the object
 * is built, and runs MobileDoctor_Auto_GripSensorTask.
 */
@DiagnosticsUnitAnno(DiagCode = "BU0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_GripSensor extends MobileDoctorBase {
    static String TAG = "MobileDoctor_Auto_GripSensor";
    /**
     * Read once from the system property when the object is constructed; used only for logging.
     */
    String mCountryIso = GdSystemProperties.get("ro.csc.countryiso_code");
    /**
     * Written by the task as "pass", "fail" or "na"; the initial "fail" is overwritten on every
     * run.
     */
    String mGripSensorResult = "fail";

    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    public void startDiagnosis(GDBundle item) {
        Log.i(TAG, "startDiagnosis");
        Log.i(TAG, "GripSensor Support mCountryIso : " + this.mCountryIso);
        new MobileDoctor_Auto_GripSensorTask(this).run();
    }

    /**
     * Receives the "GripSensor||<result>" log string from the task but does nothing with it.
     */
    protected void SendResult(String result) {
    }

    /**
     * Package-visible and final so the task can set the result; reports under group "BU", item
     * "GripSensor".
     */
    final void setGdResult(Defines.ResultType result) {
        GdResultTxt mGdResultTxt = new GdResultTxt("BU", "GripSensor", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", mGdResultTxt));
    }

    protected void setGdResult(Defines.ResultType eResult, GDBundle item, int icon) {
        setGdResult(eResult);
    }

    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
