/*
 * Checks that the device can act as a wireless power transmitter by driving battery sysfs nodes
 * and waiting for a matching broadcast. startDiagnosis registers the receiver and, on a worker
 * thread, turns transmit off, saves the stop-capacity threshold and sets it to 1, turns transmit
 * on, then posts message 1 to mWPSHandler. Message 1 runs checkPASS, which needs wc_tx_en to read
 * "1" and mIsReceivedTX to be set by the receiver. Otherwise doRetry posts message 0, which
 * toggles transmit off and on and schedules another check a second later. sendPASS and sendFail
 * disable transmit, restore the threshold, unregister the receiver and set the result; sendNA does
 * the same, but the threshold write-back is skipped because nothing was saved.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class MobileDoctor_Auto_WirelessPowerSharing extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_WirelessPowerSharing.class.getSimpleName();
    public static final String ACTION_WIRELESS_POWER_SHARING_TX_EVENT =
            "com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT";
    public static final String EXTRA_TX_EVENT = "tx_event";
    /**
     * Bit 0 of the tx_event extra; the receiver tests it with a bitwise AND, so other bits set
     * alongside it do not matter.
     */
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED = (1 << 0);
    /**
     * Written back by storeStopTH(false) when not null. It keeps this initial value until
     * storeStopTH(true) replaces it with the node's content.
     */
    private String mSysfsVal_TH = null;

    /**
     * Retry counters for the two reasons in reTryReson; the shown code only increments them, so
     * one instance gets one retry budget per reason.
     */
    private int mReTry4SpecOut = 0;
    private int mReTry4Meas = 0;
    /**
     * Set by mBroadcastReceiverCurrent when an event with bit 0 arrives, and read by checkPASS;
     * nothing clears it, so one qualifying broadcast satisfies every later check.
     */
    private boolean mIsReceivedTX = false;
    /**
     * Voltage and current values appended to the pass and fail result strings; they stay 0 unless
     * updateVolCur fills them.
     */
    private int currVWPS = 0;
    private int currAmWPS = 0;
    private enum reTryReson {
        NOT_MEASURED,
        SPEC_OUT
    }

    @Override
    public void Initialize(Context context, Handler uiHandler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle testBundle) {
        Log.i(TAG, "startDiagnosis");
        // From API 26 the three-argument overload is used with RECEIVER_EXPORTED so broadcasts
        // sent by other apps are delivered; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= 26) {
            mContext.registerReceiver(mBroadcastReceiverCurrent,
                    new IntentFilter(ACTION_WIRELESS_POWER_SHARING_TX_EVENT), Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiverCurrent,
                    new IntentFilter(ACTION_WIRELESS_POWER_SHARING_TX_EVENT));
        }

        // The sysfs reads and writes run on a new thread, and the first check goes to mWPSHandler
        // with a 1000 ms delay, giving the transmitter time to start and the broadcast time to
        // arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Excluded or unsupported devices go straight to NA before the threshold node is
                // read or changed.
                if (isExceptedTest(getDiagCode()) || !(DeviceInfoManager.mWPS)) {
                    Log.i(TAG, "not support");
                    sendNA();
                    return;
                }
                // Writing 0 first puts transmit in a known off state, so the write of 1 that
                // follows is an off-to-on change.
                setEnableWirelessPowerSharing(false);

                storeStopTH(true);
                setEnableWirelessPowerSharing(true);
                mWPSHandler.sendEmptyMessageDelayed(1, 1000);
            }
        }).start();
    }

    /**
     * Writes "1" or "0" to wc_tx_en and returns 0 on success or -1 when writeSysfs fails; no
     * caller in this class checks the return value.
     */
    private int setEnableWirelessPowerSharing(boolean en) {
        String strFile = "/sys/class/power_supply/battery/wc_tx_en";
        String strVal;
        int nRetVal = 0;

        if (en) {
            Log.i(TAG,"Set node enable");
            strVal = "1";
            if (writeSysfs(strFile, strVal)!= 0) {
                Log.i(TAG, "fail wirte node!!");
                nRetVal = -1;
            }
        } else {
            Log.i(TAG, "Set node disable");
            strVal = "0";
            if (writeSysfs(strFile, strVal)!= 0) {
                Log.i(TAG, "fail wirte node!!");
                nRetVal = -1;
            }
        }
        return nRetVal;
    }

    /**
     * Each node must hold a decimal integer, since Integer.valueOf throws NumberFormatException on
     * an empty or non-numeric string, such as the empty string readNode returns for an empty file.
     */
    private void updateVolCur() {
        Log.i(TAG, "updateVolCur");
        String strFile = "/sys/class/power_supply/battery/wc_tx_mfc_vin_from_uno";
        String strVal;
        strVal = readNode(strFile);
        currVWPS=Integer.valueOf(strVal);

        strFile = "/sys/class/power_supply/battery/wc_tx_mfc_iin_from_uno";
        strVal = readNode(strFile);
        currAmWPS=Integer.valueOf(strVal);

        Log.i(TAG, "updateVolCur vol : " + currVWPS + "  curr : " + currAmWPS);
    }

    /**
     * Returns the first line trimmed, or "" when the file has no lines; if opening or reading
     * throws IOException, the initial value of strLine is returned unchanged.
     */
    private static String readNode(String strFilePath) {
        Log.i(TAG, "readNodefilepath: " + strFilePath);
        BufferedReader br = null;
        String strLine = "55";

        try {
            br = new BufferedReader(new FileReader(strFilePath), 8096);
            strLine = br.readLine();
            if (strLine != null) {
                strLine = strLine.trim();
            }
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            if (br != null ) {
                try{
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (strLine == null) {
            strLine = "";
        }
        return strLine;
    }

    /**
     * Returns 0 after writing the UTF-8 bytes of strVal, or -1 when the file is missing, not
     * writable, strVal is null, or an IOException occurs; the value is written as is, with no
     * newline added.
     */
    public static int writeSysfs(String strFileLoc, String strVal) {
        File sysfsFile = new File(strFileLoc);
        if(!(sysfsFile.exists() && sysfsFile.canWrite() && strVal != null)) {
            Log.i(TAG,"writeSysfs:: path() : " + strFileLoc + " exist() : " + sysfsFile.exists() + " canWrite() : " + sysfsFile.canWrite());
            return -1;
        }

        FileOutputStream fos = null;
        int nRet = -1;
        Log.i(TAG,"writeSysfs:: path = " + strFileLoc + ", value = " + strVal);
        try {
            fos = new FileOutputStream(strFileLoc);
            fos.write(strVal.getBytes("UTF-8" ));
            fos.flush();//to force the system to write content to the specified file.
            Log.i(TAG,"writeSysfs: OKAY " + strVal);
            nRet = 0;
        } catch (IOException e) {
            Log.i(TAG, "e = " + e.getMessage());
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                    Log.i(TAG, "e = " + e2.getMessage());
                }
            }
        }
        return nRet;
    }

    /**
     * The restore depends on the backup having run first; on the NA path it has not, so
     * mSysfsVal_TH is still null and writeSysfs returns -1 without writing.
     */
    private void storeStopTH(boolean bBackup) {
        String strFile = "/sys/class/power_supply/battery/wc_tx_stop_capacity";
        if (bBackup) {
            mSysfsVal_TH = readNode("/sys/class/power_supply/battery/wc_tx_stop_capacity");
            if (writeSysfs(strFile, "1") == 0) { // set TH as 1 temporary
                Log.i(TAG,"Backup stop Theshold value : " + mSysfsVal_TH
                        + "  And Set Threshold val as 1 tempoloary");
            }
        } else {
            if (writeSysfs(strFile, mSysfsVal_TH) == 0) { // recovery TH
                Log.i(TAG,"Restore stop Theshold : " + mSysfsVal_TH);
            }
        }
    }

    /**
     * Passes only when wc_tx_en reads back exactly "1" after trimming and the enable bit has been
     * seen; if either is missing, it asks for a NOT_MEASURED retry.
     */
    private void checkPASS() {
        Log.i(TAG, "checkPASS()");
        String strFile = "/sys/class/power_supply/battery/wc_tx_en";
        String val;
        try{
            val = MobileDoctor_Auto_WirelessPowerSharing.readNode(strFile);
        } catch (Exception e) {
            val = "-1";
        }
        if ("1".equals(val) && mIsReceivedTX) {
            Log.i(TAG, "PASS");
            sendPASS();
        } else {
            Log.i(TAG, "TX Intent have not received yet!!");
            doRetry(reTryReson.NOT_MEASURED);
        }
    }

    /**
     * NOT_MEASURED allows 15 retries: counts 0 through 14 each increment and schedule message 0,
     * so the sixteenth failed check, at count 15, fails the test; SPEC_OUT follows the same
     * pattern with a limit of 3.
     */
    private void doRetry(reTryReson reTry) {
        if (reTry == reTryReson.NOT_MEASURED) {
            if (mReTry4Meas >= 15) {
                Log.i(TAG, "Too many tried to measure!! Number of trying : " + mReTry4Meas);
                sendFail();
            } else {
                Log.i(TAG, "Not measured. Let's check again after 1s. retry : " + (mReTry4Meas));
                mReTry4Meas++;
                // Message 0 re-toggles transmit and adds its own 1000 ms delay before checkPASS,
                // so each retry takes about two seconds.
                mWPSHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else if (reTry == reTryReson.SPEC_OUT) {
            if (mReTry4SpecOut >= 3) {
                Log.i(TAG, "Too many tried because of SPEC OUT!! Number of trying : " + (mReTry4SpecOut));
                sendFail();
            } else {
                Log.i(TAG, "Let's check again after 1s. retry : " + (mReTry4SpecOut));
                mReTry4SpecOut++;
                mWPSHandler.sendEmptyMessageDelayed(0, 1000);
            }
        } else {
            Log.i(TAG, "Invalid reason : " + reTry);
        }
    }

    private void sendFail() {
        Log.i(TAG, "[total count] fail");
        // recover status
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so only one terminal method may run per registration.
        mContext.unregisterReceiver(mBroadcastReceiverCurrent);
        // Result format is name||fail||voltage||current, using whatever currVWPS and currAmWPS
        // hold at this point.
        SendResult("WirelessPowerSharing" + "||fail"+ "||" + currVWPS+ "||" + currAmWPS);
        setGdResult(Defines.ResultType.FAIL);
    }

    private void sendNA() {
        Log.i(TAG, "[total count] na");
        // recover status
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);
        mContext.unregisterReceiver(mBroadcastReceiverCurrent);
        SendResult("WirelessPowerSharing" + "||na");
        setGdResult(Defines.ResultType.NA);
    }

    private void sendPASS() {
        Log.e(TAG, "test - pass");
        // recover status
        setEnableWirelessPowerSharing(false);
        storeStopTH(false);
        String result = "WirelessPowerSharing" + "||pass" + "||" + currVWPS + "||" + currAmWPS;
        Log.i(TAG, "[total count] pass");
        mContext.unregisterReceiver(mBroadcastReceiverCurrent);

        SendResult(result);
        setGdResult(Defines.ResultType.PASS);
    }

    /**
     * The receiver only sets the flag and never starts a check; checkPASS picks it up on the
     * handler's one-second schedule.
     */
    private BroadcastReceiver mBroadcastReceiverCurrent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent newIntent) {
            String action = newIntent.getAction();
            Log.i(TAG, "mBroadcastReceiver - action : " + action);

            if (action.equals(ACTION_WIRELESS_POWER_SHARING_TX_EVENT)) {
                // A missing extra reads as 0, whose bit 0 is clear, so the flag is left unchanged.
                int s_value = newIntent.getIntExtra(EXTRA_TX_EVENT, 0);
                Log.i(TAG, "[ACTION_WIRELESS_POWER_SHARING_TX_EVENTD] : " + s_value);
                if ((s_value & BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED) != 0) {
                    mIsReceivedTX = true;
                }
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object; the worker thread's post therefore runs the checks on that Looper,
     * not on the worker.
     */
    private Handler mWPSHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, " mWPSHandler msg.what: " + msg.what);
            if (msg.what == 0) {
                Log.i(TAG, " start ReTest ");
                setEnableWirelessPowerSharing(false);
                setEnableWirelessPowerSharing(true);
                mWPSHandler.sendEmptyMessageDelayed(1, 1000); // checkPASS()
            } else if (msg.what == 1) {
                Log.i(TAG, " start check PASS.. ");
                checkPASS();
            }
        }
    };

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Drops data and duration and reports only the result type.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType,
                               GDBundle data, int duration) {
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt gdResultTxt = new GdResultTxt("UN", "UN",
                Utils.getResultString(resultType));

        setResult(resultType, new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }
    /**
     * Does nothing; the strings built by the send methods are discarded, and the outcome reaches
     * the framework only through setGdResult.
     */
    protected void SendResult(String result) {
        return;
    }
}
