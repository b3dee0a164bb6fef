/*
 * Runs a manual diagnostic where the user picks pass, fail or skip, and which exercises host
 * messaging with typed parameters and an asset download. onCreate shows the shared hello layout,
 * registers a host listener, then sends UPDATE_UI; the button sends SEND_NOTI_CONTINUE with a
 * boolean and an integer and asks for the asset a.txt. The listener shows the NOTI_CONTINUE text,
 * prefixed when its parameters are not the expected pair, and on a download-complete reply logs
 * the asset's name, existence and first line. Results all pass through the private setGdResult,
 * which adds a single ZZ/Test2 subtest entry.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdAsset;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@DiagnosticsUnitAnno(Repair = false, DiagType = DiagType.MANUAL, DiagCode = "ZZ2")
public class MobileDoctor_Manual_HelloN extends MobileDoctorBaseActivity
{
    private static final String TAG = "Manual_HelloN";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, nothing below runs, including the UPDATE_UI message.
        if (handleOnCreate())
            return;

        setContentView(R.layout.manual_hello);
        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_HELLON),
                getResources().getString(R.string.IDS_MANUAL_HELLON_GUIDE));
        setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
        setHostNotificationListener(new IHostNotificationListener()
        {
            @Override
            public void onHostMessageReceived(GDHostMessage msg)
            {
                if (msg == null)
                    return;
                String what = msg.getWhat();
                // Only NOTI_CONTINUE and RESPONSE_GDASSET_DOWNLOAD_COMPLETE are handled; a null
                // message or any other what is ignored.
                if (what.contentEquals("NOTI_CONTINUE"))
                {
                    String txt2 = msg.getString("KEY_TXT", "not received");
                    boolean bool1 = msg.getBoolean("KEY_BOOL", false);
                    int int1 = msg.getInt("KEY_INT", 0);
                    // Both conditions must hold: KEY_INT 10 with KEY_BOOL true shows KEY_TXT as
                    // is, while a message missing KEY_INT reads the default 0 and shows Wrong
                    // Param followed directly by the text, so hello becomes Wrong Paramhello.
                    if ((int1 == 10) && bool1)
                    {
                        TextView child = (TextView) findViewById(R.id.host_message_textview);
                        child.setText(txt2);
                    }
                    else
                    {
                        TextView child = (TextView) findViewById(R.id.host_message_textview);
                        child.setText("Wrong Param" + txt2);
                    }
                }
                else if (what.contentEquals("RESPONSE_GDASSET_DOWNLOAD_COMPLETE"))
                {
                    // The reply message is wrapped as a GdAsset, whose file is then opened and
                    // read.
                    GdAsset asset = new GdAsset(msg);
                    File file = asset.getFile();
                    Log.i(TAG, "gdasset name=" + asset.getName() + " isExist=" + asset.isExist());
                    // try-with-resources closes the reader on every path; only the first line is
                    // logged, and an empty file logs null because readLine returns null at end of
                    // stream.
                    try (BufferedReader bufReader
                                 = new BufferedReader(new FileReader(file)))
                    {
                        Log.i(TAG, "gdasset contents = " + bufReader.readLine());
                    }
                    catch (Exception e)
                    {
                        // A missing or unreadable file is only printed here, so the activity keeps
                        // running and no result is set.
                        e.printStackTrace();
                    }
                }
            }
        });

        // Sent once per creation, after the listener is already registered.
        sendDiagMessage(new GDNotiBundle("UPDATE_UI"));

        Button getHostMessageButton = (Button) findViewById(R.id.get_host_message_button);
        getHostMessageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Carries exactly KEY_BOOL true and KEY_INT 10, the pair the NOTI_CONTINUE check
                // accepts; the a.txt request below is separate, and a download-complete reply is
                // read by the listener's second branch.
                GDNotiBundle bundle = new GDNotiBundle("SEND_NOTI_CONTINUE");
                bundle.putBoolean("KEY_BOOL", true);
                bundle.putInt("KEY_INT", 10);
                sendDiagMessage(bundle);
                downloadGdAsset("a.txt");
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
                // finish() only requests closing, so the result below is still recorded; all three
                // cases keep this order.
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
        // Both the top-level result, sent with the diagnostic code and an empty fourth argument,
        // and the ZZ/Test2 subtest entry carry the same Utils.getResultString value.
        GdResultTxt subtestInfo = new GdResultTxt("ZZ", "Test2", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", subtestInfo));
    }

    @Override
    public void handleGdException(GDBundle bundle)
    {
        // Exceptions are reported as NA; the bundle is unused.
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
