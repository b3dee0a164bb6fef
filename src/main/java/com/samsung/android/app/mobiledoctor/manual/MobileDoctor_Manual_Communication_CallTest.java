/*
 * Runs a manual call check in which the tester places a call and then judges it by hand. When the
 * diag code is excepted the result is NA, and on a Wi-Fi-only device it is NS; either way the
 * screen closes at once. Otherwise a start button begins voice recording through the diagnostics
 * service and opens the dialer. mOnClick then records pass, fail, speaker fail, mic fail or skip
 * through setGdResult and finishes. The fail outcomes set mDoNotRemoveLog so onDestroy keeps the
 * recording; the others let onDestroy stop and delete it.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.GdVoiceRecordingManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * Activity for the call check; every result it records uses category BG and name CallTest, plus
 * the FAIL_PART extra.
 */
@DiagnosticsUnitAnno(DiagCode = "BG1", DiagOrder = 30071, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Communication_CallTest extends MobileDoctorBaseActivity {
    private TextView mTestName;
    private TextView mTestExplain;
    Intent intent;
    String incoming_number;
    /**
     * Static, so it outlives this activity instance; controlSilentLog sets it true when it sends a
     * start broadcast, and its stop branch leaves it unchanged.
     */
    private static boolean m_bSilentLogOn;

    /**
     * Values for controlSilentLog's pParam; only SILENT_LOG_ON selects the start action, and any
     * other value, not just SILENT_LOG_OFF, sends the stop action.
     */
    private static final int SILENT_LOG_ON = 1;
    private static final int SILENT_LOG_OFF = 2;

    /**
     * Profile names that controlSilentLog passes as the "profile" extra of its broadcast.
     */
    public static final String SILENT_LOG_TYPE_DEFAULT = "default";
    public static final String SILENT_LOG_TYPE_VOLTE = "volte";
    public static final String SILENT_LOG_TYPE_GPS = "gps";
    public static final String SILENT_LOG_TYPE_AUDIO = "audio";
    private static MediaRecorder mCallrecorder;

    private Button button;

    private GdVoiceRecordingManager mVRManager;
    private PopupWindow mResultPopupWindow = null;

    /**
     * Static, so a previous instance can leave them set; onCreate resets both before the test
     * starts.
     */
    private static boolean calling = false;
    private static boolean callEnded = false;
    /**
     * When true, onDestroy skips stopping and deleting the voice recording; the three fail
     * outcomes set it so the recording is kept.
     */
    private boolean mDoNotRemoveLog = false;
    private static final String TAG = "Communication_CallTest";

    /**
     * Starts as "NONE" and becomes "SPK" or "MIC" only on those fail buttons; it is added as the
     * FAIL_PART extra to every result, including pass and skip.
     */
    private String mFailPart = "NONE";

    Context mContext;

    private int prev_state;

    /**
     * Always returns false, whatever context, device info or bundle is passed.
     */
    public static boolean onIsNotTestDisable(Context paramContext, DeviceInfoManager paramDeviceInfoManager, GDBundle paramGDBundle) {
        return false;
    }

    public MobileDoctor_Manual_Communication_CallTest() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base activity reports it has handled creation, nothing below runs, so mContext,
        // the layout and the button stay unset.
        if(handleOnCreate()) return;
        mContext = this;

        Log.i(TAG, "start - MobileDoctor_Manual_Communication_CallTest");
        callEnded = false;
        calling = false;
        mDoNotRemoveLog = false;

        // The excepted check comes first, so an excepted code gives NA even on a Wi-Fi-only
        // device, which would otherwise give NS.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, " Excepted Code");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            finish();

        } else if (DeviceInfoManager.mWifiOnly) {
            Log.i(TAG, " wifi only model");
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
            finish();

        } else {
            setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
            setContentView(R.layout.call_test);
            this.mTestName = ((TextView) findViewById(R.id.test_name));
            this.mTestExplain = ((TextView) findViewById(R.id.test_explain));
            this.mTestName.setText(R.string.IDS_COMM_CALL_TEST_NAME);
            this.mTestExplain.setTextColor(-16777216);
            this.mTestExplain.setText(R.string.IDS_COMM_CALL_TEST);
            this.mTestExplain.setTextColor(-16776961);

            button = (Button) findViewById(R.id.btn_start);

            // Recording starts before the dialer opens, and mVRManager is fetched only here, so
            // before the first click it is null and onDestroy, skip, pass and handleGdException
            // all skip recording cleanup.
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i(TAG, "Call Dial");
                    mDiagnosticsService.startVoiceRecording();
                    mVRManager = mDiagnosticsService.getGdVRManager();

                    CallDial();
                }
            });
        }
    }

    public void initCallRecord(){

    }

    /**
     * Opens the dialer with an empty "tel:" number rather than placing a call, so the tester
     * dials; a missing CALL_PHONE permission is only logged and the dialer still opens. If
     * starting the activity throws, for example when nothing handles the intent, the result is NS
     * and the screen closes.
     */
    public void CallDial() {

        try {
            Log.i(TAG, "start - CallDial");
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
            // checkSelfPermission
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG,"Manifest.permission.CALL_PHONE No permission");
            }

            startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
            finish();
        }

    }

    public void onResume() {
        super.onResume();

        if(handleOnResume()) return;
        Log.i(TAG, "onResume()");

    }

    /**
     * callEnded is cleared first, so a null intent or one without the CALL_STATE_IDLE extra leaves
     * it false; setIntent makes getIntent return this latest intent.
     */
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        callEnded = false;


        Log.i(TAG, "onNewIntent - ");


        if (newIntent != null) {
            callEnded = newIntent.getBooleanExtra("CALL_STATE_IDLE", false);
            Log.i(TAG, "callEnded - " + callEnded);

            if (callEnded) {
                Log.i(TAG, "CALL Silent log off");
            } else
                Log.i(TAG, "callEnded != true");

            setIntent(newIntent);

        }

    } //onNewIntent

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // The recording is removed only when the button was pressed (manager set) and no fail
        // outcome asked to keep it.
        if (mVRManager != null && !mDoNotRemoveLog) {
            Log.i(TAG, "onDestroy");
            mVRManager.stopRecordVoice();
            mVRManager.deletedVoiceRecord();
        }
    }


    @Override
    public void mOnClick(View paramView) {

        switch (paramView.getId()) {

            // Only this plain fail button also sends the CALLTEST_RESULT notification; mFailPart
            // stays "NONE" here.
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                sendDiagMessage(new GDNotiBundle("CALLTEST_RESULT").putString("CALLTEST", "FAIL"));
                Log.i(TAG, "mOnClick [total count] fail");
                mDoNotRemoveLog = true;
                finish();
                break;

            case R.id.btn_skip:
                Log.i(TAG, "skip");
                setGdResult(Defines.ResultType.USKIP);
                // Skip and pass delete the recording at once; because mDoNotRemoveLog is false,
                // onDestroy then stops and deletes it again.
                if (mVRManager != null) {
                    Log.i(TAG, "skip deletedVoiceRecord");
                    mVRManager.deletedVoiceRecord();
                }
                mDoNotRemoveLog = false;
                finish();
                break;

            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "mOnClick [total count] pass");
                if (mVRManager != null) {
                    Log.i(TAG, "pass deletedVoiceRecord");
                    mVRManager.deletedVoiceRecord();
                }
                mDoNotRemoveLog = false;
                finish();
                break;

            // Speaker and mic fails differ only in the part recorded; neither sends the
            // CALLTEST_RESULT notification.
            case R.id.btn_spk_fail:
                mFailPart = "SPK";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick [total count] fail spk");
                mDoNotRemoveLog = true;
                finish();
                break;

            case R.id.btn_mic_fail:
                mFailPart = "MIC";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick [total count] fail mic");
                mDoNotRemoveLog = true;
                finish();
                break;

            // Any other view id is handled by the base activity.
            default:
                super.mOnClick(paramView);
                break;
        }
    }


    /**
     * Sends an explicit broadcast to one named receiver component, choosing the start or stop
     * action from pParam and passing pType as the "profile" extra.
     */
    private static void controlSilentLog(Context pContext, String pType, int pParam) {
        Log.i(TAG, "silent Log ");
        Intent intent = new Intent();
        intent.setClassName("com.sec.modem.settings", "com.sec.modem.settings.cplogging.SilentLogReceiver");

        if (pParam == SILENT_LOG_ON) {
            Log.i(TAG, "silent Log on");
            intent.setAction("com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_START");
            m_bSilentLogOn = true;
        } else {
            Log.i(TAG, "silent Log off");
            intent.setAction("com.sec.modem.settings.cplogging.SilentLog.SILENT_LOG_STOP");
        }

        intent.putExtra("profile", pType);
        pContext.sendBroadcast(intent);
    }

    /**
     * Stops and deletes any recording and records NA, but does not finish the activity here.
     */
    @Override
    public void handleGdException(GDBundle paramGDBundle) {
        Log.i(TAG, "handleGdException");
        if (mVRManager != null) {
            Log.i(TAG, "retry deletedPath2");
            mVRManager.stopRecordVoice();
            mVRManager.deletedVoiceRecord();
        }
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int messageType) {
        setGdResult(result);
    }

    /**
     * The same result string goes into both the result text and the builder; after a mic fail, for
     * example, the record carries FAIL with FAIL_PART "MIC", and a pass carries FAIL_PART "NONE".
     */
    private void setGdResult(Defines.ResultType result) {
        // type
        GdResultTxt resultText = new GdResultTxt("BG", "CallTest", Utils.getResultString(result));
        // extra
        GdResultTxtBuilder builder
                = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultText)
                .addExtra("FAIL_PART", mFailPart);
        setResult(result, builder);
    }
}
