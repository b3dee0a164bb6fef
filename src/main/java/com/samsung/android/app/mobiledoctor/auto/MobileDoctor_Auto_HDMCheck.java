/*
 * Reports the ro.boot.hdm_status boot property: NONE passes, any other non-empty value fails, and
 * an empty value, an excepted test or an exception gives NA. The state string is sent in a
 * TEST_RESULT notice and then added as the State value of the result text, so it must be set
 * before setGdResult runs.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

@DiagnosticsUnitAnno(DiagCode = "BF1", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_HDMCheck extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_HDMCheck";
    /**
     * Holds the property value or a substitute label, "N/A" or "unknown"; read by setGdResult,
     * including when called from handleGdException.
     */
    String state = null;

    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }

    public void startDiagnosis(GDBundle item) {
        // Starts as NA so a result is defined on every path.
        Defines.ResultType result = Defines.ResultType.NA;
        Log.i(TAG, "startDiagnosis");
        try {
            this.state = GdSystemProperties.get("ro.boot.hdm_status");
            Log.i(TAG, "state : " + this.state);
            if (isExceptedTest(getDiagCode()) || this.state.equals("")) {
                result = Defines.ResultType.NA;
                this.state = "N/A";
                Log.i(TAG, "[total count] " + "na");
            } else {
                // Exact, case-sensitive match; "none" or "NONE " would fail.
                if (this.state.equals("NONE")) {
                    result = Defines.ResultType.PASS;
                    Log.i(TAG, "[total count] " + "pass");
                } else {
                    result = Defines.ResultType.FAIL;
                    Log.i(TAG, "[total count] " + "fail");
                }
            }
        } catch (Exception e) {
            // Any exception while reading or comparing the property is reported as NA with state
            // "unknown".
            Log.i(TAG, "exception!");
            result = Defines.ResultType.NA;
            this.state = "unknown";
            Log.i(TAG, "[total count] " + "na");
        }
        // The notice goes out before the result is set and carries the same state that the result
        // text records.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("STATE", this.state));
        setGdResult(result);
    }

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt mGdResultTxt = new GdResultTxt("BF", "UpdateHDMCheck", Utils.getResultString(result));
        mGdResultTxt.addValue("State", this.state);
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", mGdResultTxt));
    }

    protected void setGdResult(Defines.ResultType eResult, GDBundle item, int icon) {
        setGdResult(eResult);
    }

    /**
     * Uses whatever state the last run left, which is null if startDiagnosis never ran.
     */
    public void handleGdException(GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
