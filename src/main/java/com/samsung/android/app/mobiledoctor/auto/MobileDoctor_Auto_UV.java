/*
 * Runs the UV diagnostic as an automatic test. startDiagnosis reports NA when the test is excluded
 * or the device has no usable UV support entry. Otherwise it hands off to UvProdIdCheck, which
 * compares two support strings and calls back into setGdResult and SendResult on this object.
 * Every outcome is recorded through setGdResult under group "BQ" and name "UV".
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.AUTO, DiagCode = "BQ0")

public class MobileDoctor_Auto_UV extends MobileDoctorBase {
    /**
     * Package-visible so UvProdIdCheck logs under the same tag.
     */
    static String TAG = "MobileDoctor_Auto_UV";

    @Override
    public void Initialize(Context con, Handler handler) {
        mContext = con;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        String IsSupport = Support.instance().GetStringById("UV");
        Log.i(TAG, "IsSupport = " + IsSupport);
        // Three cases report NA and stop: the diag code is excluded, there is no "UV" support
        // entry, or the entry equals "false" in any case. Any other value reaches the ID check.
        if (isExceptedTest(getDiagCode())
                || IsSupport == null
                || IsSupport.compareToIgnoreCase("false") == 0) {
            Log.i(TAG, "not support");
            setGdResult(ResultType.NA);
            Log.i(TAG, "[total count] na");
            SendResult("Uv||na");
            return;
        }
        // The ID comparison and its PASS or FAIL are in UvProdIdCheck.
        new UvProdIdCheck(this).run();
    }

    /**
     * Package-private and final so UvProdIdCheck can record PASS or FAIL; the string from
     * Utils.getResultString goes into both the text record and the builder.
     */
    final void setGdResult(Defines.ResultType result) {
        GdResultTxt resultBuilder = new GdResultTxt("BQ", "UV", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext,
                Utils.getResultString(result),
                getDiagCode(), "",
                resultBuilder));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and measured value are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundledata, int measuredResult) {
        setGdResult(result);
    }

    /**
     * Called with summaries such as "Uv||na" by this class and "Uv||pass" or "Uv||fail" by
     * UvProdIdCheck.
     */
    protected void SendResult(String result) {
    }
}
