/*
 * Runs a manual wireless power sharing (TX) check by writing and reading battery sysfs nodes and
 * listening for battery broadcasts. onCreate reads the TX feature flag. If TX is supported and no
 * earlier pass is recorded, it asks the user to unplug and waits for a broadcast that reports plug
 * type 0. startTest then toggles TX off and on, lowers the stop-capacity threshold after saving
 * the old value, and queues handler message 1 for one second later. Message 1 checks the enable
 * node and the TX broadcast flag, and message 0 toggles TX again. Each outcome (pass, fail, na,
 * NS) switches TX off, restores the threshold and goes through sendResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Registers the class as a manual diagnostic unit with code BW1 and no repair step.
 */
@DiagnosticsUnitAnno(DiagCode = "BW1", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_WirelessPowerSharing extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_WirelessPowerSharing";
    public final static String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
    public final static String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
    public static final String EXTRA_TX_EVENT = "tx_event";
    public static final String ACTION_WIRELESS_POWER_SHARING_TX_EVENT = "com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT";
    /**
     * Bit 0 of the tx_event extra, so only that bit decides whether TX was reported as enabled.
     */
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED = (0x1 << 0);
    /**
     * Set in onCreate to the running instance so static code can reach it.
     */
    public static Activity activityCurrent;

    /**
     * "None" means the stop threshold has not been backed up yet. storeStopTH and onDestroy
     * restore the node only when this differs from "None".
     */
    private String mSysfsVal_TH = "None";
    /**
     * Counts checks that failed because TX was not yet seen. doRetry gives up when it reaches 15.
     */
    private int mReTry4Meas = 0;
    /**
     * Counts retries for the SPEC_OUT reason. doRetry gives up when it reaches 3.
     */
    private int mReTry4SpecOut = 0;
    private enum reTryReson{
        NOT_MEASURED,
        SPEC_OUT,
    }

    /**
     * Appended, with currAmWPS, to the pass and fail strings built in sendResult.
     */
    private int currVWPS;
    private int currAmWPS;
    static TextView notiText;
    private Context mContext;
    /**
     * Plug type from the latest battery broadcast. 0 is the value that lets a waiting test start.
     */
    private int plugType = 0;
    public ProgressDialog loadingDialog;

    private boolean mIsRegistered = false;
    /**
     * Set by the receiver when a TX event has the enabled bit. checkPASS needs it together with
     * the sysfs enable node.
     */
    private boolean mIsReceivedTX = false;
    private Handler connectionCheckHandler = new Handler();
    /**
     * Outcome that sendResult branches on. It is "not tested" until one of the send methods sets
     * "pass", "fail", "na" or "NS".
     */
    private String totalResult = "not tested";
    /**
     * True only while onCreate is waiting for the cable to be removed. Clearing it before
     * startTest keeps later broadcasts from restarting the test.
     */
    private boolean withNoConnection = false;
    /**
     * Makes sendResult report at most once, even if several send paths run.
     */
    private boolean isSentResult = false;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "mBroadcastReceiver - action : " + action);
            // Only one of these two battery actions is in the filter, chosen by SDK level in
            // onCreate. The plug type comes from whichever one arrives.
            if (action.equals(ACTION_SEC_BATTERY_EVENT)) {
                plugType = intent.getIntExtra(EXTRA_SEC_PLUG_TYPE_SUMMARY, 0);
            } else if(action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            }
            Log.i(TAG, "plugType : " + plugType);

            if (action.equals(Intent.ACTION_BATTERY_CHANGED) || action.equals(ACTION_SEC_BATTERY_EVENT)) {
                // The test starts only on the first unplugged report while waiting. For example,
                // plugType 0 with withNoConnection true clears the flag and calls startTest.
                // Another report with plugType 0 then does nothing.
                if (plugType == 0 && withNoConnection) {
                    if(totalResult != "pass") {
                        Log.i(TAG, "bisPlugedAC");
                        withNoConnection = false;
                        startTest();
                    }
                }
            } else if (action.equals(ACTION_WIRELESS_POWER_SHARING_TX_EVENT)) {
                int nEvent = intent.getIntExtra(EXTRA_TX_EVENT, 0);
                Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : " + nEvent);
                // For example, nEvent 0x5 & 0x1 = 1 sets the flag, while 0x4 leaves it unchanged.
                // Nothing in this class clears the flag once it is set.
                if ((nEvent & BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED) !=0) {
                    mIsReceivedTX = true;
                }
            }
        }
    };

    /**
     * Dismisses any loading dialog and then reports the current totalResult through sendResult.
     */
    final Runnable connectionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            endLoading();
            sendResult();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, none of the setup below runs, so no receiver is
        // registered and no view is bound.
        if(handleOnCreate())
            return;
        mContext = this.getApplicationContext();
        setContentView(R.layout.activity_manual_wps);
        boolean isSupportTx = false;

        notiText = ((TextView)findViewById(R.id.noti_messagebox));
        activityCurrent = this;
        setTitleDescriptionText(getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING), getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_DESCRPITION));

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_WIRELESS_POWER_SHARING_TX_EVENT);
        // Above SDK 29 the battery-service event supplies the plug type. At SDK 29 and below the
        // standard ACTION_BATTERY_CHANGED does.
        if(Build.VERSION.SDK_INT > 29) {
            filter.addAction(ACTION_SEC_BATTERY_EVENT);
        } else {
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        }

        // Guards against a second registration. sendPASS and onDestroy clear the flag again when
        // they unregister.
        if(!mIsRegistered) {
            mIsRegistered = true;
            if(Build.VERSION.SDK_INT >= 26) {
                registerReceiver(mBroadcastReceiver, filter,  RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mBroadcastReceiver, filter);
            }
        }

        try{
            // A missing feature class or any other exception counts as TX unsupported, so the test
            // ends as NS instead of crashing.
            isSupportTx = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            isSupportTx = false;
        } catch (Exception e) {
            e.printStackTrace();
            isSupportTx = false;
        }

        // Order matters here. An excepted diag code gives NA before support is checked. A recorded
        // earlier pass gives PASS with no hardware toggling. Only otherwise does the screen prompt
        // for USB removal and wait for the receiver.
        if(isExceptedTest(getDiagCode())) {
            sendNA();
        } else if (isSupportTx) {
            if (DeviceInfoManager.mHistoryWPS) {
                sendPASS();
            } else {
                notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_DISCONN_USB));
                withNoConnection = true;
            }
        } else {
            Log.i(TAG, "not support");
            sendNS();
        }
    }

    /**
     * Returns true when the TX feature flag is false or cannot be read, using the same error
     * handling as onCreate.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfo, GDBundle bundle) {
        boolean isSupportTx = false;

        try{
            isSupportTx = SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_TX");
        } catch (NoClassDefFoundError e) {
            e.printStackTrace();
            isSupportTx = false;
        } catch (Exception e) {
            e.printStackTrace();
            isSupportTx = false;
        }
        return !(isSupportTx);
    }

    /**
     * Wraps the outcome in a result record that always carries a single "dummy" value of 0, then
     * hands it to setResult with this unit's diag code.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("DW", "WirelessPowerSharing", Utils.getResultString(result));
        gdResultTxt.addValue("dummy", 0);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Any exception the base class reports becomes an NA result.
     */
    @Override
    public void handleGdException(GDBundle wpsExObie) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Ignores the bundle and spec number and records only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle wpsExObie, int specNo) {
        setGdResult(resultType);
    }

    /**
     * Switching TX off before on forces a fresh enable event. The threshold is set to 1 before
     * enabling so TX is not stopped by battery level. Message 1 runs the first check one second
     * later.
     */
    private void startTest() {
        notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_TESTING));
        setEnableWirelessPowerSharing(false);
        storeStopTH(true);
        setEnableWirelessPowerSharing(true);
        mWPSHandler.sendEmptyMessageDelayed(1, 1000);
    }

    /**
     * Only the first call does anything. If totalResult is still "not tested", the flag is set but
     * no branch matches, so nothing is reported and the activity stays open.
     */
    private void sendResult() {

        if (isSentResult) {
            return;
        }
        isSentResult = true;

        if (totalResult == "pass") {
            String strResult = "WirelessPowerSharing||pass||" + currVWPS+ "||" +currAmWPS;

            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
            sendDiagResult(strResult);
            finish();
        } else if (totalResult == "fail") {
            String strResult = "WirelessPowerSharing||fail||" + currVWPS+ "||" +currAmWPS;
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
            sendDiagResult(strResult);
            finish();
        } else if (totalResult == "na") {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            sendDiagResult("WirelessPowerSharing||na");
            finish();
        } else if(totalResult.contains("NS")) {
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] na");
            sendDiagResult("WirelessPowerSharing||na");
            finish();
        }
    }

    /**
     * Returns 0 when the enable node was written and -1 when writeSysfs failed. Callers in this
     * class ignore the value.
     */
    private int setEnableWirelessPowerSharing(boolean enable) {
        int ret = 0;

        if (enable) {
            Log.i(TAG, "Set node enable");
            ret = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "1");
            if (ret != 0) {
                Log.i(TAG, "fail wirte node!!");
                ret = -1;
                return ret;
            }
        } else {
            Log.i(TAG, "Set node disable");
            ret = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
            if (ret != 0) {
                Log.i(TAG, "fail wirte node!!");
                ret = -1;
                return ret;
            }
        }
        return ret;
    }

    /**
     * Returns the trimmed first line of the file. It returns "55" when opening or reading fails,
     * and an empty string when the file has no lines.
     */
    private static String readNode(String filepath) {
        String val = "55";

        Log.i(TAG, "readNodefilepath: " + filepath);

        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader(filepath), 8096);
            val = buf.readLine();
            if (val != null) {
                val = val.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
            val = "55";
        } finally {
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (val == null) {
            return "";
        }
        return val;
    }

    /**
     * Returns 0 only after the bytes are written and flushed. It returns -1 without writing when
     * the file is missing, is not writable or str is null, and also when the write throws.
     */
    public static int writeSysfs(String path, String str) {
        FileOutputStream fos = null;
        int ret = -1;

        File f = new File(path);
        if (!f.exists() || !f.canWrite() || str == null) {
            Log.i(TAG, "writeSysfs:: path() : " + path + " exist() : " + f.exists() + " canWrite() : " + f.canWrite()
            );
            return ret;
        }

        Log.i(TAG, "writeSysfs:: path = " + path + ", value = " + str);
        try {
            fos = new FileOutputStream(path);
            fos.write(str.getBytes("UTF-8"));
            fos.flush();
            Log.i(TAG, "writeSysfs: OKAY " + str);
            ret = 0;
        } catch (IOException e) {
            Log.i(TAG, "e = " + e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.i(TAG, "e = " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * With true, the threshold is read and saved only while mSysfsVal_TH is still "None", then set
     * to 1. With false, the saved value is written back if one exists. The saved value is never
     * reset to "None", so later backups keep the first reading.
     */
    private void storeStopTH(boolean bEnable) {
        if (bEnable) {
            // For example, the first startTest saves the node value and writes "1". A later
            // startTest skips the read, so a restore still writes the original value and not "1".
            if ("None".equals(mSysfsVal_TH)) {
                mSysfsVal_TH = readNode("/sys/class/power_supply/battery/wc_tx_stop_capacity");
                if (writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", "1") == 0){
                    Log.i(TAG, "Backup stop Theshold value : " + mSysfsVal_TH + "  And Set Threshold val as 1 tempoloary");
                }
            }
        } else {
            if(!"None".equals(mSysfsVal_TH))
            {
                if (writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", mSysfsVal_TH) == 0){
                    Log.i(TAG, "Restore stop Theshold : " + mSysfsVal_TH);
                }
            }
        }
    }

    /**
     * A pass needs both the enable node to read exactly "1" and the TX broadcast flag. Either one
     * alone leads to a retry.
     */
    private void checkPASS() {
        boolean isWPSEnabled = false;
        String isWPSEnabledStr = null;

        Log.i(TAG, "checkPASS()");

        try {
            isWPSEnabledStr = readNode("/sys/class/power_supply/battery/wc_tx_en");
        } catch (Exception e) {
            isWPSEnabledStr = "-1";
        }

        // The failure value "55" and an empty read both fail this comparison and are treated as
        // not enabled.
        if ("1".equals(isWPSEnabledStr)) {
            isWPSEnabled = true;
        }

        if (isWPSEnabled && mIsReceivedTX) {
            Log.i(TAG, "PASS");
            sendPASS();
        } else {
            Log.i(TAG, "TX Intent have not received yet!!");
            doRetry(reTryReson.NOT_MEASURED);
        }
    }

    /**
     * For NOT_MEASURED, counts 0 to 14 each queue message 0, which toggles TX and checks one
     * second later. The 16th failed check, at count 15, ends the test as a fail. An unknown reason
     * is only logged, which leaves no check pending.
     */
    private void doRetry(reTryReson reason) {
        if (reason == reTryReson.NOT_MEASURED) {
            if (mReTry4Meas >= 15) {
                Log.i(TAG, "Too many tried to measure!! Number of trying : " + mReTry4Meas);
                sendFail();
            } else {
                Log.i(TAG, "Not measured. Let's check again after 1s. retry : " + mReTry4Meas);
                mReTry4Meas++;
                mWPSHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else if (reason == reTryReson.SPEC_OUT) {
            if (mReTry4SpecOut >= 3) {
                Log.i(TAG, "Too many tried because of SPEC OUT!! Number of trying : " + mReTry4SpecOut);
                sendFail();
            } else {
                Log.i(TAG, "Let's check again after 1s. retry : " + mReTry4SpecOut);
                mReTry4SpecOut++;
                mWPSHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else {
            Log.i(TAG, "Invalid reason : " + reason);
        }
    }

    /**
     * Cancels pending checks before switching TX off so no queued message turns it back on. The
     * receiver stays registered until onDestroy.
     */
    private void sendFail() {
        Log.i(TAG, "[total count] fail");

        totalResult = "fail";
        withNoConnection = false;
        mWPSHandler.removeCallbacksAndMessages(null);
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);

        // The finish message has the outcome string appended, here "fail".
        notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_FINISH_TEST) + totalResult);
        Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
        sendResult();
    }


    /**
     * Switching TX off and restoring the threshold here matters only if startTest already ran.
     * From onCreate no backup exists, so the restore writes nothing.
     */
    private void sendNA() {
        Log.i(TAG, "[total count] na");

        totalResult = "na";
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);

        notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_FINISH_TEST) + totalResult);
        Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
        sendResult();
    }
    /**
     * Reports NS, but the toast and log use the NA text.
     */
    private void sendNS() {
        Log.i(TAG, "[total count] na");

        totalResult = "NS";
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);

        notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_FINISH_TEST) + totalResult);
        Toast.makeText(mContext, R.string.na, Toast.LENGTH_SHORT).show();
        sendResult();
    }

    /**
     * Unregisters the receiver first so a later unplug broadcast cannot start the test again after
     * the pass.
     */
    private void sendPASS() {
        Log.e(TAG, "test - pass  mIsRegistered : " + mIsRegistered);
        totalResult = "pass";
        if (mIsRegistered) {
            Log.e(TAG, "unregisterReceiver");
            mIsRegistered = false;
            unregisterReceiver(mBroadcastReceiver );
        }
        mWPSHandler.removeCallbacksAndMessages(null);
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);

        notiText.setText(mContext.getResources().getString(R.string.IDS_WIRELESS_POWER_SHARING_FINISH_TEST) + totalResult);
        Toast.makeText(mContext, R.string.pass, Toast.LENGTH_SHORT).show();
        sendResult();
    }

    /**
     * Message 0 toggles TX off and on and schedules message 1. Message 1 runs checkPASS, which may
     * queue message 0 again through doRetry. Clearing all messages in the send methods ends this
     * loop.
     */
    private Handler mWPSHandler  = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, " mWPSHandler msg.what: " +msg.what);
            if(msg.what == 0)
            {
                Log.i(TAG, " start ReTest ");
                setEnableWirelessPowerSharing(false);
                setEnableWirelessPowerSharing(true);
                mWPSHandler.sendEmptyMessageDelayed(1, 1000); //wait 1s after off and on
            }
            else if(msg.what  == 1)
            {
                Log.i(TAG, " start check PASS.. ");
                checkPASS();
            }
        }
    };

    @Override
    public void mOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fail) {
            sendFail();
        } else if (id == R.id.btn_pass) {
            sendPASS();
        } else {
            super.mOnClick(v);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                Log.i(TAG, "plugType : " + plugType);
                break;
            case KeyEvent.KEYCODE_BACK:
                if (loadingDialog != null && loadingDialog.isShowing()) { //dismiss loading
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Creates a cancelable, indeterminate dialog only when none is showing, so repeated calls do
     * not stack dialogs.
     */
    public void startLoading(Context context) {

        if(loadingDialog == null) {
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }
    }

    /**
     * Clears the reference so a later startLoading can show a new dialog.
     */
    public void endLoading() {

        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Restores hardware state only when a threshold backup was taken. That happens only if
     * startTest ran, so an untested or history-based exit leaves the nodes alone.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        if (mIsRegistered) {
            mIsRegistered = false;
            unregisterReceiver(mBroadcastReceiver);
        }
        mWPSHandler.removeCallbacksAndMessages(null);
        if (!"None".equals(mSysfsVal_TH)) {
            setEnableWirelessPowerSharing(false);
            storeStopTH(false);
        }
        super.onDestroy();
    }
}
