/*
 * Reports the earbuds' current settings as a manual diagnostic. Once the service is connected and
 * the buds are connected and supported, it reads the settings cached in BudsDeviceInfo's static
 * fields. It packs them into a GDNotiBundle, sends it, and then reports PASS and finishes. No SPP
 * reply is awaited: the SPP callback is empty and only Bluetooth status events move the flow. A
 * disconnect shows a connection prompt, and every result goes through setGdResult, which
 * unregisters the listener, records the result and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DeviceType;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "RAE", DiagOrder = 40010, DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS, Local = true)
public class MobileDoctor_Manual_Hearable_Settings extends MobileDoctorBaseActivity {
    private static final String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_Settings";

    /**
     * Null until onDiagnosticsServiceConnected; the click handlers, onDestroy and setGdResult
     * check it.
     */
    private HearableManager mHearableManager = null;
    private final HearableTestItem mHearableTestItem = HearableTestItem.SETTINGS;

    enum TEST_STEP {
        NOT_CONNECTED,
        REQUESTING,
    }

    /**
     * Only Bluetooth status events matter here, since the settings come from BudsDeviceInfo rather
     * than from a reply.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {
        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
        }

        @Override
        public void onBtStatusMessage(MessageType type) {
            switch (type) {
                case BT_STATUS_CONNECTED:
                    Log.i(TAG, "BT_STATUS_CONNECTED");
                    updateConnectionStatus();

                    // Support is checked on each connect event, so a later reconnect takes the
                    // same path as onDiagnosticsServiceConnected.
                    if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                        Log.i(TAG, "Not supported");
                        sendResult(Defines.ResultType.NS);
                        break;
                    }

                    updateTestStep(TEST_STEP.REQUESTING);
                    // The bundle is sent and PASS follows at once; no acknowledgement of the sent
                    // settings is checked before passing.
                    sendAllSettings();
                    sendResult(Defines.ResultType.PASS);
                    break;

                case BT_STATUS_CONNECTING:
                    Log.i(TAG, "BT_STATUS_CONNECTING");

                    TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
                    textViewBtConnection.setText(getString(R.string.IDS_CONNECTING));
                    break;

                case BT_STATUS_NONE:
                    Log.i(TAG, "BT_STATUS_NONE");
                    // A disconnect does not end the test; it waits for the next
                    // BT_STATUS_CONNECTED.
                    updateConnectionStatus();
                    updateTestStep(TEST_STEP.NOT_CONNECTED);
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);

        mHearableManager = mDiagnosticsService.getHearableManager();
        // Registered before the connection check so that a connection made later still triggers
        // the settings export.
        mHearableManager.registerSppMessageListener(mSppListener);

        updateConnectionStatus();

        if (mHearableManager.isConnected()) {
            if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
                Log.i(TAG, "Not supported");
                sendResult(Defines.ResultType.NS);
                return;
            }

            updateTestStep(TEST_STEP.REQUESTING);
            sendAllSettings();
            sendResult(Defines.ResultType.PASS);
        } else {
            // Not connected, so nothing is sent yet; the BT_STATUS_CONNECTED callback does the
            // export later.
            updateTestStep(TEST_STEP.NOT_CONNECTED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.activity_mobile_doctor_manual_hearable_settings);
        Log.i(TAG, "onCreate()");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // An excepted test ends at once with NA, possibly before the service connects, while
        // mHearableManager is still null.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test!");
            sendResult(Defines.ResultType.NA);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        // Guards the case where the service never connected before the activity was destroyed.
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Turns numeric codes into names; a code outside the listed values leaves its key out of the
     * bundle. Example: equalizerType 6 or touchpadOptionLeft 0 adds no key, while TOUCH_PAD_LOCK
     * is always present as ON or OFF.
     */
    private void sendAllSettings() {
        GDNotiBundle gdNotiBundle = new GDNotiBundle("BUDS_SETTINGS");

        if (BudsDeviceInfo.equalizerType == 0) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "Normal");
        } else if (BudsDeviceInfo.equalizerType == 1) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "BassBoost");
        } else if (BudsDeviceInfo.equalizerType == 2) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "Soft");
        } else if (BudsDeviceInfo.equalizerType == 3) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "Dynamic");
        } else if (BudsDeviceInfo.equalizerType == 4) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "Clear");
        } else if (BudsDeviceInfo.equalizerType == 5) {
            gdNotiBundle.putString("EQUALIZER_TYPE", "TrebleBoost");
        }

        if (BudsDeviceInfo.touchpadConfig) {
            gdNotiBundle.putString("TOUCH_PAD_LOCK", "ON");
        } else {
            gdNotiBundle.putString("TOUCH_PAD_LOCK", "OFF");
        }

        // Codes 1 and 2 map to the same names on both sides, but code 3 is VolumeDown on the left
        // and VolumeUp on the right.
        if (BudsDeviceInfo.touchpadOptionLeft == 1) {
            gdNotiBundle.putString("LEFT_TOUCH_PAD_OPTION", "BixbyWakeUp");
        } else if (BudsDeviceInfo.touchpadOptionLeft == 2) {
            gdNotiBundle.putString("LEFT_TOUCH_PAD_OPTION", "AmbientSound");
        } else if (BudsDeviceInfo.touchpadOptionLeft == 3) {
            gdNotiBundle.putString("LEFT_TOUCH_PAD_OPTION", "VolumeDown");
        }

        if (BudsDeviceInfo.touchpadOptionRight == 1) {
            gdNotiBundle.putString("RIGHT_TOUCH_PAD_OPTION", "BixbyWakeUp");
        } else if (BudsDeviceInfo.touchpadOptionRight == 2) {
            gdNotiBundle.putString("RIGHT_TOUCH_PAD_OPTION", "AmbientSound");
        } else if (BudsDeviceInfo.touchpadOptionRight == 3) {
            gdNotiBundle.putString("RIGHT_TOUCH_PAD_OPTION", "VolumeUp");
        }

        // Handed to the base activity's sendDiagMessage under the bundle name given in the
        // constructor.
        sendDiagMessage(gdNotiBundle);
    }

    /**
     * Dereferences mHearableManager without a check, so it must only run after the service has
     * connected.
     */
    private void updateConnectionStatus() {
        if (mHearableManager.isConnected()) {
            ImageView imageBtConnection = findViewById(R.id.imageBtConnection);
            imageBtConnection.setImageResource(R.drawable.img_hearable_bt_connected);

            TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
            textViewBtConnection.setTextColor(Color.BLUE);
        } else {
            ImageView imageBtConnection = findViewById(R.id.imageBtConnection);
            imageBtConnection.setImageResource(R.drawable.img_hearable_bt_disconnected);

            TextView textViewBtConnection = findViewById(R.id.textViewBtConnection);
            textViewBtConnection.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
            textViewBtConnection.setTextColor(Color.RED);
        }
    }

    private void updateTestStep(TEST_STEP step) {
        TextView textViewDescription = findViewById(R.id.textViewDescription);

        if (step == TEST_STEP.NOT_CONNECTED) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
        } else if (step == TEST_STEP.REQUESTING) {
            textViewDescription.setText(getString(R.string.IDS_HEARABLE_CHECKING));
        }
    }

    private void sendResult(Defines.ResultType result) {
        Log.i(TAG, "SendResult : " + result);
        setGdResult(result);
    }

    /**
     * Unregistering first stops later Bluetooth callbacks from sending a second result while the
     * activity finishes.
     */
    private void setGdResult(Defines.ResultType result) {
        if (mHearableManager != null) {
            mHearableManager.unregisterSppMessageListener(mSppListener);
        }
        GdResultTxt gdResultTxt = new GdResultTxt("RA",
                "HearableSettings", Utils.getResultString(result));
        GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(this,
                Utils.getResultString(result), getDiagCode(), "", gdResultTxt);

        setResult(result, gdResultTxtBuilder);
        finish();
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Exceptions reported through the base class end the test as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int count) {
        setGdResult(result);
    }

    /**
     * This does nothing until the service is connected, since mHearableManager is null before then.
     */
    public void onClickConnect(View v) {
        Log.i(TAG, "onClickConnect()");
        if (mHearableManager == null) return;
        mHearableManager.showReconnectDialog(this);
    }

    /**
     * When connected, this asks for factory hidden mode off; otherwise it only shows the connect
     * dialog.
     */
    public void onClickReset(View v) {
        Log.i(TAG, "onClickReset()");
        if (mHearableManager == null) return;
        if (mHearableManager.isConnected()) {
            mHearableManager.requestFactoryHiddenModeOff();
        } else {
            mHearableManager.showConnectDialog(this);
        }
    }

    @Override
    public void mOnClick(View v) {
        final int id = v.getId();

        switch(id) {
            case R.id.btn_skip:
                sendResult(Defines.ResultType.USKIP);
                Log.i(TAG, "mOnClick Skip");
                break;

            case R.id.btn_fail:
                sendResult(Defines.ResultType.FAIL);
                Log.i(TAG, "mOnClick fail");
                break;

            default:
                super.mOnClick(v);
                break;
        }
    }
}
