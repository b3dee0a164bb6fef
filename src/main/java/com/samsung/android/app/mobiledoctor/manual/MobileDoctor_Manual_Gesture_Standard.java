/*
 * Runs a manual gesture-sensor check. onCreate reads the configured sensor name and sets up the
 * screen for it. It then registers a sensor-hub listener and holds a full wake lock while the
 * check runs. Each event goes to a handler for that sensor, which turns the event values into a
 * direction label, shows it and, once it has a verdict, ends the activity. Each verdict is given
 * twice: as the activity result with a RESULT_TYPE extra, and as a
 * "Gesture||overall&&item1&&item2&&item3&&item4" string passed to sendDiagResult. The Pass, Skip
 * and Fail buttons end the check by hand, and Fail first asks which of the four directions failed.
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

public class MobileDoctor_Manual_Gesture_Standard extends MobileDoctorBaseActivity {

    /**
     * The log tag; the methods below repeat the same literal instead of using this constant.
     */
    private static final String TAG = "GdGestureS";
    /**
     * Static, so it is shared by every instance of this activity; stopGestureTest unregisters
     * through it, so it must still point to the manager the listener was registered with.
     */
    private static SensorHubManager mSensorHubManager = null;
    private SensorHubEventListener mSensorHubEventListener;
    private String mTotalResult;
    /**
     * Per-direction tallies shown only in the TMG3992 layout; initUIAsTMG3992 resets all four to
     * zero.
     */
    private int gesture_count_D = 0;
    private int gesture_count_L = 0;
    private int gesture_count_R = 0;
    private int gesture_count_U = 0;
    /**
     * Chooses how an event is read: 0 uses the code in values[0], 1 splits values[2] into
     * left/right and 2 splits it into up/down. It is set only here, so it stays 0.
     */
    private int mDirectionMode = 0;
    private TextView mGesture_count_direction = null;
    private TextView mGesture_count_title = null;
    /**
     * Set by startGestureTest and cleared once a verdict is reached; the listener ignores events
     * while it is false, so at most one verdict comes from sensor events.
     */
    private boolean mIsTesting = false;
    private SensorHub mSensorHub = null;
    private String mSensorName = null;
    /**
     * Only 0 registers or unregisters the sensor listener; it is set only here, so it stays 0.
     */
    private int mTestMode = 0;
    private TextView mTv_Item_2 = null;

    private PowerManager.WakeLock mWakeLock = null;
    private ToggleButton mBtn_start = null;
    private PowerManager mPowerManager = null;
    private ArrayList<String> mResult = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When handleOnCreate returns true, onCreate returns before any layout, sensor or wake
        // lock is set up.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.sensor_gesture);
        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE),
                getResources().getString(R.string.IDS_FAULTY_SUB_GESTURE_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
        // Must run before startGestureTest: it sets mSensorHub and the listener that
        // startGestureTest registers. If it fails, mSensorHub may stay null, and startGestureTest
        // then does nothing.
        initialize();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Created before startGestureTest acquires it; stopGestureTest releases it only if it is
        // held.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Gesture Sensor");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        startGestureTest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handleOnResume();
    }

    /**
     * Empty, so this base-class callback has no effect in this activity.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        //ignore
    }

    /**
     * Empty, so results reach the caller only through setResult and sendDiagResult below.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int i) {
        //ignore
    }

    /**
     * Layout for MAX88922: the direction label shows its placeholder text and both count views are
     * hidden, since this sensor keeps no tallies.
     */
    private void initUIAsMAX88922() {
        this.mTv_Item_2 = (TextView)findViewById(R.id.display_item_2);
        this.mTv_Item_2.setText(R.string.res_direction);
        this.mGesture_count_title = (TextView)findViewById(R.id.gesture_count_title);
        this.mGesture_count_title.setVisibility(View.GONE);
        this.mGesture_count_direction = (TextView)findViewById(R.id.gesture_count_direction);
        this.mGesture_count_direction.setVisibility(View.GONE);
    }

    /**
     * Layout for TMG3992: shows the empty count line and zeroes all four tallies, so a restart
     * after stopGestureTest counts from zero.
     */
    private void initUIAsTMG3992() {
        this.mTv_Item_2 = (TextView)findViewById(R.id.display_item_2);
        this.mTv_Item_2.setText(R.string.res_direction);
        this.mGesture_count_title = (TextView)findViewById(R.id.gesture_count_title);
        this.mGesture_count_direction = (TextView)findViewById(R.id.gesture_count_direction);
        this.mGesture_count_direction.setText(new StringBuilder("R:    L:    U:    D:"));
        this.gesture_count_D = 0;this.gesture_count_U = 0;this.gesture_count_L = 0;this.gesture_count_R = 0;
    }

    /**
     * Shows a direction for MAX88922 events; a recognised direction passes the test at once. A "No
     * Direction" result sets no verdict, so testing stays on and the next event is read.
     */
    private void setTextViewAndLogAsMAX88922(SensorHubEvent sensorhubevent)
    {
        String time ="";
        String direction = null;
        Time last_time = new Time();
        last_time.set(System.currentTimeMillis());
        Formatter formatter = new Formatter();
        time = formatter.format("%02d:%02d:%02d", new Object[]{Integer.valueOf(last_time.hour), Integer.valueOf(last_time.minute), Integer.valueOf(last_time.second)}).toString();
        Log.i("GdGestureS", " wjy (int)sensorhubevent.values[2]" + (int)sensorhubevent.values[2]);
        if (this.mDirectionMode == 1)
        {
            // Both limits are exclusive: an angle of 90 gives right, while 0, 180 or 200 give
            // left.
            if (((int)sensorhubevent.values[2] > 0) && ((int)sensorhubevent.values[2] < 180))
            {
                direction = getString(R.string.gesture_right);
            }
            else
            {
                direction = getString(R.string.gesture_left);
            }
        }
        else if (this.mDirectionMode == 2)
        {
            // Both limits are exclusive: 180 gives up, while 45, 90 or 270 give down.
            if (((int)sensorhubevent.values[2] > 90) && ((int)sensorhubevent.values[2] < 270))
            {
                direction = getString(R.string.gesture_up);
            }
            else
            {
                direction = getString(R.string.gesture_down);
            }
        }
        else if (this.mDirectionMode == 0)
        {
            // The float in values[0] is cast to an int and then to a char; only four letters map
            // to a direction, and any other value gives "No Direction".
            if ((char)(int)sensorhubevent.values[0] == 'L')
            {
                direction = getString(R.string.gesture_up);
            }
            else if ((char)(int)sensorhubevent.values[0] == 'R')
            {
                direction = getString(R.string.gesture_down);
            }
            else if ((char)(int)sensorhubevent.values[0] == 'D')
            {
                direction = getString(R.string.gesture_left);
            }
            else if ((char)(int)sensorhubevent.values[0] == 'U')
            {
                direction = getString(R.string.gesture_right);
            }
            else
            {
                direction = "No Direction";
            }
        }
        if (direction != null) {
            // Only mode 0 can produce "No Direction"; modes 1 and 2 always pick one of the two
            // labels.
            this.mTv_Item_2.setText(new StringBuffer().append(direction).toString());
        }
        if (!this.mTv_Item_2.getText().equals("No Direction")) {
            Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
            this.mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
            Log.i("GdGestureS", "test pass and go to next TC");
            // Cleared before finish so that events arriving before the activity is destroyed are
            // ignored by the listener and do not report a second time.
            this.mIsTesting = false;
            setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
            // finish only schedules the activity to close, so sendDiagResult on the next line
            // still runs.
            finish();
            sendDiagResult(this.mTotalResult);
            Log.i("GdGestureS", "[total count] pass");
        }
        Log.v("GdGestureS", "SensorHubListener : direction = " + direction + ", angle = " + (int)sensorhubevent.values[2]);
    }

    /**
     * Handles TMG3992 events. Unlike MAX88922, every event ends the test: a recognised direction
     * passes and "No Direction" fails. The matching tally is raised and shown before the verdict.
     */
    private void setTextViewAndLogAsTMG3992(SensorHubEvent sensorhubevent) {
        String direction = null;
        Time last_time = new Time();
        last_time.set(System.currentTimeMillis());
        String time = new Formatter().format("%02d:%02d:%02d", new Object[]{Integer.valueOf(last_time.hour), Integer.valueOf(last_time.minute), Integer.valueOf(last_time.second)}).toString();
        Log.i("GdGestureS", " wjy (int)sensorhubevent.values[2]" + (int)sensorhubevent.values[2]);
        Log.i("GdGestureS", " wjy mDirectionMode" + this.mDirectionMode);
        if (this.mDirectionMode == 1) {
            // The limits differ from MAX88922: 0 and 180 count as right here, and only a value
            // below 0 or above 180 counts as left.
            if (((int)sensorhubevent.values[2] < 0) || ((int)sensorhubevent.values[2] > 180)) {
                direction = getString(R.string.gesture_left);
                this.gesture_count_L += 1;
            } else {
                direction = getString(R.string.gesture_right);
                this.gesture_count_R += 1;
            }
        } else if (this.mDirectionMode == 2) {
            // Likewise, 90 and 270 count as up; only a value below 90 or above 270 counts as down.
            if (((int)sensorhubevent.values[2] < 90) || ((int)sensorhubevent.values[2] > 270)) {
                direction = getString(R.string.gesture_down);
                this.gesture_count_D += 1;
            } else {
                direction = getString(R.string.gesture_up);
                this.gesture_count_U += 1;
            }
        } else if (this.mDirectionMode == 0) {
            // In mode 0, values[0] holds a numeric code: 5, 4, 3 and 2 map to up, down, left and
            // right, and any other value raises no tally and gives "No Direction".
            if ((int)sensorhubevent.values[0] == 5) {
                direction = getString(R.string.gesture_up);
                this.gesture_count_U += 1;
            } else if ((int)sensorhubevent.values[0] == 4) {
                direction = getString(R.string.gesture_down);
                this.gesture_count_D += 1;
            } else if ((int)sensorhubevent.values[0] == 3) {
                direction = getString(R.string.gesture_left);
                this.gesture_count_L += 1;
            } else if ((int)sensorhubevent.values[0] == 2) {
                direction = getString(R.string.gesture_right);
                this.gesture_count_R += 1;
            } else {
                direction = "No Direction";
            }
        }
        // Rebuilt from all four tallies on each event, e.g. one right swipe shows "R:1   L:0   U:0
        // D:0".
        this.mGesture_count_direction.setText(new StringBuilder().append("R:").append(this.gesture_count_R).append("   L:").append(this
                .gesture_count_L).append("   U:").append(this.gesture_count_U).append("   D:").append(this.gesture_count_D).toString());
        if (direction != null) {
            this.mTv_Item_2.setText(new StringBuffer().append(direction).toString());
        }
        if (!this.mTv_Item_2.getText().equals("No Direction")) {
            Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
            this.mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
            Log.i("GdGestureS", "test pass and go to next TC");
            this.mIsTesting = false;
            setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
            finish();
            sendDiagResult(this.mTotalResult);
            Log.i("GdGestureS", "[total count] pass");
        }
        else {
            // Reached only for "No Direction". It still returns RESULT_OK; the failure is carried
            // in the RESULT_TYPE extra and in the all-fail string.
            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
            this.mTotalResult = "Gesture||fail&&fail&&fail&&fail&&fail";
            Log.i("GdGestureS", "test fail and go to next TC");
            this.mIsTesting = false;
            setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.FAIL.getString()));
            finish();
            sendDiagResult(this.mTotalResult);
            Log.i("GdGestureS", "[total count] fail");
        }

        Log.v("GdGestureS", "SensorHubListener : direction = " + direction + ", angle(Cross_Angle) = " + (int)sensorhubevent.values[2]);
    }

    /**
     * Starts the check only when a sensor hub was found; it marks testing, registers the listener
     * in test mode 0 and acquires the wake lock.
     */
    private void startGestureTest() {
        if (this.mSensorHub != null) {
            Log.i("GdGestureS", "mTestMode = " + this.mTestMode + ", mDirectionMode = " + this.mDirectionMode);
            this.mIsTesting = true;
            if (this.mTestMode == 0) {
                mSensorHubManager.registerListener(this.mSensorHubEventListener, this.mSensorHub, 1);
            }
            this.mWakeLock.acquire();
            Log.i("GdGestureS", "startGestureTest()");
        }
    }

    /**
     * Works in two stages. While testing, a call only clears the flag and resets the sensor
     * layout, leaving the listener and wake lock in place. A later call, made when not testing,
     * unregisters the listener and releases the wake lock.
     */
    private void stopGestureTest() {
        if (this.mSensorHub != null) {
            Log.i("GdGestureS", "stopGestureActivity()");
            if (!this.mIsTesting) {
                if (this.mTestMode == 0) {
                    mSensorHubManager.unregisterListener(this.mSensorHubEventListener, this.mSensorHub);
                }
                if (this.mWakeLock.isHeld()) {
                    this.mWakeLock.release();
                }
            } else {
                this.mIsTesting = false;
                // A null mSensorName would throw here, but mSensorHub is non-null only after
                // initialize has reached the name lookup.
                if (this.mSensorName.equals("TMG3992")) {
                    initUIAsTMG3992();
                } else {
                    initUIAsMAX88922();
                }
            }
        }
    }

    /**
     * Looks up the sensor hub, builds the listener and picks the layout by sensor name. An unknown
     * name, or any failure during setup, reports NA and finishes.
     */
    public void initialize() {
        try {
            mSensorHubManager = (SensorHubManager)getSystemService("sensorhub");
            this.mSensorHub = mSensorHubManager.getDefaultSensorHub(2);
            this.mSensorHubEventListener = new SensorHubEventListener() {
                public void onGetSensorHubData(SensorHubEvent sensorhubevent) {
                    // Events are routed by the name read below; for any other name they are
                    // dropped.
                    if (mIsTesting) {
                        if (MobileDoctor_Manual_Gesture_Standard.this.mSensorName.equals("MAX88922")) {
                            setTextViewAndLogAsMAX88922(sensorhubevent);
                        } else if (MobileDoctor_Manual_Gesture_Standard.this.mSensorName.equals("TMG3992"))
                            setTextViewAndLogAsTMG3992(sensorhubevent);
                    }
                }
            };
            // If this returns null, the equals call below throws, and the Exception handler
            // reports NA.
            this.mSensorName = Support.instance().GetStringById("SENSOR_NAME_GESTURE");
            Log.i("GdGestureS", "mSensorName = " + this.mSensorName);
            if (this.mSensorName.equals("TMG3992")) {
                initUIAsTMG3992();
            } else if (this.mSensorName.equals("MAX88922")) {
                initUIAsMAX88922();
            } else {
                // An unrecognised sensor name reports NA; onCreate still goes on to call
                // startGestureTest afterwards.
                Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
                this.mTotalResult = "Gesture||na&&na&&na&&na&&na";
                Log.i("GdGestureS", "test pass and go to next TC");
                setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
                finish();
                sendDiagResult(this.mTotalResult);
                Log.i("GdGestureS", "[total count] na");
            }
            this.mBtn_start = (ToggleButton)findViewById(R.id.toggle_start);
            // The start toggle is hidden, so in normal use the test starts from onCreate; the
            // click handler only matters if the toggle is shown.
            this.mBtn_start.setVisibility(View.GONE);
            this.mBtn_start.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mBtn_start.isChecked()) {
                        startGestureTest();
                    } else {
                        stopGestureTest();
                    }
                }
            });
        } catch (Error e) {
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            this.mTotalResult = "Gesture||na&&na&&na&&na&&na";
            Log.i("GdGestureS", "test pass and go to next TC");
            setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
            finish();
            sendDiagResult(this.mTotalResult);
            Log.i("GdGestureS", "[total count] na");
        } catch (Exception e2) {
            Toast.makeText(this, R.string.na, Toast.LENGTH_SHORT).show();
            this.mTotalResult = "Gesture||na&&na&&na&&na&&na";
            Log.i("GdGestureS", "test pass and go to next TC");
            setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.NA.getString()));
            finish();
            sendDiagResult(this.mTotalResult);
            Log.i("GdGestureS", "[total count] na");
        }
    }

    /**
     * Handles the manual verdict buttons; ids it does not recognise go to the base class.
     */
    public void mOnClick(View view) {
        switch (view.getId()) {
            case R.id.btn_fail:
                Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                final String[] items = new String[]{getString(R.string.gesture_up), getString(R.string.gesture_down), getString(R.string.gesture_left), getString(R.string.gesture_right)};

                // Each box starts unchecked; a checked box marks that direction as failed.
                final boolean[] checkedItems = new boolean[]{false, false, false, false};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.check_faillist));
                builder.setCancelable(false);
                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int position, boolean isChecked) {
                        // Indexes match items: 0 up, 1 down, 2 left, 3 right.
                        checkedItems[position] = isChecked;
                    }
                });
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String PASS = "pass";
                        final String FAIL = "fail";
                        String result = FAIL;
                        String test1 = FAIL;
                        String test2 = FAIL;
                        String test3 = FAIL;
                        String test4 = FAIL;
                        int checked = 0;
                        for (int i = 0; i < items.length; i++) {
                            if (checkedItems[i]) checked++;
                        }
                        // With nothing checked, only a reminder toast is shown: no result is set
                        // or sent, and the activity stays open.
                        if (checked == 0) {
                            Toast.makeText(MobileDoctor_Manual_Gesture_Standard.this, MobileDoctor_Manual_Gesture_Standard.this.getResources().getString(R.string.checkedcheck), Toast.LENGTH_SHORT).show();
                        } else {
                            for (int i2 = 0; i2 < items.length; i2++) {
                                Log.i("GdGestureS", "checkedItems[" + i2 + "] : " + checkedItems[i2]);
                                // An unchecked direction passes; a checked one keeps its initial
                                // fail.
                                if (!checkedItems[i2]) {
                                    switch (i2) {
                                        case 0:
                                            test1 = PASS;
                                            break;
                                        case 1:
                                            test2 = PASS;
                                            break;
                                        case 2:
                                            test3 = PASS;
                                            break;
                                        case 3:
                                            test4 = PASS;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            // At least one box is checked in this branch, so at least one item
                            // stays fail and the overall result here is always fail. For example,
                            // checking up and left gives "Gesture||fail&&fail&&pass&&fail&&pass".
                            if (test1 == PASS&& test2 == PASS &&test3 == PASS &&test4 == PASS) {
                                result = PASS;
                            }
                            if (result == PASS) {
                                setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
                                Log.i("GdGestureS", "[total count] pass");
                            } else {
                                setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.FAIL.getString()));
                                Log.i("GdGestureS", "[total count] fail");
                            }
                            MobileDoctor_Manual_Gesture_Standard.this.mTotalResult = new StringBuilder().append("Gesture||").append(result).append("&&").append(
                                    test1).append("&&").append(test2).append("&&").append(test3).append("&&").append(test4).toString();
                            Log.i("GdGestureS", "test pass and go to next TC");
                            MobileDoctor_Manual_Gesture_Standard.this.finish();
                            MobileDoctor_Manual_Gesture_Standard.this.sendDiagResult(MobileDoctor_Manual_Gesture_Standard.this.mTotalResult);
                        }
                    }
                });
                // The returned dialog is not kept; show builds and displays its own dialog.
                builder.create();
                builder.show();
                break;
            case R.id.btn_pass:
                Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                this.mTotalResult = "Gesture||pass&&pass&&pass&&pass&&pass";
                Log.i("GdGestureS", "test pass and go to next TC");
                setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.PASS.getString()));
                finish();
                sendDiagResult(this.mTotalResult);
                Log.i("GdGestureS", "[total count] pass");
                break;
            case R.id.btn_skip:
                Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                this.mTotalResult = "Gesture||skip&&skip&&skip&&skip&&skip";
                Log.i("GdGestureS", "test pass and go to next TC");
                // A skip is reported with the USKIP result type and an all-skip string.
                setResult(RESULT_OK, new Intent().putExtra("IS_DIAG_RESULT", true).putExtra("RESULT_TYPE", Defines.ResultType.USKIP.getString()));
                finish();
                sendDiagResult(this.mTotalResult);
                Log.i("GdGestureS", "[total count] Skip");
                break;
            default:
                super.mOnClick(view);
                break;

        }
    }

    protected void onDestroy() {
        // Clearing the flag first makes stopGestureTest take its release branch, so the listener
        // is unregistered and the wake lock is released in one call.
        this.mIsTesting = false;
        stopGestureTest();
        Log.i("GdGestureS", "onDestroy()");
        super.onDestroy();
    }
}
