/*
 * Runs a ghost-touch check as a manual diagnostic. After a three-second delay, it injects one
 * synthetic down/up touch pair per second into the activity. onTouchEvent counts every
 * ACTION_DOWN, whether injected or real, and compares the event times of the first and tenth
 * downs. A span under 1000 ms is reported as fail, and anything longer as pass. The start is put
 * off while the activity is on the display that isSubDisplay detects, and it resumes from
 * onConfigurationChanged. The pass, fail and skip buttons and the exception hooks all report
 * through the shared setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AIE", DiagOrder = 30010, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_GhostTouch extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_GhostTouch";

    /**
     * Event time of the first ACTION_DOWN seen by onTouchEvent; 0 means no down has been recorded
     * yet.
     */
    private long m1stTouchedTime = 0;
    /**
     * Event time of the tenth ACTION_DOWN; once it is non-zero, the verdict has been made and
     * later downs cannot change it.
     */
    private long m10thTouchedTime = 0;
    private String mGhostTouchResult;
    /**
     * Incremented on every ACTION_DOWN, synthetic or real, and never reset, so counts carry over a
     * pause and resume.
     */
    public int mTouchCount = 0;
    private Handler mMenuHandler;
    /**
     * Set when onResume defers the start, so that onConfigurationChanged knows to schedule the
     * injected touches later.
     */
    private boolean isWaiting = false;

    // Injects a synthetic down/up pair every second until ten touches have been counted
    Handler keyTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int keyCode = msg.what;
            long timeDown = SystemClock.uptimeMillis();
            long timeDown2 = SystemClock.uptimeMillis();


            // Both events share one timestamp and sit at coordinate (0, 0), so each pair reaches
            // onTouchEvent as a single down followed by an up.
            MotionEvent event1 = MotionEvent.obtain(timeDown, timeDown2, MotionEvent.ACTION_DOWN, 0, 0, 0);
            MotionEvent event11 = MotionEvent.obtain(timeDown, timeDown2, MotionEvent.ACTION_UP, 0, 0, 0);
            event1.setSource(2);
            event11.setSource(2);
            dispatchTouchEvent(event1);
            dispatchTouchEvent(event11);
            // The count is read after the pair has been dispatched, so injection stops once ten
            // downs have been counted.
            if( mTouchCount < 10) {
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class handles creation itself, no layout is set up and the test does not
        // start.
        if (handleOnCreate())
            return;

        if (!isExceptedTest(getDiagCode())) {

            setContentView(R.layout.ghost_touch);
            setTitleDescriptionText(getString(R.string.IDS_INPUT_SUB_GHOST_TOUCH_TITLE), null);
            Toast.makeText(this, "Wait for ghost touch test..", Toast.LENGTH_SHORT).show();

            TextView dontTouch = findViewById(R.id.dontTouchText);
            dontTouch.setText(getResources().getString(R.string.IDS_FAULTY_SUB_ZFLIP_CHECKING_MSG));

        } else {
            // Excluded tests report N/A immediately: the result is sent, the N/A result is set,
            // and the activity finishes without touches ever being scheduled.
            mGhostTouchResult = "GhostTouch" + "||" + "na";
            Toast.makeText(this, R.string.na ,Toast.LENGTH_SHORT).show();
            Log.i(TAG, "GhostTouch finish" );
            finish();
            sendDiagResult(mGhostTouchResult);
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG,"[total count] na");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handleOnResume())
            return;
        // On this display the touches are not scheduled; the start waits for a configuration
        // change instead.
        if (isSubDisplay()) {
            Log.i(TAG, "waiting...");
            isWaiting = true;
            return;
        }

        // The first injected pair comes three seconds after resume, then one per second from the
        // handler.
        keyTestHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping all pending messages stops injection while paused; a later onResume schedules
        // it again from scratch.
        keyTestHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_ONLY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Starts the deferred test only when the new configuration reports display type 0 and
        // onResume had deferred the start.
        if (SemCompat.semDisplayDeviceType(newConfig) == 0 && isWaiting)
            keyTestHandler.sendEmptyMessageDelayed(0, 3000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent" + event.getAction());
        if (event == null) {
            return true;
        }

        // Only downs are counted, so each injected down/up pair adds one to the count.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long touchTime = event.getEventTime();

            if (m1stTouchedTime == 0) {
                Log.i(TAG, "1st time=" + touchTime);
                m1stTouchedTime = touchTime;
            }

            mTouchCount++;

            // With injection at one-second intervals, the first and tenth downs are about 9000 ms
            // apart, which passes. Ten real downs within, for example, 800 ms give a span under
            // 1000 ms, which fails.
            if (mTouchCount >= 10) {
                if (m10thTouchedTime == 0) {
                    m10thTouchedTime = touchTime;

                    Log.i(TAG, "10th time=" + touchTime);
                    // Date is used only as a holder: getTime returns the millisecond difference
                    // between the tenth and first down.
                    Date touchDate = new Date(m10thTouchedTime - m1stTouchedTime);

                    if (touchDate.getTime() < 1000) {
                        Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                        mGhostTouchResult = "GhostTouch||fail";
                        setGdResult(Defines.ResultType.FAIL);
                        Log.i(TAG, "[total count] fail");
                        finish();
                    } else {
                        Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                        mGhostTouchResult = "GhostTouch||pass";
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "[total count] pass");
                        finish();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Both conditions must hold: the SEP API version must be at least 2802, and the current
     * configuration must report display device type 5.
     */
    private boolean isSubDisplay() {
        return SEPVerManager.getSEPApiVer() >= 2802 &&
                SemCompat.semDisplayDeviceType(getResources().getConfiguration()) == 5;
    }

    Thread mCheckTouchDelayedThread;

    /**
     * Builds a non-cancelable prompt whose Yes button schedules the injected touches after three
     * seconds; the prompt is shown only when the activity is not finishing.
     */
    private void Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_GhostTouch.this);
        builder.setMessage(getString(R.string.IDS_INPUT_SUB_GHOST_TOUCH_GUIDE))
                .setCancelable(false)
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                Log.i(TAG, "Start Ghost Touch Test ");
                                keyTestHandler.sendEmptyMessageDelayed(0, 3000);
                            }
                        });
        if(!isFinishing()) {
            AlertDialog alert = builder.create();
            alert.setTitle("Ghost Touch Test");
            alert.show();
        }
    }
    /**
     * Runs the command and returns its standard output, with each line ending in a newline. After
     * an exception it returns whatever had been read before the failure, possibly an empty string.
     */
    public String shellCommand(String[] cmd) {
        Process process;
        StringBuffer output = new StringBuffer();

        try {
            process = Runtime.getRuntime().exec(cmd);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";

            while ((line = bufferedReader.readLine()) != null) {
                output.append(line + '\n');
            }
            process.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + cmd + "] command");
        }

        return output.toString();
    }
    @Override
    public void mOnClick(View v) {
        // Each of the three buttons records its result and then falls through to the shared
        // finish-and-send step below the switch.
        switch (v.getId()) {
            case R.id.btn_pass:
                Toast.makeText(this,R.string.pass,Toast.LENGTH_SHORT).show();
                mGhostTouchResult = "GhostTouch" + "||" + "pass";
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");
                break;
            case R.id.btn_fail:
                Toast.makeText(this,R.string.fail,Toast.LENGTH_SHORT).show();
                mGhostTouchResult = "GhostTouch" + "||" + "fail";
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                Toast.makeText(this,R.string.skipped ,Toast.LENGTH_SHORT).show();
                mGhostTouchResult = "GhostTouch" + "||" + "skip";
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                // Other views go to the base handler and return early, so the activity neither
                // finishes nor sends a result.
                super.mOnClick(v);
                return;
        }
        finish();
        sendDiagResult(mGhostTouchResult);
    }


    /**
     * The result string serves both as the builder key and as the value in the formatted text,
     * under the "AI" and "GhostTouch" labels.
     */
    private void setGdResult(Defines.ResultType result){
        String key = Utils.getResultString(result);
        GdResultTxt resultFormatTxt = new GdResultTxt("AI","GhostTouch", Utils.getResultString(result));
        GdResultTxtBuilder resultTxt = new GdResultTxtBuilder(this.getApplicationContext(), key, getDiagCode(), "", resultFormatTxt);
        setResult(result, resultTxt);
    }

    /**
     * Reports N/A when the client hits an exception.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        // Exceptions reported by the client are recorded as N/A.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int someErrorNum) {
        // The bundle and error number are ignored, so every caller gets the same result text.
        setGdResult(result);
    }

}
