/*
 * Runs a manual diagnostic marked Local, where the user picks pass, fail or skip and can trade
 * NOTI1 notices with the host. onCreate stores the application context, shows the shared hello
 * layout, sets a host listener that displays a NOTI1 message's KEY_TXT, and wires a button that
 * sends SEND_NOTI1. Every result path goes through the private setGdResult, which builds its
 * result text from the stored context, so that field links onCreate, result reporting and
 * onDestroy.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagCode = "ZZ8", Local = true)
public class MobileDoctor_Manual_HelloManualLocal extends MobileDoctorBaseActivity
{
    /**
     * Application context used by setGdResult in place of the activity; it is set in onCreate and
     * cleared in onDestroy.
     */
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Returning here also skips the context assignment below, leaving mContext null.
        if (handleOnCreate())
            return;

        mContext = getApplicationContext();

        setContentView(R.layout.manual_hello);
        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_HELLOMANUAL_LOCAL),
                getResources().getString(R.string.IDS_MANUAL_HELLOMANUAL_LOCAL_GUIDE));
        setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);

        setHostNotificationListener(new IHostNotificationListener()
        {
            @Override
            public void onHostMessageReceived(GDHostMessage msg)
            {
                // Null messages and any what other than NOTI1 are dropped; a NOTI1 lacking KEY_TXT
                // displays not received.
                if (msg == null)
                    return;
                String what = msg.getWhat();
                if (what.contentEquals("NOTI1"))
                {
                    String txt2 = msg.getString("KEY_TXT", "not received");
                    TextView child = (TextView) findViewById(R.id.host_message_textview);
                    child.setText(txt2);
                }
            }
        });

        Button getHostMessageButton = (Button) findViewById(R.id.get_host_message_button);
        getHostMessageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The send returns nothing; any visible change depends on a later NOTI1 arriving
                // at the listener.
                sendDiagMessage(new GDNotiBundle("SEND_NOTI1"));
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        handleOnResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared after the base teardown; because setGdResult passes this field to the result
        // builder, results must be set before this point to carry a non-null context.
        mContext = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v)

    {
        // Pass, fail and skip become PASS, FAIL and USKIP; any other view id is left to the base
        // handler.
        switch (v.getId())
        {
            case R.id.btn_pass:
                // finish() only requests closing, so the result is still recorded right after it
                // in the same call.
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

    /**
     * The same result string fills both the top-level slot, beside the diagnostic code and an
     * empty fourth argument, and the ZZ/Test2 subtest entry; for USKIP both hold
     * Utils.getResultString(USKIP).
     */
    private void setGdResult(ResultType resultType)
    {
        GdResultTxt subtestInfo = new GdResultTxt("ZZ", "Test2", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", subtestInfo));
    }

    @Override
    public void handleGdException(GDBundle bundle)
    {
        // Exceptions are reported as NA without reading the bundle.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int param3)
    {
        // Drops the bundle and integer and forwards only the result type.
        setGdResult(resultType);
    }

    /**
     * Returns true for every device without reading its arguments.
     */
    static public boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle bundle)
    {
        // TODO You can disable this diagnostics by check device hw information.
        return true;
    }

    public boolean onPreStart(Context context)
    {
        // Returns false without using the context.
        return false;
    }

}
