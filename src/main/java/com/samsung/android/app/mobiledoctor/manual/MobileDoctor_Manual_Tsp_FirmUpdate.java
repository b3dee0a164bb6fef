/*
 * Runs a manual diagnostic that updates the touch screen controller firmware when the host lists a
 * newer build for this model. onCreate reads the model suffix and the chip's current version, then
 * asks the host for the latest version. The host listener turns replies into mMainHandler
 * messages, which decide whether an update is needed and request the image push. After a confirmed
 * push, firmUpdateHandler points the kernel firmware loader at FIRM_DIR, issues the update
 * command, polls its status, reads its result and hands control back to mMainHandler, which checks
 * the new version. Outcomes go through sendResult, which reports once; onDestroy restores the
 * loader path and removes folders the test created.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

@DiagnosticsUnitAnno(DiagCode = "AIG", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Tsp_FirmUpdate extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Tsp_FirmUpdate";
    /**
     * mCurrText and mNewText show the chip's current version and the host's newer one; all three
     * views are assigned only when device info is valid, so the early-exit paths in onCreate never
     * touch them.
     */
    private TextView mNotiText, mCurrText, mNewText;
    private static final int IDLE = 0;
    /**
     * Records the stage last entered by the host listener or mMainHandler; the constants from
     * REQUEST_FIRM_INFO to FINISH_FIRM_UP are the message codes of mMainHandler.
     */
    private int mStatus = IDLE;
    private static final int REQUEST_FIRM_INFO = 1;	// Request latest firmware info from Host
    private static final int DELIV_FIRM_INFO_RESULT = 2;	// Get latest firmware name and version from Host
    private static final int DO_UPDATE_FIRM = 3;	// If firmware upgrade needed, copy from Storage to Internal
    private static final int REQUEST_FIRM_PUSH = 4;	// Send Host to copy firmware to Internal memory
    private static final int DELIV_FIRM_PUSH_RESULT = 5;	//Get result from Host about copy firmware to Internal memory
    private static final int CALL_FIRM_UP_CMD = 6;	// Send command to apply update
    private static final int FINISH_FIRM_UP = 7;	//Get result from TSP sys file
    private static final boolean FORCEUPDATE = false;
    /**
     * These four codes are posted only to firmUpdateHandler, so their values overlapping IDLE and
     * REQUEST_FIRM_INFO causes no clash.
     */
    private static final int SET_FIRM_PATH = 0;
    private static final int FIRM_DO_UPDATE = 1;
    private static final int FIRM_GET_STATUS = 2;
    private static final int FIRM_GET_RESULT = 3;
    /**
     * Directory the firmware loader is pointed at during the update; createFolder makes sure it
     * exists before the host is asked to push the image.
     */
    private static final String FIRM_DIR = "/mnt/sdcard/Firmware/TSP/";
    private String mModelName;
    /**
     * mCurrVer comes from the chip and mNewVer from the host list; isNeededUpdate expects both as
     * ten characters, an eight-character type plus a two-digit hex version.
     */
    private String mCurrVer, mNewVer;
    /**
     * Set by the first sendResult call so that any later call returns without reporting again.
     */
    private boolean isSent = false;
    private String mOrigin_firmPath = null;
    /**
     * Read by onDestroy to decide how much of the directory tree to delete.
     */
    private int isCreatFold = 0;	//no make
    // 1 : make TSP folder
    // 2 : make Firmware and TSP folder
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        public void onHostMessageReceived(GDHostMessage msg) {
            if (msg != null) {
                String what = msg.getWhat();
                if (what.contentEquals("TSP_FIRM_INFO")) {
                    mStatus = DELIV_FIRM_INFO_RESULT;
                    Log.i(TAG, "TSP_FIRM_INFO : " + msg.toString());
                    // A missing result reads as an empty string and lands in the last branch,
                    // where only a log line is written and no further stage is scheduled.
                    String result = msg.getString("TSP_FIRM_INFO_RESULT", "");
                    if ("OK".equals(result)) {
                        GDBundle bundle = msg.getBundle("TSP_FIRM_INFO_BUNDLE", "TSP_FIRM_INFO");
                        // The host bundle maps model names to versions; for example a model "C123"
                        // with no entry yields NO_TARGET and the test ends as NA_NO_TARGET.
                        mNewVer = bundle.getString(mModelName, "NO_TARGET");
                        Log.i(TAG, "mNewVer : " + mNewVer);
                        if ("NO_TARGET".equals(mNewVer)) {
                            Log.i(TAG, "NO_TARGET");
                            sendResult(ResultType.NA, "NA_NO_TARGET");
                        } else {
                            Log.i(TAG, "TSP Firmware exist!!");
                            mMainHandler.sendEmptyMessageDelayed(DO_UPDATE_FIRM, 1000);
                        }
                    } else if ("NO_LIST".equals(result)) {
                        Log.i(TAG, "NO_LIST");
                        sendResult(ResultType.NA, "NA_NO_LIST");
                    } else {
                        Log.i(TAG, "No case : " + result);
                    }
                } else if (what.contentEquals("TSP_FIRM_PUSH_RESULT")) {
                    mStatus = DELIV_FIRM_PUSH_RESULT;
                    Log.i(TAG, "TSP_FIRM_PUSH_RESULT : " + msg.toString());
                    String result = msg.getString("RESULT", "");
                    // Any result other than exactly "OK", including a missing one, is forwarded as
                    // "NG", so CALL_FIRM_UP_CMD starts the update only after a confirmed push.
                    Message mSendMsg = mMainHandler.obtainMessage();
                    mSendMsg.what = CALL_FIRM_UP_CMD;
                    if ("OK".equals(result)) {
                        Log.i(TAG, "OK");
                        mSendMsg.obj = (Object) "OK";
                    } else {
                        Log.i(TAG, "NG");
                        mSendMsg.obj = (Object) "NG";
                    }
                    mMainHandler.sendMessage(mSendMsg);
                }
            }
        }
    };
    /**
     * Command arrays run through sh -c by shellCommand; TspSetFirmPath uses echo -n so the loader
     * path receives FIRM_DIR without a trailing newline, TspUpdateCmd writes "fw_update,1" to the
     * controller's command node, and checkStatus and TspResult read that node's status and result.
     */
    String[] TspGetFirmPath = new String[] {"sh", "-c", "cat sys/module/firmware_class/parameters/path"};
    String[] TspSetFirmPath = new String[] {"sh", "-c", "echo -n " + FIRM_DIR + " > sys/module/firmware_class/parameters/path"};
    String[] TspUpdateCmd = new String[] {"sh", "-c", "echo fw_update,1 > /sys/class/sec/tsp/cmd"};
    String[] checkStatus = new String[] {"sh", "-c", "cat sys/class/sec/tsp/cmd_status"};
    String[] TspResult = new String[] {"sh", "-c", "cat /sys/class/sec/tsp/cmd_result"};
    /**
     * Runs the host-facing stages on the main thread's looper; each branch sets mStatus to its
     * stage before acting.
     */
    Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mMenuHandler msg.what : " + msg.what);
            if (msg.what == REQUEST_FIRM_INFO) {
                Log.i(TAG, "Send GET_TSP_INFO msg");
                mStatus = REQUEST_FIRM_INFO;
                mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_MODEL_CHECKING);
                sendDiagMessage(new GDNotiBundle("GET_TSP_FIRM_INFO"));
            } else if (msg.what == DO_UPDATE_FIRM) {
                Log.i(TAG, "DO_UPDATE_FIRM");
                mStatus = DO_UPDATE_FIRM;
                // A false answer, whether from equal versions, a type mismatch or a malformed
                // version, ends the test as NA_NO_NEEDED.
                if (!isNeededUpdate()) {
                    Log.i(TAG, "No needed firm update");
                    sendResult(ResultType.NA, "NA_NO_NEEDED");
                } else {
                    mStatus = REQUEST_FIRM_PUSH;
                    mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_COPYING);
                    mNewText.setText(mNewVer);
                    // For example model "C123" and version "ABCDEFGH1B" give the file name
                    // "C123_ABCDEFGH1B.bin".
                    String mFirmFile = mModelName + "_" + mNewVer + ".bin";
                    // The directory is made before the push is requested; whatever is made here is
                    // removed again in onDestroy.
                    createFolder();
                    Log.i(TAG, "REQUEST_FIRM_PUSH : " + mFirmFile);
                    sendDiagMessage(new GDNotiBundle("REQUEST_FIRM_PUSH").putString("FILE", mFirmFile));
                }
            } else if (msg.what == CALL_FIRM_UP_CMD) {
                mStatus = CALL_FIRM_UP_CMD;
                try {
                    // msg.obj is the "OK" or "NG" string set by the host listener.
                    String resultMsg = (String) msg.obj;
                    Log.i(TAG, "CALL_FIRM_UP_CMD result : " + resultMsg);
                    if ("OK".equals(resultMsg)) {
                        mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_UPDATING);
                        firmUpdateHandler.sendEmptyMessageDelayed(SET_FIRM_PATH, 0);
                    } else {
                        mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_COPY_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            } else if (msg.what == FINISH_FIRM_UP) {
                // check updated fw version to get result of tsp fw update
                Log.i(TAG, "FINISH_FIRM_UP : " + msg.toString());
                mStatus = FINISH_FIRM_UP;
                try {
                    String resultMsg = (String) msg.obj;
                    Log.i(TAG, "FINISH_FIRM_UP result : " + resultMsg);
                    if ("OK".equals(resultMsg)) {
                        // getTSPFirmVer queries the chip again, blocking this thread for about a
                        // second, and the reply must equal the host version exactly; any
                        // difference, including an empty read, ends as NG_VER_NOT_MATCH.
                        if (mNewVer.equals(getTSPFirmVer())) {
                            Log.i(TAG, "SUCCESS matched updated ver!!");
                            mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_PASS);
                            sendResult(ResultType.PASS, "OK_UPDATED");
                        } else {
                            Log.i(TAG, "Not match updated ver!!");
                            mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_FAIL_MISM);
                            sendResult(ResultType.FAIL, "NG_VER_NOT_MATCH");
                        }
                    } else {
                        Log.i(TAG, "NG returned");
                        mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_FAIL_ERR);
                        sendResult(ResultType.FAIL, "NG_CMD_ERROR");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "mMainHandler No case");
            }
        }
    };
    /**
     * Runs the on-device steps in the order SET_FIRM_PATH, FIRM_DO_UPDATE, FIRM_GET_STATUS
     * repeated, then FIRM_GET_RESULT, each step posting the next; cnt counts status re-polls and
     * is reset by the first two steps.
     */
    Handler firmUpdateHandler = new Handler() {
        int cnt = 0;
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "firmUpdadeHandler msg.what : " + msg.what);
            if (msg.what == SET_FIRM_PATH) {
                // The current loader path is saved before it is overwritten. onDestroy writes it
                // back whenever this value has been set.
                mOrigin_firmPath = shellCommand(TspGetFirmPath).trim();
                Log.i(TAG, "[SET_FIRM_PATH] mOrigin_firmPath : " + mOrigin_firmPath);
                // The echo produces no output on success, so the logged result is normally empty;
                // the path is read back for the log.
                String result = shellCommand(TspSetFirmPath);
                Log.i(TAG, "[SET_FIRM_PATH] after  : " + shellCommand(TspGetFirmPath) + "result : " + result);
                sendEmptyMessageDelayed(FIRM_DO_UPDATE, 0);
                cnt = 0;
            } else if (msg.what == FIRM_DO_UPDATE) {
                Log.i(TAG, "[FIRM_DO_UPDATE] start");
                String result = shellCommand(TspUpdateCmd);
                Log.i(TAG, "[FIRM_DO_UPDATE] sent cmd!! : " + result);
                // The first status check runs one second after the update command is written.
                sendEmptyMessageDelayed(FIRM_GET_STATUS, 1000);
                cnt = 0;
            } else if (msg.what == FIRM_GET_STATUS) {
                String result = shellCommand(checkStatus);
                Log.i(TAG, "TSP_GET_STATUS : " + result + " cnt : " + cnt);
                // The trim is needed because shellCommand ends each line with a newline. While the
                // node reads RUNNING it is polled once per second; cnt goes 0 to 60 over 60
                // re-posts, so the 61st check moves on to reading the result even if the update is
                // still running.
                if ("RUNNING".equals(result.trim()) && cnt < 60) {
                    sendEmptyMessageDelayed(FIRM_GET_STATUS, 1000);
                    cnt++;
                } else {
                    Log.i(TAG, "finish update");
                    sendEmptyMessageDelayed(FIRM_GET_RESULT, 0);
                }
            } else if (msg.what == FIRM_GET_RESULT) {
                String result = shellCommand(TspResult);
                Log.i(TAG, "FIRM_GET_RESULT : " + result);
                Message mSendMsg = mMainHandler.obtainMessage();
                mSendMsg.what = FINISH_FIRM_UP;
                // Both substrings are required: "fw_update:OK" gives OK, while "fw_update:NG" or
                // empty output gives FAIL.
                if (result.contains("fw_update") && result.contains("OK")) {
                    Log.i(TAG, "OK");
                    mSendMsg.obj = (Object) "OK";
                } else {
                    Log.i(TAG, "FAIL");
                    mSendMsg.obj = (Object) "FAIL";
                }
                mMainHandler.sendMessage(mSendMsg);
            } else {
                Log.i(TAG, "firmUpdadeHandler : No case");
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, none of the setup below runs.
        if(handleOnCreate()) return;
        Log.i(TAG, "onCreate");
        isSent = false;
        setContentView(R.layout.tsp_firm_update);
        // These flags keep the screen on and show the activity over the lock screen while the test
        // runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(isExceptedTest(getDiagCode()))
        {
            Log.i(TAG, "TSPFirmUpdate finish");
            sendResult(ResultType.NA, "NA_EXCEPTED");
        }
        else if (GdPreferences.get(this, "TARGET_KOREA", "false").contentEquals("false")) {
            Log.i(TAG, "TSPFirmUpdate finish");
            sendResult(ResultType.NA, "NS_GLOBAL");
        } else if (getDevInfo()) {
            Log.i(TAG, "start");
            setHostNotificationListener(mHostNotificationListener);
            setResultPopupStyle(ResultPopupStyle.FAIL);
            mNotiText = (TextView) this.findViewById(R.id.operation_guide);
            mCurrText = (TextView) this.findViewById(R.id.curr_ver_result);
            mNewText = (TextView) this.findViewById(R.id.new_ver_result);
            mNotiText.setText(R.string.IDS_INPUT_SUB_TSP_FIRM_UPDATE_DESC);
            mCurrText.setText(mCurrVer);
            // The host is asked for the latest version one second after the screen is set up.
            mMainHandler.sendEmptyMessageDelayed(REQUEST_FIRM_INFO, 1000);
        } else {
            Log.i(TAG, "Not valid dev info");
            sendResult(ResultType.NA, "NS_NOT_VALID_INFO");
        }
    }
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Pending stages of both handlers are dropped first so no queued shell command or result
        // runs once the activity is going away.
        mMainHandler.removeCallbacksAndMessages(null);
        firmUpdateHandler.removeCallbacksAndMessages(null);
        // A null value means SET_FIRM_PATH never ran, so there is no path to restore.
        if (mOrigin_firmPath != null) {
            String[] RollBackFirmPath = new String[] {"sh", "-c", "echo -n " + mOrigin_firmPath + " > sys/module/firmware_class/parameters/path"};
            shellCommand(RollBackFirmPath);
            Log.i(TAG, "[RollBack path] mOrigin_firmPath : " + mOrigin_firmPath + " after rollBack path : " + shellCommand(TspGetFirmPath));
        }
        // Deletes only what createFolder made: 1 removes the TSP directory, 2 removes the whole
        // Firmware directory, 0 removes nothing.
        if (isCreatFold == 1) {
            Log.i(TAG, "Remove folder " + FIRM_DIR);
            Common.DeleteDir(FIRM_DIR);
        } else if (isCreatFold == 2) {
            Log.i(TAG, "Remove folder " + "/mnt/sdcard/Firmware");
            Common.DeleteDir("/mnt/sdcard/Firmware");
        } else {
            Log.i(TAG, "No remove folder because not created");
        }
        super.onDestroy();
    }
    @Override
    public void mOnClick(View v) {
        switch(v.getId()) {
            case R.id.btn_fail:
                Log.i(TAG, "[total count] fail");
                sendResult(ResultType.FAIL, "MANUAL_FAIL");
                break;
            case R.id.btn_skip:
		Log.i(TAG, "[total count] skip");
                sendResult(ResultType.USKIP, "MANUAL_SKIP");
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }
    /**
     * Only the first call reports: it sets isSent, requests finish, sends a TEST_RESULT message
     * with the code and both versions, and records the result; later calls just log and return.
     */
    private void sendResult(ResultType r, String msg) {
        Log.i(TAG, "sendResult");
        if (isSent) {
            Log.i(TAG, "result has sent already!!");
            return;
        } else {
            isSent = true;
        }
        finish();
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("MSG", msg).putString("CURR_VER", mCurrVer)
                .putString("NEW_VER", mNewVer));
        setGdResult(r, mCurrVer, mNewVer);
        Log.i(TAG, "[total count] " + r);
    }
    /**
     * Example: current "ABCDEFGH0A" and new "ABCDEFGH1B" share the type and 0x0A is 10, below 0x1B
     * at 27, so the answer is true. Equal strings, a different type prefix, a null or a length
     * other than ten give false, and non-hex last characters throw a NumberFormatException that is
     * caught, leaving false.
     */
    private boolean isNeededUpdate() {
        Boolean result = false;
        try {
            if (mCurrVer == null || mNewVer == null) {
                Log.i(TAG, "firmVer is null : " + mCurrVer + " " + mNewVer);
                return false;
            } else {
                if (mCurrVer.length() == 10 && mNewVer.length() == 10) {
                    // first 8 chars are the type, last 2 are the hex version
                    String currType = mCurrVer.substring(0,8);
                    int currVer = Integer.parseInt(mCurrVer.substring(8,10),16);
                    String newType = mNewVer.substring(0,8);
                    int newVer = Integer.parseInt(mNewVer.substring(8,10),16);
                    Log.i(TAG, "currType : " + currType + " currVer : " + currVer + " newType : " + newType + " newVer : " + newVer);
                    if (currType.equals(newType) && (currVer < newVer)) {
                        Log.i(TAG, "TSP type and ver satisfied to update");
                        result = true;
                    } else {
                        Log.i(TAG, "Not match type or latest ver applied already!!");
                        result = false;
                    }
                } else {
                    Log.i(TAG, "firmVer length not correct : " + mCurrVer.length() + " " + mNewVer.length());
                    result = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return result;
    }
    @Override
    public void onResume() {
        super.onResume();
        handleOnResume();
    }
    /**
     * Fills mModelName and mCurrVer; returns false and reports NA when either is empty.
     * getTSPFirmVer sleeps for one second on the calling thread, here the main thread during
     * onCreate.
     */
    private boolean getDevInfo() {
        Log.i(TAG, "getDevInfo");
        boolean result = false;
        try {
            mModelName = getModelName();
            mCurrVer = getTSPFirmVer();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Log.i(TAG, "mModelName : " + mModelName + " mCurrVer : " + mCurrVer);
        if (!"".equals(mModelName) && !"".equals(mCurrVer)) {
            Log.i(TAG, "OK GET_DEVICE_INFO");
            result = true;
        } else {
            Log.i(TAG, "Fail GET_DEVICE_INFO");
            sendResult(ResultType.NA, "NS_NO_DEV_INFO");
        }
        return result;
    }
    private String getModelName() {
        Log.i(TAG, "Model : " +Build.MODEL);
        String result = "";

        // "AB-C123" splits into two parts and gives "C123"; a name with no hyphen, two or more
        // hyphens, or only a trailing hyphen gives "", which fails getDevInfo.
        String[] strTemp2 = Build.MODEL.split("-");
        if (strTemp2.length==2){
            result = strTemp2[1];
        } else {
            Log.i(TAG, "length err");
        }

        Log.i(TAG, "getModelName : " + result);
        return result;
    }
    /**
     * Writes get_fw_ver_ic to the command node, waits one second, then reads the result node.
     */
    private String getTSPFirmVer() throws InterruptedException {
        Log.i(TAG, "Start getTSPFirmVer!!");
        String result = "";
        try {
            String[] tspIcInfo = new String[] {"sh", "-c", "echo get_fw_ver_ic > /sys/class/sec/tsp/cmd"};
            String[] tspResult = new String[] {"sh", "-c", "cat /sys/class/sec/tsp/cmd_result"};
            shellCommand(tspIcInfo);
            Thread.sleep(1000);
            result = shellCommand(tspResult);
            Log.i(TAG,"result : " + result);
            if (result.contains("get_fw_ver_ic")) {
                // Example: "get_fw_ver_ic:ABCDEFGH0A" splits into two parts and yields
                // "ABCDEFGH0A". Output without the command name is returned untrimmed, and three
                // or more parts leave the raw output unchanged.
                String[] strTemp = result.split(":");
                if (strTemp.length == 2) {
                    result = strTemp[1].trim();
                } else if (strTemp.length == 1) {
                    result = strTemp[0].trim();
                } else {
                    Log.i(TAG, "length err");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        Log.i(TAG, "TSP Firmware version : " + result);
        return result;
    }
    /**
     * Runs the command, reads its standard output line by line with a newline after each, and
     * destroys the process once output ends; standard error is not read. On an exception it
     * returns whatever was collected, often "", so callers must cope with empty output.
     */
    public String shellCommand(String[] arg) {
        StringBuffer result = new StringBuffer();
        try {
            Log.i(TAG, "[shellCommand] : " + Arrays.toString(arg));
            Process mShell = Runtime.getRuntime().exec(arg);
            BufferedReader in = new BufferedReader(new InputStreamReader(mShell.getInputStream()));
            String line = null;
            while((line = in.readLine()) != null) {
                result.append(line + "\n");
            }
            mShell.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + arg + "] command");
        }
        return result.toString();
    }
    /**
     * isCreatFold is set before each mkdir: both directories missing gives 2, only the TSP
     * directory missing gives 1, and both present leaves it at 0.
     */
    private void createFolder() {
        File mkFile;
        try {
            mkFile = new File(FIRM_DIR);
            if (!mkFile.exists()) {
                isCreatFold = 1;
                File mMakeFile =  new File("/mnt/sdcard/Firmware");
                if (!mMakeFile.exists()) {
                    Log.i(TAG, "mkdir : /mnt/sdcard/Firmware");
                    mMakeFile.mkdir();
                    isCreatFold = 2;
                }
                Log.i(TAG, "mkdir : " + FIRM_DIR);
                mkFile.mkdir();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores the versions as one value, for example "ABCDEFGH0A/ABCDEFGH1B"; a null version
     * appears as "null" through string concatenation.
     */
    private void setGdResult(ResultType r, String currver, String newver) {
        GdResultTxt manualTestResult = new GdResultTxt("AI", "TspFirmUpdate", Utils.getResultString(r));
        manualTestResult.addValue("TspFirmUpdate_result", currver  + "/" + newver);
        setResult(r,  new GdResultTxtBuilder(this.getApplicationContext(), Utils.getResultString(r), getDiagCode(), "", manualTestResult));
    }
    @Override
    public void handleGdException(GDBundle params) {
        setGdResult(Defines.ResultType.NA, mCurrVer, mNewVer);
    }
    @Override
    protected void setGdResult(ResultType r, GDBundle bundle, int unitIndex) {
        setGdResult(r, mCurrVer, mNewVer);
    }
}
