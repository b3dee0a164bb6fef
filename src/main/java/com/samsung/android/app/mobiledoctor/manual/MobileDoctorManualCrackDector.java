/*
 * Diagnostic activity that, once base creation succeeds, immediately records a not-supported
 * result and finishes, with no test of its own. The other lifecycle hooks only run the base class
 * helpers. Every result path builds its text through the private setGdResult, including exceptions
 * reported through handleGdException, which give NA.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "DAY", DiagType = DiagType.MANUAL, Repair = true)
 public class MobileDoctorManualCrackDector extends MobileDoctorBaseActivity {

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleOnCreate returns true on error, in which case this method sets no result and does
        // not call finish.
        boolean error = handleOnCreate();
        if (error) return;

        setGdResult(Defines.ResultType.NS, 0);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        boolean error = handleOnStart();
        if (error) return;
    }
    @Override
    protected void onResume() {
        super.onResume();

        boolean error = handleOnResume();
        if (error) return;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    private void setGdResult(Defines.ResultType result, double value) {

        // The result text uses the fixed code "DA" and the name "CrackDetect" together with the
        // string form of result.
        GdResultTxt resultString = new GdResultTxt("DA", "CrackDetect", Utils.getResultString(result));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultString);
        setResult(result, builder);
    }


    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA,0.0d);
    }

    /**
     * The base class hook is routed to the private overload, which builds the text from result
     * alone.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int testResult) {
        setGdResult(result,0.0d);
    }
}
