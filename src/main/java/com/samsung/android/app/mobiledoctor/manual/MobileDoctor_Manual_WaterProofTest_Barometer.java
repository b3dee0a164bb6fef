/*
 * Measures the device's water-proof seal from its own barometer readings. onCreate registers for
 * pressure events and starts a one-second tick. onSensorChanged fixes the reference and watches
 * for the pressure drop, and after the drop the tick stores the latest reading once a second.
 * checkResult runs once: after the last sample, after the drop timeout, or when there is no
 * barometer. It stops the tick and the sensor, computes both leaks with the static helpers, shows
 * them, and returns them to the caller before finishing.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;

/**
 * Water-proof self test on the device's own barometer, started for result by the water-proof
 * units (request code 4). The first reading is the reference (sample 0). Once the pressure falls
 * more than L_LEAK_INITIAL_CHECK_SPEC below it, the lowest reading is sample 1 and one reading a
 * second fills samples 2 to 25. The large leak is (p15 - p6) / (p0 - p6) and the small leak
 * (p25 - p16) / (p0 - p6), in percent, with the pass ranges of the Bluetooth jig test. The result
 * returns RESULT_OK on pass, RESULT_CANCELED otherwise, with the extras the units read.
 */
public class MobileDoctor_Manual_WaterProofTest_Barometer extends Activity implements SensorEventListener {
    private static final String TAG = "MobileDoctor_Manual_WaterProofTest_Barometer";
    public static final int SAMPLE_COUNT = 26;
    /** Seconds to wait for the pressure drop before the test fails. */
    private static final int DROP_TIMEOUT_SEC = 60;

    private SensorManager mSensorManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final float[] mBaroData = new float[SAMPLE_COUNT];
    /**
     * Most recent pressure from onSensorChanged; once sampling has begun, each tick copies it into
     * the next slot.
     */
    private float mLatest = 0;
    /**
     * Starts at Float.MAX_VALUE so the first reading after the reference always becomes the
     * lowest.
     */
    private float mLowest = Float.MAX_VALUE;
    /**
     * Phase and next slot in one value: 0 waits for the reference, 1 waits for the drop, 2 to 25
     * is the slot the next tick fills, and 26 means sampling is done.
     */
    private int mIdx = 0;
    private int mWaitSec = 0;
    /**
     * Makes checkResult run only once, so cleanup, setResult and finish are not repeated.
     */
    private boolean mFinished = false;

    private final Runnable mTick = new Runnable() {
        public void run() {
            // Once the drop is found, each tick stores one sample, so filling slots 2 to 25 takes
            // 24 ticks, about 24 seconds after the drop.
            if (mIdx >= 2) {
                mBaroData[mIdx++] = mLatest;
                Log.i(TAG, "Barodata [" + (mIdx - 1) + "] = " + mLatest);
                if (mIdx >= SAMPLE_COUNT) {
                    checkResult();
                    return;
                }
            } else if (++mWaitSec > DROP_TIMEOUT_SEC) {
                // Before the drop, only the wait counter moves. The 61st tick without a drop ends
                // the test; slot 6 is still zero, so the leak helpers return -100 and the result
                // is a fail.
                Log.i(TAG, "no pressure drop in " + DROP_TIMEOUT_SEC + " s");
                checkResult();
                return;
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.water_proof_barometer);
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor pressure = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // Without a barometer the test ends at once; every sample is still zero, so both leaks
        // come out as -100 and the result is a fail.
        if (pressure == null) {
            Log.i(TAG, "no barometer");
            checkResult();
            return;
        }
        mSensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_FASTEST);
        mHandler.postDelayed(mTick, 1000);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mLatest = event.values[0];
        if (mIdx == 0) {
            mBaroData[0] = mLatest;
            mIdx = 1;
        } else if (mIdx == 1 && mLatest < mLowest) {
            mLowest = mLatest;
            // The drop is measured from the reference to the running minimum, so a reading that
            // climbs back does not undo progress toward the threshold.
            if (mBaroData[0] - mLowest > MobileDoctor_Manual_Waterproof_Blemlc.L_LEAK_INITIAL_CHECK_SPEC) {
                mBaroData[1] = mLowest;
                mIdx = 2;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public static float getLLeak(float[] data) {
        return leak(data, data[15], data[6]);
    }

    public static float getSLeak(float[] data) {
        return leak(data, data[25], data[16]);
    }

    /**
     * Both leaks divide by the same reference drop, p0 - p6. For example, p0 = 1013.0, p6 = 1003.0
     * and p15 = 1004.0 give (1004 - 1003) / 10 * 100 = 10%, and p16 = 1004.0 with p25 = 1004.5
     * gives 5%.
     */
    private static float leak(float[] data, float end, float start) {
        float drop = data[0] - data[6];
        // A reading at or below 1, such as an unfilled slot, or a drop under the spec returns
        // -100, which isPass rejects for either leak.
        if (data[0] <= 1 || data[6] <= 1 || drop < MobileDoctor_Manual_Waterproof_Blemlc.L_LEAK_INITIAL_CHECK_SPEC
                || end <= 1 || start <= 1) {
            return -100;
        }
        return (end - start) / drop * 100;
    }

    public static boolean isPass(float lleak, float sleak) {
        // The large-leak range excludes -30 while the small-leak range includes it; both upper
        // bounds are inclusive.
        return lleak > -30.00f && lleak <= 16.0f && sleak >= -30.00f && sleak <= 12.0f;
    }

    private void checkResult() {
        if (mFinished) {
            return;
        }
        mFinished = true;
        // The tick and the listener are stopped first, so no later tick or sensor event changes
        // mBaroData once the result is fixed.
        mHandler.removeCallbacks(mTick);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        float lleak = getLLeak(mBaroData);
        float sleak = getSLeak(mBaroData);
        boolean pass = isPass(lleak, sleak);
        Log.i(TAG, "lleak " + lleak + " sleak " + sleak + " pass " + pass);
        ((TextView) findViewById(R.id.l_leak)).setText("L leak : " + String.format("%.2f", lleak));
        ((TextView) findViewById(R.id.s_leak)).setText("S leak : " + String.format("%.2f", sleak));
        TextView result = (TextView) findViewById(R.id.final_result);
        result.setText(pass ? "PASS" : "FAIL");
        result.setTextColor(pass ? Color.BLUE : Color.RED);

        StringBuilder history = new StringBuilder();
        for (int i = 0; i < SAMPLE_COUNT; i++) {
            // history_data holds all 26 samples separated by commas, with no comma before the
            // first.
            history.append(i == 0 ? "" : ",").append(mBaroData[i]);
        }
        Intent intent = new Intent();
        intent.putExtra("lleak", String.format("%.2f", lleak));
        intent.putExtra("sleak", String.format("%.2f", sleak));
        intent.putExtra("history_data", history.toString());
        intent.putExtra("expireDate", Common.getCurrentDateTime());
        // Each slot the formulas use, plus slot 10, is also sent as its own string extra.
        for (int i : new int[] {0, 6, 10, 15, 16, 25}) {
            intent.putExtra("barometer[" + i + "]", String.valueOf(mBaroData[i]));
        }
        setResult(pass ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cleans up when the activity is destroyed before checkResult has run; after checkResult
        // both calls repeat work already done.
        mHandler.removeCallbacks(mTick);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }
}
