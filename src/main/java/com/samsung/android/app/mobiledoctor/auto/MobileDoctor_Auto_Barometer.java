/*
 * Runs an automatic pressure-sensor check. startDiagnosis registers a listener on the default
 * pressure sensor and arms a 5-second timeout. The listener gathers five readings into shared
 * fields and posts FINISH, and mBarometerHandler turns either FINISH or the timeout into one
 * reported result. On FINISH the average of the five readings is formatted and sent as a
 * TEST_RESULT notification with the min, max, spread and raw values. The average passes if it lies
 * within 300 to 1260 and fails otherwise; an excluded test reports NA, and a device flagged as
 * having no barometer reports NS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * Automatic barometer (pressure sensor) test.
 **/

@DiagnosticsUnitAnno(DiagCode = "BI0",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_Barometer extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_Barometer";

    private SensorManager mSensorManager;
    private Sensor mBarometerSensor;
    /**
     * One listener instance is both registered and later unregistered with the same reference, and
     * it keeps its own event count and running sum across callbacks.
     */
    private BarometerSensorEventListener mBarometerensorEnentListener = new BarometerSensorEventListener();
    /**
     * Message codes for mBarometerHandler: FINISH once five readings are collected, TIME_OUT when
     * they do not arrive in time.
     */
    private static final int FINISH = 0;
    private static final int TIME_OUT = 1;
    /**
     * Average pressure handed from the listener to the FINISH branch; it stays 0 until an average
     * is computed, and a value of 0 or less is reported as FAIL.
     */
    float mValues = 0;
    /**
     * Holds exactly five raw readings, filled in order by the listener and sent as BARO_VALUES.
     */
    private float[] mPValue = new float[5];

    private float mAvg;
    /**
     * The start values make the first reading replace both: any positive reading exceeds 0, and
     * any reading below 99999 lowers mMin.
     */
    private float mMax = 0;
    private float mMin = 99999;
    private float mDiff;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    /**
     * Returns true when the device has no barometer.
     */
    public static boolean onIsNotTestDisable(Context _Context, DeviceInfoManager deviceInfoManager, GDBundle test_title_code) {
        return !DeviceInfoManager.mBarometer;
    }

    @Override
    public void startDiagnosis(GDBundle results) {
        Log.i(TAG, "startDiagnosis");

        if (isExceptedTest(getDiagCode()) == true) {
            Log.i(TAG, "not support");
            setGdResult(Defines.ResultType.NA, "na");
            Log.i(TAG, "[total count] na");
        } else {
            if (DeviceInfoManager.mBarometer == true) {
                mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
                mBarometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
                // The rate argument is a sampling period in microseconds, so 100000 asks for about
                // one reading every 100 ms, and six events arrive well inside the 5000 ms timeout
                // posted next.
                mSensorManager.registerListener(mBarometerensorEnentListener, mBarometerSensor, 100000);
                // The FINISH branch cancels this pending TIME_OUT; if FINISH never comes, the
                // handler fails the test after 5 seconds.
                mBarometerHandler.sendEmptyMessageDelayed(TIME_OUT, 5000);
            } else {
                Log.i(TAG, "not support");
                setGdResult(Defines.ResultType.NS, "na");
                Log.i(TAG, "[total count] ns");
            }
        }
    }

    /**
     * Builds the report entry under code BI with a single Pressure value and hands it to setResult
     * together with the result type.
     */
    private void setGdResult(Defines.ResultType result, String value) {
        GdResultTxt txt = new GdResultTxt("BI", "Barometer", Utils.getResultString(result));
        txt.addValue("Pressure", value);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt);
        setResult(result, builder);
    }

    class BarometerSensorEventListener implements SensorEventListener {
        private int cnt = 0;
        private float sum = 0;

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * The first five pressure events fill mPValue and update min, max and sum, and the sixth
         * computes the statistics and posts FINISH. Example: readings 1000, 1001, 1002, 1000, 1001
         * give sum 5004, average 1000.8, max 1002, min 1000 and diff 2.
         */
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
                    if (event.values != null) {
                        if (cnt < 5) {
                            float value = event.values[0];
                            Log.i(TAG, "onSensorChanged() mPValue " + cnt + " " + value);

                            if (mMax < value) {
                                mMax = value;
                            }
                            if (mMin > value) {
                                mMin = value;
                            }
                            mPValue[cnt] = value;
                            sum = sum + mPValue[cnt++];
                        } else {
                            // cnt is 5 here, so this is the mean of the five stored readings.
                            mAvg = sum / cnt;
                            mDiff = mMax - mMin;
                            Log.i(TAG, "onSensorChanged() mPValue len " + mPValue.length + " min/max/diff/avg : " + mMin + "/" + mMax + "/" + mDiff + "/" + mAvg);
                            mValues = mAvg;
                            mBarometerHandler.sendEmptyMessage(FINISH);
                        }
                    }
                }
            } catch (Exception | Error e) {
                // Failures are printed and swallowed; if FINISH was not posted, the pending
                // TIME_OUT still ends the test.
                e.printStackTrace();
            }
        }
    }

    /**
     * Created without a Looper argument, so messages are handled on the looper of the thread that
     * builds this object.
     */
    Handler mBarometerHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == FINISH) {
                // Stops sensor delivery, then drops the pending TIME_OUT and any queued messages
                // so that only one result is reported.
                mSensorManager.unregisterListener(mBarometerensorEnentListener, mBarometerSensor);
                mBarometerHandler.removeCallbacksAndMessages(null);

                if (mValues > 0) {
                    String strPressureValue = "";
                    float pressureValue = mValues;
                    // Locale.US keeps the decimal separator a dot on any device locale, and the
                    // pattern keeps at most two fraction digits.
                    DecimalFormat df = new DecimalFormat("####.##", DecimalFormatSymbols.getInstance(Locale.US));

                    // The position of the decimal point in the plain float text counts the integer
                    // digits: 998.5 gives position 3 and is padded to "  998.5", while 1013.25
                    // gives 4 and is formatted as "1013.25".
                    String temp = String.valueOf(pressureValue);
                    int position = temp.indexOf(".");

                    if (position == 3)
                        strPressureValue = "  " + df.format(pressureValue).toString();
                    else
                        strPressureValue = df.format(pressureValue).toString();

                    Log.i(TAG, "strPressureValue : " + strPressureValue + "  pressureValue : " + pressureValue);
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                            .putString("BARO_VAL", strPressureValue)
                            .putString("BARO_MIN", String.valueOf(mMin))
                            .putString("BARO_MAX", String.valueOf(mMax))
                            .putString("BARO_DIFF", String.valueOf(mDiff))
                            .putString("BARO_VALUES", Arrays.toString(mPValue))
                    );

                    if ("N/A".equalsIgnoreCase(strPressureValue)) {
                        Log.i(TAG, "mBarometerHandler - Barometer N/A");
                        setGdResult(Defines.ResultType.NA, strPressureValue);
                        Log.i(TAG, "[total count] na");
                    } else if (pressureValue < 300 || pressureValue > 1260) {
                        Log.i(TAG, "mBarometerHandler - Barometer Fail");
                        setGdResult(Defines.ResultType.FAIL, strPressureValue);
                        Log.i(TAG, "[total count] fail");
                    } else {
                        Log.i(TAG, "mBarometerHandler - Barometer Pass");
                        setGdResult(Defines.ResultType.PASS, strPressureValue);
                        Log.i(TAG, "[total count] pass");
                    }
                } else {
                    Log.i(TAG, "Invalid value Fail");
                    setGdResult(Defines.ResultType.FAIL, "na");
                }
            } else if (msg.what == TIME_OUT) {
                // With no average within 5 seconds, the raw values are sent as TIME_OUT and the
                // test reports FAIL.
                mSensorManager.unregisterListener(mBarometerensorEnentListener, mBarometerSensor);
                mBarometerHandler.removeCallbacksAndMessages(null);
                Log.i(TAG, "[total count] fail - Time out 5s");
                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("BARO_VALUES", "TIME_OUT")
                );
                setGdResult(Defines.ResultType.FAIL, "na");
            } else {
                Log.i(TAG, "No case!!");
            }
        }
    };

    /**
     * An exception during the test is reported as NA with an empty pressure value.
     */
    @Override
    public void handleGdException(GDBundle options) {
        setGdResult(Defines.ResultType.NA, "");
    }

    /**
     * Ignores the requested result type and the options, and reports NA with an empty pressure
     * value.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle options, int testKind) {
        setGdResult(Defines.ResultType.NA, "");
    }
}
