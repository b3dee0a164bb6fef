/*
 * Shows a popup that reads a smart ring's identity data through the diagnostics service and
 * reports it back. On create it binds DiagnosticsService; once connected, it takes the service's
 * RingManager and registers a listener. Pressing connect asks for ring status. Any reply other
 * than "NG" starts a chain of commands: hidden mode, model name, SW version, HW version, serial,
 * cradle serial and ring size. Each response handler fills a field and its text view, then
 * requests the next command. After ring size, the collected strings are put in a GDBundle, handed
 * to the service, and the activity finishes.
 */
package com.samsung.android.app.mobiledoctor.manual.smartring;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DiagnosticsService;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

public class GdSmartRingPopupActivity extends Activity {
    private static final String TAG = "GDRING_GdSmartRingPopupActivity";

    RingManager mRingManager;
    /**
     * Set only in onServiceConnected and cleared on disconnect, death or null binding. Code that
     * uses it must cope with null.
     */
    protected DiagnosticsService.LocalBinder mDiagnosticsService;

    Button mConnectButton;

    TextView mModelNameTextView;
    TextView mSwVersionTextView;
    TextView mHwVersionTextView;
    TextView mSerialNumberTextView;
    TextView mCradleSerialNumberTextView;
    TextView mRingSizeTextView;
    TextView mFailReasonTextView;

    String mModelNumber;
    String mSwVersion;
    String mHwVersion;
    String mSerialNumber;
    String mCradleSerialNumber;
    String mRingSize;
    /**
     * Initialised but never filled: the READ_BATTERY_QR response falls into the switch's default
     * branch.
     */
    String mBatteryQr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_smart_ring_popup);

        Log.i(TAG, "onCreate");

        Intent i = new Intent(this, DiagnosticsService.class);
        // Flags 0 means the bind does not create the service. On failure the activity finishes,
        // but the rest of onCreate still runs.
        if (!bindService(i, mDiagnosticsServiceConnection, 0)) {
            Log.e(TAG, "fail to bind DiagnosticsService. finished.");
            finish();
        }

        mConnectButton = (Button) findViewById(R.id.buttonConnectToSmartRing);

        mModelNumber = "";
        mModelNameTextView = (TextView) findViewById(R.id.modelNameTextView);

        mSwVersion = "";
        mSwVersionTextView = (TextView) findViewById(R.id.swVersionTextView);

        mHwVersion = "";
        mHwVersionTextView = (TextView) findViewById(R.id.hwVersionTextView);

        mSerialNumber = "";
        mSerialNumberTextView = (TextView) findViewById(R.id.serialNumberTextView);

        mCradleSerialNumber = "";
        mCradleSerialNumberTextView = (TextView) findViewById(R.id.cradleSerialNumberTextView);

        mRingSize = "";
        mRingSizeTextView = (TextView) findViewById(R.id.ringSizeTextView);

        mBatteryQr = "";

        mFailReasonTextView = (TextView) findViewById(R.id.textViewFailReason);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // The RingManager comes from the service and may outlive this activity. Removing the
        // listener stops callbacks into a destroyed activity.
        if (mRingManager != null) {
            mRingManager.unregisterRingListener(ringListener);
        }

        unbindService(mDiagnosticsServiceConnection);
        mDiagnosticsService = null;
    }

    private final ServiceConnection mDiagnosticsServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            // Registering here and not in onCreate means no callbacks arrive before the binder
            // exists.
            mRingManager = mDiagnosticsService.getRingManager();
            mRingManager.registerRingListener(ringListener);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            mDiagnosticsService = null;
        }

        @Override
        public void onNullBinding(ComponentName name) {
            mDiagnosticsService = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDiagnosticsService = null;
            finish();
        }
    };

    /**
     * Unlike onClickConnect, this does not check for null, so it depends on the service having
     * connected first.
     */
    public void onClickButtonBatteryQr(View v) {
        mRingManager.requestCmd(RingCmd.READ_BATTERY_QR);
    }

    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect");
        if (mRingManager == null) {
            return;
        }
        // Disabled until a status reply arrives. It is re-enabled only on "NG", so a missing reply
        // leaves it disabled.
        mConnectButton.setEnabled(false);
        mRingManager.requestRingStatus();
    }

    IRingCmdListener ringListener = new IRingCmdListener() {
        @Override
        public void onRingStatus(String msg) {
            // Case-insensitive match. Any other status, even an empty one, starts the command
            // chain.
            if (msg.equalsIgnoreCase("NG")) {
                mFailReasonTextView.setText(R.string.IDS_SMARTRING_DESCRIPTION_NOT_CONNECTED);
                mConnectButton.setEnabled(true);
            } else {
                mRingManager.requestCmd(RingCmd.HIDDEN_MODE_ON);
            }
        }

        @Override
        public void onRingCmdReceived(RingCmd cmd, String msg) {
            // cmd is whatever RingManager last requested, not something parsed from msg. Each case
            // must therefore fire only after its own request, and requesting another command
            // mid-chain would route the reply to the wrong case.
            switch (cmd) {
                case HIDDEN_MODE_ON:
                    mRingManager.requestCmd(RingCmd.GET_MODEL_NAME);
                    break;

                case GET_MODEL_NAME:
                    mModelNumber = getModelName(msg);
                    mModelNameTextView.setText(mModelNumber);
                    Log.i(TAG, "ModelName : " + mModelNumber);

                    mRingManager.requestCmd(RingCmd.GET_SW_VERSION);
                    break;

                case GET_SW_VERSION:
                    mSwVersion = getVersion(msg);
                    Log.i(TAG, "SwVersion : " + mSwVersion);
                    mSwVersionTextView.setText(mSwVersion);

                    mRingManager.requestCmd(RingCmd.GET_HW_VERSION);
                    break;

                case GET_HW_VERSION:
                    mHwVersion = getVersion(msg);
                    Log.i(TAG, "HwVersion : " + mHwVersion);
                    mHwVersionTextView.setText(mHwVersion);

                    mRingManager.requestCmd(RingCmd.READ_SERIAL_NUMBER);
                    break;

                case READ_SERIAL_NUMBER:
                    mSerialNumber = getSerialNumber(msg);
                    Log.i(TAG, "SerialNumber : " + mSerialNumber);
                    mSerialNumberTextView.setText(mSerialNumber);
                    mRingManager.requestCmd(RingCmd.READ_CRADLE_SERIAL_NUMBER);

                    break;

                case READ_CRADLE_SERIAL_NUMBER:
                    mCradleSerialNumber = getSerialNumber(msg);
                    Log.i(TAG, "Cradle SerialNumber : " + mCradleSerialNumber);
                    mCradleSerialNumberTextView.setText(mCradleSerialNumber);

                    mRingManager.requestCmd(RingCmd.READ_RING_SIZE);
                    break;

                // Last step of the chain. If any earlier reply never arrives, the chain stops and
                // nothing is sent.
                case READ_RING_SIZE:
                    mRingSize = getRingSize(msg);
                    Log.i(TAG, "RingSize : " + mRingSize);
                    mRingSizeTextView.setText(mRingSize);

                    sendAllInfo();
                    break;

                default:
                    Log.i(TAG, "wrong cmd : " + msg);
                    break;
            }
        }
    };

    private void sendAllInfo() {

        Log.i(TAG, "sendAllInfo()");
        GDBundle bundle = new GDBundle("SMARTRING_DEVICE_INFO");

        bundle.putString("MODEL_NAME", mModelNumber);
        bundle.putString("SERIAL_NUMBER", mSerialNumber);
        bundle.putString("CRADLE_SERIAL_NUMBER", mCradleSerialNumber);
        bundle.putString("SW_VERSION", mSwVersion);
        bundle.putString("HW_VERSION", mHwVersion);
        bundle.putString("RING_SIZE", mRingSize);

        try {
            // A null binder, for example after onBindingDied, surfaces here as a
            // NullPointerException that is caught. The activity then finishes without delivering
            // the data.
            mDiagnosticsService.updateSmartRingInfo(bundle);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Splits msg on CRLF and takes the first line containing the tag. It returns the text after
     * that line's first comma, trimmed. For example, "VERSNAME:,ABC 1" yields "ABC 1". With no
     * comma, indexOf gives -1 and the whole line is returned. A null msg throws at split, outside
     * the try.
     */
    private String getModelName(String msg) {
        String[] parsedData = msg.split("\r\n");

        for (String targetData : parsedData) {
            if (targetData.contains("VERSNAME:")) {
                try {
                    int targetIndex = targetData.indexOf(",");
                    return targetData.substring(targetIndex + 1).trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Same parsing and the same VERSNAME: tag as getModelName. It serves both the SW and HW
     * version replies.
     */
    private String getVersion(String msg) {
        String[] parsedData = msg.split("\r\n");

        for (String targetData : parsedData) {
            if (targetData.contains("VERSNAME:")) {
                try {
                    int targetIndex = targetData.indexOf(",");
                    return targetData.substring(targetIndex + 1).trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Used for both the ring and cradle serial replies, each expected to carry a SERIALNO: line.
     */
    private String getSerialNumber(String msg) {
        String[] parsedData = msg.split("\r\n");

        for (String targetData : parsedData) {
            if (targetData.contains("SERIALNO:")) {
                try {
                    int targetIndex = targetData.indexOf(",");
                    return targetData.substring(targetIndex + 1).trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    private String getRingSize(String msg) {
        String[] parsedData = msg.split("\r\n");

        for (String targetData : parsedData) {
            if (targetData.contains("RINGSIZE:")) {
                try {
                    int targetIndex = targetData.indexOf(",");
                    return targetData.substring(targetIndex + 1).trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
