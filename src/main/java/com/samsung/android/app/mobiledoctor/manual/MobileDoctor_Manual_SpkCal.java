/*
 * Runs a speaker calibration diagnostic and reports its verdict along with the measured impedance
 * and temperature. onCreate chooses one of several paths. Excluded devices exit at once with NA or
 * NS. JDM models hand calibration to an external app and map its result code in onActivityResult.
 * Devices whose first API level is 28 or lower calibrate locally: sendCmd runs on a worker thread
 * through audio HAL parameters, while resultProgress animates the screen and reads result_data
 * once mCalibrating clears. Other devices send an AT command through the FACM manager, which is
 * obtained in onDiagnosticsServiceConnected, and mFACMListener parses the reply. Every verdict
 * goes through setGdResult, and the result string is sent at most once through sendResultOnce.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "DA4", DiagType = DiagType.MANUAL, OTPRequired = true, Repair = true)
public class MobileDoctor_Manual_SpkCal extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_SpkCal.class.getSimpleName();
    /**
     * Null until onDiagnosticsServiceConnected assigns it. startFACMService and onDestroy check
     * for null, but the listener callbacks use it directly because the listener is registered on
     * this manager only after the field is set.
     */
    GdFACMManager mFACM;
    /**
     * Static singletons shared by every instance of this activity in the process. Only the
     * first-API-level-28-or-lower path creates them, and sendCmd needs mModuleAudio to be
     * non-null.
     */
    protected static ModuleCommon mModuleCommon = null;
    protected static ModuleAudio mModuleAudio = null;
    /**
     * Loaded in onCreate and attached to tvCaling by the runnables that resultProgress posts while
     * progress is below 100.
     */
    public static Animation anim;
    protected static final String AUDIO_PARAMETER_CALIBRATION = "ret=";
    /**
     * Compared with the resultCode returned by the external calibration activity. It differs from
     * RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell an NA answer apart from
     * pass and fail.
     */
    public static final int RESULT_NA = -2;
    /**
     * Created on the thread that constructs the activity, so runnables posted from the
     * resultProgress worker run on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler();
    Button button;
    /**
     * ImpeDance and Temperature keep "No need" unless a calibration routine overwrites them with
     * one-decimal text. SpkCalMaxim sets both values, SpkCalRichtek sets only ImpeDance, and every
     * report path sends whatever they hold at that moment.
     */
    String ImpeDance = "No need";
    String Temperature = "No need";
    private Context mContext;
    private AudioManager mAudioManager;
    private PopupWindow mPopupWindow;
    /**
     * Verdict string built by sendCmd; every branch of sendCmd assigns it before it is returned.
     */
    private String resData = "NG";
    /**
     * Written by the calibration worker in doCalibrating and read by UI-thread runnables, which is
     * why it is volatile. "OK" passes, "NG" gets one automatic retry and then NA, and any other
     * code such as "NG_RDC" counts toward the three-attempt failure limit.
     */
    volatile String result_data = "NG";
    /**
     * Set to true before the worker starts and cleared in doCalibrating's finally block. While it
     * is true, resultProgress holds at step 99 so the verdict is not read early.
     */
    private volatile boolean mCalibrating = false;
    /**
     * Never reset. The automatic NG retry and the manual failure retries share this one counter,
     * so each retry uses up part of the same budget.
     */
    int tryCnt = 0;
    /**
     * Written only by the resultProgress worker. The posted runnables read it when they execute,
     * which may be several steps later.
     */
    private int mResultProgress = 0;
    private String mCountryCode;
    TextView tvCaling;

    /**
     * Guard for sendResultOnce. Once set, later verdict paths still update the recorded result but
     * no longer send a result string.
     */
    private boolean bSendResult = false;
    /**
     * Takes the form "verdict&&impedance&&temperature", or a bare "na"/"ns", and is prefixed with
     * "SpkCal||" when sent.
     */
    private String mTotalResult;
    /**
     * Set when the diagnostics service binds. On the local-calibration path the start button
     * ignores taps until then.
     */
    private boolean mIsServiceConnected = false;

    /**
     * Records which AT command is outstanding, so onFACMCommandResult acts only on replies that
     * match the current step and ignores replies that arrive while IDLE.
     */
    enum TEST_STEP {
        IDLE,
        SENT_CAL_CMD,
        SENT_CHECKING_CAL_CMD
    }

    TEST_STEP mStatus = TEST_STEP.IDLE;

    /**
     * Counts FACM failures across reconnect attempts. The hundredth failure ends the test as a
     * FAIL.
     */
    private int mRetryNum = 0;

    /**
     * Does nothing until mFACM is assigned; the outcome of starting arrives through the
     * mFACMListener callbacks.
     */
    private void startFACMService() {
        if (mFACM != null) {
            mFACM.startFACMService(this.getDiagCode());
        }
    }

    /**
     * Records FAIL with the current impedance and temperature text, sends the TEST_RESULT
     * notification and closes the activity. It is used both for an NG reply and for exhausted
     * retries.
     */
    private void failSpkCal() {
        Log.i(TAG, "FAIL - Spk Cal");
        setGdResult(Defines.ResultType.FAIL, ImpeDance, Temperature);
        this.sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
        finish();
    }

    /**
     * Drives the modem-command path. onFACMReady sends the calibration command,
     * onFACMCommandResult turns the reply into a verdict, and onFACMFailure re-enables or restarts
     * the service.
     */
    private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener() {

        public void onFACMCommandResult(String strCmd, int timeout) {

            // A reply of "OK,0,0,0" while the calibration command is outstanding means nothing was
            // read. State returns to IDLE without a verdict, so later calibration replies fall
            // through to the "No case" logs.
            if ( mStatus == TEST_STEP.SENT_CAL_CMD && strCmd.contains("OK,0,0,0")) {
                Log.i(TAG, "No read data!!");
                mStatus = TEST_STEP.IDLE;

            } else if ( strCmd.contains("+SPKSTEST:3,OK") ) { //Calibration
                // A pass is accepted only when this activity's command is outstanding. The literal
                // "FACM" replaces the impedance and temperature fields in mTotalResult, while
                // setGdResult still receives the current ImpeDance and Temperature text.
                if (mStatus == TEST_STEP.SENT_CAL_CMD) {
                    button.setText(getString(R.string.success));
                    mTotalResult = "pass&&FACM&&FACM";
                    setGdResult(Defines.ResultType.PASS, ImpeDance, Temperature);
                    final String SpkCal_result_data = "SpkCal||" + mTotalResult;
                    Log.i(TAG, "SpkCal_result_data : " + SpkCal_result_data);
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
                    sendResultOnce(SpkCal_result_data);
                    Log.i(TAG, "[total count] Pass");
                    finish();
                } else if (mStatus == TEST_STEP.SENT_CHECKING_CAL_CMD) {
                    Log.i(TAG, "SENT_CHECKING_CAL_CMD");
                } else {
                    Log.i(TAG, "mFACMHandler [OK]: No case!!");
                }

            } else if (strCmd.contains("+SPKSTEST:3,NG") ||
                    strCmd.contains("+SPKSTEST:3,NG_RPT") ||
                    strCmd.contains("+SPKSTEST:3,NG_AMP") ||
                    strCmd.contains("+SPKSTEST:3,NG_RDC") ||
                    strCmd.contains("+SPKSTEST:3,NG_TEMP") ||
                    strCmd.contains("+SPKSTEST:3,NG_ALL")) {

                // The first contains check already matches every longer NG variant. For example,
                // "+SPKSTEST:3,NG_TEMP" contains "+SPKSTEST:3,NG", so every NG suffix takes this
                // branch.
                Log.i(TAG, "mStatus :" + mStatus);
                // Either outstanding step ends in failSpkCal. An NG reply that arrives while IDLE
                // is only logged.
                if (mStatus == TEST_STEP.SENT_CAL_CMD || mStatus == TEST_STEP.SENT_CHECKING_CAL_CMD) {
                    
                    Log.i(TAG, "FINISH_CAL_FAIL");
                    mStatus = TEST_STEP.IDLE;
                    failSpkCal();
                } else {
                    Log.i(TAG, "mFACMHandler [NG]: No case!!");
                }
            }
        }

        public void onFACMReady() {
            // The command is terminated with CRLF. mStatus is set before sending so that a fast
            // reply already finds SENT_CAL_CMD.
            String cmdSpkstest330 = "AT+SPKSTEST=3,3,0\r\n";
            Log.i(TAG, "SENT_CAL_CMD  cmdSpkstest330 = \"AT+SPKSTEST=3,3,0\\r\\n\";");
            mStatus = TEST_STEP.SENT_CAL_CMD;

            mFACM.sendCommand(getDiagCode(), cmdSpkstest330);
        }

        public void onFACMFailure(int errorcode) {
            // Counted before the limit check, so the hundredth failure gives up. Error code 1
            // restarts the service, code 0 enables it and then restarts it, and any other code is
            // only counted without a restart.
            mRetryNum++;
            if (mRetryNum >= 100) {

                Log.i(TAG, "FAIL - Spk Cal Max Retry");
                failSpkCal();
            } else {
                if (errorcode == 1) { // failed to connect socket

                    Log.i(TAG, "FAIL_TO_CONNECT_SOCKET");
                    startFACMService();
                } else if (errorcode == 0) { // FACM not enabled

                    Log.i(TAG, "NOT_ENABLED_FACM");
                    mFACM.enableFACMService();
                    startFACMService();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, the base class has dealt with this launch and none of
        // the setup below runs.
        if (handleOnCreate()) return;
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        // Excluded test codes and the listed model substrings record NA, send "SpkCal||na" and
        // close before any layout is set.
        if (isExceptedTest(getDiagCode()) || Build.MODEL.contains("S215") || Build.MODEL.contains("T570")) {
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NA, ImpeDance, Temperature);
            Log.d(TAG, "[total count] NA");
            Log.d(TAG, "Speaker Cal Finish");
            sendResultOnce("SpkCal||" + mTotalResult);
            finish();
            return;
        }

        // The country code is only logged.
        mCountryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + mCountryCode);

        // Build.MODEL.contains matches a fragment anywhere in the model name. This exit records NS
        // and closes but does not call sendResultOnce, unlike the NA exits around it.
        if ((Build.MODEL.contains("S90")) || (Build.MODEL.contains("S91")) || (Build.MODEL.contains("S92"))
                || (Build.MODEL.contains("SC-52E")) || (Build.MODEL.contains("SC-51E"))
                || (Build.MODEL.contains("F72")) || (Build.MODEL.contains("SC-54C")) || (Build.MODEL.contains("SCG17")) || (Build.MODEL.contains("W7023"))
                || (Build.MODEL.contains("F73")) || (Build.MODEL.contains("SC-54D")) || (Build.MODEL.contains("SCG23")) || (Build.MODEL.contains("W7024"))
                || (Build.MODEL.contains("F93")) || (Build.MODEL.contains("SC-55C")) || (Build.MODEL.contains("SCG16")) || (Build.MODEL.contains("W9023"))
                || (Build.MODEL.contains("F94")) || (Build.MODEL.contains("SC-55D")) || (Build.MODEL.contains("SCG22")) || (Build.MODEL.contains("W9024"))) {
            Log.i(TAG, "Model name : " + Build.MODEL);
            Log.i(TAG, "[total count] NS");
            setGdResult(Defines.ResultType.NS, ImpeDance, Temperature);
            finish();
            return;
        }

        // For this model family, the NA exit depends on the vendor string returned by
        // vendorChkforA515. When the device-tree file is absent it returns "na", and those devices
        // continue to the paths below.
        if (Build.MODEL.contains("A515")) {
            String vendor = vendorChkforA515();
            Log.d(TAG, "vendorChkforA515 : " + vendor);
            if ("TI".equals(vendor)) {
                mTotalResult = "na";
                setGdResult(Defines.ResultType.NA, ImpeDance, Temperature);
                Log.d(TAG, "[total count] NA");
                Log.d(TAG, "Speaker Cal Finish");
                sendResultOnce("SpkCal||" + mTotalResult);
                finish();
                return;
            }
        }

        // On JDM models an external app performs the calibration and onActivityResult records the
        // verdict. Models that isModel2CalByOthers rejects are reported as NA straight away.
        if (Common.isJDMmodel()) {
            setContentView(R.layout.spk_cal_test);
            if (isModel2CalByOthers()) {
                doSpkCAL();
            } else {
                mTotalResult = "na";
                setGdResult(Defines.ResultType.NA, ImpeDance, Temperature);
                Log.i(TAG, "[total count] NA");
                Log.i(TAG, "Speaker Cal Finish");
                sendResultOnce("SpkCal||" + mTotalResult);
                finish();
            }
        } else {
            // A missing property reads as 0, so devices that lack it also take the
            // local-calibration path.
            if (GdSystemProperties.getInt("ro.product.first_api_level", 0) <= 28) {
                setContentView(R.layout.spk_cal_test);
                setTitleDescriptionText("Speaker calibration", "Please Start Speaker calibration");
                mContext = this;
                // The singletons are created only on first use in the process and reused by later
                // instances.
                mModuleAudio = (mModuleAudio == null) ? ModuleAudio.instance(this) : mModuleAudio;
                mModuleCommon = (mModuleCommon == null) ? ModuleCommon.instance(mContext) : mModuleCommon;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                tvCaling = findViewById(R.id.caling);
                anim = AnimationUtils.loadAnimation(mContext, R.anim.blink_anim);

                button = findViewById(R.id.btn_start);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Log.i(TAG, "start - Spk Cal ");
                        // Each accepted tap starts a new worker and a new progress thread. Taps
                        // before the service connects are dropped.
                        if (!mIsServiceConnected) {
                            Log.i(TAG, "start - Spk Cal - not ready");
                            return;
                        }
                        mCalibrating = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                doCalibrating();
                            }
                        }).start();
                        resultProgress();
                    }
                });

                // Calibration starts as soon as the screen is built, without waiting for a tap;
                // the button serves the retries after a failed attempt.
                startCal();

            } else {
                // Support is decided by the NV file flag or, failing that, by the model list. The
                // flag counts as supporting only when isSpkCalNVsupport returns exactly "true".
                boolean checkSupportSpkCal = isSpkCalNVsupport().contentEquals("true");
                Log.i(TAG, "checkSupportSpkCal: " + checkSupportSpkCal + " isSupportSpkCal : " + isSupportSpkCal());
                // Excluded models and unsupported devices record NS and send "SpkCal||ns".
                if (isExceptedModel() || (!checkSupportSpkCal && !isSupportSpkCal())) {
                    mTotalResult = "ns";
                    setGdResult(Defines.ResultType.NS, ImpeDance, Temperature);
                    Log.i(TAG, "[total count] NS");
                    Log.i(TAG, "Speaker Cal Finish");
                    sendResultOnce("SpkCal||" + mTotalResult);
                    finish();
                } else {
                    setContentView(R.layout.spk_cal_test);
                    setTitleDescriptionText("Speaker calibration", "Please Start Speaker calibration");
                    mContext = this;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    tvCaling = findViewById(R.id.caling);
                    anim = AnimationUtils.loadAnimation(mContext, R.anim.blink_anim);

                    button = findViewById(R.id.btn_start);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The button is disabled so that a single tap starts the FACM service
                            // once. The verdict then arrives through onFACMReady and
                            // onFACMCommandResult.
                            button.setEnabled(false);
                            button.setText("Calibrating...");
                            tvCaling.setVisibility(View.VISIBLE);
                            tvCaling.setText(getResources().getString(R.string.IDS_REPAIR_SPEAKER_CAL_FIVEMIN));

                            startFACMService();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName className, IBinder service) {
        super.onDiagnosticsServiceConnected(className, service);
        // The listener is registered under this unit's diagnostic code, so replies to commands
        // sent with the same code reach mFACMListener. If no service object is available,
        // mIsServiceConnected stays false.
        if (mDiagnosticsService != null) {
            mIsServiceConnected = true;
            mFACM = mDiagnosticsService.getFACMManager();
            mFACM.addOnFACMCommandListener(this.getDiagCode(), mFACMListener);
        }
    }

    /**
     * A model-substring whitelist, consulted on the newer-device path only when the NV flag is not
     * "true".
     */
    public boolean isSupportSpkCal() {
        return (Build.MODEL.contains("P610") || Build.MODEL.contains("A71") || Build.MODEL.contains("N770") ||
                Build.MODEL.contains("P615") || Build.MODEL.contains("G715") || Build.MODEL.contains("G98") ||
                Build.MODEL.contains("M336") || Build.MODEL.contains("T736") || Build.MODEL.contains("T735") ||
                Build.MODEL.contains("F70") ||
                Build.MODEL.contains("T87") ||
                Build.MODEL.contains("M536") || Build.MODEL.contains("A336") || Build.MODEL.contains("A826") ||
                Build.MODEL.contains("A536") ||
                Build.MODEL.contains("T738U") ||
                Build.MODEL.contains("A515"));
    }

    @Override
    protected void onDestroy() {
        // Stops the FACM session for this diagnostic code whenever the activity is destroyed,
        // whatever the verdict was.
        super.onDestroy();
        if (mFACM != null) {
            mFACM.stopFACMService(this.getDiagCode());
        }
    }

    /**
     * One model returns false unconditionally. Other models qualify through the listed substrings
     * or when sys.smartpa.support equals "1"; a missing property fails that equals check.
     */
    private boolean isModel2CalByOthers() {

        if (android.os.Build.MODEL.contains("A215")) {
            return false;
        } else {
            Log.i(TAG, "[JDM] sys.smartpa.support : " + GdSystemProperties.get("sys.smartpa.support"));
            boolean bSupportSmartPA = "1".equals(GdSystemProperties.get("sys.smartpa.support"));
            if (android.os.Build.MODEL.contains("A015") ||
                    android.os.Build.MODEL.contains("S111DL") ||
                    android.os.Build.MODEL.contains("M115") ||
                    android.os.Build.MODEL.contains("A115") ||
                    android.os.Build.MODEL.contains("S115DL") ||
                    bSupportSmartPA) {

                Log.i(TAG, "isModel2CalByOthers = true");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Models matched here are reported NS on the newer-device path before the NV file or the
     * whitelist are consulted.
     */
    private boolean isExceptedModel() {

        boolean bMatched = false;
        if (android.os.Build.MODEL.contains("A013") ||
                android.os.Build.MODEL.contains("A022") ||
                android.os.Build.MODEL.contains("A125")) {
            Log.i(TAG, "isExceptedModel TRUE");
            bMatched = true;
        }
        return bMatched;
    }

    /**
     * Launches the first installed helper activity with request code 2. When neither package is
     * installed, nothing is launched and the activity stays open without a verdict.
     */
    private void doSpkCAL() {

        if (Common.isInstallApp(this, "com.val.hardware")) {
            Log.i(TAG, "jdm_HC");
            Intent intent = new Intent();

            intent.setClassName("com.val.hardware", "com.val.diagnostics.SmartPa.SmartPACaliActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 2);

        } else if (Common.isInstallApp(this, "com.factory.mmigroup")) {
            Log.i(TAG, "jdm_WT");
            Intent intent = new Intent();
            intent.setClassName("com.factory.mmigroup", "com.factory.mmigroup.audioitem.SmartPa_Param");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 2);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The requestCode is not checked, so any returning activity is mapped. RESULT_OK passes,
        // -2 gives NA, and everything else, including a cancel (0), fails. data is read only in
        // the RESULT_OK branch.
        Log.i(TAG, "resultCode = " + resultCode + " requestCode = " + requestCode);
        if (resultCode == RESULT_OK) {
            Log.i(TAG, " result= " + data.getStringExtra("spartpa_result")
                    + " ic_type = " + data.getStringExtra("ic_type") + " pass_value =" + data.getStringExtra("pass_value"));

            // The external app's extras are only logged, so the pass string carries the current
            // field text, for example "pass&&No need&&No need".
            mTotalResult = "pass&&" + ImpeDance + "&&" + Temperature;
            setGdResult(Defines.ResultType.PASS, ImpeDance, Temperature);
            Log.i(TAG, "[total count] pass");
            Log.i(TAG, "Speaker Cal Finish");

        } else if (resultCode == RESULT_NA) { // -2
            mTotalResult = "na";
            setGdResult(Defines.ResultType.NA, ImpeDance, Temperature);
            Log.i(TAG, "[total count] NA");
            Log.i(TAG, "Speaker Cal Finish");

        } else {
            mTotalResult = "fail&&" + ImpeDance + "&&" + Temperature;
            setGdResult(Defines.ResultType.FAIL, ImpeDance, Temperature);
            Log.i(TAG, "[total count] fail");
            Log.i(TAG, "Speaker Cal Finish");
        }
        // Every branch falls through to a single notification and result send before the activity
        // closes.
        final String SpkCal_result_data = "SpkCal||" + mTotalResult;
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
        sendResultOnce(SpkCal_result_data);
        finish();
    }

    /**
     * Progress runs 100 steps about 30 ms apart, so the verdict comes after roughly 3 seconds, or
     * once calibration has finished if that takes longer.
     * Each step posts to the main thread, and the posted code reads mResultProgress when it runs,
     * not when it was posted.
     */
    public void resultProgress() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset at the start of each run, so a retry started from startCal counts up again
                // from 0.
                mResultProgress = 0;
                while (mResultProgress < 100) {
                    // Holds at 99 while the worker is still running, sleeping 30 ms per loop
                    // without posting, so step 100 is reached only after doCalibrating has cleared
                    // mCalibrating.
                    if (mResultProgress == 99 && mCalibrating) {
                        SystemClock.sleep(30);
                        continue;
                    }
                    // Steps 1 to 99 each post a runnable that shows "Calibrating..." with the
                    // blink animation; the runnable that sees 100 reads the verdict.
                    mResultProgress += 1;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mResultProgress == 100) {
                                // Step 100 waits for doCalibrating, so result_data holds this
                                // calibration's result.
                                if (result_data.equals("OK")) {
                                    button.setText("Finish");
                                    mTotalResult = "pass&&" + ImpeDance + "&&" + Temperature;
                                    setGdResult(Defines.ResultType.PASS, ImpeDance, Temperature);
                                    final String SpkCal_result_data = "SpkCal||" + mTotalResult;
                                    Log.i(TAG, "SpkCal_result_data : " + SpkCal_result_data);
                                    // finish only requests closing, so the notification and result
                                    // send that follow still run within this runnable.
                                    finish();
                                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
                                    sendResultOnce(SpkCal_result_data);
                                    Log.i(TAG, "[total count] Pass");

                                } else if (result_data.equals("NG")) {
                                    // Example: the first "NG" moves tryCnt from 0 to 1, shows
                                    // "(1/2)" and calls startCal again. A second "NG" with tryCnt
                                    // at 1 records NA.
                                    if (tryCnt < 1) {  // one automatic retry
                                        tryCnt++;
                                        tvCaling.setText("N/A : Try Again (" + tryCnt + "/2)");
                                        startCal();
                                    } else {

                                        mTotalResult = "na" + "&&" + ImpeDance + "&&" + Temperature;
                                        setGdResult(Defines.ResultType.NA, ImpeDance, Temperature);
                                        final String SpkCal_result_data = "SpkCal||" + mTotalResult;
                                        Log.i(TAG, "SpkCal_result_data : " + SpkCal_result_data);
                                        finish();
                                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
                                        sendResultOnce(SpkCal_result_data);
                                        Log.i(TAG, "[total count] NA");
                                    }
                                } else {
                                    // Example: starting from tryCnt 0, a failure code shows
                                    // "(1/3)" and a second one shows "(2/3)". At 2 the test
                                    // records FAIL. An earlier automatic NG retry has already
                                    // moved the counter by one.
                                    if (tryCnt < 2) {  // up to three attempts in total, retried via the start button
                                        tryCnt++;
                                        tvCaling.setText("Fail : Try Again (" + tryCnt + "/3)");
                                    } else {

                                        mTotalResult = "fail" + "&&" + ImpeDance + "&&" + Temperature;
                                        setGdResult(Defines.ResultType.FAIL, ImpeDance, Temperature);
                                        final String SpkCal_result_data = "SpkCal||" + mTotalResult;
                                        Log.i(TAG, "SpkCal_result_data : " + SpkCal_result_data);
                                        finish();
                                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
                                        sendResultOnce(SpkCal_result_data);
                                        Log.i(TAG, "[total count] fail");
                                    }
                                }
                            } else {
                                tvCaling.setVisibility(View.VISIBLE);
                                tvCaling.setText("Calibrating...");
                                tvCaling.setAnimation(anim);
                            }
                        }
                    });
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * mCalibrating is set before either thread starts, so the progress thread cannot run past step
     * 99 before the worker has begun.
     */
    public void startCal() {
        Log.i(TAG, "startCal");
        mCalibrating = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doCalibrating();
            }
        }).start();
        resultProgress();
    }

    /**
     * Handles the pass, fail and skip buttons. After the switch, every id, including ids passed on
     * to the base class, dismisses the popup, notifies, closes and sends the current mTotalResult.
     */
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass: {
                mTotalResult = "pass&&" + ImpeDance + "&&" + Temperature;
                setGdResult(Defines.ResultType.PASS, ImpeDance, Temperature);
                Log.i(TAG, "[total count] pass");
            }
            break;
            case R.id.btn_fail: {

                mTotalResult = "fail&&" + ImpeDance + "&&" + Temperature;
                setGdResult(Defines.ResultType.FAIL, ImpeDance, Temperature);
                Log.i(TAG, "[total count] fail");

            }
            break;
            case R.id.btn_skip:
                mTotalResult = "skip&&" + ImpeDance + "&&" + Temperature;
                setGdResult(Defines.ResultType.USKIP, ImpeDance, Temperature);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        final String SpkCal_result_data = "SpkCal||" + mTotalResult;
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        this.sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("IMPE", ImpeDance).putString("TEMPER", Temperature));
        finish();
        sendResultOnce(SpkCal_result_data);
    }

    /**
     * Runs on a worker thread. The finally block clears mCalibrating even if sendCmd throws, so
     * resultProgress can leave step 99; in that case result_data keeps its previous value.
     */
    public String doCalibrating() {
        Log.i(TAG, "doCalibrating");
        try {
            result_data = sendCmd();
        } finally {
            mCalibrating = false;
        }
        return result_data;
    }

    /**
     * Returns "na" when the model does not match, when the file is missing or when reading throws.
     * An existing file yields either the matched vendor string or the fallback string.
     */
    private String vendorChkforA515() {
        String vendor = "na";

        Log.d(TAG, "vendorChk()");

        if ( !android.os.Build.MODEL.contains("A515")) {
            return vendor;
        }

        try {
            File file = new File("/proc/device-tree/sound/amp-vendor");
            if (file.exists()) {
                vendor = Common.GetTextFromFile("/proc/device-tree/sound/amp-vendor");
                Log.i(TAG, "vendor : " + vendor);
                if ("RICHTEK".equals(vendor)) {
                    /* Pass */
                } else { /* "TI" */
                    vendor = "TI";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "jdoe Exception()");
        }

        return vendor;
    }

    String ChipsetMan = "NG";
    String AMP_TYPE = "NG";
    boolean VOLUME_MUTE_WHEN_SPK_CAL = false;

    /**
     * Selects the output path, then reads the chipset, amplifier type and mute flag into fields
     * that the SpkCal routines rely on, so those routines must run after this point. The amplifier
     * type picks a routine case-insensitively. Its result pair maps as follows: [1,1] is "OK",
     * [0,0] is "NG_ALL", a failed first element is "NG_RDC" ("NG_RPT" for the Cirrus routine), and
     * anything else is "NG_TEMP".
     */
    public String sendCmd() {
        String mResult;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        Log.i(TAG, "setAudioPathsetAudioPath");
        mModuleAudio.setAudioPath(0);

        ChipsetMan = Support.instance().GetStringById("CHIPSET_MANUFACTURE");
        AMP_TYPE = Support.instance().GetStringById("AUDIO_AMP_TYPE");
        VOLUME_MUTE_WHEN_SPK_CAL = Support.instance().GetBooleanById("VOLUME_MUTE_WHEN_SPK_CAL");

        Log.i(TAG, "ChipsetManufac : " + ChipsetMan);
        Log.i(TAG, "AMP_TYPE : " + AMP_TYPE);
        Log.i(TAG, "VOLUME_MUTE_WHEN_SPK_CAL : " + VOLUME_MUTE_WHEN_SPK_CAL);

        // This branch either mutes the music stream or sets volume index 7, depending on the
        // config flag, then plays the calibration media and waits 400 ms before measuring.
        if ("MAXIM".equalsIgnoreCase(AMP_TYPE)) { //MAXIM

            if (VOLUME_MUTE_WHEN_SPK_CAL) {
                mModuleAudio.setStreamMusicVolumeZero();
            } else {
                mModuleAudio.setStreamMusicVolumeIndex(7);
                Log.i(TAG, "setStreamMusicVolumeIndex - setvolumeindex to 7");
            }
            mModuleAudio.playMedia(R.raw.calibrationfile_samsung, true);
            Log.i(TAG, "playMedia for MAXIM");
            SystemClock.sleep(400);
            int[] mResult_int = null;
            mResult_int = SpkCalMaxim(mModuleAudio.getSpkCalPath(0));

            // SpkCalMaxim returns null for an unrecognized chipset manufacturer, and that case is
            // reported as "NG_TEMP".
            if (mResult_int != null) {
                if (mResult_int[0] == 1 && mResult_int[1] == 1) {
                    resData = "OK";
                } else if (mResult_int[0] == 0 && mResult_int[1] == 0) {
                    resData = "NG_ALL";
                } else if (mResult_int[0] == 0) {
                    resData = "NG_RDC";
                } else {
                    resData = "NG_TEMP";
                }
            } else {
                resData = "NG_TEMP";
            }

        } else if ("QUALCOMM".equalsIgnoreCase(AMP_TYPE)) { //QUALCOMM

            // This branch neither plays media nor waits. When the HAL returns "no_data", the pair
            // stays {-1,-1} and maps to "NG_ALL".
            int[] mResult_int = SpkCalQualcomm(mModuleAudio.getSpkCalPath(0));

            if (mResult_int[0] == 1 && mResult_int[1] == 1) {
                resData = "OK";
            } else if ((mResult_int[0] == 0 && mResult_int[1] == 0) || (mResult_int[0] == -1 && mResult_int[1] == -1)) {
                resData = "NG_ALL";
            } else if (mResult_int[0] == 0) {
                resData = "NG_RDC";
            } else {
                resData = "NG_TEMP";
            }

        } else if ("CIRRUS".equalsIgnoreCase(AMP_TYPE)) { //CIRRUS

            mModuleAudio.setAudioPath(0);
            mModuleAudio.setStreamMusicVolumeZero();
            mModuleAudio.playMedia(R.raw.calibrationfile_samsung, true);
            Log.i(TAG, "playMedia ");
            SystemClock.sleep(500);

            String path = mModuleAudio.getSpkCalPath(0);
            Log.i(TAG, "path :" + path);
            int[] mResult_int = SpkCalCirrus(path);

            // In this branch a failed first element means the RePT check failed, reported as
            // "NG_RPT".
            if (mResult_int[0] == 1 && mResult_int[1] == 1) {
                resData = "OK";
            } else if ((mResult_int[0] == 0 && mResult_int[1] == 0) || (mResult_int[0] == -1 && mResult_int[1] == -1)) {
                resData = "NG_ALL";
            } else if (mResult_int[0] == 0) {
                resData = "NG_RPT";
            } else {
                resData = "NG_TEMP";
            }

        } else if ("RICHTEK".equalsIgnoreCase(AMP_TYPE)) { //RICHTEK

            mModuleAudio.setAudioPath(0);
            mModuleAudio.setStreamMusicVolumeZero();
            mModuleAudio.playMedia(R.raw.calibrationfile_samsung, true);
            Log.i(TAG, "playMedia ");
            SystemClock.sleep(500);

            // The Richtek routine yields a single 0/1 flag, so any failure maps to "NG_RDC".
            if (SpkCalRichtek() == 1) {
                resData = "OK";
            } else {
                resData = "NG_RDC";
            }

        } else { // etc Amp type

            Log.i(TAG, "setAudioPath");
            mModuleAudio.setAudioPath(0);

            Boolean bSupportNewNxp = Boolean.parseBoolean(Support.instance().GetStringById("SUPPORT_AUDIO_NEW_NXP"));
            Log.i(TAG, "bSupportNewNxp = " + " true");

            mModuleAudio.setStreamMusicVolumeZero();
            mModuleAudio.playMedia(R.raw.calibrationfile_samsung, true);
            Log.i(TAG, "NXP playMedia ");
            SystemClock.sleep(500);

            // Trace for the fallback routine: when the values cannot be parsed, the pair stays
            // {-1,-1}, matches none of the first three conditions and becomes "NG_TEMP".
            int[] mResult_int = SpkCalNxp(mModuleAudio.getSpkCalPath(0));
            if (mResult_int != null) {
                if (mResult_int[0] == 1 && mResult_int[1] == 1) {
                    resData = "OK";
                } else if (mResult_int[0] == 0 && mResult_int[1] == 0) {
                    resData = "NG_ALL";
                } else if (mResult_int[0] == 0) {
                    resData = "NG_RDC";
                } else {
                    resData = "NG_TEMP";
                }
            } else {
                Log.i(TAG, "SpkCalNxp result mResult value null");
                resData = "NG";
            }
        }
        // Runs after every branch that returns normally: media stops and the output path moves to
        // 4.
        mModuleAudio.stopMedia();
        mModuleAudio.setAudioPath(4);
        Log.i(TAG, "SpkCal resData : " + resData);
        mResult = resData;
        return mResult;
    }

    /**
     * The input is parsed as a float and widened to double, so the result has only float
     * precision. Null or unparsable input gives -1.
     */
    private double StrToDouble(String Input) {
        double mRet = -1;
        Log.i(TAG, "StrToDouble value: " + Input);
        if (Input != null) {
            try {
                mRet = Float.parseFloat(Input);
            } catch (NumberFormatException ne) {
                Log.e(TAG, "" + ne);
                mRet = -1;
            }
        }
        return mRet;
    }

    /**
     * Splits on ';' and keeps the last entry that starts with tag, then strips the tag from it.
     * Because replaceAll treats tag as a regex, all matches are removed. Example: "x=1a;temp=2f"
     * with tag "temp=" gives "2f". A missing tag or empty input gives "-1".
     */
    private String getParameter(String param, String tag) {
        Log.i(TAG, "getParameter keys: " + param);
        Log.i(TAG, "playMedia target: " + tag);
        String sparam = "-1";
        if (param == null || param.isEmpty() || tag == null || tag.isEmpty()) {
            return sparam;
        }

        if (param.contains(tag)) {
            String[] keys = param.split(";");
            for (String key : keys) {
                if (key.startsWith(tag)) {
                    sparam = key.replaceAll(tag, "");
                }
            }
        }
        Log.i(TAG, "getParameter target param: " + sparam);

        return sparam;
    }

    /**
     * The spec strings hold "min,max". When either spec is missing or unparsable, the bounds stay
     * at -1, so any measured value above -1 is out of range. On a pass, the values are written
     * back and read again, and both raw strings must match.
     */
    public int[] SpkCalMaxim(String target) {
        String mMimpResult = "-1", mTempResult = "-1";
        double mImpSpecMAX = -1, mImpSpecMIN = -1;
        double mTemperatureSpecMAX = -1, mTemperatureSpecMIN = -1;
        double mTemperature_double = -1;
        int[] mResult = {-1, -1};

        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_MAXIM_IMPEDANCE_SPEC");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        String[] mSplitTempSpec = null;
        spec = Support.instance().GetStringById("SPK_CAL_MAXIM_TEMPERATURE_SPEC");
        if (spec != null) {
            mSplitTempSpec = spec.split(",");
        }

        if (mSplitImpSpec == null || mSplitTempSpec == null) {
            Log.i(TAG, "SpkCalMaxim No Spec data");
        } else {

            try {
                mImpSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
                mImpSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
                mTemperatureSpecMIN = Double.parseDouble(mSplitTempSpec[0]);
                mTemperatureSpecMAX = Double.parseDouble(mSplitTempSpec[1]);
            } catch (NumberFormatException ne) {
                Log.e(TAG, "ne " + ne);
                mImpSpecMIN = -1;
                mImpSpecMAX = -1;
                mTemperatureSpecMIN = -1;
                mTemperatureSpecMAX = -1;
            }
            Log.i(TAG, "SpkCalMaxim mImpSpecMIN : " + mImpSpecMIN + ", mImpSpecMAX : " + mImpSpecMAX);
            Log.i(TAG, "SpkCalMaxim mTemperatureSpecMIN : " + mTemperatureSpecMIN + ", mTemperatureSpecMAX : " + mTemperatureSpecMAX);
        }
        // On SDK levels above 28, the lowercased amplifier type is appended, for example
        // "spk_calibration=on;amp=maxim".
        String cmd = "spk_calibration=on";
        if (Build.VERSION.SDK_INT > 28) {
            cmd += ";amp=" + AMP_TYPE.toLowerCase();
        }
        mAudioManager.setParameters(cmd);
        String res_calibrate = "Disabled";
        // Polls every 100 ms. The loop ends only when the status reply is something other than
        // "Enabled".
        do {
            SystemClock.sleep(100);
            res_calibrate = mAudioManager.getParameters("spk_calibration=status").trim();
            Log.i(TAG, "SpkCalMaxim Status : " + res_calibrate);
        } while ("Enabled".equalsIgnoreCase(res_calibrate));

        // The reply to the "off" query carries the measured values as semicolon-separated
        // key=value entries.
        String param = mAudioManager.getParameters("spk_calibration=off");
        param = param.trim();
        Log.i(TAG, "SpkCalMaxim Result : " + param);
        String mImpedanceResult = getParameter(param, target);
        String mTemperatureResult = getParameter(param, "temp=");

        // Both values are hexadecimal. Worked example: impedance "80000" is 524288; with the 19
        // halvings used for one chipset this gives 1.0, and times 3.33f gives about 3.33.
        // Temperature "1f4" is 500, which divided by 10 gives 50.0.
        int mImpedanceInt = Integer.parseInt(mImpedanceResult, 16);
        int mTemperatureInt = Integer.parseInt(mTemperatureResult, 16);

        double mImpedance = mImpedanceInt;
        double mTemperature = mTemperatureInt;
        int iShift = 0;

        if ("S.LSI".equalsIgnoreCase(ChipsetMan)) {
            iShift = 19;
        } else if ("Qualcomm".equalsIgnoreCase(ChipsetMan)) {
            iShift = 27;
        } else {
            Log.i(TAG, "SpkCalMaxim CHIPSET_MANUFACTURE is not Support");
            // Returning here skips the range checks and the pass/fail write-back, and ImpeDance
            // and Temperature keep their earlier text.
            return null;
        }

        for (int i = 0; i < iShift; i++) {
            mImpedance /= 2;
        }

        mImpedance *= 3.33f;
        mTemperature /= 10;

        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
        String strImpedance = df.format(mImpedance);
        Log.i(TAG, "SpkCalMaxim mImpedance : " + mImpedance);
        // Formatted to one decimal place for reporting, so 3.33 becomes "3.3". The range check
        // below uses the unrounded impedance.
        ImpeDance = String.format(Locale.US, "%.1f", mImpedance);
        df = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.ENGLISH));
        String strTemperature = df.format(mTemperature);
        mTemperature_double = Double.parseDouble(strTemperature);
        Log.i(TAG, "SpkCalMaxim mTemperature : " + mTemperature_double);
        Temperature = String.format(Locale.US, "%.1f", mTemperature_double);

        if (mImpedance < mImpSpecMIN || mImpedance > mImpSpecMAX) {
            mResult[0] = 0; //NG
        } else {
            mResult[0] = 1; //OK
        }

        if (mTemperature_double < mTemperatureSpecMIN || mTemperature_double > mTemperatureSpecMAX) {
            mResult[1] = 0; //NG
        } else {
            mResult[1] = 1; //OK
        }

        // After a pass, the HAL reads back the stored values. If either raw hex string differs
        // from the measured string, both flags drop to 0, which sendCmd reports as "NG_ALL". The
        // target's "=" is removed, so a target of "x=" becomes "x".
        if (mResult[0] == 1 && mResult[1] == 1) {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=pass;target=" + target.replaceAll("=", ""));
            } else {
                mAudioManager.setParameters("spk_calibration=pass_" + target.replaceAll("=", ""));
            }
            param = mAudioManager.getParameters("spk_calibration=read");
            param = param.trim();
            Log.i(TAG, "SpkCalMaxim efsValue : " + param);
            mMimpResult = getParameter(param, target);
            mTempResult = getParameter(param, "temp=");
            if (!mMimpResult.equalsIgnoreCase(mImpedanceResult)
                    || !mTempResult.equalsIgnoreCase(mTemperatureResult)) {
                mResult[0] = 0; //NG
                mResult[1] = 0; //NG
            }
        } else {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=fail;target=" + target.replaceAll("=", ""));
            } else {
                mAudioManager.setParameters("spk_calibration=fail_" + target.replaceAll("=", ""));
            }
        }

        return mResult;
    }

    /**
     * Unlike SpkCalMaxim, this routine reads plain decimal values, does not write pass or fail
     * back to the HAL and does not update ImpeDance or Temperature. When the impedance contains
     * "no_data", both flags remain -1.
     */
    public int[] SpkCalQualcomm(String target) {
        String mImpedanceResult = "-1", mTemperatureResult = "-1";
        Double mImpSpecMAX = -1.0, mImpSpecMIN = -1.0;
        Double mTemperatureSpecMAX = -1.0, mTemperatureSpecMIN = -1.0;
        Double mImpedance_double = -1.0, mTemperature_double = -1.0;
        int[] mResult = {-1, -1};
        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_QUALCOMM_IMPEDANCE_SPEC");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        String[] mSplitTempSpec = null;
        spec = Support.instance().GetStringById("SPK_CAL_QUALCOMM_TEMPERATURE_SPEC");
        if (spec != null) {
            mSplitTempSpec = spec.split(",");
        }

        if (mSplitImpSpec == null || mSplitTempSpec == null) {
            Log.i(TAG, "SpkCalQualcomm No Spec data");
        } else {
            try {
                mImpSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
                mImpSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
                mTemperatureSpecMIN = Double.parseDouble(mSplitTempSpec[0]);
                mTemperatureSpecMAX = Double.parseDouble(mSplitTempSpec[1]);
            } catch (NumberFormatException ne) {
                mImpSpecMIN = -1.0;
                mImpSpecMAX = -1.0;
                mTemperatureSpecMIN = -1.0;
                mTemperatureSpecMAX = -1.0;
                Log.e(TAG, "" + ne);
            }
            Log.i(TAG, "SpkCalQualcomm mImpSpecMIN : " + mImpSpecMIN + ", mImpSpecMAX : " + mImpSpecMAX);
            Log.i(TAG, "SpkCalQualcomm mTempSpecMIN : " + mTemperatureSpecMIN + ", mTempSpecMAX : " + mTemperatureSpecMAX);
        }

        String cmd = "spk_calibration=on";
        if (Build.VERSION.SDK_INT > 28) {
            cmd += ";amp=" + AMP_TYPE.toLowerCase();
        }
        mAudioManager.setParameters(cmd);
        String res_calibrate = "Disabled";
        do {
            SystemClock.sleep(100);
            res_calibrate = mAudioManager.getParameters("spk_calibration=status").trim();
            Log.i(TAG, "SpkCalQualcomm Status: " + res_calibrate);
        } while ("Enabled".equalsIgnoreCase(res_calibrate));

        String param = mAudioManager.getParameters("spk_calibration=off");
        param = param.trim();
        Log.i(TAG, "SpkCalQualcommResult: " + param);
        mImpedanceResult = getParameter(param, target);
        mTemperatureResult = getParameter(param, "temp=");
        Log.i(TAG, "SpkCalQualcomm impResult: " + mImpedanceResult + " tempResult : " + mTemperatureResult);

        if (!mImpedanceResult.contains("no_data")) {
            mImpedance_double = Double.parseDouble(mImpedanceResult);
            mTemperature_double = Double.parseDouble(mTemperatureResult);

            // Rounding happens before the comparison: impedance is rounded to two decimals and
            // temperature to one, so 6.456 is checked as 6.46.
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat df = new DecimalFormat("#.##", symbols);
            mImpedance_double = Double.valueOf(df.format(mImpedance_double));
            df = new DecimalFormat("#.#", symbols);
            mTemperature_double = Double.valueOf(df.format(mTemperature_double));

            Log.i(TAG, "SpkCalQualcomm Impedance : " + mImpedance_double + ", Temperature : " + mTemperature_double);

            if (mImpedance_double < mImpSpecMIN || mImpedance_double > mImpSpecMAX) {
                Log.i(TAG, "SpkCalQualcomm Impedance Spec out");
                mResult[0] = 0; //NG
            } else {
                mResult[0] = 1; //OK
            }

            if (mTemperature_double < mTemperatureSpecMIN || mTemperature_double > mTemperatureSpecMAX) {
                mResult[1] = 0; //NG
                Log.i(TAG, "SpkCalQualcomm Temperature Spec out");
            } else {
                mResult[1] = 1; //OK
            }

        }
        return mResult;
    }

    /**
     * Impedance and temperature are each validated against their own spec by CheckCirrusREPT and
     * CheckCirrusTemp. A pass is written back and read again, and the raw strings must match or
     * both flags drop to 0.
     */
    public int[] SpkCalCirrus(String target) {

        String mRePTResult = "-1", mTempResult = "-1";
        String impState = "-1", tempState = "-1";
        int[] mResult = {-1, -1};
        String cmd = "spk_calibration=on";
        if (Build.VERSION.SDK_INT > 28) {
            cmd += ";amp=" + AMP_TYPE.toLowerCase();
        }
        mAudioManager.setParameters(cmd);

        String res_calibrate = "Disabled";
        do {
            SystemClock.sleep(100);
            res_calibrate = mAudioManager.getParameters("spk_calibration=status").trim();
            Log.i(TAG, "SpkCalCirrus Status: " + res_calibrate);
        } while ("Enabled".equalsIgnoreCase(res_calibrate));

        String param = mAudioManager.getParameters("spk_calibration=off");
        param = param.trim();
        Log.i(TAG, "SpkCalCirrus Result: " + param);
        mRePTResult = getParameter(param, target);
        mTempResult = getParameter(param, "temp=");
        if (CheckCirrusREPT(mRePTResult)) {
            impState = "1";
            mResult[0] = 1;
        } else {
            impState = "0";
            mResult[0] = 0;
        }
        if (CheckCirrusTemp(mTempResult)) {
            tempState = "1";
            mResult[1] = 1;
        } else {
            tempState = "0";
            mResult[1] = 0;
        }
        if ("1".equals(impState) && "1".equals(tempState)) {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=pass;target=" + target.replaceAll("=", ""));
                // On newer SDK levels the read-back query carries the amplifier type, matching the
                // form of the "on" command.
                param = mAudioManager.getParameters("spk_calibration=read;amp=" + AMP_TYPE.toLowerCase());
                param = param.trim();
            } else {
                mAudioManager.setParameters("spk_calibration=pass_" + target.replaceAll("=", ""));
                param = mAudioManager.getParameters("spk_calibration=read");
                param = param.trim();
            }

            Log.i(TAG, "Cirrus SPK CAL efsValue: " + param);
            String efsValue_RePT = getParameter(param, target);
            String efsValue_temp = getParameter(param, "temp=");
            if (!efsValue_RePT.equalsIgnoreCase(mRePTResult)
                    || !efsValue_temp.equalsIgnoreCase(mTempResult)) {
                mResult[0] = 0;
                mResult[1] = 0;
            }
        } else {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=fail;target=" + target.replaceAll("=", ""));
            } else {
                mAudioManager.setParameters("spk_calibration=fail_" + target.replaceAll("=", ""));
            }
        }

        return mResult;
    }


    /**
     * Writes the fixed value from the code to the kernel node with the SPK_CAL_RICHTEK_CAL id,
     * then reads the impedance from another node as hex. A missing or unparsable spec leaves both
     * bounds at -1.
     */
    public int SpkCalRichtek() {
        String mImpResult = "-1";
        double mImpSpecMAX = -1, mImpSpecMIN = -1, mImpedance = -1;
        int mResult = -1;

        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_RICHTEK_IMPEDANCE_SPEC");
        String vendor = Support.instance().GetStringById("CHIPSET_MANUFACTURE");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        if (mSplitImpSpec == null) {
            Log.e(TAG, "SpkCalRichtek No Spec data");
        } else {
            try {
                mImpSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
                mImpSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
            } catch (NumberFormatException ne) {
                mImpSpecMIN = -1;
                mImpSpecMAX = -1;
                Log.e(TAG, "SpkCalRichtek ne" + ne);
            }
            Log.i(TAG, "SpkCalRichtek mImpSpecMIN : " + mImpSpecMIN + ", mImpSpecMAX : " + mImpSpecMAX);
        }

        Support.instance().WriteKernelById("SPK_CAL_RICHTEK_CAL", "5526799");
        mImpResult = Support.instance().readAllLine("SPK_CAL_RICHTEK_IMPEDANCE");
        Log.i(TAG, "SpkCalRichtek mImpResult : " + mImpResult);

        try {
            mImpedance = Integer.parseInt(mImpResult, 16);
        } catch (NumberFormatException ne) {
            Log.e(TAG, "SpkCalRichtek ne" + ne);
            // The unparsable fallback becomes -1.0 after the twenty halvings below, because
            // -1048576 divided by 2^20 is -1.0.
            mImpedance = -1048576;
        }

        Log.i(TAG, "SpkCalRichtek mImpedance : " + mImpedance);

        // Divides by 2^20. Worked example: hex "500000" is 5242880, which becomes 5.0 and is
        // reported as "5.0".
        for (int i = 0; i < 20; i++) {
            mImpedance /= 2;
        }

        Log.i(TAG, "SpkCalRichtek mImpedance after shift : " + mImpedance);

        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        DecimalFormat df = new DecimalFormat("#.##", symbols);
        mImpedance = Double.valueOf(df.format(mImpedance));
        df = new DecimalFormat("#.#", symbols);

        if (mImpedance < mImpSpecMIN || mImpedance > mImpSpecMAX) {
            mResult = 0;
        } else {
            mResult = 1;
        }
        ImpeDance = String.format(Locale.US, "%.1f", mImpedance);
        Log.i(TAG, "SpkCalRichtek mImpedance : " + mImpedance + " Result : " + mResult);

        return mResult;
    }

    /**
     * Parses a decimal integer, divides it by 2^13 and multiplies by 5.85714, then rounds to two
     * decimals. For example, 8192 gives 1.0, then 5.85714, checked as 5.86. "-1", which is what
     * getParameter returns for a missing key, fails immediately.
     */
    public boolean CheckCirrusREPT(String mRePTResult) {
        Double mRePTSpecMAX = -1.0, mRePTSpecMIN = -1.0;
        Double mRePT_double = -1.0;
        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_CIRRUS_REPT_SPEC");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        if (mSplitImpSpec == null) {
            Log.e(TAG, "SpkCalCirrus No REPT Spec data");
        } else {
            try {
                mRePTSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
                mRePTSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
            } catch (NumberFormatException ne) {
                mRePTSpecMIN = -1.0;
                mRePTSpecMAX = -1.0;
                Log.e(TAG, "" + ne);
            }
            Log.i(TAG, "SpkCalCirrus mRePTSpecMIN : " + mRePTSpecMIN + ", mRePTSpecMAX : " + mRePTSpecMAX);
        }

        if ("-1".equals(mRePTResult)) {
            return false;
        } else {
            int mRePTInt = Integer.parseInt(mRePTResult);

            double mRePT = mRePTInt;
            mRePT /= Math.pow(2, 13);
            mRePT *= 5.85714;

            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat df = new DecimalFormat("#.##", symbols);
            mRePT_double = Double.valueOf(df.format(mRePT));
            Log.i(TAG, "SpkCalCirrus RePT : " + mRePT_double);

            if (mRePT_double < mRePTSpecMIN || mRePT_double > mRePTSpecMAX) {
                Log.i(TAG, "SpkCalCirrus mRePT spec out");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Missing spec strings raise NullPointerException on indexing; the catch handles it and leaves
     * the bounds at -1. The bounds here are inclusive. Impedance is divided by 1000, so "6500" is
     * checked as 6.5.
     */
    public int[] SpkCalNxp(String target) {
        String mImpedanceResult = "-1", mTemperatureResult = "-1";
        Double mImpSpecMAX = -1.0, mImpSpecMIN = -1.0;
        Double mTemperatureSpecMAX = -1.0, mTemperatureSpecMIN = -1.0;
        int[] mResult = {-1, -1};

        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_NXP_IMPEDANCE_SPEC");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        String[] mSplitTempSpec = null;
        spec = Support.instance().GetStringById("SPK_CAL_NXP_TEMPERATURE_SPEC");
        if (spec != null) {
            mSplitTempSpec = spec.split(",");
        }

        try {
            mImpSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
            mImpSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
            mTemperatureSpecMIN = Double.parseDouble(mSplitTempSpec[0]);
            mTemperatureSpecMAX = Double.parseDouble(mSplitTempSpec[1]);
        } catch (NumberFormatException | NullPointerException ne) {
            mImpSpecMIN = -1.0;
            mImpSpecMAX = -1.0;
            mTemperatureSpecMIN = -1.0;
            mTemperatureSpecMAX = -1.0;
            Log.e(TAG, "" + ne);
        }

        Log.i(TAG, "SpkCalNxp mImpSpecMIN : " + mImpSpecMIN + ", mImpSpecMAX : " + mImpSpecMAX);
        Log.i(TAG, "SpkCalNxp NXP, mTempSpecMIN : " + mTemperatureSpecMIN + ", mTempSpecMAX : " + mTemperatureSpecMAX);

        String cmd = "spk_calibration=on";
        if (Build.VERSION.SDK_INT > 28) {
            cmd += ";amp=" + AMP_TYPE.toLowerCase();
        }
        mAudioManager.setParameters(cmd);
        String param;
        String res_calibrate = "Disabled";
        // Unlike the other routines, this loop waits while the status reply reads "Calibration is
        // active" instead of "Enabled".
        do {
            SystemClock.sleep(100);
            res_calibrate = mAudioManager.getParameters("spk_calibration=status").trim();
            Log.i(TAG, "SpkCalNxp Status: " + res_calibrate);
        } while ("Calibration is active".equalsIgnoreCase(res_calibrate));

        param = mAudioManager.getParameters("spk_calibration=off");
        param = param.trim();
        Log.i(TAG, "SpkCalNxp Result: " + param);
        mImpedanceResult = getParameter(param, target);
        mTemperatureResult = getParameter(param, "temp=");

        try {
            Double rdc = Double.parseDouble(mImpedanceResult) / 1000;
            Double temp = Double.parseDouble(mTemperatureResult);
            Log.i(TAG, "SpkCalNxp rdc : " + rdc + "temp : " + temp);

            if (rdc >= mImpSpecMIN && rdc <= mImpSpecMAX) {
                mResult[0] = 1; //OK
            } else {
                mResult[0] = 0; //NG
            }

            if (temp >= mTemperatureSpecMIN && temp <= mTemperatureSpecMAX) {
                mResult[1] = 1; //OK
            } else {
                mResult[1] = 0; //NG
            }
        } catch (NumberFormatException ne) {
            // On a parse failure both flags stay -1, so the pass check below fails and the fail
            // command is written.
            Log.i(TAG, "handleCommand NG, rdc Error");
        }

        if (mResult[0] == 1 && mResult[1] == 1) {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=pass;target=" + target.replaceAll("=", ""));
                param = mAudioManager.getParameters("spk_calibration=read;amp=" + AMP_TYPE.toLowerCase());
                param = param.trim();
            } else {
                mAudioManager.setParameters("spk_calibration=pass_" + target.replaceAll("=", ""));
                param = mAudioManager.getParameters("spk_calibration=read");
                param = param.trim();
            }
            Log.i(TAG, "SpkCalNxp efsValue: " + param);
            String efsRdcValue = getParameter(param, target);
            String efsTempValue = getParameter(param, "temp=");
            if (!efsRdcValue.equalsIgnoreCase(mImpedanceResult)
                    || !efsTempValue.equalsIgnoreCase(mTemperatureResult)) {
                mResult[0] = 0; //NG
                mResult[1] = 0; //NG
            }
        } else {
            if (Build.VERSION.SDK_INT > 28) {
                mAudioManager.setParameters("spk_calibration=fail;target=" + target.replaceAll("=", ""));
            } else {
                mAudioManager.setParameters("spk_calibration=fail_" + target.replaceAll("=", ""));
            }
        }

        return mResult;
    }

    /**
     * The temperature is an unscaled decimal integer, so "#.#" formatting leaves it unchanged:
     * "25" is checked as 25.0. "-1" from a missing key fails immediately.
     */
    public boolean CheckCirrusTemp(String mTempResult) {
        double mTemperatureSpecMAX = -1, mTemperatureSpecMIN = -1;
        double mTemperature_double = -1;
        String[] mSplitImpSpec = null;
        String spec = Support.instance().GetStringById("SPK_CAL_CIRRUS_TEMPERATURE_SPEC");
        if (spec != null) {
            mSplitImpSpec = spec.split(",");
        }

        if (mSplitImpSpec == null) {
            Log.e(TAG, "SpkCalCirrus No Spec data");
        } else {

            try {
                mTemperatureSpecMIN = Double.parseDouble(mSplitImpSpec[0]);
                mTemperatureSpecMAX = Double.parseDouble(mSplitImpSpec[1]);
            } catch (NumberFormatException ne) {
                Log.e(TAG, "SpkCalCirrus ne " + ne);
                mTemperatureSpecMIN = -1;
                mTemperatureSpecMAX = -1;
            }
            Log.i(TAG, "SpkCalCirrus mTemperatureSpecMIN : " + mTemperatureSpecMIN + ", mTemperatureSpecMAX : " + mTemperatureSpecMAX);
        }

        DecimalFormatSymbols symbols;
        if ("-1".equals(mTempResult)) {
            return false;
        } else {
            int mTempInt = Integer.parseInt(mTempResult);
            double mTemperature = mTempInt;

            symbols = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat df = new DecimalFormat("#.#", symbols);
            mTemperature_double = Double.parseDouble(df.format(mTemperature));
            Log.i(TAG, "SpkCalCirrus Temperature : " + mTemperature_double);

            if (mTemperature_double < mTemperatureSpecMIN || mTemperature_double > mTemperatureSpecMAX) {
                Log.i(TAG, "SpkCalCirrus mTemperature spec out");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * "NS" from the reader maps to "NSNV". A line longer than nine characters is judged by its
     * second character: "P" gives "true" and anything else gives "false". For example,
     * "XP12345678" gives "true". Shorter lines, and any exception, give "NSNV".
     */
    public static String isSpkCalNVsupport() {
        String spkcal_nv = null;

        Log.i(TAG, "isSpkCalNVsupport()");

        spkcal_nv = spkcal_nv_Read();
        try {
            if (spkcal_nv.equals("NS")) {
                return "NSNV";
            }
            Log.i(TAG, "spkcal_nv : " + spkcal_nv);
            if (spkcal_nv.length() > 9) {
                spkcal_nv = spkcal_nv.substring(1, 2);
                Log.i(TAG, "SpkNv : " + spkcal_nv);
                if (spkcal_nv.equals("P")) {
                    Log.i(TAG, "true " + spkcal_nv);
                    return "true";
                } else {
                    Log.i(TAG, "false " + spkcal_nv);
                    return "false";
                }
            } else {
                Log.i(TAG, "Not support ");
                return "NSNV";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "Exception Not support ");
            return "NSNV";
        }
    }

    /**
     * Returns the trimmed first line of the file, "" for an empty file, or "NS" when the file is
     * missing or reading throws.
     */
    public static String spkcal_nv_Read() {
        String spk_nv = "NS";

        Log.i(TAG, "spkcal_nv_Read()");
        try {
            File file = new File("/efs/FactoryApp/svc_cal_nv");

            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                spk_nv = br.readLine();
                if (spk_nv == null) {
                    spk_nv = "";
                }
                spk_nv = spk_nv.trim();
                Log.i(TAG, "spkcal_nv_Read spk : " + spk_nv);
                br.close();
            } else {
                spk_nv = "NS";
                Log.i(TAG, "spkcal_nv_Read spk : NS");
            }
        } catch (Exception e) {
            Log.i(TAG, "spkcal_nv_Read READ_SPK FAIL : NS");
            e.printStackTrace();
            spk_nv = "NS";
            return spk_nv;
        }

        return spk_nv;
    }

    /**
     * The first call sends the string and sets the guard; every later call is only logged,
     * whichever path makes it.
     */
    private void sendResultOnce(String resultString) {
        if (!bSendResult) {
            sendDiagResult(resultString);
            bSendResult = true;
            Log.i(TAG, "sendResultOnce_bSendResult :" + bSendResult);
        } else {
            Log.i(TAG, "Already sendResultOnce_bSendResult : " + bSendResult);
        }
    }

    /**
     * Attaches "impedance/temperature" under SpkCal_Value, for example "3.3/50.0", or "No need/No
     * need" when nothing was measured.
     */
    private void setGdResult(Defines.ResultType resultType, String impeDance, String temperature) {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "SpkCal", Utils.getResultString(resultType));
        gdResultTxt.addValue("SpkCal_Value", impeDance + "/" + temperature);
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Records NA with empty values, so SpkCal_Value becomes "/".
        setGdResult(Defines.ResultType.NA, "", "");
    }

    @Override
    protected void setGdResult(Defines.ResultType bNormalTermination, GDBundle data, int gdollCause) {
        setGdResult(bNormalTermination, ImpeDance, Temperature);
    }
}
