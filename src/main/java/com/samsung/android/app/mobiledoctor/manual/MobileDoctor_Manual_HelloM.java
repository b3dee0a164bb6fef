/*
 * Runs a manual diagnostic in which the user judges the outcome with pass, fail or skip buttons,
 * and which also exchanges simple notices with the host. onCreate shows the shared hello layout,
 * registers a host listener that copies the KEY_TXT value of a NOTI1 message into a text view, and
 * wires a button that sends SEND_NOTI1. Button results, the exception hook and the three-argument
 * base overload all end in the private setGdResult, which adds one ZZ/Test2 subtest entry before
 * calling setResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.MANUAL, DiagCode = "ZZ1")
public class MobileDoctor_Manual_HelloM extends MobileDoctorBaseActivity
{
    private static final String TAG = "Manual_HelloM";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When the base class's handleOnCreate returns true, setup stops here, so no layout, host
        // listener or button wiring happens.
        if (handleOnCreate())
            return;
        Log.i(TAG, "onCreate");
        setContentView(R.layout.manual_hello);
        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_HELLOM),
                getResources().getString(R.string.IDS_MANUAL_HELLOM_GUIDE));
        setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);

        setHostNotificationListener(new IHostNotificationListener()
        {
            @Override
            public void onHostMessageReceived(GDHostMessage msg)
            {
                // A null message is ignored, as is any message whose what is not NOTI1; a NOTI1
                // without KEY_TXT shows the fallback text not received.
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
                // Nothing comes back through this call; the text view changes only if a NOTI1
                // message later reaches the listener above.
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_pass:
                // finish() only asks the framework to close the activity, so the result below is
                // still recorded in this same call; the fail and skip cases keep the same order.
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
     * Uses one result string twice: as the top-level result next to the diagnostic code and an
     * empty fourth argument, and inside a subtest entry labelled ZZ and Test2, so for FAIL both
     * slots carry Utils.getResultString(FAIL).
     */
    private void setGdResult(ResultType resultType)
    {
        GdResultTxt subtestInfo = new GdResultTxt("ZZ", "Test2", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", subtestInfo));
    }

    @Override
    public void handleGdException(GDBundle bundle)
    {
        // Any exception reported here becomes an NA result; the bundle is not read.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle bundle, int param3)
    {
        setGdResult(resultType);
    }

    /**
     * Returns true for every device; none of the three arguments is read.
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
