/*
 * Runs a touch-panel sensitivity check and reports it by broadcast. The panel type comes from the
 * TSP_TYPE extra or, when that is missing, from probing the panel in getTspShortTypeGd. The
 * helpers write commands to sysfs panel nodes through a shell, read the replies, and
 * StartTouchEvent joins the channel counts and raw or delta data into one string sent as
 * TOUCH_VALUE. On devices that use the fold listener, onResume waits for the first fold-sensor
 * event so the display type is known before measuring. Other devices measure at once, or only
 * report the type for an unsupported panel or the listed later models. A receiver registered in
 * onCreate and unregistered in onDestroy lets another component request a new measurement or close
 * the activity.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.LtUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.samsung.android.compat.SemCompat;

public class MobileDoctor_Manual_TouchSensitivity extends Activity {
    private final String TAG = "TouchSensitivity";
    private SensorManager mSensorManager;
    /**
     * Incoming broadcast that runs StartTouchEvent again without restarting the activity or
     * repeating type detection.
     */
    public final String ACTION_TOUCH_SENSITIVITY_KEEP_CHECK =
            "com.samsung.android.app.mobiledoctor.action.ACTION_TOUCH_SENSITIVITY_KEEP_CHECK";
    /**
     * Incoming broadcast that makes the receiver call finish().
     */
    public final String ACTION_TOUCH_SENSITIVITY_FINISH =
            "com.samsung.android.app.mobiledoctor.action.ACTION_TOUCH_SENSITIVITY_FINISH";
    /**
     * Outgoing broadcast that carries the measurement string in the TOUCH_VALUE extra.
     */
    public final String ACTION_TOUCH_SENSITIVITY_VALUE =
            "com.samsung.android.app.mobiledoctor.action.ACTION_TOUCH_SENSITIVITY_VALUE";
    /**
     * Outgoing broadcast that carries mTspType in TOUCH_TYPE; onResume sends it instead of a
     * measurement when the panel is NOT_SUPPORT or the model matches checkTspTypeLaterModel.
     */
    public final String ACTION_TOUCH_SENSITIVITY_TYPE =
            "com.samsung.android.app.mobiledoctor.action.ACTION_TOUCH_SENSITIVITY_TYPE";
    /**
     * Fold sensor values are compared exactly: 0 selects the sub display and 2 the main display,
     * and any other reading leaves GetDisplayType on its main-display fallback.
     */
    private final float TABLE_MODE_EVENT_CLOSE = 0f;
    private final float TABLE_MODE_EVENT_OPEN = 2f;

    /**
     * Set from the intent or from detection; any value outside S8_N8 to NEWEST_FOLD makes
     * StartTouchEvent send an empty TOUCH_VALUE.
     */
    private int mTspType;
    /**
     * Command names written to the cmd node, used both for probing the panel type and, for the raw
     * pair, for reading data.
     */
    private final String CS_RAW_READ_ALL_CMD = "run_cs_raw_read_all";
    private final String RAW_DATA_READ_ALL_CMD = "run_rawdata_read_all";
    private final String RAW_DATA_GHOST_READ_ALL_CMD = "run_rawdata_read_all_for_ghost";
    /**
     * S8_N8 and S9_OLD_MR take DATA from the raw-data path and NEWEST and NEWEST_FOLD from the
     * delta path; only NEWEST_FOLD sends the x/y/delta commands to the tsp1 or tsp2 nodes instead
     * of tsp.
     */
    private final int NOT_SUPPORT = 0;
    private final int S8_N8 = 1;
    private final int S9_OLD_MR = 2;
    private final int NEWEST = 3;
    private final int NEWEST_FOLD = 4;

    /**
     * Values of mDisplayType; the sysfs helpers compare it with the literal 1 when they choose
     * tsp1 over tsp2.
     */
    private final int DISPLAY_TYPE_MAIN = 1;
    private final int DISPLAY_TYPE_SUB = 2;

    /**
     * Armed in onResume on fold-listener devices so that only the first fold event after each
     * resume starts a measurement.
     */
    private Boolean mStartFlag = false;
    private int mDisplayType = 0;
    /**
     * Starts at the open value, so GetDisplayType reports the main display until a sensor event
     * says otherwise.
     */
    private float mFoldStatus = 2.0f;

    /**
     * True when the tsp1 support_feature node reads non-empty; during detection it turns NEWEST
     * into NEWEST_FOLD, and it sends getCmdResult to the tsp1/tsp2 nodes.
     */
    private boolean mIsSupportNewTspNode = false;

    /**
     * Kept in a field so the same listener object is registered in onResume and unregistered in
     * onPause and onDestroy.
     */
    private final FoldingStateListener mFoldingSensorEvtListener =
            new FoldingStateListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate enter");
        setContentView(R.layout.activity_touch_sensitivity);
        // Keeps the check visible with the screen on even when the device was locked or asleep at
        // launch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Because the receiver is unregistered only in onDestroy, FINISH and KEEP_CHECK are
        // handled while the activity is paused too.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TOUCH_SENSITIVITY_FINISH);
        filter.addAction(ACTION_TOUCH_SENSITIVITY_KEEP_CHECK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(touchSensitivityReceiver, new IntentFilter(filter), Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(touchSensitivityReceiver, new IntentFilter(filter));
        }

        // Must be read before type detection, since getTspShortTypeGd and getCmdResult depend on
        // it.
        mIsSupportNewTspNode = !TextUtils.isEmpty(
                            Utils.readOneLine("/sys/class/sec/tsp1/support_feature"));
        Log.i(TAG, "onCreate() ] new tsp node support :  " + mIsSupportNewTspNode);

        Intent it = getIntent();
        if (it != null) {
            mTspType = it.getIntExtra("TSP_TYPE", -1);
        }
        // -1 is the getIntExtra default, so a missing extra triggers probing on the main thread.
        // There are up to three getCmdResult calls of up to four one-second attempts each, so a
        // launch without the extra can wait about 12 seconds.
        if (mTspType == -1 /** IntentExtra value is default -1 */) {
            Log.i(TAG, "onCreate() ] Can not receive tsp type, so check again tsp type.");
            mTspType = getTspShortTypeGd();
        }
        Log.i(TAG, "onCreate() ] mTspType : " + mTspType);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume enter");
        // An unsupported panel is only reported by its type, and no measurement runs here.
        if (mTspType == NOT_SUPPORT) {
            Log.i(TAG, "onResume() ] Not supported TspType.");
            Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_TYPE);
            intent.putExtra("TOUCH_TYPE", mTspType);
            sendBroadcast(intent);
        } else {
            // Measurement is deferred to FoldingStateListener, so the fold value is known before
            // GetDisplayType runs.
            if (IsUseFoldListenerDevice()) {
                mStartFlag = true;
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (mSensorManager != null) {
                    // vendor-specific fold state sensor type
                    List<Sensor> sensorList = mSensorManager.getSensorList(65695);
                    // On an empty list, get(0) throws and the activity ends, instead of waiting
                    // for events that would never arrive.
                    if (sensorList != null) {
                        Sensor foldStateSensor = null;
                        try {
                            foldStateSensor = sensorList.get(0);
                        } catch (Exception e) {
                            Log.e(TAG, "foldStateSensor failed - " + e.getMessage());
                            finish();
                            return;
                        }

                        if (foldStateSensor != null) {
                            mSensorManager.registerListener(mFoldingSensorEvtListener, foldStateSensor, SensorManager.SENSOR_DELAY_NORMAL);
                            Log.i(TAG, "FoldingStateListener, registered.");
                        }
                    }
                }
            } else {
                // On these models the caller gets only the type, and onDestroy later cycles the
                // screen.
                if (checkTspTypeLaterModel()) {
                    Log.i(TAG, "onResume() ] checkTspTypeLaterModel");
                    Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_TYPE);
                    intent.putExtra("TOUCH_TYPE", mTspType);
                    sendBroadcast(intent);
                } else {
                    StartTouchEvent();
                }
            }
        }
    }

    /**
     * Matches Build.MODEL strings that begin with either prefix; this choice also drives the
     * screen cycle in onDestroy.
     */
    private boolean checkTspTypeLaterModel() {
        return Build.MODEL.startsWith("SM-S90") ||
                Build.MODEL.startsWith("SM-S91");
    }

    @Override
    protected void onPause() {
        // Stops fold events while paused. onResume registers again and re-arms mStartFlag, so each
        // return to the foreground triggers one new measurement on fold-listener devices.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            Log.i(TAG, "FoldingStateListener, unregistered.");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(touchSensitivityReceiver);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            Log.i(TAG, "FoldingStateListener, unregistered.");
        }

        // For the later models the screen goes off and back on after a 500 ms wait that blocks the
        // main thread; an interrupt during the wait is rethrown as a RuntimeException.
        if(checkTspTypeLaterModel()) {
            screenOff();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            screenOn();
        }
        Log.i(TAG, "onDestroy().....");
        super.onDestroy();
    }

    /**
     * Picks the sleep call by platform API level: below 2402 it calls PowerManager directly,
     * otherwise it goes through SemCompat. Both pass the current uptime as the event time.
     */
    private void screenOff() {
        Log.i(TAG, "screenOff");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        if (SEPVerManager.getSEPApiVer() < 2402) {
            pm.goToSleep(SystemClock.uptimeMillis());
        } else {
            SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
        }
    }

    /**
     * Three wake-up variants by API level: below 2402 PowerManager.wakeUp, above 2901 the
     * SemCompat overload that also takes a reason tag, and from 2402 through 2901 the overload
     * without the tag.
     */
    private void screenOn() {
        Log.i(TAG, "screenOn");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (SEPVerManager.getSEPApiVer() < 2402) {
            pm.wakeUp(SystemClock.uptimeMillis());
        } else if (SEPVerManager.getSEPApiVer() > 2901) {
            SemCompat.semWakeUp(pm, SystemClock.uptimeMillis(), 32, "GdWakeUp");
        } else {
            SemCompat.semWakeUp(pm, SystemClock.uptimeMillis(), 32);
        }
    }

    public boolean onPreStart(Context context) {
        return false;
    }

    /**
     * Each event stores the fold value, blocks the power key while closed and releases it when
     * open, and starts the measurement only for the first event after onResume.
     */
    private class FoldingStateListener implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Stored before StartTouchEvent runs, so the display chosen for the measurement
            // reflects this event.
            mFoldStatus = event.values[0];
            Log.i(TAG, "FoldingStateListener, onSensorChanged event0 :  " + mFoldStatus);
            if (mFoldStatus == TABLE_MODE_EVENT_CLOSE) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_CLOSE");
                LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, true); //Power key blocking
            } else if (mFoldStatus == TABLE_MODE_EVENT_OPEN) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN");
                LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, false);
            }
            // Cleared before the call, so later fold events in the same resumed session only
            // update the power-key block.
            if (mStartFlag) {
                mStartFlag = false;
                StartTouchEvent();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * Called from onResume, from the first fold event and from the KEEP_CHECK receiver. For
     * display 1 with 16 TX and 32 RX channels on a NEWEST panel, the string is
     * DISPLAY=1&&TX=16||RX=32||DATA= followed by the delta output. The sub-display form puts
     * DCM_SUB first and adds _SUB to TX and RX. A helper that fails puts NA in its slot.
     */
    private void StartTouchEvent() {
        // GetDisplayType returns 1 or 2 on every path, so one of the inner branches applies
        // whenever the type is supported.
        mDisplayType = GetDisplayType();
        Log.i(TAG, "GetDisplayType : " + mDisplayType);

        StringBuilder tspShortSB = new StringBuilder();
        if (mTspType == S8_N8 || mTspType == S9_OLD_MR) {
            tspShortSB.append(String.format("DISPLAY=%d&&", mDisplayType));
            if (mDisplayType == DISPLAY_TYPE_MAIN) {
                tspShortSB.append(String.format("TX=%s", getTxChannelQty()));
                tspShortSB.append(String.format("||RX=%s", getRxChannelQty()));
                tspShortSB.append(String.format("||DATA=%s", runRawDataReadAllForGhost()));
            } else if (mDisplayType == DISPLAY_TYPE_SUB) {
                tspShortSB.append(String.format("DCM_SUB=%s", getChannelDeltaMax()));
                tspShortSB.append(String.format("||TX_SUB=%s", getTxChannelQty()));
                tspShortSB.append(String.format("||RX_SUB=%s", getRxChannelQty()));
                tspShortSB.append(String.format("||DATA=%s", runRawDataReadAllForGhost()));
            }
        } else if (mTspType == NEWEST || mTspType == NEWEST_FOLD) {
            tspShortSB.append(String.format("DISPLAY=%d&&", mDisplayType));
            if (mDisplayType == DISPLAY_TYPE_MAIN) {
                tspShortSB.append(String.format("TX=%s", getTxChannelQty()));
                tspShortSB.append(String.format("||RX=%s", getRxChannelQty()));
                tspShortSB.append(String.format("||DATA=%s", runTSPDeltaCM()));
            } else if (mDisplayType == DISPLAY_TYPE_SUB) {
                tspShortSB.append(String.format("DCM_SUB=%s", getChannelDeltaMax()));
                tspShortSB.append(String.format("||TX_SUB=%s", getTxChannelQty()));
                tspShortSB.append(String.format("||RX_SUB=%s", getRxChannelQty()));
                tspShortSB.append(String.format("||DATA=%s", runTSPDeltaCM()));
            }
        }

        Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_VALUE send intent");
        Log.i(TAG, "tspShortSB.toString = " + tspShortSB.toString());
        Intent intent = new Intent(ACTION_TOUCH_SENSITIVITY_VALUE);
        intent.putExtra("TOUCH_VALUE", tspShortSB.toString());
        sendBroadcast(intent);
    }

    /**
     * Writes get_x_num to the cmd node, waits 1 ms, reads cmd_result and keeps the digits after
     * the prefix, so a result of get_x_num:16 yields 16. A reply without that leading prefix, or
     * any exception, leaves NA.
     */
    public String getTxChannelQty() {
        String rslt = "NA";
        String cmd = "echo get_x_num > /sys/class/sec/tsp/cmd";
        String result = "cat /sys/class/sec/tsp/cmd_result";

        String cmd2 = "echo get_x_num > /sys/class/sec/tsp1/cmd";
        String result2 = "cat /sys/class/sec/tsp1/cmd_result";

        String cmd3 = "echo get_x_num > /sys/class/sec/tsp2/cmd";
        String result3 = "cat /sys/class/sec/tsp2/cmd_result";

        String[] cmd_update;
        String[] result_update;
        try {
            // Only NEWEST_FOLD uses per-display nodes, tsp1 for display 1 and tsp2 otherwise;
            // every other type stays on the tsp node.
            if (mTspType == NEWEST_FOLD) {
                if (mDisplayType == 1) {
                    cmd = cmd2;
                    result = result2;
                } else {
                    cmd = cmd3;
                    result = result3;
                }
            }

            cmd_update = new String[]{"sh", "-c", cmd};
            result_update = new String[]{"sh", "-c", result};
            String rslt1 = Utils.shellCommand(cmd_update);
            Log.i(TAG, rslt1);
            Thread.sleep(1);
            rslt1 = Utils.shellCommand(result_update);
            // Without MULTILINE the ^ anchors to the start of the whole reply, so the prefix has
            // to be the first text returned.
            Pattern pattern = Pattern.compile("^get_x_num:\\d+");
            Matcher matcher = pattern.matcher(rslt1);
            if (matcher.find()) {
                rslt = matcher.group();
                rslt = rslt.replace("get_x_num:", "").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Same write, wait and read sequence as getTxChannelQty, with get_y_num in place of get_x_num.
     */
    public String getRxChannelQty() {
        String rslt = "NA";
        String cmd = "echo get_y_num > /sys/class/sec/tsp/cmd";
        String result = "cat /sys/class/sec/tsp/cmd_result";

        String cmd2 = "echo get_y_num > /sys/class/sec/tsp1/cmd";
        String result2 = "cat /sys/class/sec/tsp1/cmd_result";

        String cmd3 = "echo get_y_num > /sys/class/sec/tsp2/cmd";
        String result3 = "cat /sys/class/sec/tsp2/cmd_result";

        String[] cmd_update;
        String[] result_update;
        try {
            if (mTspType == NEWEST_FOLD) {
                if (mDisplayType == 1) {
                    cmd = cmd2;
                    result = result2;
                } else {
                    cmd = cmd3;
                    result = result3;
                }
            }

            cmd_update = new String[]{"sh", "-c", cmd};
            result_update = new String[]{"sh", "-c", result};
            String rslt1 = Utils.shellCommand(cmd_update);
            Log.i(TAG, rslt1);
            Thread.sleep(1);
            rslt1 = Utils.shellCommand(result_update);
            Pattern pattern = Pattern.compile("^get_y_num:\\d+");
            Matcher matcher = pattern.matcher(rslt1);
            if (matcher.find()) {
                rslt = matcher.group();
                rslt = rslt.replace("get_y_num:", "").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Asks for a raw read-all and falls back to the ghost variant when the first reply contains
     * NA; if both replies contain NA it returns NA. On success the data comes from the proc
     * raw-data file, read whole by readStream, and stays NA if that file is absent. Only the tsp
     * node is used, whatever the type or display.
     */
    public String runRawDataReadAllForGhost() {
        String rslt = "NA";
        String[] cmd = new String[]{"sh", "-c",
                "echo " + RAW_DATA_READ_ALL_CMD + " > /sys/class/sec/tsp/cmd"};
        String[] cmd2 = new String[]{"sh", "-c",
                "echo " + RAW_DATA_GHOST_READ_ALL_CMD + " > /sys/class/sec/tsp/cmd"};
        try {
            String rslt1 = Utils.shellCommand(cmd);
            Log.i(TAG, rslt1);
            Thread.sleep(1);
            rslt1 = Utils.shellCommand(
                    new String[]{"sh", "-c", "cat sys/class/sec/tsp/cmd_result"});
            if (rslt1.contains("NA")) {
                rslt1 = Utils.shellCommand(cmd2);
                Log.i(TAG, rslt1);
                Thread.sleep(1);
                rslt1 = Utils.shellCommand(new String[]{"sh", "-c",
                        "cat sys/class/sec/tsp/cmd_result"});
                if (rslt1.contains("NA")) {
                    return rslt;
                }
            }

            // The cmd_result reply only signals success; the data itself is taken from the file
            // below.
            Thread.sleep(1);
            File rawDs = new File("proc/tsp_raw_data");
            if (rawDs.exists()) {
                rslt1 = readStream(rawDs);
                rslt = rslt1;
                return rslt;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Same node choice and write, wait and read sequence as the channel counts, using
     * get_cs_delta_max.
     */
    public String getChannelDeltaMax() {
        String rslt = "NA";
        String cmd = "echo get_cs_delta_max > /sys/class/sec/tsp/cmd";
        String result = "cat /sys/class/sec/tsp/cmd_result";

        String cmd2 = "echo get_cs_delta_max > /sys/class/sec/tsp1/cmd";
        String result2 = "cat /sys/class/sec/tsp1/cmd_result";

        String cmd3 = "echo get_cs_delta_max > /sys/class/sec/tsp2/cmd";
        String result3 = "cat /sys/class/sec/tsp2/cmd_result";

        String[] cmd_update;
        String[] result_update;
        try {
            if (mTspType == NEWEST_FOLD) {
                if (mDisplayType == 1) {
                    cmd = cmd2;
                    result = result2;
                } else {
                    cmd = cmd3;
                    result = result3;
                }
            }

            cmd_update = new String[]{"sh", "-c", cmd};
            result_update = new String[]{"sh", "-c", result};
            String rslt1 = Utils.shellCommand(cmd_update);
            Log.i(TAG, rslt1);
            Thread.sleep(1);
            rslt1 = Utils.shellCommand(result_update);
            // \w+ also accepts letters and underscores, so get_cs_delta_max:120 yields 120, and a
            // word token after the prefix is passed through unchanged.
            Pattern pattern = Pattern.compile("^get_cs_delta_max:\\w+");
            Matcher matcher = pattern.matcher(rslt1);
            if (matcher.find()) {
                rslt = matcher.group();
                rslt = rslt.replace("get_cs_delta_max:", "").trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Starts a delta read-all and takes the first cmd_result. While cmd_status reports EXPAND,
     * another cmd_result read is appended, so output larger than one read arrives in chunks joined
     * in order. An exception keeps whatever was gathered; the result is NA only if nothing was
     * read.
     */
    public String runTSPDeltaCM() { // for NEWEST and NEWEST_FOLD types
        String[] cmd = new String[]{"sh", "-c", "echo run_cs_delta_read_all > /sys/class/sec/tsp/cmd"};
        String[] result = new String[]{"sh", "-c", "cat /sys/class/sec/tsp/cmd_result"};
        String[] status = new String[]{"sh", "-c", "cat /sys/class/sec/tsp/cmd_status"};

        String[] cmd2 = new String[]{"sh", "-c", "echo run_cs_delta_read_all > /sys/class/sec/tsp1/cmd"};
        String[] result2 = new String[]{"sh", "-c", "cat /sys/class/sec/tsp1/cmd_result"};
        String[] status2 = new String[]{"sh", "-c", "cat /sys/class/sec/tsp1/cmd_status"};

        String[] cmd3 = new String[]{"sh", "-c", "echo run_cs_delta_read_all > /sys/class/sec/tsp2/cmd"};
        String[] result3 = new String[]{"sh", "-c", "cat /sys/class/sec/tsp2/cmd_result"};
        String[] status3 = new String[]{"sh", "-c", "cat /sys/class/sec/tsp2/cmd_status"};

        String rslt = "NA";
        try {
            if (mTspType == NEWEST_FOLD) {
                if (mDisplayType == 1) {
                    cmd = cmd2;
                    result = result2;
                    status = status2;
                } else {
                    cmd = cmd3;
                    result = result3;
                    status = status3;
                }
            }

            String rslt1 = Utils.shellCommand(cmd);
            Log.i(TAG, rslt1);
            Thread.sleep(1);

            rslt1 = Utils.shellCommand(result);
            rslt = rslt1;
            Thread.sleep(1);

            Log.i(TAG, "runTSPDeltaCM result = " + rslt);
            // Ends at the first status that does not contain EXPAND; there is no limit on the
            // number of rounds.
            while (true) {
                rslt1 = Utils.shellCommand(status);
                Thread.sleep(1);
                if (rslt1.contains("EXPAND")) {
                    rslt1 = Utils.shellCommand(result);
                    rslt = rslt + rslt1;
                    Thread.sleep(1);
                    Log.i(TAG, "status EXPAND, runTSPDeltaCM result = " + rslt);
                } else {
                    break;
                }
            }

            Thread.sleep(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rslt;
    }

    /**
     * Appends each line with a newline, so non-empty output always ends in one. On an error it
     * returns what was read so far, possibly the empty string.
     */
    public String readStream(File f) {
        StringBuilder sb = new StringBuilder();
        try {
            try (FileInputStream inputStream = new FileInputStream(f)) {
                try (BufferedReader input = new BufferedReader(new InputStreamReader(inputStream))) {
                    String line;
                    while((line = input.readLine()) != null){
                        sb.append(line).append('\n');
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readStream() ] Exception : " + e.getMessage());
        }
        return sb.toString();
    }

    /**
     * On fold-listener devices the last fold value decides. Elsewhere, API levels below 2802
     * always mean main, and newer ones ask the resource configuration. Any unmatched case falls
     * back to the main display.
     */
    private int GetDisplayType() {
        if (IsUseFoldListenerDevice()) {
            if (mFoldStatus == TABLE_MODE_EVENT_OPEN) {
                return DISPLAY_TYPE_MAIN;
            } else if (mFoldStatus == TABLE_MODE_EVENT_CLOSE) {
                return DISPLAY_TYPE_SUB;
            }
        } else {
            if (SEPVerManager.getSEPApiVer() < 2802)
                return DISPLAY_TYPE_MAIN;

            Configuration mConfiguration = getResources().getConfiguration();
            int mResourceType = SemCompat.semDisplayDeviceType(mConfiguration);
            // semDisplayDeviceType: 0 = main display, 5 = sub display
            if (mResourceType == 0) {
                Log.i(TAG, "DISPLAY_TYPE GetDisplayType : " + mResourceType);
                return DISPLAY_TYPE_MAIN;
            } else if (mResourceType == 5) {
                Log.i(TAG, "DISPLAY_TYPE GetDisplayType : " + mResourceType);
                return DISPLAY_TYPE_SUB;
            }
        }

        return DISPLAY_TYPE_MAIN;
    }

    /**
     * True when the model string contains one of the three listed substrings or a Common check
     * reports a foldable or mid-sub-display model. It decides both the sensor wait in onResume and
     * the source that GetDisplayType uses.
     */
    public boolean IsUseFoldListenerDevice() {
        if(Build.MODEL.contains("F70") || Build.MODEL.contains("SCV47")
                || Build.MODEL.contains("SCG04") || Common.isFolderableModels()
                || Common.hasMidSubDispModel() ) {
            Log.i(TAG, "IsUseFoldListenerDevice, true.");
            return true;
        }
        Log.i(TAG, "IsUseFoldListenerDevice, false.");
        return false;
    }

    /**
     * Same configuration test as the sub-display case in GetDisplayType.
     */
    private boolean isSubDisplay() {
        Configuration configuration = getResources().getConfiguration();
        return SemCompat.semDisplayDeviceType(configuration) == 5;
    }

    /**
     * Only with the new node layout is the path redirected: /sys/class/sec/tsp/cmd becomes
     * .../tsp1/cmd on the main display and .../tsp2/cmd on the sub display. Otherwise it is
     * returned unchanged.
     */
    private String getNewTspFilePath(String nodePath) {
        String newFilePath = nodePath;
        if (!mIsSupportNewTspNode) {
            return newFilePath;
        }
        newFilePath = nodePath.replace("/tsp/",
                                isSubDisplay() ? "/tsp2/" : "/tsp1/");

        return newFilePath;
    }

    /**
     * Writes cmd, waits one second and reads cmd_result, accepting the reply only if it contains
     * the command name. Attempts run while retryCount is 0 to 3, so there are at most four tries
     * and about four seconds before NA. An exception also ends the loop with NA.
     */
    private String getCmdResult(String cmd) {
        String result = "", NA = "NA";
        String tspPath = "/sys/class/sec/tsp/cmd";
        String resultPath = "/sys/class/sec/tsp/cmd_result";

        boolean hasResult = false;
        int retryCount = 0;
        try {
            while (!hasResult) {
                if (retryCount <= 3) {
                    Utils.shellCommand(new String[]{"sh", "-c",
                            "echo " + cmd + " > " + getNewTspFilePath(tspPath)});
                    Log.i(TAG, "getCmdResult() ] cmd : " + cmd);
                    Thread.sleep(1000);

                    result = Utils.shellCommand(new String[]{"sh", "-c",
                                "cat " + getNewTspFilePath(resultPath)});
                    Log.i(TAG, "getCmdResult() ] result : " + result);
                    // The echo of the command name in the reply is the only success test; content
                    // after it is not checked here.
                    hasResult = result.contains(cmd);
                    retryCount++;
                } else {
                    Log.i(TAG, "getCmdResult() ] retryCount is over 3");
                    break;
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "getCmdResult() ] Exception : " + e.getMessage());
        }

        if (!hasResult) {
            Log.i(TAG, "getCmdResult() ] incorrect result - NA");
            return NA;
        }
        return result;
    }

    /**
     * Probes from newest to oldest and returns the first match; with no match the panel stays
     * NOT_SUPPORT. A failed getCmdResult gives NA, which has no comma and no OK, so it falls
     * through to the next probe.
     */
    private int getTspShortTypeGd() {
        String cmdResult = "";
        String RD_ALL_SUCESS_CMD = "OK";
        int touchType = NOT_SUPPORT;
        try {
            cmdResult = getCmdResult(CS_RAW_READ_ALL_CMD);
            if (cmdResult.contains(",")) {
                String[] csRawReadAllValue = cmdResult.split(",");
                // A result of 31 comma-separated fields selects a newest type, while 30 falls
                // through to the older probes.
                if (csRawReadAllValue.length > 30) {
                    if (mIsSupportNewTspNode) {
                        touchType = NEWEST_FOLD;
                        return touchType;
                    }
                    touchType = NEWEST;
                    return touchType;
                }
            }

            cmdResult = getCmdResult(RAW_DATA_READ_ALL_CMD);
            if (cmdResult.contains(RD_ALL_SUCESS_CMD)) {
                touchType = S8_N8;
                return touchType;
            }

            cmdResult = getCmdResult(RAW_DATA_GHOST_READ_ALL_CMD);
            if (cmdResult.contains(RD_ALL_SUCESS_CMD)) {
                touchType = S9_OLD_MR;
                return touchType;
            }
        } catch (Exception e) {
            Log.e(TAG, "getTspShortTypeGd() ] Exception : " + e.getMessage());
        }
        return touchType;
    }

    /**
     * Repeats StartTouchEvent with the current type and the display read again, without detecting
     * the type again; with NOT_SUPPORT this broadcasts an empty TOUCH_VALUE.
     */
    private final BroadcastReceiver touchSensitivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(ACTION_TOUCH_SENSITIVITY_FINISH)) {
                Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_FINISH enter");
                finish();
            } else if (action.equals(ACTION_TOUCH_SENSITIVITY_KEEP_CHECK)) {
                Log.i(TAG, "ACTION_TOUCH_SENSITIVITY_KEEP_CHECK enter");
                StartTouchEvent();
            }
        }
    };
}
