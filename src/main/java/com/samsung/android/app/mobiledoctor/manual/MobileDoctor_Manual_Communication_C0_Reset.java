/*
 * Runs a manual check that reads a factory and a field calibration value from the modem through AT
 * commands, compares them, and either passes or lets the user send a reset command. Only devices
 * whose CSC country code contains "KOREA" and whose model matches isSupportedModel go on; the rest
 * report NS. Half a second after start the FACM service is launched, and its ready callback starts
 * a chain in which the factory reply triggers the field read and the field reply decides PASS or
 * re-enables the button. Each command is guarded by a 10-second timeout on the main looper that
 * reports NA and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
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

/*
 * c0 cal reset
 */
@DiagnosticsUnitAnno(DiagCode="BGC", DiagOrder = 59988, Repair = false, DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_Communication_C0_Reset extends MobileDoctorBaseActivity {
    private final String TAG = getClass().getSimpleName();
    /**
     * Request codes tag each sent command, so the one shared listener can tell which reply it
     * received.
     */
    private final int REQUEST_CHECK_FACTORY_CAL_CMD = 17;
    private final int REQUEST_CHECK_FIELD_CAL_CMD = 18;
    private final int REQUEST_RESET_CAL_CMD = 19;
    /**
     * Message codes for mTimeoutHandler: START_TIMER arms the timeout, and FINISH_TIMER fires it.
     */
    private final int START_TIMER = 1;
    private final int FINISH_TIMER = 2;

    private GdFACMManager mFACM;
    /**
     * These stay null if a reply has no second comma-separated field, and then checkValidCalValue
     * fails to parse them and returns false.
     */
    private String mFactoryCalVal;
    private String mFieldCalVal;
    private TextView tvCaling;
    private TextView mResultExplain;
    private PopupWindow mPopupWindow;
    /**
     * Counts onFACMFailure calls. It is reset in onCreate and caps the service restarts at 100.
     */
    private int mRetryNum = 0;
    private Button button;
    /**
     * Signed factory minus field value. It stays 0.0 until checkValidCalValue parses both values
     * and is sent in the result bundle.
     */
    private double mResultValue;

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // The listener is registered under this unit's diag code, and mFACM stays null until this
        // runs, so startFACMService does nothing before the connection.
        if (mDiagnosticsService != null){
            mFACM = mDiagnosticsService.getFACMManager();
            mFACM.addOnFACMCommandListener(getDiagCode(), mFACMListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(handleOnCreate()){
            return;
        } else if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test - NA");
            setGdResult(ResultType.NA);
            finish();
            return;
        }
        mRetryNum = 0;
        String countryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + countryCode + ", Model : " + Build.MODEL);
        // The SKIP result popup style is set before either branch, so it also applies to the NS
        // exit.
        setResultPopupStyle(ResultPopupStyle.SKIP);
        if(countryCode.contains("KOREA") && isSupportedModel()){
            setContentView(R.layout.c0_calibration);
            setTitleDescriptionText("C0_reset", "Please Start check c0 cal");

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            tvCaling = (TextView)(findViewById(R.id.caling));
            mResultExplain = (TextView)(findViewById(R.id.cal_result_desc));

            button = (Button)(findViewById(R.id.btn_start));
            // The button is disabled at once so the reset command is sent only once per enable,
            // and it is guarded by the same timeout as the reads.
            button.setOnClickListener(v -> {
                button.setEnabled(false);
                button.setText("Calibrating...");
                startTimer();
                mFACM.sendCommand(getDiagCode(), "AT+XOCALCHK=0,1\r\n", REQUEST_RESET_CAL_CMD);
            });

            Log.i(TAG, "start 500ms later.");
            // The delay lets the layout appear before the checking text is shown and the service
            // is started.
            new Handler().postDelayed(() -> {
                button.setText(R.string.IDS_HEARABLE_CHECKING);
                tvCaling.setVisibility(View.VISIBLE);
                tvCaling.setText(R.string.IDS_REPAIR_SPEAKER_CAL_FIVEMIN);
                startFACMService();
            }, 500);
        } else {
            Log.i(TAG, "Not Supported Model - NS");
            setGdResult(ResultType.NS);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mFACM != null){
            mFACM.stopFACMService(getDiagCode());
        }
    }

    private boolean isSupportedModel(){
        // Matching is by substring, so any model name containing one of these three fragments
        // qualifies.
        if( Build.MODEL.contains("F95") || Build.MODEL.contains("F74") || Build.MODEL.contains("S93") ){
            return true;
        }
        return false;
    }

    private void startFACMService(){
        if(mFACM != null){
            mFACM.startFACMService(getDiagCode());
        }
    }

    private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener(){
        @Override
        public void onFACMCommandResult(String result, int requestCode) {
            Log.i(TAG, "[onFACMCommandResult] response : "+result+", requestCode : "+requestCode);
            String strToken = ":";
            // Example: the reply "+XOCALCHK:1,1234\nOK" gives respWord "1,1234", and splitting
            // that on commas gives the value "1234". Only the text between the first and second
            // colon is used.
            String[] tokens = result.split(strToken);
            String respWord = "";
            if (tokens.length > 1){
                respWord = tokens[1].split("\n")[0];
            }
            Log.i(TAG, "[respWord] :"+respWord);
            // Any reply containing "OK" counts as success, and any other reply ends the test at
            // once.
            if(result.contains("OK")){
                if (requestCode == REQUEST_CHECK_FACTORY_CAL_CMD) {
                    // Each reply stops its timeout before the next command restarts it, so each
                    // command gets its own 10 seconds.
                    stopTimer();
                    Log.i(TAG, "Check complete Factory Cal Value");
                    String[] array = respWord.split(",");
                    if (array.length > 1){
                        mFactoryCalVal = array[1].trim();
                        Log.i(TAG, "Factory Cal Val : "+mFactoryCalVal);
                    }
                    Log.i(TAG, "Read Field Cal Value");
                    startTimer();
                    mFACM.sendCommand(getDiagCode(), "AT+XOCALCHK=1,1\r\n", REQUEST_CHECK_FIELD_CAL_CMD);

                } else if (requestCode == REQUEST_CHECK_FIELD_CAL_CMD) {
                    stopTimer();
                    Log.i(TAG, "Check complete Field Cal Value");
                    String[] array = respWord.split(",");
                    if (array.length > 1){
                        mFieldCalVal = array[1].trim();
                        Log.i(TAG, " Field Cal Val : "+mFieldCalVal);
                    }

                    // On failure the test stays open, and the user must press the button to send
                    // the reset command.
                    if(checkValidCalValue()){
                        Log.i(TAG, "valid cal value - PASS");
                        sendDiagMessage("PASS", ResultType.PASS);
                    } else {
                        Log.i(TAG, "invalid cal value, need to cal");
                        button.setEnabled(true);
                        button.setText(R.string.start_test);
                        mResultExplain.setVisibility(View.VISIBLE);
                        mResultExplain.setText(R.string.IDS_MANUAL_C0_CALIBRATION);

                    }

                } else if (requestCode == REQUEST_RESET_CAL_CMD) {
                    stopTimer();
                    Log.i(TAG, "Complete reset cal");
                    sendDiagMessage("CALIBRATED", ResultType.PASS);

                } else {
                    Log.i(TAG, "FACMHandler [OK]: Not exist request code !!");
                }
            } else {
                Log.i(TAG, "onFACMCommandResult() - Not OK, NS");
                stopTimer();
                sendDiagMessage("NG", ResultType.NA);
            }
        }

        @Override
        public void onFACMReady() {
            Log.i(TAG, "FACM Ready");

            // The global reboot-popup flag is set before the first command is sent.
            GdGlobal.mShowRebootPopup = true;

            Log.i(TAG, "Read Factory Cal Value");
            startTimer();
            mFACM.sendCommand(getDiagCode(), "AT+XOCALCHK=1,0\r\n", REQUEST_CHECK_FACTORY_CAL_CMD);
        }

        @Override
        public void onFACMFailure(int error) {
            mRetryNum++;
            // Once 100 failures are reached, no more restarts are tried. Error 1 only restarts the
            // service, error 0 enables FACM first, and other codes are ignored.
            if(mRetryNum >= 100){
                Log.i(TAG, "FAIL - Cal Max Retry");
            } else if (error == 1){
                Log.i(TAG, "FAIL_TO_CONNECT_SOCKET");
                startFACMService();
            } else if (error == 0){
                Log.i(TAG, "NOT_ENABLED_FACM");
                mFACM.enableFACMService();
                startFACMService();
            }
        }
    };

    private boolean checkValidCalValue(){
        try {
            // abs(factory_cal - field_cal) / 4096 <= 10.0
            mResultValue = Integer.parseInt(mFactoryCalVal) - Integer.parseInt(mFieldCalVal);
            if (Math.abs(mResultValue) / 4096 <= 10){
                return true;
            }
        } catch(Exception e){
            Log.i(TAG, "checkValidCalValue() - Exception : "+e.getMessage());
        }

        return false;
    }

    // Timeout handler: reports NA if no response arrives within 10 seconds
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == START_TIMER){
                Log.i(TAG, "TimeoutHandler() ] START_TIMER");
                // START_TIMER is posted through the queue, and only when it is handled does it
                // schedule FINISH_TIMER 10 s later. A stopTimer call before then removes the
                // pending START_TIMER instead.
                mTimeoutHandler.sendEmptyMessageDelayed(FINISH_TIMER, 10*1000);

            } else if(msg.what == FINISH_TIMER) {
                stopTimer();
                Log.i(TAG, "TimeoutHandler() ] FINISH_TIMER - NA");
                setGdResult(ResultType.NA);
                finish();
            }
        }
    };

    private void stopTimer() {
        if( mTimeoutHandler.hasMessages(FINISH_TIMER) )
            mTimeoutHandler.removeMessages(FINISH_TIMER);
        if( mTimeoutHandler.hasMessages(START_TIMER) )
            mTimeoutHandler.removeMessages(START_TIMER);
        // This clears every pending message and callback on the handler, so any armed timeout is
        // cancelled.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "stopTimer()");
    }

    private void startTimer() {
        Log.i(TAG, "startTimer()");
        mTimeoutHandler.sendEmptyMessage(START_TIMER);
    }

    /**
     * Both calibration strings and the difference are sent as a notification bundle, and then the
     * result is set and the activity finishes. Every normal command path ends here.
     */
    private void sendDiagMessage(String msg, ResultType result){
        Log.i(TAG, "sendDiagMessage : "+msg);

        GDNotiBundle notiBundle = new GDNotiBundle("C0_TEST_RESULT");
        notiBundle.putString("CAL_RESULT", msg);
        notiBundle.putString("FACTORY_CAL", mFactoryCalVal);
        notiBundle.putString("FILED_CAL", mFieldCalVal);
        notiBundle.putString("ABS_FAC_FIELD", String.valueOf(mResultValue));
        sendDiagMessage(notiBundle);

        setGdResult(result);
        finish();
    }

    /**
     * The data and state arguments are dropped, so results set through the base class also pass
     * through the single-argument form below.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle data, int state) {
        setGdResult(result);
    }

    private void setGdResult(ResultType result) {
        // The result text pairs a fixed label with the string for the given result type.
        GdResultTxt resultTxt = new GdResultTxt("BG", "C0_cal", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle data) {
        Log.e(TAG, "handleGdException");
        setGdResult(ResultType.NA);
    }

    @Override
    public void mOnClick(View v) {
        // The pass, fail and skip buttons set their result directly. Other views go to the base
        // handler, but finish still runs afterwards.
        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(ResultType.PASS);

                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                setGdResult(ResultType.FAIL);

                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                setGdResult(ResultType.USKIP);

                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
                break;
        }
        // The popup is dismissed and cleared before finishing, so it does not outlive the
        // activity.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
    }
}
