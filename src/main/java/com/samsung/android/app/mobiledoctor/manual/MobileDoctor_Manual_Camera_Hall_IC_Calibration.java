/*
 * Runs a manual hall sensor calibration for a slide camera motor and reports pass, fail, skip, not
 * applicable or not supported to the diagnostics host. onCreate decides whether the test applies
 * and sets the static bNeedCal flag; onResume then either reports at once or shows a start button.
 * The button records the slide motor count and launches an external calibration activity, whose
 * result is posted to mMenuHandler with a 500 ms delay. On a pass message the handler reads two
 * sysfs calibration files, checks their values and the motor count, and may finish on its own;
 * otherwise the user's pass, fail or skip button reports through mOnClick.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ActivityNotFoundException;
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
import java.io.FileNotFoundException;

@DiagnosticsUnitAnno(
    DiagCode = "DAC",
    DiagType = DiagType.MANUAL,
    OTPRequired = true,
    Repair = true
)
public class MobileDoctor_Manual_Camera_Hall_IC_Calibration extends MobileDoctorBaseActivity {
    private static final String TAG = "Camera_Hall_IC_Cal";
    private static final int result_PASS = 0;
    private static final int result_FAIL = 1;
    /**
     * Set only by init and never reset here; being static, once true it stays true for later
     * instances in the same process.
     */
    public static boolean bNeedCal = false;
    private static final int ForBeyond = 0;
    private static final int ForR1 = 1;

    Context context;

    private TextView result_txt;
    private PopupWindow mPopupWindow;
    View popupView;
    /**
     * Taken once when the activity object is built, so every report from this instance carries the
     * same timestamp.
     */
    String currentDateandTime = Common.getCurrentDateTime();

    private String cal_data = "empty";
    private String rvs_cal_data = "empty";
    private String mTotalResult;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }
        try {
            // By Java precedence this reads as excepted test OR (model match AND SDK 30); either
            // case jumps to the catch, which reports NA.
            if (isExceptedTest(getDiagCode()) || Build.MODEL.contains("A805") && Build.VERSION.SDK_INT == 30){
                throw new FileNotFoundException();
            }
            init();
            Log.i(TAG,"currentDateandTime : "+currentDateandTime);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG,"Not Support front_tof feature - N/A");
            Log.i(TAG,"CameraHallIcCal Test Finish");
            finish();
            mTotalResult = "na";
            // The NA path reports totalCalData while it still holds its initial "empty" value,
            // giving a return string like "CameraHallIcCal||na&&<time>&&empty".
            setGdResult(Defines.ResultType.NA,currentDateandTime,totalCalData);
            String mReturn = "CameraHallIcCal||" + mTotalResult + "&&" + currentDateandTime + "&&" + totalCalData;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_VAL",totalCalData));
            sendDiagResult(mReturn);
            Log.i("Camera_Hall_IC_Cal","[total count] na");
            Log.i(TAG, "FileNotFoundException");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handleOnResume()) {
            return;
        }
        // Reached when init did not set bNeedCal; unlike onCreate's catch, this path records the
        // GD result as NS even though mTotalResult is "na".
        if(bNeedCal == false){
            Log.i(TAG,"Not Support Hall_ic_cal - N/A");
            Log.i(TAG,"CameraHallIcCal Test Finish");
            finish();
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NS,currentDateandTime,totalCalData);
            String mReturn = "CameraHallIcCal||" + mTotalResult + "&&" + currentDateandTime + "&&" + totalCalData;
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_VAL",totalCalData));
            sendDiagResult(mReturn);
            Log.i("Camera_Hall_IC_Cal","[total count] na");
        }else {
            setContentView(R.layout.camera_start);
            result_txt = ((TextView) findViewById(R.id.tv_tof_result));
            context = this;

            this.setTitleDescriptionText(getResources().getString(R.string.IDS_CAMERA_SUB_HALL_IC_CAL), getResources().getString(R.string.start_diagnosis));
            setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ((Button) findViewById(R.id.btn_start)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An empty count string means the count could not be read, so motorCnt_b4
                    // keeps 0 and the later comparison needs motorCnt_af to be at least 1.
                    if("".equals(Common.getSlideMotorCnt(context))){
                        Log.i(TAG,"motorCnt_b4 not read");
                    } else {
                        motorCnt_b4 = Integer.parseInt(Common.getSlideMotorCnt(context));
                        Log.i(TAG,"motorCnt_b4 : "+motorCnt_b4);
                    }

                    callIntent(ForR1);
                    // getTofCalValue checks this flag, so a pass can only be accepted after the
                    // calibration was started from this button.
                    checkTest = true;
                }
            });

            // Replaces the plain Handler from the field initializer with one that acts on
            // result_PASS and result_FAIL; onActivityResult posts to whichever handler the field
            // holds.
            mMenuHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == result_PASS) {
                        Log.i(TAG,"[onResume] msg.what = 0 [pass] ");
                        setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
                        // The pass popup style is set first, so if the values are out of spec or
                        // unreadable the user still gets buttons to decide manually.
                        getTofCalValue();
                        result_txt.setText("Result : " + getString(R.string.eng_pass));
                    } else if (msg.what == result_FAIL) {
                        Log.i(TAG,"[onResume] msg.what = 1 [fail]");
                        result_txt.setText("Result : " + getString(R.string.eng_fail));
                    }
                }
            };
        }
    }

    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        return !Build.MODEL.contains("A805") ? true : false;
    }

    /**
     * Logs the supported rear camera ids and turns bNeedCal on for the matching model; nothing
     * here actually throws the declared exception.
     */
    private void init() throws FileNotFoundException {
        Log.i(TAG,"CameraInfo : "+Utils.readOneLine("/sys/class/camera/rear/supported_cameraIds"));

        if(Build.MODEL.contains("A805")){
            bNeedCal = true;
            Log.i(TAG,"bNeedCal = true");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses the activity class and page by SDK level (29 and above use the newer pair) and
     * passes the four numbers that getTofCalValue later uses as range limits. Both catch blocks
     * retry with the older class and page. Only the retry after ActivityNotFoundException is
     * wrapped, so a second failure there is just logged.
     */
    public void callIntent(int cameraid) {
        Intent intent = new Intent("com.sec.factory.cameralyzer.ACTION_CAMERASCRIPT");
        if (Build.VERSION.SDK_INT >= 29){
            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.CzrV2Activity");
            intent.putExtra("page", "/CZR/ascenter/CS_motor_cal.html");
        } else {
            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
            intent.putExtra("page", "/CZR/factory/CS_motor_cal.html");
        }
        intent.putExtra("code", "motorCal(1700,2200,2370,4200)");

        try {
            startActivityForResult(intent, ForBeyond);
        }catch (SecurityException s){
            Log.i(TAG, "MobileDoctor_Manual_Camera_Dual SecurityException exception");
            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
            intent.putExtra("page", "/CZR/factory/CS_motor_cal.html");
            intent.putExtra("code", "motorCal(1700,2200,2370,4200)");
            Log.i(TAG, "ActivityNotFoundException exception");
            startActivityForResult(intent, ForBeyond);
        }catch (ActivityNotFoundException e){
            intent.setClassName("com.sec.factory.cameralyzer", "com.sec.factory.cameralyzer.v2.CzrV2Activity");
            intent.putExtra("page", "/CZR/factory/CS_motor_cal.html");
            intent.putExtra("code", "motorCal(1700,2200,2370,4200)");
            Log.i(TAG, "ActivityNotFoundException exception");
            try {
                startActivityForResult(intent, ForBeyond);
            } catch (ActivityNotFoundException e2) {
                Log.i(TAG, "ActivityNotFoundException on retry");
            }
        }
    }
    /**
     * Starts as a Handler with no message handling until onResume replaces it.
     */
    private Handler mMenuHandler = new Handler();
    private boolean checkTest = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "Camera Hall IC Cal "+"[requestCode] : " + requestCode +" [resultCode] : "+resultCode);
        // ForBeyond is the only request code callIntent ever uses. Any other request code without
        // RESULT_OK posts nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == ForBeyond) {
                // Delays the pass message by 500 ms before the handler reads the calibration
                // files.
                mMenuHandler.sendEmptyMessageDelayed(result_PASS, 500);
            } else {
                mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
            }
        }else{
            if (requestCode == ForBeyond) {
                mMenuHandler.sendEmptyMessageDelayed(result_FAIL, 500);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        // Only these three button ids produce a report; any other id goes to the base class and
        // returns before the result is sent.
        switch (v.getId()) {
            case R.id.btn_pass:
                mTotalResult = "pass";
                setGdResult(Defines.ResultType.PASS,currentDateandTime,totalCalData);
                Log.i(TAG,"[total count] pass");
                break;
            case R.id.btn_fail:
                mTotalResult = "fail";
                setGdResult(Defines.ResultType.FAIL,currentDateandTime,totalCalData);
                Log.i(TAG,"[total count] fail");
                break;
            case R.id.btn_skip:
                mTotalResult = "skip";
                setGdResult(Defines.ResultType.USKIP,currentDateandTime,totalCalData);
                Log.i(TAG,"[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                return;
        }

        String mReturn = "CameraHallIcCal||" + mTotalResult + "&&" + currentDateandTime + "&&" + totalCalData;
        Log.i(TAG, "Camera CameraHallIcCal Test Finish");
        // Dismisses and drops a showing popup before finishing so that the window is not left
        // attached to a finished activity.
        if (this.mPopupWindow != null && this.mPopupWindow.isShowing()) {

            this.mPopupWindow.dismiss();
            mPopupWindow = null;

        }

        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_VAL",totalCalData));
        sendDiagResult(mReturn);
    }

    String cal1 = "empty";
    String cal2 = "empty";
    String rcal1 = "empty";
    String rcal2 = "empty";
    String totalCalData = "empty";
    /**
     * Slide motor counts read before launching calibration and after it returns; a pass needs the
     * later count to be strictly greater.
     */
    int motorCnt_b4 = 0;
    int motorCnt_af = 0;

    /**
     * Returns true only when both files exist, all four values are in range, the start button was
     * used and the motor count rose; the true case also reports the pass through autoResult. Any
     * exception, such as parsing a value that stayed "empty", is caught and gives false.
     */
    private boolean getTofCalValue(){
        try {
            File hall_ic_cal_data = new File("/sys/class/sec/sec_key/calHALL");
            File hall_ic_revser_cal_data = new File("/sys/class/sec/sec_key/calReverseHALL");
            if (hall_ic_cal_data.exists() && hall_ic_revser_cal_data.exists()) {
                cal_data = Common.GetTextFromFile("/sys/class/sec/sec_key/calHALL");
                rvs_cal_data = Common.GetTextFromFile("/sys/class/sec/sec_key/calReverseHALL");
                Log.i(TAG, "cal_data (" + cal_data + ")");
                Log.i(TAG, " rvs_cal_data (" + rvs_cal_data + ")");
                if(cal_data.contains("cal1") == true){
                    // Takes tokens 1 and 3 of the space-split text; for "cal1 3000 cal2 1900",
                    // cal1 becomes "3000" and cal2 becomes "1900".
                    String[] cal_temp = cal_data.split(" ");
                    cal1 = cal_temp[1].trim();
                    cal2 = cal_temp[3].trim();
                    Log.i(TAG,"cal1 ("+cal1+")");
                    Log.i(TAG,"cal2 ("+cal2+")");
                }
                if(rvs_cal_data.contains("cal1") == true){
                    String[] rcal_temp = rvs_cal_data.split(" ");
                    rcal1 = rcal_temp[1].trim();
                    rcal2 = rcal_temp[3].trim();
                    Log.i(TAG,"rcal1 ("+rcal1+")");
                    Log.i(TAG,"rcal2 ("+rcal2+")");
                }
                // Parts that were not parsed keep "empty", for example "3000/1900/empty/empty",
                // and the parseInt calls below then throw into the catch.
                totalCalData = cal1+"/"+cal2+"/"+rcal1+"/"+rcal2;

                if("".equals(Common.getSlideMotorCnt(context))){
                    Log.i(TAG,"motorCnt_af not read");
                } else {
                    motorCnt_af = Integer.parseInt(Common.getSlideMotorCnt(context));
                    Log.i(TAG,"motorCnt_af : "+motorCnt_af);
                }

                // cal1 and rcal1 must lie in 2370..4200 and cal2 and rcal2 in 1700..2200,
                // inclusive. For example, 3000/1900/3100/2000 with counts 10 before and 11 after
                // passes, while equal counts fail.
                if(Integer.parseInt(cal1) <= 4200 && Integer.parseInt(cal1) >= 2370 && Integer.parseInt(rcal1) <= 4200 && Integer.parseInt(rcal1) >= 2370 && Integer.parseInt(cal2) <= 2200 && Integer.parseInt(cal2) >= 1700 && Integer.parseInt(rcal2) <= 2200 && Integer.parseInt(rcal2) >= 1700 && checkTest == true && motorCnt_af > motorCnt_b4){
                    Log.i(TAG, "Hall_IC_cal_data specIn :" + totalCalData);
                    autoResult(true);
                    return true;
                }else{
                    return false;
                }
            }else {
                Log.i(TAG, "hall_ic_cal_data not exists");
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the true branch reports; false just logs, which leaves the manual pass and fail buttons
     * as the way to finish.
     */
    private void autoResult(boolean result_pass){
        if(result_pass){
            mTotalResult = "pass";
            setGdResult(Defines.ResultType.PASS,currentDateandTime,totalCalData);
            Log.i("Camera_Hall_IC_Cal","[total count] pass");
            String mReturn = "CameraHallIcCal||" + mTotalResult + "&&" + currentDateandTime + "&&" + totalCalData;

            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CAL_VAL",totalCalData));
            sendDiagResult(mReturn);
        }else{
            Log.i("Camera_Hall_IC_Cal","result_pass?????"+result_pass);
        }
    }

    /**
     * Stores the result type and a value of the form "<time>/<cal data>" under the DA HallIcCal
     * entry and passes both to the base class setResult.
     */
    private void setGdResult(Defines.ResultType resultType, String currectDateTime, String HallIcCalData){
        GdResultTxt txtFile = new GdResultTxt("DA", "HallIcCal",
                Utils.getResultString(resultType));
        txtFile.addValue("HallIcCal_Value", currectDateTime+"/"+HallIcCalData);
        setResult(resultType, new GdResultTxtBuilder(MobileDoctor_Manual_Camera_Hall_IC_Calibration.this,
                Utils.getResultString(resultType), getDiagCode(), "", txtFile));
    }

    /**
     * Records NA with empty time and data, giving a stored value of just "/".
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA,"","");
    }
    /**
     * Routes the base class call to the local overload with this instance's timestamp and
     * calibration data; the bundle and message id are not used.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int exception_msg_id) {
        setGdResult(resultType, currentDateandTime, totalCalData);
    }
}
