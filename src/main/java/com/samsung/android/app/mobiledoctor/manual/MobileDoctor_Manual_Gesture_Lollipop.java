/*
 * Runs a manual gesture-sensor check as an activity. It reads the gesture sensor name, prepares
 * the screen for one of two supported chips, and registers a sensor hub listener while keeping the
 * screen awake until an event arrives. While mIsTesting is set, the listener passes each event to
 * the chip-specific handler, which turns it into a direction label and normally ends the test at
 * once by sending a result string and finishing. An unknown chip or a failure during setup ends
 * the test as na, and the pass, skip and fail buttons report a verdict by hand.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.sensorhub.SensorHub;
import com.samsung.android.sensorhub.SensorHubEvent;
import com.samsung.android.sensorhub.SensorHubEventListener;
import com.samsung.android.sensorhub.SensorHubManager;

import java.util.ArrayList;
import java.util.Formatter;

public class MobileDoctor_Manual_Gesture_Lollipop extends MobileDoctorBaseActivity {
    private static final String TAG = "GdGestureL";

    /**
     * Per-direction tallies, bumped only by the TMG3992 handler and shown in
     * mGesture_count_direction; initUIAsTMG3992 resets them to zero.
     */
    private int gesture_count_D = 0;
    private int gesture_count_L = 0;
    private int gesture_count_R = 0;
    private int gesture_count_U = 0;
    /**
     * Selects how an event is read: 0 uses the code in values[0], while 1 and 2 split the angle in
     * values[2] into right/left or up/down. Any other value leaves the direction null.
     */
    private int mDirectionMode = 0;
    private TextView mGesture_count_direction = null;
    private TextView mGesture_count_title = null;

    /**
     * Static, so it is shared by every instance of this activity; each initialize call overwrites
     * it.
     */
    private static SensorHubManager mSensorHubManager;
    private SensorHubEventListener mSensorHubEventListener;
    /**
     * Gates the listener: events are handled only while this is true. startGestureTest sets it,
     * and each handler clears it when it reports a result, so later events are ignored.
     */
    private boolean mIsTesting = false;
    private SensorHub mSensorHub = null;
    private String mSensorName = null;
    /**
     * The listener is registered and unregistered only while this is 0.
     */
    private int mTestMode = 0;
    private TextView mTv_Item_2 = null;
    private PowerManager.WakeLock mWakeLock = null;
    private ToggleButton mBtn_start = null;
    private PowerManager mPowerManager = null;
    /**
     * Result string passed to sendDiagResult: "Gesture||" followed by five "&&"-separated
     * verdicts, the overall one first.
     */
    private String mTotalResult;
    private ArrayList<String> mResult = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, none of the setup below runs, including sensor
        // registration.
        if (handleOnCreate())
            return;

        Log.i(TAG, "onCreate");
        /* layout setting */
        setContentView(R.layout.sensor_gesture);
        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE), getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE_GUIDE));

        /* set button style */
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        /* initialize */
        initialize();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock must exist before startGestureTest, which acquires it without a null
        // check; stopGestureTest releases it.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Gesture Sensor");

        /* Allow turning screen on and showing over the lock screen */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Runs even when initialize has already called finish(). It does nothing only if no sensor
        // hub was obtained, and the listener it registers is removed again in onDestroy.
        startGestureTest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleOnResume();
    }

    /**
     * Prepares the screen for the MAX88922 path, which shows only the direction label; the tally
     * views are hidden because this path never counts.
     */
    private void initUIAsMAX88922() {
        mTv_Item_2 = (TextView) findViewById(R.id.display_item_2);
        mTv_Item_2.setText(R.string.res_direction);
        mGesture_count_title = (TextView) findViewById(R.id.gesture_count_title);
        mGesture_count_title.setVisibility(View.GONE);
        mGesture_count_direction = (TextView) findViewById(R.id.gesture_count_direction);
        mGesture_count_direction.setVisibility(View.GONE);
    }

    /**
     * Prepares the TMG3992 screen with an empty tally and zeroes the four counters, so it also
     * acts as a reset when stopGestureTest runs during a test.
     */
    private void initUIAsTMG3992() {
        mTv_Item_2 = (TextView) findViewById(R.id.display_item_2);
        mTv_Item_2.setText(R.string.res_direction);
        mGesture_count_title = (TextView) findViewById(R.id.gesture_count_title);
        mGesture_count_direction = (TextView) findViewById(R.id.gesture_count_direction);
        mGesture_count_direction.setText("R:    L:    U:    D:");

        gesture_count_D = 0;
        gesture_count_U = 0;
        gesture_count_L = 0;
        gesture_count_R = 0;
    }

    /**
     * Turns one MAX88922 event into a direction label and ends the test as pass when the label is
     * anything other than "No Direction". Otherwise the test stays running and waits for the next
     * event.
     */
    private void setTextViewAndLogAsMAX88922(SensorHubEvent  sensorhubevent) {
        Time now = new Time();
        now.set(System.currentTimeMillis());
        Formatter fmt = new Formatter();
        fmt.format("%02d:%02d:%02d", now.hour, now.minute, now.second);
        String dir = null;
        Log.i(TAG, " kmt (int)sensorhubevent.values[2]" + (int) sensorhubevent.values[2]);
        // In mode 1, an angle strictly between 0 and 180 reads as right and anything else as left;
        // in mode 2, an angle strictly between 90 and 270 reads as up. For example, an angle of
        // 180 in mode 1 gives left here, while the TMG3992 handler's inclusive bounds give right.
        if (mDirectionMode == 1) {
            if ((int) sensorhubevent.values[2] > 0 && (int) sensorhubevent.values[2] < 180)
                dir = getString(R.string.gesture_right);
            else
                dir = getString(R.string.gesture_left);
        } else if (mDirectionMode == 2) {
            if ((int) sensorhubevent.values[2] > 90 && (int) sensorhubevent.values[2] < 270)
                dir = getString(R.string.gesture_up);
            else
                dir = getString(R.string.gesture_down);
        } else if (mDirectionMode == 0) {
            // Mode 0 casts values[0] to a character and maps each of four letters to a direction
            // string; any other code yields "No Direction".
            if ((char) ((int) sensorhubevent.values[0]) == 'L') {
                dir = getString(R.string.gesture_up);
            } else if ((char) ((int) sensorhubevent.values[0]) == 'R') {
                dir = getString(R.string.gesture_down);
            } else if ((char) ((int) sensorhubevent.values[0]) == 'D') {
                dir = getString(R.string.gesture_left);
            } else if ((char) ((int) sensorhubevent.values[0]) == 'U') {
                dir = getString(R.string.gesture_right);
            } else {
                dir = "No Direction";
            }
        }
        // dir stays null only for a mode other than 0, 1 or 2. In that case the label keeps its
        // previous text, and that text decides the outcome below.
        if (dir != null) {
            mTv_Item_2.setText(new StringBuffer(dir).toString());
        }
        if (!mTv_Item_2.getText().equals("No Direction")){
            mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
            Log.i(TAG, "test pass and go to next TC");
            // Clearing mIsTesting before finish() makes the listener ignore any further events
            // that arrive before onDestroy unregisters it.
            mIsTesting = false;
            sendDiagResult(mTotalResult);
            setResult(RESULT_OK, new Intent()
                    .putExtra("IS_DIAG_RESULT", true)
                    .putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
            finish();
            Log.i(TAG, "[total count] pass");
        }
        Log.v(TAG, "SensorHubListener : direction = " + dir + ", angle = " + (int) sensorhubevent.values[2]);
    }

    /**
     * Shows and tallies the direction of one TMG3992 gesture event, then reports a pass, or a fail
     * for an unrecognised code, and finishes.
     */
    private void setTextViewAndLogAsTMG3992(SensorHubEvent  sensorhubevent) {
        Time now = new Time();
        now.set(System.currentTimeMillis());
        Formatter fmt = new Formatter();
        fmt.format("%02d:%02d:%02d", now.hour, now.minute, now.second);
        String dir = null;
        Log.i(TAG, " kmt (int)sensorhubevent.values[2]" + (int) sensorhubevent.values[2]);
        Log.i(TAG, " kmt mDirectionMode" + mDirectionMode);
        // Uses the same angle split as the MAX88922 handler but with inclusive bounds, and each
        // branch also bumps its counter; for example, an angle of 270 in mode 2 counts as up.
        if (mDirectionMode == 1) {
            if ((int) sensorhubevent.values[2] >= 0 && (int) sensorhubevent.values[2] <= 180) {
                dir = getString(R.string.gesture_right);
                gesture_count_R++;
            } else {
                dir = getString(R.string.gesture_left);
                gesture_count_L++;
            }
        } else if (mDirectionMode == 2) {
            if ((int) sensorhubevent.values[2] >= 90 && (int) sensorhubevent.values[2] <= 270) {
                dir = getString(R.string.gesture_up);
                gesture_count_U++;
            } else {
                dir = getString(R.string.gesture_down);
                gesture_count_D++;
            }
        } else if (mDirectionMode == 0) {
            // Mode 0 reads values[0] as a numeric code: 5 up, 4 down, 3 left, 2 right. Any other
            // code yields "No Direction" and, below, a fail.
            if ((int) sensorhubevent.values[0] == 5) {
                dir = getString(R.string.gesture_up);
                gesture_count_U++;
            } else if ((int) sensorhubevent.values[0] == 4) {
                dir = getString(R.string.gesture_down);
                gesture_count_D++;
            } else if ((int) sensorhubevent.values[0] == 3) {
                dir = getString(R.string.gesture_left);
                gesture_count_L++;
            } else if ((int) sensorhubevent.values[0] == 2) {
                dir = getString(R.string.gesture_right);
                gesture_count_R++;
            } else {
                dir = "No Direction";
            }
        }
        // Only the branch taken above has bumped a counter, so after a single event at most one of
        // the four reads 1.
        mGesture_count_direction.setText("R:" + gesture_count_R + "   L:" + gesture_count_L + "   U:" + gesture_count_U + "   D:" + gesture_count_D);
        if (dir != null) {
            mTv_Item_2.setText(new StringBuffer(dir).toString());
        }
        // Unlike the MAX88922 handler, an unrecognised code ends the test here as fail rather than
        // waiting for another event.
        if (!mTv_Item_2.getText().equals("No Direction")) {
            mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
            Log.i(TAG, "test pass and go to next TC");
            mIsTesting = false;
            sendDiagResult(mTotalResult);
            setResult(RESULT_OK, new Intent()
                    .putExtra("IS_DIAG_RESULT", true)
                    .putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
            finish();
            Log.i(TAG, "[total count] pass");
        }
        else {
            mTotalResult = "Gesture||fail&&fail&&fail&&fail&&fail";
            Log.i(TAG, "test fail and go to next TC");
            mIsTesting = false;
            sendDiagResult(mTotalResult);
            setResult(RESULT_OK, new Intent()
                    .putExtra("IS_DIAG_RESULT", true)
                    .putExtra("RESULT_TYPE", Defines.ResultType.FAIL.getString()));
            finish();
            Log.i(TAG, "[total count] fail");
        }
        Log.v(TAG, "SensorHubListener : direction = " + dir + ", angle(Cross_Angle) = " + (int) sensorhubevent.values[2]);
    }

    /**
     * Registers the listener and acquires the wake lock. With no sensor hub it does nothing, so
     * mIsTesting stays false and no event is handled.
     */
    private void startGestureTest() {
        if (mSensorHub != null) {
            Log.i(TAG, "mTestMode = " + mTestMode + ", mDirectionMode = " + mDirectionMode);
            mIsTesting = true;
            if (mTestMode == 0) {
                mSensorHubManager.registerListener(mSensorHubEventListener, mSensorHub, 1);
            }
            mWakeLock.acquire();
            Log.i(TAG, "startGestureTest()");
        }
    }

    /**
     * Its role depends on mIsTesting. When no test is running, it unregisters the listener and
     * releases the wake lock if held. When a test is running, it only cancels the test by clearing
     * the flag and resetting the screen, leaving the listener and wake lock in place.
     */
    private void stopGestureTest() {
        if (mSensorHub != null) {
            Log.i(TAG, "stopGestureActivity()");
            if (!mIsTesting) {
                if (mTestMode == 0) {
                    mSensorHubManager.unregisterListener(mSensorHubEventListener, mSensorHub);
                }
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } else {
                mIsTesting = false;
                // Any name other than TMG3992 gets the MAX88922 layout here.
                if (mSensorName.equals("TMG3992")){
                    initUIAsTMG3992();
                } else {
                    initUIAsMAX88922();
                }
            }
        }

    }

    /**
     * Looks up the sensor hub, builds the listener, then picks the screen layout from the
     * configured gesture sensor name. The listener is not registered here; startGestureTest does
     * that.
     */
    public void initialize() {
        Log.i(TAG, "initialize");
        try {
            mSensorHubManager = (SensorHubManager) getSystemService("sensorhub");
            mSensorHub = mSensorHubManager.getDefaultSensorHub(2);
            mSensorHubEventListener = new SensorHubEventListener() {
                @Override
                public void onGetSensorHubData(SensorHubEvent sensorhubevent) {
                    // Events outside a test are dropped, and names other than the two supported
                    // chips are ignored.
                    if (mIsTesting) {
                        if (mSensorName.equals("MAX88922")){
                            setTextViewAndLogAsMAX88922(sensorhubevent);
                        } else if (mSensorName.equals("TMG3992")){
                            setTextViewAndLogAsTMG3992(sensorhubevent);
                        }
                    }
                }
            };

            // Only TMG3992 and MAX88922 are supported. Any other name reports na and finishes,
            // though the button setup below still runs.
            mSensorName = Support.instance().GetStringById("SENSOR_NAME_GESTURE");
            Log.i(TAG, "mSensorName = " + mSensorName);
            if (mSensorName.equals("TMG3992")){
                initUIAsTMG3992();
            }else if (mSensorName.equals("MAX88922")){
                initUIAsMAX88922();
            }else{
                mTotalResult = "Gesture||na&&na&&na&&na&&na";
                Log.i(TAG, "test pass and go to next TC");
                sendDiagResult(mTotalResult);
                setResult(RESULT_OK, new Intent()
                        .putExtra("IS_DIAG_RESULT", true)
                        .putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
                finish();
                Log.i(TAG, "[total count] na");
            }
            mBtn_start = (ToggleButton) findViewById(R.id.toggle_start);
            // The toggle is hidden, yet its handler is still attached: checked starts a test,
            // unchecked stops it.
            mBtn_start.setVisibility(View.GONE);
            mBtn_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBtn_start.isChecked())
                        startGestureTest();
                    else
                        stopGestureTest();
                }
            });
        } catch (Error e) {
            // Error is caught separately from Exception, so both kinds of failure during setup end
            // the test as na with the same result string and result type.
            mTotalResult = "Gesture||na&&na&&na&&na&&na";
            Log.i(TAG, "test pass and go to next TC");
            sendDiagResult(mTotalResult);
            setResult(RESULT_OK, new Intent()
                    .putExtra("IS_DIAG_RESULT", true)
                    .putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
            finish();
            Log.i(TAG, "[total count] na");
        } catch (Exception e){
            mTotalResult = "Gesture||na&&na&&na&&na&&na";
            Log.i(TAG, "test pass and go to next TC");
            sendDiagResult(mTotalResult);
            setResult(RESULT_OK, new Intent()
                    .putExtra("IS_DIAG_RESULT", true)
                    .putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
            finish();
            Log.i(TAG, "[total count] na");
        }
    }

    /**
     * Does nothing; this activity reports through sendDiagResult and setResult instead.
     */
    @Override
    protected void setGdResult(Defines.ResultType rt, GDBundle gdBundle, int errorCode) {
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
    }
    @Override
    public void mOnClick(View v) {
        // Every result path sets RESULT_OK with IS_DIAG_RESULT true; RESULT_TYPE carries the
        // actual verdict.
        switch (v.getId()) {
            case R.id.btn_pass: {
                mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
                Log.i(TAG, "test pass and go to next TC");
                sendDiagResult(mTotalResult);
                setResult(RESULT_OK, new Intent()
                        .putExtra("IS_DIAG_RESULT", true)
                        .putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
                finish();
                Log.i(TAG, "[total count] pass");
                break;
            }
            case R.id.btn_skip: {
                mTotalResult = "Gesture||skip&&skip&&skip&&skip&&skip";
                Log.i(TAG, "test pass and go to next TC");
                sendDiagResult(mTotalResult);
                setResult(RESULT_OK, new Intent()
                        .putExtra("IS_DIAG_RESULT", true)
                        .putExtra("RESULT_TYPE", Defines.ResultType.USKIP.getString()));
                finish();
                Log.i(TAG, "[total count] Skip");
                break;
            }
            // Asks which directions failed through a non-cancelable multi-choice dialog before
            // reporting anything.
            case R.id.btn_fail: {
                final String[] items =
                        {
                                getString(R.string.gesture_up),
                                getString(R.string.gesture_down),
                                getString(R.string.gesture_left),
                                getString(R.string.gesture_right)
                        };
                // Indices line up with items: 0 up, 1 down, 2 left, 3 right. The multi-choice
                // listener keeps them in step with the checkboxes.
                final boolean[] checkedItems = new boolean[]{false, false, false, false};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.check_faillist));
                builder.setCancelable(false);
                builder.setMultiChoiceItems(items, checkedItems,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkedItems[which] = isChecked;
                            }
                        });
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int result = 0;
                        for (int i = 0; i < items.length; i++) {
                            if (checkedItems[i])
                                result++;
                        }
                        // With nothing checked, only a toast is shown. The dialog closes on the
                        // positive button as usual and no result is sent, so the user can press
                        // fail again.
                        if (result == 0) {
                            Toast.makeText(MobileDoctor_Manual_Gesture_Lollipop.this,
                                    getResources().getString(R.string.checkedcheck), Toast.LENGTH_SHORT).show();
                        } else {
                            for (int i = 0; i < items.length; i++) {
                               Log.i(TAG, "checkedItems[" + i + "] : " + checkedItems[i]);
                            }
                            String ui_m88_up;
                            String ui_m88_down;
                            String ui_m88_left;
                            String ui_m88_right;
                            String total;

                            // Any checked direction makes the overall verdict fail. For example,
                            // checking only left gives "Gesture||fail&&pass&&pass&&fail&&pass".
                            ui_m88_up = (checkedItems[0] == true) ? "fail" : "pass";
                            ui_m88_down = (checkedItems[1] == true) ? "fail" : "pass";
                            ui_m88_left = (checkedItems[2] == true) ? "fail" : "pass";
                            ui_m88_right = (checkedItems[3] == true) ? "fail" : "pass";
                            if (ui_m88_up == "fail" || ui_m88_down == "fail" || ui_m88_left == "fail" || ui_m88_right == "fail") {
                                total = "fail";
                                setResult(RESULT_OK, new Intent()
                                        .putExtra("IS_DIAG_RESULT", true)
                                        .putExtra("RESULT_TYPE", Defines.ResultType.FAIL.getString()));
                                Log.i(TAG, "[total count] fail");
                            } else {
                                total = "pass";
                                setResult(RESULT_OK, new Intent()
                                        .putExtra("IS_DIAG_RESULT", true)
                                        .putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
                                Log.i(TAG, "[total count] pass");
                            }
                            mTotalResult = "Gesture||" + total + "&&" + ui_m88_up + "&&" + ui_m88_down + "&&" + ui_m88_left + "&&" + ui_m88_right;

                            Log.i(TAG, "test pass and go to next TC");
                            // finish() only schedules the activity's end, so sendDiagResult on the
                            // next line still runs.
                            finish();
                            sendDiagResult(mTotalResult);
                        }
                    }
                });
                builder.create();
                builder.show();
                break;
            }
            default: {
                // Other buttons fall through to the base class handling.
                super.mOnClick(v);
            }
        }
    }
    @Override
    protected void onDestroy() {
        // mIsTesting is cleared first, so this always unregisters the listener and releases the
        // wake lock.
        mIsTesting = false;
        stopGestureTest();
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
    }
}
