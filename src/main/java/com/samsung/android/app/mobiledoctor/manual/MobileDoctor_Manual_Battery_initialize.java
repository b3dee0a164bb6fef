/*
 * Runs a manual battery reset test that zeroes the battery cycle counter and records battery
 * values from before and after the reset. onCreate reports NS when the counter cannot be written.
 * It reports NA right away, after a read-only snapshot, on battery IC or SBP models. Otherwise it
 * registers the host listener and sends START. The host's reply writes the time file, loads the
 * previous QR and posts INIT_CAL to mHandler. The handler then steps through INIT_CAL (QR write
 * and before-values), START_CAL (reset and after-values) and FINISH_CAL (pass only if the cycle
 * reads 0). Every terminal path goes through sendDiagnosticMessage, which sends the values, stores
 * the result text and finishes the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdBatteryManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Registers the activity as a manual diagnostics unit with sort order 9850, flagged as a repair
 * item that requires OTP.
 */
@DiagnosticsUnitAnno(
		DiagCode = "DA3",
		DiagType = DiagType.MANUAL,
		DiagOrder = 9850,
        Repair = true,
		OTPRequired = true
)
public class MobileDoctor_Manual_Battery_initialize extends MobileDoctorBaseActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Created in onCreate after handleOnCreate, so it stays null if the base class ends creation
     * early; every battery read and support check goes through it.
     */
    private GdBatteryManager mBatteryManager;
    PopupWindow mPopupWindow;

    /**
     * Message code for the first handler step; START_CAL (1) and FINISH_CAL (2) inside mHandler
     * must stay distinct from it.
     */
    private final int INIT_CAL = 0;
    /**
     * Sentinel for values that are unsupported or were never read; a cycle read of -1 is likewise
     * treated as unreadable by the checks that require a value above -1.
     */
    private final int NOT_SUPPORT = -1;
    boolean isSupportBSOH = false;
    boolean isSupportASOC = false;

    /**
     * Filled during INIT_CAL by setBatteryVal(false); on the IC/SBP and NS paths they are never
     * read and are reported as -1.
     */
    int mBeforeASOC = NOT_SUPPORT;
    int mBeforeBSOH = NOT_SUPPORT;
    int mBeforeServerBSOH = NOT_SUPPORT;
    int mBeforeCycle = NOT_SUPPORT;

    /**
     * Filled during START_CAL by setBatteryVal(true), or by setBatteryValForIC on IC/SBP models;
     * FINISH_CAL passes only when mCurrentCycle is 0.
     */
    int mCurrentASOC = NOT_SUPPORT;
    int mCurrentBSOH = NOT_SUPPORT;
    int mCurrentServerBSOH = NOT_SUPPORT;
    int mCurrentCycle = NOT_SUPPORT;

    /**
     * Replaced by the stored preference in QR_Write, which may set it to null; setGdResult falls
     * back to mPrevBatteryQRData when it is empty.
     */
    String mQRValue = "null";
    /**
     * Set from the host's SEND_TIME_INFO message and written by Time_Write; stays empty if the
     * host never sends a TIME value.
     */
    String time_info = "";

    private boolean mIsJDMModel = false;
    /**
     * Set only by checkWriteBatteryCycleFile, when the efs cycle file is not writable on a JDM
     * model but a system-owned reset node exists; it makes setDiscLevelVal reset through the sysfs
     * node.
     */
    private boolean mIsJDMResetMode = false;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        // When the base class has already handled creation, nothing here runs, and mBatteryManager
        // stays null.
        if (this.handleOnCreate()) {
            return;
        }

        mBatteryManager = new GdBatteryManager();

        // Must be set before checkWriteBatteryCycleFile runs, because that check branches on it
        // and uses mBatteryManager.
        mIsJDMModel = Common.isJDMmodel();

        Log.i(TAG, "onCreate() ] IsJDMModel: " + mIsJDMModel);

        try {
            // A unit listed as excepted, or one without a writable cycle counter, goes to the else
            // branch and is reported as NS.
            if (isExceptedTest(this.getDiagCode()) == false
                    && checkWriteBatteryCycleFile()){

                // These models take no reset: support flags and current values are read, the
                // before-values stay -1, and NA is reported, which also finishes the activity.
                if(mBatteryManager.checkSupportBatteryICModel()
                        || mBatteryManager.checkSupportSBPModel()) {
                    // If BatteryIC model, just read Battery Value
                    Log.i(TAG, "Support Battery IC or SBP - NA");
                    isSupportASOC = mBatteryManager.isSupportAsocWithValue();
                    Log.i(TAG, "isSupportASOC : " + isSupportASOC);

                    isSupportBSOH = mBatteryManager.isSupportBsohWithValue();
                    Log.i(TAG, "isSupportBSOH : " + isSupportBSOH);

                    setBatteryValForIC();

                    this.sendDiagnosticMessage(ResultType.NA);
                    return;
                }

                // The listener is registered before START is sent so that the host's reply, which
                // starts the timed sequence, is not missed.
                this.setHostNotificationListener(mHostNotificationListener);
                this.sendDiagMessage(new GDNotiBundle("START"));

                this.setContentView(R.layout.battery_init_test);

                isSupportASOC = mBatteryManager.isSupportAsocWithValue();
                Log.i(TAG, "isSupportASOC : " + isSupportASOC);

                isSupportBSOH = mBatteryManager.isSupportBsohWithValue();
                Log.i(TAG, "isSupportBSOH : " + isSupportBSOH);

                setTitleDescriptionText("Battery cycle count reset", "Battery cycle count initializing");

                // Keeps the screen on across the roughly two seconds of handler steps that follow
                // the host reply.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                //If file not exist, Tests mark as Not Support
                Log.i(TAG, "Not Support Battery cycle initialize - N/S");
                this.sendDiagnosticMessage(ResultType.NS);
            }
        } catch (Exception e) {
            // Any exception during setup, including one from the support checks, is reported as
            // NS.
            Log.e(TAG, "onCreate() ] exception : " + e.getMessage());
            this.sendDiagnosticMessage(ResultType.NS);
        }
    }

    @Override
    public void mOnClick(View v) {
        // Views other than the three result buttons go to the base handler and leave the type
        // NOT_FINISHED, so no result is sent for them.
        ResultType type = ResultType.NOT_FINISHED;
        int id = v.getId();

        switch (id) {
            case R.id.btn_pass:
                type = ResultType.PASS;
                break;

            case R.id.btn_fail:
                type = ResultType.FAIL;
                break;

            case R.id.btn_skip:
                type = ResultType.USKIP;
                break;

            default:
                super.mOnClick(v);
                break;
        }

        //If this PopUp is shown, close it
        dismissPopupWindow();

        Log.i(TAG, "Click - " + type);
        // Only the pass, fail and skip buttons end the test; the popup is dismissed on every click
        // either way.
        if (type != ResultType.NOT_FINISHED ) {
            this.sendDiagnosticMessage(type);
        }
    }

    /**
     * Lists the reset node with ls -al and returns true when the trimmed output contains "system"
     * anywhere, owner or group; empty output, null output or an exception gives false.
     */
    private boolean checkOwnerSystemCycleFile(){
        try{
            String cmd = "ls -al /sys/class/power_supply/battery/reset_battery_cycle";
            String fileInfo = Utils.shellCommand(cmd);
            if ( fileInfo != null && !fileInfo.isEmpty() ){
                fileInfo = fileInfo.trim();
                Log.i(TAG, "checkOwnerSystemCycleFile() ] fileInfo: " + fileInfo);
                if(fileInfo.contains("system")){
                    return true;
                }
            }
        }catch(Exception e){
            Log.e(TAG, "checkOwnerSystemCycleFile() ] Exception : " + e.getMessage());
        }
        return false;
    }

    /**
     * Checks whether the battery cycle can be reset: either 'batt_discharge_level' is writable, or,
     * on JDM models, a system-owned 'reset_battery_cycle' node exists.
     */
    private boolean checkWriteBatteryCycleFile(){
        File cycleFile = new File("/efs/FactoryApp/batt_discharge_level");
        boolean isSystemFile = false;
        if ( cycleFile.exists() ) {
            // The cycle is read first; a result of -1 means the counter is unreadable, which makes
            // every branch below return false.
            int value = mBatteryManager.readBatteryCycle();
            Log.i(TAG, "checkWriteBatteryCycleFile() ] value : " + value);
            Log.i(TAG, "checkWriteBatteryCycleFile() ] cycleFile canRead : "
                    + cycleFile.canRead() + " / canWrite : " + cycleFile.canWrite());

            // The system-owned sysfs node is considered only on JDM models, and only when the efs
            // file itself cannot be written.
            if (mIsJDMModel && cycleFile.canWrite() == false) {
                Log.i(TAG, "checkWriteBatteryCycleFile() ] for JDM model");
                 isSystemFile = checkOwnerSystemCycleFile();
                 Log.i(TAG, "checkWriteBatteryCycleFile() ] isSystemFile : " + isSystemFile);

                 if (isSystemFile) {
                     mIsJDMResetMode = true;
                     File file = new File("/sys/class/power_supply/battery/reset_battery_cycle");
                     // Returns here without falling through. For example, on a JDM model with
                     // cycle 37, a non-writable efs file, and ls output naming system, the result
                     // is true when the node exists, with reset mode on.
                     return ( value > -1 ) && file.exists();
                 }
            }

            // A JDM model whose node is not system-owned also ends here and gets false, because
            // canWrite was already false.
            return ( value > -1 ) && cycleFile.canWrite();
        } else {
            Log.i(TAG, "checkBatteryCycleFile() ] not exist file");
            return false;
        }
    }

    /**
     * Only called from FINISH_CAL; a cycle still above 0, or -1 after a failed read, counts as
     * FAIL.
     */
    private boolean isPass(){
        return mCurrentCycle==0;
    }

    private void dismissPopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // The field is cleared after dismissal so a second call, from a click and then
            // FINISH_CAL, does nothing.
            mPopupWindow = null;
        }
    }

    /**
     * Snapshot for IC/SBP models, which are never reset: current values are read directly, and
     * BSOH is read only when supported, otherwise it stays -1; the server value mirrors it.
     */
    private void setBatteryValForIC(){
        mCurrentASOC = mBatteryManager.readASOCValue();
        mCurrentCycle = mBatteryManager.readBatteryCycle();

        if(isSupportBSOH) {
            mCurrentServerBSOH = mCurrentBSOH = mBatteryManager.readBSOHValue();
        }

        Log.i(TAG, "setBatteryValForIC() ] ASOC : " + mCurrentASOC
                + " / BSOH : " + mCurrentBSOH
                + " / CYCLE : " + mCurrentCycle);
    }

    /**
     * Called twice: with false in INIT_CAL to read the before-values, then with true in START_CAL
     * to write reset values; the reset pass depends on mBeforeCycle and mBeforeASOC from the first
     * pass.
     */
    private void setBatteryVal(boolean is_init){
        setAsocVal(is_init);
        setCisdVal(is_init);
        setRtcVal(is_init);
        setDiscLevelVal(is_init);
        setPowerSupplyBatteryCycle(is_init);
        setBsohVal(is_init);
    }

    private void setCisdVal(boolean is_init){
        // The reset writes -1; the read pass just logs the file contents, and the result is
        // discarded either way.
        String command = "echo -1 > /efs/FactoryApp/cisd_data";
        if(is_init == false) {
            command = "cat /efs/FactoryApp/cisd_data";
        }
        getShellCommandResult(command);
    }

    private void setRtcVal(boolean is_init){
        // The reset writes 0 into the status file; otherwise the contents are only logged.
        String command = "echo 0 > /efs/FactoryApp/rtc_status";
        if(is_init == false) {
            command = "cat /efs/FactoryApp/rtc_status";
        }
        getShellCommandResult(command);
    }

    private void setAsocVal(boolean is_init){
        if ( is_init ){
            // Start Init
            if(isSupportASOC) {
                // Writes 100 and then re-reads through the battery manager, so mCurrentASOC
                // reflects what the manager actually reports.
                String command = "echo 100 > /efs/FactoryApp/asoc";
                getShellCommandResult(command);
                mCurrentASOC = mBatteryManager.readASOCValue();
            } else {
                Log.i(TAG, "setAsocVal ] ASOC is not supported");
                // Unsupported ASOC copies the before-value, which the read pass already set to -1.
                mCurrentASOC = mBeforeASOC;
            }
            Log.i(TAG, "setAsocVal ] CurrentASOC : " + mCurrentASOC);
        } else {
            // before Init
            mBeforeASOC = isSupportASOC == false ?
                    NOT_SUPPORT : mBatteryManager.readASOCValue();
            Log.i(TAG, "setAsocVal ] BeforeASOC : " + mBeforeASOC);

        }
    }

    private void setDiscLevelVal(boolean is_init){
        if ( is_init ){
            // Start Init
            if ( mBeforeCycle > NOT_SUPPORT ) {
                if (mIsJDMResetMode) {
                    // In JDM reset mode, writing 1 to the system-owned node triggers the reset
                    // instead of zeroing the efs file; the read-back below is only logged.
                    String command = "echo 1 > /sys/class/power_supply/battery/reset_battery_cycle";
                    getShellCommandResult(command);
                    String cmd = "cat /sys/class/power_supply/battery/reset_battery_cycle";
                    String ret = Utils.shellCommand(new String[]{"sh", "-c", cmd}).trim();
                    Log.i(TAG, "setDiscLevelVal() JDM Cycle init value : " + ret);
                } else {
                    String command = "echo 0 > /efs/FactoryApp/batt_discharge_level";
                    getShellCommandResult(command);
                }
                // The pass/fail decision rests on this re-read through the manager, not on the
                // shell output.
                mCurrentCycle = mBatteryManager.readBatteryCycle();
            } else {
                mCurrentCycle = mBeforeCycle;
            }
            Log.i(TAG,"setDiscLevelVal ] CurrentCycle : " + mCurrentCycle);
        } else {
            // before Init
            mBeforeCycle = mBatteryManager.readBatteryCycle();
            Log.i(TAG,"setDiscLevelVal ] BeforeCycle : " + mBeforeCycle);
        }
    }

    private void setPowerSupplyBatteryCycle(boolean is_init){
        if ( is_init ){
            // Start Init
            String command = "echo 0 > /sys/class/power_supply/battery/battery_cycle";
            getShellCommandResult(command);

            command = "cat /sys/class/power_supply/battery/battery_cycle";
            String result = getShellCommandResult(command);
            Log.i(TAG,"setPowerSupplyBatteryCycle ] " +
                    "after reset power supply battery cycle : " + result);
        } else {
            // before Init
            String command = "cat /sys/class/power_supply/battery/battery_cycle";
            String result = getShellCommandResult(command);
            Log.i(TAG,"setPowerSupplyBatteryCycle ] " +
                    "before power supply battery cycle : " + result);
        }
    }

    private void setBsohVal(boolean is_init){
        // With BSOH unsupported, the reset pass does nothing here, and START_CAL sets mCurrentBSOH
        // to -1 afterward.
        if ( isSupportBSOH && is_init ){
            // Start Init
            if(mBatteryManager.canBsohFileWrite()) {
                String command = "echo 100 > /efs/FactoryApp/bsoh";
                getShellCommandResult(command);
            }

            // Send INIT_BSOH broadcasting
            Intent intent = new Intent("com.samsung.sait.sohservice.action.BSOH_INIT");
            // 0x01000000 is the hidden FLAG_RECEIVER_INCLUDE_BACKGROUND
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND | 0x01000000);
            this.sendBroadcast(intent);
            try {
                // The handler runs on the main looper, so this pause blocks the UI thread for one
                // second before the file is read back.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e(TAG, "setBsohVal() ] Exception : " + e.getMessage());
            }

            String command = "cat /efs/FactoryApp/bsoh";
            String result = getShellCommandResult(command);
            // A value starting with "100." is only logged; the reported BSOH comes from the
            // manager read below.
            if ( TextUtils.isEmpty(result) == false && result.startsWith("100.")){
                // command echo 100 is successful
                Log.i(TAG, "setBsohVal ] init bsoh by soh service.");
            }
            mCurrentServerBSOH = mCurrentBSOH = mBatteryManager.readBSOHValue();
            Log.i(TAG,"setBsohVal ] CurrentBSOH : " + mCurrentBSOH);
        } else if ( is_init == false ){
            // before Init
            mBeforeBSOH = isSupportBSOH == false ?
                    NOT_SUPPORT : mBatteryManager.readBSOHValue();
            mBeforeServerBSOH = mBeforeBSOH;
            Log.i(TAG,"setBsohVal ] BeforeBSOH : " + mBeforeBSOH);
        }
    }

    private String getShellCommandResult(String command){
        String ret = "";
        try {
            Log.i(TAG,"getShellCommandResult() command : " + command);
            // The command goes through sh -c so that redirections such as echo into a file work;
            // an exception leaves the empty string as the result.
            ret = Utils.shellCommand(new String[]{"sh", "-c", command}).trim();
            Log.i(TAG,"getShellCommandResult() ret : " + ret);
        } catch (Exception e) {
            Log.e(TAG,"getShellCommandResult() Exception : " + e.getMessage());
        }
        return ret;
    }

    private void startActivityForQRWrite(String packageName, String className, String name){
        Intent myIntent = new Intent();
        myIntent.setClassName(packageName, className);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        myIntent.putExtra(name, mQRValue);
        // Starts the external QR writer with request code 2, passing the QR under the extra key
        // that activity expects.
        this.startActivityForResult(myIntent, 2);
    }

    private void QR_Write() {
        // The preference may be missing, which sets mQRValue to null; the empty check below then
        // keeps the file unchanged.
        mQRValue = GdPreferences.get(this, "WRITE_BATTQR_VALUE", null);
        Log.i(TAG, "QR Data : " + mQRValue);

        if (TextUtils.isEmpty(mQRValue)) {
            Log.e(TAG, "If there is no QR, keep the existing QR");
            return;
        }

        // On JDM models with one of these two packages installed, the QR is handed to that
        // activity and the efs file is not written here.
        if (mIsJDMModel) {
            if (Common.isInstallApp(this, "com.val.hardware")) {
                Log.i(TAG, "jdm_HC");

                startActivityForQRWrite("com.val.hardware",
                        "com.val.diagnostics.battery.HwParamBattQRActivity",
                        "key");
                return;

            } else if (Common.isInstallApp(this, "com.factory.mmigroup")) {
                Log.i(TAG, "jdm_WT");

                startActivityForQRWrite("com.factory.mmigroup",
                        "com.factory.mmigroup.batteryitem.BatteryUIActivity",
                        "QRCode");
                return;
            }
        }

        // FileWriter truncates the file, so the new QR replaces the previous one entirely.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter("/efs/FactoryApp/HwParamBattQR"))) {
            bw.write(mQRValue);
        } catch (Exception e) {
            Log.e(TAG, "WRITE_BATTQR FAIL Exception : " + e.getMessage());
        }
    }

    private String QR_Read() {
        // Returns the literal "null" when the file cannot be opened or read, "" for an empty file,
        // or else the trimmed first line.
        String qrValue = "null";
        try (BufferedReader br = new BufferedReader(new FileReader("/efs/FactoryApp/HwParamBattQR"))) {
            qrValue = br.readLine();
            if (qrValue == null) {
                qrValue = "";
            } else {
                qrValue = qrValue.trim();
            }
            Log.i(TAG, "QR_Read : " + qrValue);
        } catch (Exception e) {
            Log.e(TAG, "READ_BATTQR FAIL Exception : " + e.getMessage());
        }
        return qrValue;
    }

    private void checkQR_File() {
        boolean isSuccess;

        File f = new File("/efs/FactoryApp/HwParamBattQR");
        if (!f.exists()) {
            Log.i(TAG, "QR file is not exist.");
            try {
                // Creates an empty QR file and sets mode 660 through a process that is started but
                // not waited on; an existing file is left untouched.
                isSuccess = f.createNewFile();
                if (isSuccess) {
                    Log.i(TAG, "Success to create QR file");

                    String cmd = "chmod 660 /efs/FactoryApp/HwParamBattQR";
                    Runtime.getRuntime().exec(cmd);
                } else {
                    Log.i(TAG, "Fail to create QR file");
                }
            } catch (Exception e) {
                Log.e(TAG, "checkQR_File() - Exception : " + e.getMessage());
            }
        } else {
            Log.i(TAG, "QR file exists.");
        }
    }

    /**
     * QR stored before this run's write, read in the host listener; setGdResult reports it when
     * the current QR is empty.
     */
    private String mPrevBatteryQRData = "";
    private void Time_Write() {
        Log.i(TAG, "Time_Write : " + time_info);
        // Overwrites the date file with time_info, which is an empty string if no TIME value
        // arrived.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter("/efs/FactoryApp/batt_beginning_date"))) {
            bw.write(time_info);
        } catch (Exception e) {
            Log.e(TAG, "Time_Write() ] WRITE_ FAIL Exception : " + e.getMessage());
        }
    }

    private void sendDiagnosticMessage(ResultType resultType) {

        boolean isSupportBatteryIC = mBatteryManager.isSupportBatteryICModel();
        // The HSC value and all the support flags are read at send time, after any reset has taken
        // place.
        int HscValue = mBatteryManager.readHSC();

        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT")
                .putInt("BEFORE_ASOC", mBeforeASOC)
                .putInt("BEFORE_CYCLE", mBeforeCycle)
                .putInt("BEFORE_BSOH", mBeforeBSOH)
                .putInt("BEFORE_SERVER_BSOH", mBeforeServerBSOH)
                .putInt("ASOC", mCurrentASOC)
                .putInt("CYCLE", mCurrentCycle)
                .putInt("BSOH", mCurrentBSOH)
                .putInt("HSC", HscValue)
                .putInt("SERVER_BSOH", mCurrentServerBSOH)
                .putBoolean("SUPPORT_BSOH", isSupportBSOH)
                .putBoolean("SUPPORT_BATTERY_IC", isSupportBatteryIC)
                .putBoolean("SUPPORT_SBP", mBatteryManager.isSupportSBPModel());

        // The mounting and genuine flags are added only for battery IC models.
        if(isSupportBatteryIC) {
            bundle.putBoolean("MOUNTING_BATTERY_IC", mBatteryManager.isMountingBatteryIC())
                    .putBoolean("GENUINE_BATTERY_IC", mBatteryManager.isGenuineBatteryIC());
        }

        this.sendDiagMessage(bundle);

        // The result text is stored before finish(), so the NA, NS, button and handler paths all
        // record it.
        setGdResult(resultType);

        this.finish();
    }

    private void setGdResult(ResultType resultType) {

        String beforeASOCValue = Integer.toString(mBeforeASOC);
        String beforeBSOHValue = Integer.toString(mBeforeBSOH);
        String beforeCycleValue = Integer.toString(mBeforeCycle);
        String afterASOCValue = Integer.toString(mCurrentASOC);
        String afterBSOHValue = Integer.toString(mCurrentBSOH);
        String afterCycleValue = Integer.toString(mCurrentCycle);

        // History order is before ASOC/cycle/BSOH, then after ASOC/cycle/BSOH. For example,
        // 90/250/85/100/0/100 records a reset from 250 cycles to 0.
        String historyMsg = beforeASOCValue + "/" + beforeCycleValue + "/"+ beforeBSOHValue + "/"
                + afterASOCValue + "/" + afterCycleValue + "/" + afterBSOHValue;
        Log.i(TAG, "setGdResult ] history : " + historyMsg);
        Log.i(TAG, "setGdResult ] Prev QR : " + mPrevBatteryQRData);
        Log.i(TAG, "setGdResult ] Cur QR : " + mQRValue);

        if(TextUtils.isEmpty(mQRValue)){
            // There is no current QR data, using previous QR data
            mQRValue = mPrevBatteryQRData;
        }

        // A null or empty QR that also had no previous value is left as is and concatenated into
        // the value string below.
        if(!TextUtils.isEmpty(mQRValue)) {
            // If QRStr contains ";", the CSV string will be separated
            // So ";" should be replaced with ","
            mQRValue = mQRValue.replace(";", ",");
        }

        GdResultTxt builder = new GdResultTxt("DA", "BattInit"
                , Utils.getResultString(resultType));

        // After-values plus the QR, for example "100/0/100/AB12,CD34" once semicolons have been
        // turned into commas.
        String msg = afterASOCValue + "/" + afterCycleValue +"/"+ afterBSOHValue + "/" + mQRValue;
        builder.addValue("BattInit_Value", msg);
        builder.addValue("BattInit_History", historyMsg);

        String gdResult = Utils.getResultString(resultType);

        setResult(resultType, new GdResultTxtBuilder(this, gdResult, this.getDiagCode(), "", builder));
    }

    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage hostMessage) {
            // Only SEND_TIME_INFO updates time_info; any host message, or a null one, still runs
            // the steps below and posts INIT_CAL.
            if(hostMessage!=null){
                if(hostMessage.getWhat().contentEquals("SEND_TIME_INFO")){
                    Log.i(TAG, "onHostMessageReceived : SEND_TIME_INFO");
                    time_info = hostMessage.getString("TIME", "");
                }
            }
            Time_Write();
            checkQR_File();
            // Read after checkQR_File, so a missing file has already been created; the value is
            // captured before QR_Write can change the file in INIT_CAL.
            mPrevBatteryQRData = QR_Read();
            Log.i(TAG,"BattQR_Origin_data : " + mPrevBatteryQRData);
            // One second later the handler starts INIT_CAL, followed by START_CAL and FINISH_CAL
            // at 500 ms intervals.
            mHandler.sendEmptyMessageDelayed(INIT_CAL, 1000);
        }
    };

    @Override
    public void handleGdException(GDBundle bundle) {
        Log.e(TAG, "handleGdException");
        // Marks all current values as -1 and clears the QR, so setGdResult reports the previous
        // QR; it records NA without sending a bundle or finishing.
        mCurrentServerBSOH = mCurrentBSOH = mCurrentCycle = mCurrentASOC = -1;
        mQRValue = "";
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType resultType, GDBundle gdBundle, int exCodeIndex) {
        // Base-class hook that delegates to the private builder, ignoring the bundle and the
        // exception index.
        this.setGdResult(resultType);
    }

    /**
     * Bound to the main looper, so each step, including the one-second sleep in setBsohVal, runs
     * on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        final int START_CAL = 1;
        final int FINISH_CAL = 2;

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Battery Init mHandler msg.what: " + msg.what);

            if ( msg.what == INIT_CAL ) {
                Log.i(TAG, "INIT_CAL");

                // Writes the new QR before any battery values are read, so the history reflects
                // the state after the QR was stored.
                QR_Write();

                setBatteryVal(false);

                if(isSupportBSOH == false){
                    mBeforeBSOH = -1;
                }

                mHandler.sendEmptyMessageDelayed(START_CAL, 500);
            } else if ( msg.what == START_CAL ) {
                Log.i(TAG, "START_CAL");

                // Runs the write pass; each setter re-reads its value after writing, so the
                // after-values come from the device.
                setBatteryVal(true);

                if(isSupportBSOH == false){
                    mCurrentBSOH = -1;
                    // Without BSOH support, both current values are -1, as the before server value
                    // is already -1 from the read pass.
                    mCurrentServerBSOH = mBeforeServerBSOH;
                }

                //Checking for the BSOH changes
                mHandler.sendEmptyMessageDelayed(FINISH_CAL, 500);

            } else if ( msg.what == FINISH_CAL ) {
                Log.i(TAG, "FINISH_CAL");
                Log.i(TAG, "FINISH_CAL ] BeforeBSOH : " + mBeforeBSOH
                        + " CurrentBSOH : " + mCurrentBSOH);

                Log.i(TAG, "FINISH_CAL ] BeforeServerBSOH : " + mBeforeServerBSOH
                        + " CurrentServerBSOH : " + mCurrentServerBSOH);

                ResultType resultType;
                if (isPass()){
                    // On a pass, the reported QR is re-read from the file rather than taken from
                    // the preference value.
                    mQRValue = QR_Read();
                    resultType = ResultType.PASS;
                } else {
                    resultType = ResultType.FAIL;
                }

                dismissPopupWindow();
                sendDiagnosticMessage(resultType);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Swallows the menu and recent-apps keys so they do not interrupt the test; both keys
            // log as KEYCODE_MENU.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
