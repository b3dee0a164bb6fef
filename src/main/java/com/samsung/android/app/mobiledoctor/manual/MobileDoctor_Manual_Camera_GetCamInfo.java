/*
 * Collects camera information for a manual diagnostic unit and forwards it in a "TEST_RESULT"
 * notification under "CAM_INFO". If the info is already cached in Common, it is parsed and sent at
 * once. Otherwise an external factory camera activity is started for a result and a 10-second
 * timeout is armed. Every path in this class reports NS as the result; the camera data travels
 * only in the notification. The isSendResult flag makes only the first result count, whether it
 * comes from the activity result, the timeout or an exception.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AJH",
        DiagOrder = 20000,
        DiagType = DiagType.MANUAL,
        Local = true, Repair = false)
public class MobileDoctor_Manual_Camera_GetCamInfo extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_GetCamInfo.class.getSimpleName();

    /**
     * Set by the first result report; later reports, including the delayed timeout, then do
     * nothing.
     */
    private boolean isSendResult = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        // Tests excluded for this diagnostic code report NS and close without touching the camera.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "[total count] ns");
            setGdResult(Defines.ResultType.NS);
            finish();
            return;
        }
        isSendResult = false;

        if (Common.isSupportCamTypeIF(MobileDoctor_Manual_Camera_GetCamInfo.this)) {
            Log.i(TAG, "SupportCamTypeIF model check camInfo : " + Common.camInfo);
            // An empty cached string means no info is held yet, so it must be fetched from the
            // external activity.
            if ("".equals(Common.camInfo)) {
                getCamInfo();
                Handler handler = new Handler();
                // 10000 ms, so the screen waits ten seconds for the external activity to answer.
                int delayTime = 10000;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // If onActivityResult already reported, the flag is true and this late
                        // callback only skips its work.
                        if (!isSendResult) {
                            Log.i(TAG, "Time OUT.. send NS");
                            setGdResult(Defines.ResultType.NS);
                            finish();
                        }
                    }
                }, delayTime);
            } else {
                Log.i(TAG, "camInfo : " + Common.camInfo);
                // Parsing runs before Common.camInfoBundle is read for the notification.
                Common.doParsingCamInfo();
                GDNotiBundle sendGdBundle = new GDNotiBundle("TEST_RESULT");
                sendGdBundle.putBundle("CAM_INFO", Common.camInfoBundle);
                sendDiagMessage(sendGdBundle);

                setGdResult(Defines.ResultType.NS);
                finish();
            }
        } else {
            setGdResult(Defines.ResultType.NS);
            finish();
        }
    }

    private void getCamInfo() {
        try {
            Intent intent = new Intent();
            // Both the running SDK and the first SDK the device shipped with must be at least
            // TIRAMISU. An upgraded older device therefore still uses the second activity.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && SemCompat.SEM_FIRST_SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
            else
                intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
            intent.putExtra("page", "/ascenter/camerainfo.html");
            // Request code 99 is the only case onActivityResult handles.
            startActivityForResult(intent, 99);
        } catch (Exception e) {
            // When the launch fails, nothing is reported here; the timeout posted after this call
            // later reports NS.
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * The result code is ignored; only the presence of the "CameraInfo" extra decides whether data
     * is forwarded.
     */
    protected void onActivityResult(int requestCode, int resutCode, Intent data) {
        Log.i(TAG, "onActivityResult [resultCode] - " + resutCode + " [requestCode] - " + requestCode);
        switch (requestCode) {
            case 99:
                if (data != null && data.getStringExtra("CameraInfo") != null) {
                    // Stored in the shared Common field, so a later run of this screen takes the
                    // cached branch in onCreate.
                    Common.camInfo = data.getStringExtra("CameraInfo");
                    Log.i(TAG, "set camInfo : " + Common.camInfo);
                    Common.doParsingCamInfo();
                    GDNotiBundle sendGdBundle = new GDNotiBundle("TEST_RESULT");
                    sendGdBundle.putBundle("CAM_INFO", Common.camInfoBundle);
                    sendDiagMessage(sendGdBundle);
                }
                // NS is reported whether or not info arrived, and the screen closes.
                setGdResult(Defines.ResultType.NS);
                finish();
        }
    }

    @Override
    public void handleGdException(GDBundle receivedGdBundle) {
        // Reports NS but, unlike the other paths, does not finish the activity.
        setGdResult(Defines.ResultType.NS);

    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle tmpResultGdBundle, int progress) {
        // The bundle and progress arguments are dropped; only the result type is forwarded.
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        if (isSendResult) return;

        isSendResult = true;

        Log.i(TAG, "[devuser] setGdResult : " + resultType);
        // The result text uses the fixed labels "AJ" and "CamInfo" with the string form of the
        // result type.
        GdResultTxt gdResultTxt = new GdResultTxt("AJ", "CamInfo", Utils.getResultString(resultType));
        GdResultTxtBuilder sendBundle = new GdResultTxtBuilder(this,
                Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
        setResult(resultType, sendBundle);
    }
}
