/*
 * Runs a manual camera vignetting check by handing off to an external camera app and turning the
 * result code it returns into a diagnostic result. The static flag mCameraVignet is set by
 * onIsNotTestDisable or init from the helper app's version code and the device's first API level.
 * onResume reads that flag to choose between reporting N/A or NS at once and showing the start
 * screen. The start button launches one of two external activities with the same vignette page,
 * and onActivityResult stores the returned code in cal_data and passes automatically when it is
 * above 90. Every path that ends the test stores a GD result through setGdResult, calls finish,
 * then sends the VIGNET_DATA notification and a "CameraVignet||<status>&&<cal_data>" message.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;
import com.samsung.android.compat.SemCompat;

// camera_vignet
@DiagnosticsUnitAnno(DiagCode = "DAH", DiagType = DiagType.MANUAL, Repair = true)
public class MobileDoctor_Manual_Camera_Vignetting extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_Camera_Vignetting.class.getSimpleName();

    /**
     * This is the only index the two launch methods recognise; any other index sends the intent
     * with just its action, with no target class and no page extra.
     */
    private static final int ForCZRVignet = 0;

    /**
     * Captured when the instance is created and only logged in onCreate.
     */
    String currentDateandTime = Common.getCurrentDateTime();
    /**
     * Holds the returned result code as text; it stays "empty" until onActivityResult sees a code
     * above 90 or below 0, so results reported before such a callback carry "empty".
     */
    private String cal_data = "empty";
    /**
     * Shown in result_txt when the start screen is built; onActivityResult later replaces it with
     * the pass or dark-error string.
     */
    private String err_reason = "Null";
    private boolean sCzr = false;
    private TextView result_txt;

    private String mTotalResult;

    private PopupWindow mPopupWindow;
    /**
     * Points at the instance showing the start screen; onDestroy clears it only if it still points
     * to that instance, so a newer instance's reference survives an older one's destruction.
     */
    public static Activity activity;
    View popupView;
    /**
     * Shared by all instances and written only inside the capability check; when that check's
     * outer condition fails, the flag keeps whatever value it last had.
     */
    public static boolean mCameraVignet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class handles creation itself and returns true, init and the date log are
        // skipped.
        if (handleOnCreate()) return;
        init();
        Log.i(TAG, "currentDateandTime : " + currentDateandTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) return;
        // Excluded diag codes are stored as NA and an unsupported feature as NS, but both send
        // "na" as the status in the message text.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Support Vignet feature - N/A");
            Log.i(TAG, "Camera Vignet Test Finish");
            // finish only schedules the close, so the result calls after it still run before
            // onResume returns.
            finish();
            mTotalResult = "na&&" + cal_data;
            setGdResult(Defines.ResultType.NA, cal_data);
            String resultMessage = "CameraVignet||" + mTotalResult;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("VIGNET_DATA", cal_data));
            sendDiagResult(resultMessage);
            Log.i(TAG, "[total count] na");
        } else if (!mCameraVignet) {
            Log.i(TAG, "Not Support Vignet feature - N/A");
            Log.i(TAG, "Camera Vignet Test Finish");
            finish();
            mTotalResult = "na&&" + cal_data;
            setGdResult(Defines.ResultType.NS, cal_data);
            String resultMessage = "CameraVignet||" + mTotalResult;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("VIGNET_DATA", cal_data));
            sendDiagResult(resultMessage);
            Log.i(TAG, "[total count] na");
        } else {
            setContentView(R.layout.camera_start);
            activity = this;

            result_txt = (TextView) findViewById(R.id.tv_tof_result);

            setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_VIGNET_CAM),
                    getResources().getString(R.string.start_diagnosis));

            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

            // Keeps the display awake while the user waits for the external camera activity.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            String htmlpath = "vignette_test";
            Common.getHtmlPath(this, htmlpath);

            result_txt.setText(err_reason);

            Button btn_start = (Button) findViewById(R.id.btn_start);
            btn_start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap does nothing unless Common.isNewQRtestmodel accepts this device.
                    if(Common.isNewQRtestmodel(MobileDoctor_Manual_Camera_Vignetting.this)) {
                        // Both the running SDK and the SDK the device first shipped with must be
                        // 33 or higher to use callIntentTos; any other case uses callIntent.
                        if (Build.VERSION.SDK_INT >= 33
                                && SemCompat.SEM_FIRST_SDK_INT >= 33) {// Android 13
                            Log.i(TAG, "Vignetting_Facam");
                            callIntentTos(ForCZRVignet);
                        } else {
                            Log.i(TAG, "Vignetting_Czr");
                            callIntent(ForCZRVignet);
                        }
                    }

                }
            });
        }
    }

    /**
     * Returns true when the test should be disabled, which is whenever mCameraVignet ends up
     * false. For example, a supported helper on a device first shipped at API 30 with version code
     * 312001089 sets the flag false and returns true. The camera id line is read only for logging.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        String cameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");

        Log.i(TAG, "cameraInfo : " + cameraInfo);

        int verCode = Common.getCameralyzerVer(context);

        Log.i(TAG, "camera verCode : " + verCode);

        Boolean Support_Cam = com.samsung.android.app.mobiledoctor.common.Common.camVersionCheck(context);
        Log.i(TAG, "Support_Cam = " + Support_Cam);

        // getInt falls back to 0 when the property is missing, so the outer test fails and the
        // flag is left unchanged.
        if (Support_Cam && GdSystemProperties.getInt("ro.product.first_api_level", 0) > 28) {
            if (verCode < 312001090) {
                mCameraVignet = false;
                Log.i(TAG, "mCameraVignet = false");
            } else {
                mCameraVignet = true;
                Log.i(TAG, "mCameraVignet = true");
            }
        }

        return !mCameraVignet;

    }


    /**
     * Repeats the onIsNotTestDisable check on this instance and also keeps the camVersionCheck
     * result in sCzr, so mCameraVignet is refreshed before onResume reads it.
     */
    private void init() {

        String cameraInfo = Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds");

        Log.i(TAG, "cameraInfo : " + cameraInfo);

        int verCode = Common.getCameralyzerVer(this);

        Log.i(TAG, "camera verCode : " + verCode);

        sCzr = com.samsung.android.app.mobiledoctor.common.Common.camVersionCheck(this);
        Log.i(TAG, "Support_Cam = " + sCzr);

        if (sCzr && GdSystemProperties.getInt("ro.product.first_api_level", 0) > 28) {
            if (verCode < 312001090) {
                mCameraVignet = false;
                Log.i(TAG, "init mCameraVignet = false");
            } else {
                mCameraVignet = true;
                Log.i(TAG, "init mCameraVignet = true");
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (activity == this) {
            activity = null;
        }
        super.onDestroy();
    }

//------------------For Android 13-----------------------
    public void callIntentTos(int index) {
        // Targets the camera app's service-centre activity with the vignette page. Request code 0
        // is the only code onActivityResult acts on.
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");

        if (index == ForCZRVignet) {
            intent.setClassName("com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");
            intent.putExtra("page", "/ascenter/vignette_test.html?spec=90.0");

        }

        startActivityForResult(intent, 0);

    }

    public void callIntent(int index) {
        // Sends the same page and request code as callIntentTos, but addressed to the cameralyzer
        // CzrV2Activity.
        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");

        if (index == ForCZRVignet) {
            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
            intent.putExtra("page", "/ascenter/vignette_test.html?spec=90.0");


        }

        startActivityForResult(intent, 0);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG,"Camera RearTof Test [requestCode] - " + requestCode + " [resultCode] - " + resultCode);

        // A code above 90 records data and passes through autoResult. A negative code only records
        // data and sets the dark-error text, so the user still has to pick pass, fail or skip.
        // Codes 0 to 90 change nothing; for example, 85 leaves cal_data as it was.
        if(requestCode == 0) {
            if(resultCode > 90) {
                cal_data = Integer.toString(resultCode);
                err_reason = "";
                err_reason +=  getResources().getString(R.string.pass);
                autoResult(true);
            } else if(resultCode < 0) {
                cal_data = Integer.toString(resultCode);
                err_reason = "";
                err_reason +=  getResources().getString(R.string.vignet_dark_error);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        // Pass, fail and skip each set a status prefix and a GD result. Any other id goes to the
        // base class and returns before anything is finished or sent.
        switch ( v.getId() ) {
            case R.id.btn_pass:
                mTotalResult = "pass&&" + cal_data;
                setGdResult(Defines.ResultType.PASS, cal_data);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail&&" + cal_data;
                setGdResult(Defines.ResultType.FAIL, cal_data);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip&&" + cal_data;
                setGdResult(Defines.ResultType.USKIP, cal_data);

                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(v);
                return;
        }

        String resultMessage = "CameraVignet||" + mTotalResult;

            Log.i(TAG, "CameraVignet Test Finish");
        // Dismisses any showing popup before finishing so it does not outlive the activity.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();

        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("VIGNET_DATA", cal_data));
        sendDiagResult(resultMessage);
    }

    /**
     * Asks the window manager service to deliver the given key to the named component; a
     * RemoteException is only printed.
     */
    public static void setSystemKeyBlock(ComponentName name, int keyCode) {
        IWindowManager iWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        try {
            SemCompat.requestSystemKeyEvent(iWindowManager, keyCode, name, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the same finishing steps as the pass button, but is reached from onActivityResult;
     * false only logs.
     */
    private void autoResult(boolean result) {
        if (result) {
            mTotalResult = "pass&&" + cal_data;
            setGdResult(Defines.ResultType.PASS, cal_data);
            String resultMessage = "CameraVignet||" + mTotalResult;
            Log.i(TAG, "[total count] pass");
            finish();


            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("VIGNET_DATA", cal_data));
            sendDiagResult(resultMessage);
        } else {
            Log.i(TAG, "result_false");
        }
    }

    /**
     * Wraps the status and vignetData in a GdResultTxt under "DA"/"CameraVignet" and passes it
     * with the diag code to the base setResult.
     */
    private void setGdResult(Defines.ResultType result, String vignetData) {
        GdResultTxt resultTxt = new GdResultTxt("DA", "CameraVignet", Utils.getResultString(result));
        resultTxt.addValue("vignetData", vignetData);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // On an exception the result is NA with empty vignet data, not the current cal_data.
        setGdResult(Defines.ResultType.NA, "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int index) {
        setGdResult(result, cal_data);
    }

}
