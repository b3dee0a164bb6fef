/*
 * Runs a manual UDC camera calibration step, which either calibrates or erases calibration. init
 * decides three things from the model, SDK level, the UDC camera id, a calibration history check
 * and a data check: whether the feature is supported, whether work is needed, and whether to
 * calibrate or erase. onResume turns those fields into an immediate NA, NS or PASS result, or into
 * a start button. The button launches an external camera activity for calibration (request 0) or
 * erase (request 1). onActivityResult posts a delayed result code to mMenuHandler, which re-checks
 * the calibration file and either finishes with a result or offers pass/fail buttons handled by
 * mOnClick.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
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

import java.io.File;
import com.samsung.android.compat.SemCompat;

/**
 * Registers the activity as a manual diagnostic under code "DAM"; getDiagCode() is what onCreate
 * checks against the excluded-test list.
 */
@DiagnosticsUnitAnno(DiagCode = "DAM", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_Camera_UDC_CAL extends MobileDoctorBaseActivity {

    private static final String TAG = MobileDoctor_Manual_Camera_UDC_CAL.class.getSimpleName();
    /**
     * Assigned in onResume only when the calibration screen is shown, so it holds the latest
     * instance that reached that point.
     */
    public static Activity activity;
    /**
     * Handler message codes: 0 and 1 are successful calibration and erase, 2 and 3 the failed
     * ones; onActivityResult picks one from the request code and the result code.
     */
    private static final int result_PASS = 0;
    private static final int result_PASS_DEL = 1;
    private static final int result_FAIL_CAL = 2;
    private static final int result_FAIL_DEL = 3;
    Button button;
    public ProgressDialog loadingDialog;
    /**
     * Set only by init; onResume reads these three fields to choose between an early result and
     * the calibration screen.
     */
    private boolean mCameraUDC = false;
    private Boolean isNeededCAL = false;
    /**
     * Stays "Unknown" unless init finds calibration needed; then "SpecIn" or "SpecOut", and
     * "SpecOut" makes the start button erase instead of calibrate.
     */
    private String isSpecOutUbData = "Unknown";
    private TextView result_txt;
    private PopupWindow mPopupWindow;
    View popupView;
    /**
     * Captured once when the activity is constructed; every result record and SUCC_TIME value
     * reuses this same timestamp.
     */
    String currentDateandTime = Common.getCurrentDateTime();
    /**
     * onResume replaces this instance with the handler that interprets the result codes; a delayed
     * message is still delivered to the instance it was posted to.
     */
    private Handler mMenuHandler = new Handler();

    /**
     * Returns false for every input, because OR-ing false into false leaves it false.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle param) {
        boolean isTestDisable = false;

        isTestDisable |= false;

        return isTestDisable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports that it handled creation, none of the setup below runs.
        if (handleOnCreate()) {
            return;
        }

        try {
            // An excluded diag code is thrown deliberately so it shares the catch path with init
            // failures and is reported as NA.
            if (isExceptedTest(getDiagCode())) throw new Exception();

            init();

            Log.i(TAG, "currentDateandTime : " + currentDateandTime);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Not Support UDC feature - N/A");
            Log.i(TAG, "Camera UDC Cal Finish");
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME", currentDateandTime));
            setGdResult(Defines.ResultType.NA, currentDateandTime, "HIST");
            Log.i(TAG, "[total count] na");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (handleOnResume()) {
            return;
        }


        // The checks run in a fixed order: no UDC camera gives NS, no erase support gives NS with
        // OLD_CZR_VER, and no work needed gives PASS with NOT_TRY_CAL. Only if all three pass is
        // the screen built. The last two early paths send SUCC_TIME "0000" instead of the
        // timestamp.
        if (!mCameraUDC) {
            Log.i(TAG, "Not Support UDC camera feature - N/S");
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME", currentDateandTime));
            setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
            Log.i(TAG, "CameraUDC Finish");
            finish();

            return;
        }

        if (!Common.isSupportUDC_Erase(this)) {
            Log.i(TAG, "CZR not support UDC Erase. - N/S");
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME", "0000")
                    .putString("UDC_STATUS", "OLD_CZR_VER")
                    .putString("isNeededCAL", isNeededCAL.toString())
                    .putString("isSpecOutUbData", isSpecOutUbData));
            setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
            Log.i(TAG, "CameraUDC Finish");
            finish();

            return;
        }

        if (!isNeededCAL) {
            Log.i(TAG, "CAL is No needed UDC CAL");
            sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                    .putString("SUCC_TIME", "0000")
                    .putString("UDC_STATUS", "NOT_TRY_CAL")
                    .putString("isNeededCAL", isNeededCAL.toString())
                    .putString("isSpecOutUbData", isSpecOutUbData));
            setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
            Log.i(TAG, "CameraUDC Finish");
            finish();
            return;
        }

        Log.i(TAG, "Start for UDC CAL");

        setContentView(R.layout.camera_start);
        activity = this;
        result_txt = (TextView) findViewById(R.id.tv_tof_result);
        setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_UDC_CAL), getResources().getString(R.string.start_diagnosis));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        button = (Button) findViewById(R.id.btn_start);
        button.setVisibility(View.VISIBLE);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spec-out data means erase (mode 1), anything else means calibrate (mode 0). The
                // newer launcher is used only when both the running SDK and
                // SemCompat.SEM_FIRST_SDK_INT are at least 33.
                if ("SpecOut".equals(isSpecOutUbData)) {
                    //to erase CAL
                    if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                        Log.i(TAG, "UDC_Cal_Tos 1");
                        callIntentTos(1);
                    } else {
                        callIntent(1);
                    }
                } else {
                    //to CAL
                    if (Build.VERSION.SDK_INT >= 33 && SemCompat.SEM_FIRST_SDK_INT >= 33) {
                        Log.i(TAG, "UDC_Cal_Tos 0");
                        callIntentTos(0);
                    } else {
                        callIntent(0);
                    }
                }
            }
        });

        mMenuHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The external app reported calibration success, but PASS is recorded only if the
                // history check now succeeds. Otherwise FAIL is recorded with
                // CAL_SUCCESS_DATA_FAIL and no SUCC_TIME.
                if (msg.what == result_PASS) {
                    Log.i(TAG, "result_PASS");
                    if (Common.checkUDC_CAL_History("efs/FactoryApp/camera_udc_calibration_info_FW1_5100")) {
                        Log.i(TAG, "[total count] pass");
                        result_txt.setText("Result : " + getString(R.string.eng_pass));
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                .putString("SUCC_TIME", currentDateandTime)
                                .putString("UDC_STATUS", "CAL_SUCCESS"));
                        setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
                        finish();
                    } else {
                        Log.i(TAG, "[total count] fail");
                        result_txt.setText("Result : " + getString(R.string.eng_fail));
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                                .putString("UDC_STATUS", "CAL_SUCCESS_DATA_FAIL"));
                        setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
                        finish();
                    }

                } else if (msg.what == result_PASS_DEL) {
                    Log.i(TAG, "[total count] pass");
                    result_txt.setText("Result : " + getString(R.string.eng_pass));
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("SUCC_TIME", currentDateandTime)
                            .putString("UDC_STATUS", "CAL_DEL_SUCCESS"));
                    setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
                    finish();

                } else if (msg.what == result_FAIL_CAL) {
                    // Failed calibration does not finish the activity. If the history check still
                    // succeeds, the popup switches to PASS_FAIL and the reboot popup flag is set,
                    // leaving the choice to mOnClick.
                    Log.i(TAG, "result_FAIL_CAL");
                    if (Common.checkUDC_CAL_History("efs/FactoryApp/camera_udc_calibration_info_FW1_5100")) {
                        Log.i(TAG, "calHistory ok, Enable PASS menu");
                        result_txt.setText("Result : " + getString(R.string.eng_pass));
                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                        GdGlobal.mShowRebootPopup = true;
                    } else {
                        result_txt.setText("Result : " + getString(R.string.eng_fail));
                    }
                } else if (msg.what == result_FAIL_DEL) {
                    Log.i(TAG, "result_FAIL_DEL");
                    // A failed erase is still treated as passable when the calibration file no
                    // longer exists.
                    File file = new File("efs/FactoryApp/camera_udc_calibration_info_FW1_5100");
                    if (!file.exists()) {
                        Log.i(TAG, "cal file deleted ok, Enable PASS menu");
                        result_txt.setText("Result : " + getString(R.string.eng_pass));
                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                        GdGlobal.mShowRebootPopup = true;
                    } else {
                        result_txt.setText("Result : " + getString(R.string.eng_fail));
                    }
                } else {
                    Log.i(TAG, "No case!! Do nothing.");
                }
            }
        };
    }

    private void init() throws Exception {

        // finish() only schedules closing, so for these models the checks below still run after
        // the NS result is set.
        if (Build.MODEL.contains("F95") || Build.MODEL.contains("SC-55E")
                || Build.MODEL.contains("SCG28") || Build.MODEL.contains("W9025")) {
            Log.i(TAG, "UDC CAL is not required model");
            setGdResult(Defines.ResultType.NS, currentDateandTime, "HIST");
            finish();
        }

        try {
            // Needs SDK 29 or later and a non-null UDC camera id; otherwise mCameraUDC stays false
            // and onResume reports NS.
            if (Build.VERSION.SDK_INT >= 29 && (Common.getUdcCameraId(this) != null)) {
                Log.i(TAG, " mCameraUDC = true");
                mCameraUDC = true;

                // A missing history means work is needed. Spec-out data with no calibration file
                // has nothing to erase, so isNeededCAL is reset. For example, history missing,
                // data out and no file leads onResume to report PASS with NOT_TRY_CAL.
                if (!Common.checkUDC_CAL_History("efs/FactoryApp/camera_udc_calibration_info_FW1_5100")) {
                    isNeededCAL = true;
                    Log.i(TAG, " CAL history NG. UDC CAL is needed");
                    if (Common.checkUdcData()) {
                        //Spec-In
                        isSpecOutUbData = "SpecIn";
                        Log.i(TAG, " UB data spec In.");
                    } else {
                        //Spec-Out
                        isSpecOutUbData = "SpecOut";
                        Log.i(TAG, " UB data spec Out.");
                        File file = new File("efs/FactoryApp/camera_udc_calibration_info_FW1_5100");
                        if (!file.exists()) {
                            Log.i(TAG, " No cal file. So no needed cal(del).  isNeededCAL = false");
                            isNeededCAL = false;
                        }
                    }
                } else {
                    Log.i(TAG, " CAL history OK. UDC CAL is no needed");
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as a bare Exception so that onCreate takes its NA path.
            throw new Exception();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Opens the camera app's service-center page; mode 1 adds the erase flag to the page and uses
     * request code 1. Every other mode value calibrates with request code 0.
     */
    public void callIntentTos(int mode) {
        Intent intent = new Intent("com.sec.factory.camera.ACTION_CAMERASCRIPT");
        intent.setClassName(
                "com.sec.factory.camera", "com.sec.android.app.camera.ServiceCenterSupportActivity");

        if (mode == 1) {
            //Erase
            Log.i(TAG, "Call Intent for Erase");
            intent.putExtra("page", "/ascenter/udccal.html?erase=on");
            startActivityForResult(intent, 1);
        } else {
            //CAL
            Log.i(TAG, "Call Intent for UDC Cal");
            intent.putExtra("page", "/ascenter/udccal.html");
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Same pages and request codes as callIntentTos, sent to the cameralyzer activity used on the
     * older platforms.
     */
    public void callIntent(int mode) {
        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        intent.setClassName(
                "com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");

        if (mode == 1) {
            //Erase
            Log.i(TAG, "Call Intent for Erase");
            intent.putExtra("page", "/ascenter/udccal.html?erase=on");
            startActivityForResult(intent, 1);
        } else {
            //CAL
            Log.i(TAG, "Call Intent for UDC Cal");
            intent.putExtra("page", "/ascenter/udccal.html");
            startActivityForResult(intent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "UDC Cal [requestCode] - " + requestCode + " [resultCode] - " + resultCode);
        // RESULT_OK maps request 0 to result_PASS and request 1 to result_PASS_DEL; any other
        // result code maps them to the FAIL codes. Other request codes post nothing, and every
        // code is handled 500 ms later.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                mMenuHandler.sendEmptyMessageDelayed(result_PASS, 500);
            } else if (requestCode == 1) {
                mMenuHandler.sendEmptyMessageDelayed(result_PASS_DEL, 500);
            }
        } else {
            if (requestCode == 0) {
                mMenuHandler.sendEmptyMessageDelayed(result_FAIL_CAL, 500);
            } else if (requestCode == 1) {
                mMenuHandler.sendEmptyMessageDelayed(result_FAIL_DEL, 500);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only logs; the key is still passed to the base class.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        // Only the pass button sends a TEST_RESULT message (status CAL_SUCCESS_MENU_PASS); fail
        // and skip just record their result.
        switch (v.getId()) {
            case R.id.btn_pass:
                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("SUCC_TIME", currentDateandTime)
                        .putString("UDC_STATUS", "CAL_SUCCESS_MENU_PASS"));
                setGdResult(Defines.ResultType.PASS, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] pass");
                break;

            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] fail");
                break;

            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP, currentDateandTime, "HIST");
                Log.i(TAG, "[total count] Skip");
                break;

            default:
                super.mOnClick(v);
                break;
        }

        // Every branch, including the default one, reaches this point and finishes the activity.
        Log.i(TAG, "UDC CAL Finish");
        // The popup is dismissed and cleared only while it is showing.
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }
        }
        finish();
    }

    /**
     * Builds one result record under "DA"/"UDC_CAL" whose UDC_CAL_HIST value is time + "/" + key,
     * e.g. "<time>/HIST". The same result string is passed to setResult.
     */
    private void setGdResult(Defines.ResultType result, String currentDateandTime, String key) {
        GdResultTxt item = new GdResultTxt("DA", "UDC_CAL", Utils.getResultString(result));
        item.addValue("UDC_CAL_HIST",  currentDateandTime + "/" + key);

        setResult(result,
                new GdResultTxtBuilder(this, Utils.getResultString(result),
                        getDiagCode(), "", item));

    }

    @Override
    public void handleGdException(GDBundle param) {
        // With empty arguments the history value becomes just "/".
        setGdResult(Defines.ResultType.NA, "", "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle param, int autoResultReason) {
        // The base-class overload ignores param and autoResultReason and records the stored
        // timestamp with key "HIST".
        setGdResult(result, currentDateandTime, "HIST");
    }
}
