/*
 * Runs a manual USB OTG check: a device attached over OTG updates the screen, and the user then
 * reports pass, fail or skip from buttons. Unsupported cases (an excepted test, no OTG flag in
 * DeviceInfoManager, or a model string containing one of two names) finish at once with NA.
 * Otherwise onCreate registers OTGReceiver for attach and detach broadcasts. The receiver calls
 * the static sendOtgResult, which reaches the views and context through static fields and sets
 * mCheck. onKeyDown reads mCheck to offer a pass choice in the popup. mOnClick sends "Otg||" plus
 * the outcome and the GD result, and onDestroy unregisters the receiver.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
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

@DiagnosticsUnitAnno(DiagCode = "BS0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_OTG extends MobileDoctorBaseActivity {

    /**
     * The views, context and outcome are static so that the static sendOtgResult can use them;
     * they stay set after the activity is gone.
     */
    private static ImageView image;
    private static String result;
    private static String mTotalResult;
    private static Context mContext;
    public static Activity activityOtg;

    private static TextView connText;
    private static String TAG = "MobileDoctor_Manual_OTG";

    public static ProgressDialog loadingDialog;
    /**
     * Set true by a device attach and read by onKeyDown; mOnClick and onDestroy clear it, but a
     * detach does not.
     */
    public static boolean mCheck;

    int SourceType;
    boolean isMenu = false;
    boolean isRegistered = false;
    static boolean checkNullResult;

    String title;
    String explain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate())
            return;

        // Returns before setContentView and before the receiver is registered, so isRegistered
        // stays false and onDestroy skips unregistering.
        if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mOtg || Build.MODEL.contains("J120F") || Build.MODEL.contains("G800F")) {
            // OTG not supported
            mTotalResult = "na";
            String strmTotalResult = "Otg||" + mTotalResult;
            finish();
            sendDiagResult(strmTotalResult);
            setGdResult(ResultType.NA);
            Log.i(TAG, "[total count] na");

            return;
        }

        setContentView(R.layout.accessory_otg);

        /*USB receiver*/
        IntentFilter mUsbFilter = new IntentFilter();
        mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mUsbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registers a copy of the filter; on O and later the overload with a flags argument is
            // used.
            this.registerReceiver(OTGReceiver, new IntentFilter(mUsbFilter), 2);
        } else {
            this.registerReceiver(OTGReceiver, new IntentFilter(mUsbFilter));
        }
        // Guards unregisterReceiver in onDestroy, which would otherwise run for the NA path where
        // nothing was registered.
        isRegistered = true;

        setTitleDescriptionText(getResources().getString(R.string.IDS_CONNECTIVITY_SUB_OTG) , getResources().getString(R.string.IDS_CONNECTIVITY_SUB_OTG_GUIDE));
        // Pass is not offered until a device has been attached; onKeyDown switches to
        // PASS_FAIL_SKIP once mCheck is true.
        setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);

        connText = (TextView)findViewById(R.id.otg_conn_text);
        image = (ImageView)findViewById(R.id.imageView1);

        // The application context is kept so that the static sendOtgResult can load strings
        // without an activity reference.
        mContext = getApplicationContext();
        activityOtg = this;
        init(SourceType);

        return;
    }

    /**
     * Resets the stored result and shows the disconnected image and text; the type argument is not
     * read.
     */
    public void init(int type) {
        result = null;
        image.setBackgroundResource(R.drawable.otg);
        connText.setText(getString(R.string.connect_dis_connected));
    }


    private BroadcastReceiver OTGReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                //USB disk cable connected
                sendOtgResult(true);
                Log.i(TAG, "OTG USB device attached");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                //USB disk cable disconnected
                sendOtgResult(false);
                Log.i(TAG, "OTG USB device detached");
            }
        }
    };
    /**
     * An attach sets mCheck and shows the connected text; a detach only sets mTotalResult to
     * "fail" and leaves the text and mCheck unchanged.
     */
    static public void sendOtgResult(boolean result){
        Log.i(TAG, "sendOtgResult result = " + result);
        if(result){
            mTotalResult = "pass";
            mCheck = result;
            connText.setGravity(Gravity.CENTER);
            connText.setText(mContext.getString(R.string.connect_connected));
            connText.setTextColor(Color.parseColor("#FF0000"));
        }else{
            mTotalResult = "fail";
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            // Each button overwrites mTotalResult, finishes the activity, sends "Otg||" plus the
            // outcome and records the matching GD result, so the receiver's earlier value never
            // reaches the report.
            case R.id.btn_pass: {
                mTotalResult = "pass";
                String result = "Otg||" + mTotalResult;
                finish();
                sendDiagResult(result);
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
            }
            break;
            case R.id.btn_fail:{
                result = getString(R.string.eng_fail);
                mTotalResult = "fail";
                String result = "Otg||" + mTotalResult;
                finish();
                sendDiagResult(result);
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
            }
            break;
            case R.id.btn_skip:{
                mTotalResult = "skip";
                String result = "Otg||" + mTotalResult;
                finish();
                sendDiagResult(result);
                setGdResult(ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
            }
            break;
            default:
                super.mOnClick(v);
                break;
        }
        // Runs after every click, including ones handed to the base class, so a later menu press
        // offers no pass until a new attach.
        mCheck = false;
    }


    @Override
    public void onDestroy() {
        mCheck = false;
        super.onDestroy();

        // Unregisters only once, and only when onCreate got as far as registering.
        if (isRegistered) {
            unregisterReceiver(OTGReceiver);
            isRegistered = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_MENU) || (keyCode == KeyEvent.KEYCODE_APP_SWITCH)) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            if(mCheck) {
                setResultPopupStyle(ResultPopupStyle.PASS_FAIL_SKIP);
            }else{
                setResultPopupStyle(ResultPopupStyle.FAIL_SKIP);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public void endLoading(){
        // The dialog is static and shown only when none exists; endLoading dismisses it and clears
        // the reference, so the next startLoading can show one again.
        if(null!=loadingDialog){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void startLoading(Context context){
        if(null==loadingDialog){
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }
    }

    private Handler connectionCheckHandler = new Handler();

    /**
     * Builds a GD result with only the outcome string and no extra values.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("BS", "OTG", Utils.getResultString(result));

        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle failedAction) {
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int code) {
        setGdResult(result);
    }
}
