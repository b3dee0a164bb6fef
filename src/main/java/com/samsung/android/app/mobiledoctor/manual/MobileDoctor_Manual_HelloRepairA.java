/*
 * Runs a manual diagnostic marked Repair = true, where the user judges the outcome with pass, fail
 * or skip on the shared hello screen. Unlike the other hello units, it registers no host listener
 * and sends no host message. Each button result, the exception hook and the three-argument base
 * overload all reach the private setGdResult, which pairs the result with one ZZ/Test2 subtest
 * entry before calling setResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(Repair = true, DiagType = DiagType.MANUAL, DiagCode = "ZZ4")
public class MobileDoctor_Manual_HelloRepairA extends MobileDoctorBaseActivity
{
    private static final String TAG = "Manual_HelloRepairA";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, setup stops before the layout or button is touched.
        if (handleOnCreate())
            return;

        setContentView(R.layout.manual_hello);
        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_HELLOREPAIRA),
                getResources().getString(R.string.IDS_MANUAL_HELLOREPAIRA_GUIDE));
        setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);

        Button getHostMessageButton = (Button) findViewById(R.id.get_host_message_button);
        getHostMessageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // handleOnResume runs after the framework's own resume work.
        handleOnResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v)
    {
        // Pass, fail and skip become PASS, FAIL and USKIP; any other view id goes to the base
        // class handler.
        switch (v.getId())
        {
            case R.id.btn_pass:
                // finish() only asks the framework to close the activity, so the result below is
                // still recorded in this same call.
                finish();
                setGdResult(ResultType.PASS);
                break;
            case R.id.btn_fail:
                finish();
                setGdResult(ResultType.FAIL);
                break;
            case R.id.btn_skip:
                finish();
                setGdResult(ResultType.USKIP);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    private void setGdResult(ResultType resultType)
    {
        // One result string fills both the top-level slot, beside the diagnostic code and an empty
        // fourth argument, and the ZZ/Test2 subtest entry; for PASS both carry
        // Utils.getResultString(PASS).
        GdResultTxt subtestInfo = new GdResultTxt("ZZ", "Test2", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", subtestInfo));
    }

    @Override
    public void handleGdException(GDBundle bundle)
    {
        // Any exception passed here is reported as NA; the bundle is unused.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int param3)
    {
        // The bundle and integer are dropped, so base-class calls reduce to the one-argument
        // overload.
        setGdResult(resultType);
    }

}
