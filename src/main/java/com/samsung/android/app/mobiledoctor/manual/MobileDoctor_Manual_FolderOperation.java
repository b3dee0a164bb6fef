/*
 * Runs a manual fold-and-unfold check: the test passes once both a close and an open are seen. On
 * some models the events come from a folding-state sensor registered in startF70; on other
 * foldable models they come from display-type changes in onConfigurationChanged.
 * onIsNotTestDisable and onCreate use the same model checks to pick a path, and other devices end
 * with NS or NA. The flags mIsCloseSuccess and mIsOpenSuccess are shared by the sensor listener,
 * the configuration callback, the menu key and the buttons, while bSentResult lets only the first
 * terminal path (pass, fail, NA, NS or skip) report, each with the folding count read from a file.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.burnincompensator.LtUtil;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;

import java.util.List;
import com.samsung.android.compat.SemCompat;

// Diagnostic Unit Class Annotation
@DiagnosticsUnitAnno(DiagCode = "BO1", DiagType = DiagType.MANUAL, Repair = false)

public class MobileDoctor_Manual_FolderOperation extends MobileDoctorBaseActivity {

    private static final String TAG = "FolderOperation";

    /**
     * Set by the first path that reports, so a later call, such as a sensor event arriving after a
     * button press, finishes without sending a second result.
     */
    public boolean bSentResult = false;

    /**
     * Compared against values[0] of the folding sensor event; HALF_FOLDED is only logged and never
     * changes a flag.
     */
    private static final float TABLE_MODE_EVENT_CLOSE = 0.0f;
    private static final float TABLE_MODE_EVENT_HALF_FOLDED = 1.0f;
    private static final float TABLE_MODE_EVENT_OPEN = 2.0f;

    ImageView mCloseStatus;
    ImageView mOpenStatus;
    /**
     * Both must be true to pass; they are set by sensor events or configuration changes and are
     * reset only in onCreate.
     */
    boolean mIsCloseSuccess, mIsOpenSuccess;

    private Sensor mFoldingSensor;
    private SensorManager mSensorManager;

    /**
     * One listener instance is shared by the registration in startF70 and by every
     * unregisterListener call.
     */
    private FoldingStateListener mFoldingSensorEvtListener = new FoldingStateListener();

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Returns false, so the test is enabled, for the sensor-path models and for foldable models
     * with SEP API 2802 or above; these are the two paths onCreate runs. Every other device gets
     * true.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle gdBundle) {
        if (Build.MODEL.contains("F70") || Build.MODEL.contains("SCG04") || Build.MODEL.contains("SCV47") || Common.hasMidSubDispModel()){
            return false;
        } else if (Common.isFolderableModels() && SEPVerManager.getSEPApiVer() >= 2802) {
            return false;
        }else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }
        // Cleared before either path starts, so a recreated activity begins with neither step
        // passed.
        mIsCloseSuccess = false;
        mIsOpenSuccess = false;

        mCloseStatus = (ImageView) findViewById(R.id.imageview_close_status);
        mOpenStatus = (ImageView) findViewById(R.id.imageview_open_status);

        // An excepted diag code finishes with NA before any layout or sensor is set up.
        if (isExceptedTest((getDiagCode()))) {
            finish();
            if (!bSentResult) {
                unregisterListener();
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "[total count] na");
                bSentResult = true;
            }
        } else {
            // Sensor path: startF70 registers the folding listener, and a false return means no
            // sensor could be taken from the list, so the test ends NA.
            if (Build.MODEL.contains("F70") || Build.MODEL.contains("SCG04") || Build.MODEL.contains("SCV47")
                    || Common.hasMidSubDispModel()) {
                if (startF70() == false) {
                    doNA();
                }
            } else if (Common.isFolderableModels() && SEPVerManager.getSEPApiVer() >= 2802) {
                setContentView(R.layout.folder_operation);
                setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                        getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_GUIDE));
            } else {
                doNS();
            }
        }
    }

    /**
     * Returns false only when the sensor list is non-null but empty, because get(0) then throws. A
     * null manager or null list still shows the layout and returns true, with no listener
     * registered.
     */
    private boolean startF70() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            // vendor-specific folding state sensor type
            List<Sensor> sensors = mSensorManager.getSensorList(65695);
            if (sensors != null) {
                try {
                    mFoldingSensor = sensors.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "foldStateSensor failed.");
                    return false;
                }

                if (mFoldingSensor != null) {
                    mSensorManager.registerListener(mFoldingSensorEvtListener, mFoldingSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    Log.i(TAG, "FoldingStateListener, registered.");
                }
            }
        }

        // Keeps the screen on while the user folds and unfolds the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.folder_operation);
        setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_GUIDE));

        return true;
    }

    /**
     * Unregisters before reporting so that no further sensor callbacks drive the flags after the
     * result is sent.
     */
    private void doNS() {
        finish();
        if (!bSentResult) {
            unregisterListener();
            setGdResult(Defines.ResultType.NS);
            bSentResult = true;
        }

    }

    private void doNA() {
        finish();
        if (!bSentResult) {
            unregisterListener();
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
            bSentResult = true;
        }

    }

    /**
     * Reloads the status views, then reads the new display type: type 5 marks the close step and
     * type 0 marks the open step. Unlike the sensor path, an open is accepted here before a close,
     * so either order passes once both are seen.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        Log.i(TAG, "onConfigurationChanged..." + config.toString());
        super.onConfigurationChanged(config);
        mCloseStatus = (ImageView) findViewById(R.id.imageview_close_status);
        mOpenStatus = (ImageView) findViewById(R.id.imageview_open_status);
        // display device type 5: folded (cover screen)
        if (SemCompat.semDisplayDeviceType(config) == 5) {
            mIsCloseSuccess = true;
            mCloseStatus.setImageResource(R.drawable.pass_active);
            setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                    getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_OPEN_GUIDE));
            Vibrator vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(500);
        }

        // display device type 0: main screen
        if (SemCompat.semDisplayDeviceType(config) == 0) {
            mIsOpenSuccess = true;
            mOpenStatus.setImageResource(R.drawable.pass_active);
            setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                    getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_GUIDE));
            Vibrator vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(500);
        }

        // Passes as soon as both flags are set; for example, folding (type 5) and then unfolding
        // (type 0) makes this true on the second change.
        if (mIsOpenSuccess && mIsCloseSuccess) {
            doPass();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown");
        // The menu or app-switch key chooses the result popup, and the pass choice is offered only
        // when both steps have succeeded.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.i(TAG, "onKeyDown : KEYCODE_MENU");
            if (mIsCloseSuccess && mIsOpenSuccess) {
                setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
            } else {
                setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
    };

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        // Unregisters here as well, so the sensor listener is released even when the activity ends
        // without going through a result path.
        unregisterListener();
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    };

    private void doPass() {
        finish();

        if (!bSentResult) {
            unregisterListener();
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
            bSentResult = true;
        }
    }

    /**
     * Does nothing when startF70 never obtained a SensorManager, as on the configuration path.
     */
    private void unregisterListener() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mFoldingSensorEvtListener);
            Log.i(TAG, "FoldingStateListener, unregistered.");
        }
    }

    private void doFail() {
        finish();
        if (!bSentResult) {
            unregisterListener();
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
            bSentResult = true;
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
        case R.id.btn_fail:
            doFail();
            break;
        case R.id.btn_pass:
            if (mIsCloseSuccess && mIsOpenSuccess) {
                doPass();
            }
            break;
        case R.id.btn_skip:
            finish();
            if (!bSentResult) {
                unregisterListener();
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                bSentResult = true;
            }
            break;
        default:
            super.mOnClick(v);
            break;
        }
    }

    /**
     * Reads the folding count once and sends it both as a FOLDER_OPERATION_PARAMS diag message and
     * as the FoldingCount value in the result text.
     */
    private void setGdResult(Defines.ResultType type) {
        String foldingCount = getDeviceFoldingCount();
        sendDiagMessage(new GDNotiBundle("FOLDER_OPERATION_PARAMS").putString("FOLDING_COUNT", foldingCount));

        GdResultTxt gdResultTxt = new GdResultTxt( "BO", "UpdateFolderOperation", Utils.getResultString(type) );
        gdResultTxt.addValue( "FoldingCount", foldingCount );

        setResult(type, new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResultTxt));
    }

    /**
     * Reports NA directly, without checking or setting bSentResult.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The base-class result hook ignores the bundle and the level and reuses the single-argument
     * form.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int nlevel) {
        setGdResult(result);
    }

    private class FoldingStateListener implements SensorEventListener {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public FoldingStateListener() {
        }

        /**
         * Reads values[0]: 0 marks close and blocks the power key, 2 marks open and unblocks it,
         * and 1 is only logged. Any other value changes nothing, and the check at the end still
         * runs for every event.
         */
        public void onSensorChanged(SensorEvent event) {
            mCloseStatus = (ImageView) findViewById(R.id.imageview_close_status);
            mOpenStatus = (ImageView) findViewById(R.id.imageview_open_status);
            float event0 = event.values[0];
            Log.i(TAG, "FoldingStateListener, onSensorChanged event0 :  " + event0);

            if (event0 == TABLE_MODE_EVENT_CLOSE) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_CLOSE");
                // Blocks the power key while the device is closed; the OPEN branch below releases
                // it.
                LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, true);
                mIsCloseSuccess = true;
                mCloseStatus.setImageResource(R.drawable.pass_active);
                setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                        getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_OPEN_GUIDE));

                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(500); // 0.5sec
            } else if (event0 == TABLE_MODE_EVENT_HALF_FOLDED) {
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_HALF_FOLDED");
            } else if (event0 == TABLE_MODE_EVENT_OPEN) {
                // Requires the close step first, so an open reading taken before any close, for
                // example a device already unfolded at start, does not count.
                if (!mIsCloseSuccess) {
                    Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN ignored. close was not successed yet");
                    return;
                }
                Log.i(TAG, "FoldingStateListener, onSensorChanged TABLE_MODE_EVENT_OPEN");
                LtUtil.setSystemKeyBlock(getComponentName(), KeyEvent.KEYCODE_POWER, false);
                mIsOpenSuccess = true;
                mOpenStatus.setImageResource(R.drawable.pass_active);
                setTitleDescriptionText(getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION),
                        getResources().getString(R.string.IDS_FAULTY_SUB_FOLDER_OPERATION_GUIDE));

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null)
                    vibrator.vibrate(500); // 0.5sec
            }
            if (mIsOpenSuccess && mIsCloseSuccess) {
                doPass();
            }
        }
    }

    /**
     * Returns the shell output of the count file, or NA when the command produced no output.
     */
    private String getDeviceFoldingCount() {
        String[] c = { "sh", "-c", "cat /efs/SlideCount" };
        String strLines = Utils.shellCommand(c);
        return strLines.isEmpty() ? "NA" : strLines;
    }
}
