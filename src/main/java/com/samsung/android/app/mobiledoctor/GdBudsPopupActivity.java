/*
 * Shows a popup that collects an earbud set's status, serial numbers and firmware versions, checks
 * them, and hands them to DiagnosticsService. Binding to the service supplies a HearableManager,
 * and mSppListener is registered on it to receive replies. Each reply sets one of three received
 * flags. Once all three are set, checkAllInfoReceived lets sendAllInfo run checkToTest, upload a
 * GDBundle once and finish. The coupling and test-NV dialogs switch the buds into factory hidden
 * mode, and the mode-on reply is routed by mFactoryModeStatus.
 */
package com.samsung.android.app.mobiledoctor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.manual.hearable.BluetoothDeviceListActivity;
import com.samsung.android.app.mobiledoctor.manual.hearable.BudsDeviceInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.GdBluetoothDevice;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgExtendedStatusUpdated;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgSerialNumber;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgTestNv;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgVersionInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgVersionInfo2;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.DeviceConfig;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.ModelName;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;

import java.util.List;

public class GdBudsPopupActivity extends Activity {

    private static final String TAG = "GDBUDS_GdBudsPopupActivity";

    /**
     * Stays null until onServiceConnected runs, which is why the click handlers return early while
     * it is null.
     */
    HearableManager hearableManager = null;
    /**
     * Set from the device picked in onActivityResult and reused when the buds are reconnected
     * after a reset.
     */
    GdBluetoothDevice mSelectedBtDevice;
    protected IHostNotificationListener mHostNotificationListener = null;
    protected DiagnosticsService.LocalBinder mDiagnosticsService;

    TextView mModelNameTextView;
    TextView mCouplingTextView;
    TextView mLeftBatteryLevelTextView;
    TextView mRightBatteryLevelTextView;
    TextView mCradleBatteryLevelTextView;
    TextView mLeftSerialNumberTextView;
    TextView mRightSerialNumberTextView;
    TextView mLeftSwVersionTextView;
    TextView mRightSwVersionTextView;
    TextView mFailReasonTextView;

    /**
     * The two dialog flags stop a second dialog from stacking while one is open. The three
     * received flags gate checkAllInfoReceived. mIsSentAllInfo lets updateBudsInfo run only once.
     * mIsFactoryOffByClick tells the FACTORY_HIDDEN_MODE_OFF handler whether to reconnect.
     */
    boolean mIsShowingCouplingDialog;
    boolean mIsShowingTestNvDialog;
    boolean mIsReceivedEarbudStatus;
    boolean mIsReceivedSerialNumber;
    boolean mIsReceivedSwVersion;
    boolean mIsReceivedTestNv;
    boolean mIsRequestingLogTrace;
    boolean mIsSentAllInfo;
    boolean mIsFactoryOffByClick;
    /**
     * Picks what the FACTORY_HIDDEN_MODE_ON reply does: Coupling sends COUPLING, TestNv sends
     * TEST_NV_READ, and None does nothing.
     */
    FactoryModeStatus mFactoryModeStatus;

    /**
     * Values copied from SPP replies and later put into the uploaded bundle; battery levels are
     * held as decimal strings and coupling as "1" or "0".
     */
    String mModelNumber;
    String mLeftSerial;
    String mRightSerial;
    String mLeftSwVersion;
    String mRightSwVersion;
    String mLeftBatteryLevel;
    String mRightBatteryLevel;
    String mCradleBatteryLevel;
    String mCoupling;

    /**
     * Which factory action should follow the next hidden-mode-on reply.
     */
    enum FactoryModeStatus {
        None, Coupling, TestNv
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gd_buds_popup);

        Intent diagnosticsService = new Intent(this, DiagnosticsService.class);
        // With flags 0 the binding does not create the service. If bindService returns false the
        // activity finishes, but the rest of onCreate still runs, so the views and fields are set
        // up anyway.
        if (!bindService(diagnosticsService, mDiagnosticsServiceConnection, 0)) {
            Log.e(TAG, "fail to bind DiagnosticsService. finished.");
            finish();
        }

        // Every collected value starts empty, so anything that never arrives is uploaded as an
        // empty string.
        mSelectedBtDevice = null;

        mModelNumber = "";
        mLeftSerial = "";
        mRightSerial = "";
        mLeftSwVersion = "";
        mRightSwVersion = "";
        mLeftBatteryLevel = "";
        mRightBatteryLevel = "";
        mCradleBatteryLevel = "";
        mCoupling = "";

        mModelNameTextView = (TextView) findViewById(R.id.modelNameTextView);
        mCouplingTextView = (TextView) findViewById(R.id.couplingStatusTextView);
        mLeftBatteryLevelTextView = (TextView) findViewById(R.id.leftBatteryLevelTextView);
        mRightBatteryLevelTextView = (TextView) findViewById(R.id.rightBatteryLevelTextView);
        mCradleBatteryLevelTextView = (TextView) findViewById(R.id.cradleBatteryLevelTextView);
        mLeftSerialNumberTextView = (TextView) findViewById(R.id.leftSerialTextView);
        mRightSerialNumberTextView = (TextView) findViewById(R.id.rightSerialTextView);
        mLeftSwVersionTextView = (TextView) findViewById(R.id.leftSwVersionTextView);
        mRightSwVersionTextView = (TextView) findViewById(R.id.rightSwVersionTextView);
        mFailReasonTextView = (TextView) findViewById(R.id.textViewFailReason);

        // All flags start cleared, so nothing is uploaded until a full new round of status, serial
        // and version messages has arrived.
        mIsReceivedEarbudStatus = false;
        mIsReceivedSerialNumber = false;
        mIsReceivedSwVersion = false;
        mIsRequestingLogTrace = false;
        mIsShowingCouplingDialog = false;
        mIsShowingTestNvDialog = false;
        mIsSentAllInfo = false;
        mIsReceivedTestNv = false;
        mIsFactoryOffByClick = false;
        mFactoryModeStatus = FactoryModeStatus.None;

        // The version statics are cleared because checkToTest compares them. Left over from an
        // earlier session, they could otherwise decide the match.
        BudsDeviceInfo.swVersionLeft = "";
        BudsDeviceInfo.swVersionRight = "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        // The listener is removed so the manager stops calling back into a destroyed activity.
        unbindService(mDiagnosticsServiceConnection);
        mDiagnosticsService = null;

        if (hearableManager != null) {
            hearableManager.unregisterSppMessageListener(mSppListener);
        }
    }

    /**
     * Returns true only when status, serial and version have all arrived and the buds are coupled,
     * or coupling is not a supported test item. When everything has arrived but the buds are
     * uncoupled and coupling is supported, it shows the coupling dialog and returns false.
     * Coupling is read from BudsDeviceInfo.coupled, not mCoupling.
     */
    private boolean checkAllInfoReceived() {
        Log.i(TAG, "checkAllInfoReceived() mIsReceivedEarbudStatus : " + mIsReceivedEarbudStatus +
                ", mIsReceivedSerialNumber : " + mIsReceivedSerialNumber
                + ", mIsReceivedSwVersion : " + mIsReceivedSwVersion);
        if (mIsReceivedEarbudStatus && mIsReceivedSerialNumber && mIsReceivedSwVersion) {
            Log.i(TAG, "isAllInfoReceived() all received!");
            if (!BudsDeviceInfo.coupled &&
                    SpecificationFactory.getInstance().isSupported(HearableTestItem.COUPLING)) {
                showCouplingDialog();
                return false;
            }
            return true;
        }
        return false;
    }

    private final ServiceConnection mDiagnosticsServiceConnection = new ServiceConnection() {

        public void onBindingDied(ComponentName name) {
            mDiagnosticsService = null;
        }

        public void onNullBinding(ComponentName name) {
            mDiagnosticsService = null;
        }

        // The manager comes from the binder, so the SPP listener can only be registered once the
        // service has connected.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDiagnosticsService = (DiagnosticsService.LocalBinder) service;
            hearableManager = mDiagnosticsService.getHearableManager();
            hearableManager.registerSppMessageListener(mSppListener);
        }

        public void onServiceDisconnected(ComponentName name) {
            // The service went away while this activity is alive, so close it
            mDiagnosticsService = null;
            finish();
        }
    };

    /**
     * Uploads and finishes only when checkToTest passes. If it fails, the popup stays open showing
     * the failed rows and reasons. Once the checks pass the activity always finishes, even when
     * mIsSentAllInfo already blocked a second upload.
     */
    private void sendAllInfo() {
        Log.i(TAG, "sendAllInfo()");

        if (checkToTest()) {
            GDBundle bundle = new GDBundle("BUDS_DEVICE_INFO");
            bundle.putString("MODEL_NAME", mModelNumber);
            bundle.putString("L_SERIAL_NUMBER", mLeftSerial);
            bundle.putString("R_SERIAL_NUMBER", mRightSerial);
            // The bundle carries no colour data, so both colour keys are always sent empty.
            bundle.putString("L_COLOR", "");
            bundle.putString("R_COLOR", "");
            bundle.putString("L_SW_VERSION", mLeftSwVersion);
            bundle.putString("R_SW_VERSION", mRightSwVersion);
            bundle.putString("L_BATTERY_LEVEL", mLeftBatteryLevel);
            bundle.putString("R_BATTERY_LEVEL", mRightBatteryLevel);
            bundle.putString("CRADLE_BATTERY_LEVEL", mCradleBatteryLevel);
            bundle.putString("COUPLING_STATUS", mCoupling);
            bundle.putString("WEARABLE_APP_VERSION", getWearableAppVersion());

            if (!mIsSentAllInfo) {
                mIsSentAllInfo = true;

                // When the service reference is null the NullPointerException is caught and
                // printed, and finish still runs without the info having been delivered.
                try {
                    mDiagnosticsService.updateBudsInfo(bundle);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
            finish();

        } else {
            Log.i(TAG, "sendAllInfo : checkToTest is false");
        }
    }

    /**
     * Scans the installed application list for the wearable manager package, compared
     * case-insensitively, and reads its versionName. Returns "" when the package is absent or
     * every lookup throws. A failed lookup only prints the exception and the scan goes on.
     */
    private String getWearableAppVersion() {
        List<ApplicationInfo> appList = getApplicationContext()
                .getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String packageName = "com.samsung.android.app.watchmanager";
        String version = "";

        for (ApplicationInfo appInfo : appList) {
            if (packageName.equalsIgnoreCase(appInfo.packageName)) {
                try {
                    version = getApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(appInfo.packageName, 0).versionName;

                    Log.i(TAG, "getWearableAppVersion() found : Galaxy Wearable App Version : " + version);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return version;
    }

    /**
     * Paints the model and serial rows neutral, then grades each value read from the
     * BudsDeviceInfo statics. Every check runs even after one fails, so every failing row is
     * coloured and gets its own reason. The result is true only if no check failed.
     */
    private boolean checkToTest() {
        boolean result = true;

        mFailReasonTextView.setText("");
        updateResult(BudsDeviceInfo.modelNumber,
                Defines.ResultType.NOT_FINISHED, mModelNameTextView);
        updateResult(BudsDeviceInfo.serialNumberLeft,
                Defines.ResultType.NOT_FINISHED, mLeftSerialNumberTextView);
        updateResult(BudsDeviceInfo.serialNumberRight,
                Defines.ResultType.NOT_FINISHED, mRightSerialNumberTextView);

        // For the Buds model only the model and serial rows are shown, and the result is always
        // true. Version, coupling and battery checks are skipped.
        if (DeviceConfig.instance().getModelName() == ModelName.Buds) {
            return true;
        }

        // Equal strings pass. If neither version arrived, both are still "" from onCreate and so
        // count as a match.
        if (BudsDeviceInfo.swVersionLeft.equals(BudsDeviceInfo.swVersionRight)) {
            updateResult(BudsDeviceInfo.swVersionLeft,
                    Defines.ResultType.PASS, mLeftSwVersionTextView);
            updateResult(BudsDeviceInfo.swVersionRight,
                    Defines.ResultType.PASS, mRightSwVersionTextView);
        } else {
            updateResult(BudsDeviceInfo.swVersionLeft,
                    Defines.ResultType.FAIL, mLeftSwVersionTextView);
            updateResult(BudsDeviceInfo.swVersionRight,
                    Defines.ResultType.FAIL, mRightSwVersionTextView);
            Log.i(TAG, "sw version mismatched!");
            result = false;
            // The version reason is the only one appended without a leading newline. So when
            // versions match but coupling fails, the reason text starts with an empty line.
            mFailReasonTextView.append("- ");
            mFailReasonTextView.append(getString(R.string.IDS_HEARABLE_SW_MISMATCH));
        }

        if (BudsDeviceInfo.coupled) {
            updateResult("OK", Defines.ResultType.PASS, mCouplingTextView);
        } else {
            updateResult("No", Defines.ResultType.FAIL, mCouplingTextView);
            result = false;
            mFailReasonTextView.append("\n");
            mFailReasonTextView.append("- ");
            mFailReasonTextView.append(getString(R.string.IDS_HEARABLE_NO_COUPLING));
        }

        // Each battery needs at least 5 to pass. For example, batteryLeft 5 shows PASS and 4 shows
        // FAIL with the left-battery reason.
        if (BudsDeviceInfo.batteryLeft >= 5) {
            updateResult(Integer.toString(BudsDeviceInfo.batteryLeft),
                    Defines.ResultType.PASS, mLeftBatteryLevelTextView);
        } else {
            updateResult(Integer.toString(BudsDeviceInfo.batteryLeft),
                    Defines.ResultType.FAIL, mLeftBatteryLevelTextView);
            mFailReasonTextView.append("\n");
            mFailReasonTextView.append("- ");
            mFailReasonTextView.append(getString(R.string.IDS_HEARABLE_LEFT_BUDS_BATTERY_FAIL));
            Log.i(TAG, "batteryLeft is lower than 5%.");
            result = false;
        }
        if (BudsDeviceInfo.batteryRight >= 5) {
            updateResult(Integer.toString(BudsDeviceInfo.batteryRight),
                    Defines.ResultType.PASS, mRightBatteryLevelTextView);
        } else {
            updateResult(Integer.toString(BudsDeviceInfo.batteryRight),
                    Defines.ResultType.FAIL, mRightBatteryLevelTextView);
            mFailReasonTextView.append("\n");
            mFailReasonTextView.append("- ");
            mFailReasonTextView.append(getString(R.string.IDS_HEARABLE_RIGHT_BUDS_BATTERY_FAIL));
            Log.i(TAG, "batteryRight is lower than 5%.");
            result = false;
        }
        if (BudsDeviceInfo.batteryCase >= 5) {
            updateResult(Integer.toString(BudsDeviceInfo.batteryCase),
                    Defines.ResultType.PASS, mCradleBatteryLevelTextView);
        } else {
            updateResult(Integer.toString(BudsDeviceInfo.batteryCase),
                    Defines.ResultType.FAIL, mCradleBatteryLevelTextView);
            mFailReasonTextView.append("\n");
            mFailReasonTextView.append("- ");
            mFailReasonTextView.append(getString(R.string.IDS_HEARABLE_CRADLE_BATTERY_FAIL));
            Log.i(TAG, "The cradle battery is lower than 5%.");
            result = false;
        }

        return result;
    }

    /**
     * Sets the view's text and chooses a background by result type, with black text in every case.
     * Any other ResultType leaves the view untouched.
     */
    private void updateResult(String str, Defines.ResultType type, TextView textView) {
        if (type == Defines.ResultType.NOT_FINISHED) {
            textView.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(str);
        } else if (type == Defines.ResultType.PASS) {
            textView.setBackgroundColor(Color.parseColor("#649ff2"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(str);
        } else if (type == Defines.ResultType.FAIL) {
            textView.setBackgroundColor(Color.parseColor("#ee94ae"));
            textView.setTextColor(Color.parseColor("#000000"));
            textView.setText(str);
        }
    }

    /**
     * Receives Bluetooth state changes and parsed SPP replies from the HearableManager it is
     * registered with in onServiceConnected. Its handlers drive the whole collection sequence.
     */
    ISppMessageListener mSppListener = new ISppMessageListener() {

        @Override
        public void onBtStatusMessage(MessageType type) {

            switch (type) {
                case BT_STATUS_CONNECTED:
                    Log.v(TAG, "BT_STATUS_CONNECTED");
                    // Only the Buds model asks for the serial number on connect. For other models
                    // the sequence starts from whichever reply arrives first.
                    if (DeviceConfig.instance().getModelName() == ModelName.Buds) {
                        hearableManager.sendSppMessage(MessageType.SERIAL_NUMBER);
                    }
                    break;
                case BT_STATUS_CONNECTING:
                    Log.v(TAG, "BT_STATUS_CONNECTING");
                    break;
                case BT_STATUS_NONE:
                    Log.v(TAG, "BT_STATUS_NONE");
                    break;
                default:
            }
        }

        @Override
        public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
            if (receivedMsgInfo == null) {
                Log.v(TAG, "receivedMsgInfo is null, so skip!");
                return;
            }

            // Each case casts the reply to the message class matching its type, so msgType and the
            // concrete class must agree.
            switch (receivedMsgInfo.msgType) {
                case FACTORY_HIDDEN_MODE_ON:
                    MsgFactoryHiddenMode factoryHiddenMode = (MsgFactoryHiddenMode) receivedMsgInfo;
                    Log.i(TAG, factoryHiddenMode.msgType.getName() + ": mode = " + factoryHiddenMode.hiddenMode);

                    // Coupling was chosen in the coupling dialog. After sending COUPLING, this
                    // thread sleeps one second before asking the service to uninstall.
                    if (mFactoryModeStatus == FactoryModeStatus.Coupling) {
                        hearableManager.sendSppMessage(MessageType.COUPLING);

                        if (mDiagnosticsService != null) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mDiagnosticsService.uninstallApp(true);
                        }
                    } else if (mFactoryModeStatus == FactoryModeStatus.TestNv) {
                        hearableManager.sendSppMessage(MessageType.TEST_NV_READ);
                    }
                    break;
                case FACTORY_HIDDEN_MODE_OFF:
                    Log.i(TAG, "FACTORY_HIDDEN_MODE_OFF");

                    // Only a reset from onClickReset sets the flag. Then the manager disconnects
                    // and reconnects to the selected device, and the model number is re-read. The
                    // flag is cleared either way, so a mode-off request from the test-NV path does
                    // not reconnect.
                    if (mIsFactoryOffByClick) {
                        // Reconnect to the selected device after a reset
                        hearableManager.disconnect();

                        if (mSelectedBtDevice != null) {
                            hearableManager.connectDevice(mSelectedBtDevice);
                            mModelNumber = BudsDeviceInfo.modelNumber;
                        }
                    }
                    mIsFactoryOffByClick = false;
                    break;
                case EXTENDED_STATUS_UPDATED:
                    Log.i(TAG, "EXTENDED_STATUS_UPDATED");
                    MsgExtendedStatusUpdated extendedStatusUpdated = (MsgExtendedStatusUpdated) receivedMsgInfo;

                    mIsReceivedEarbudStatus = true;
                    // Coupling is stored as "1" or "0" and batteries as decimal strings, ready for
                    // the bundle.
                    mCoupling = extendedStatusUpdated.coupled ? "1" : "0";
                    mLeftBatteryLevel = Integer.toString(extendedStatusUpdated.batteryLeft);
                    mRightBatteryLevel = Integer.toString(extendedStatusUpdated.batteryRight);
                    mCradleBatteryLevel = Integer.toString(extendedStatusUpdated.batteryCase);

                    // When the set is still incomplete, or the coupling dialog took over, a
                    // serial-number request is sent. That request keeps the sequence moving.
                    if (checkAllInfoReceived()) {
                        sendAllInfo();
                    } else {
                        hearableManager.sendSppMessage(MessageType.SERIAL_NUMBER);
                    }
                    break;
                case SERIAL_NUMBER:
                    Log.e(TAG, "SERIAL_NUMBER");
                    MsgSerialNumber msgParseSerialNumber = (MsgSerialNumber) receivedMsgInfo;

                    mIsReceivedSerialNumber = true;
                    Log.i(TAG, "MSG_SERIAL_NUMBER Device Name : " + BudsDeviceInfo.deviceAliasName);
                    mLeftSerial = msgParseSerialNumber.leftSerialNumber;
                    mRightSerial = msgParseSerialNumber.rightSerialNumber;

                    // Serial numbers are also kept in preferences under BUDS_SN_L and BUDS_SN_R,
                    // so they outlive this popup.
                    GdPreferences.set(getApplicationContext(), "BUDS_SN_L", mLeftSerial);
                    GdPreferences.set(getApplicationContext(), "BUDS_SN_R", mRightSerial);

                    // The Buds model uploads as soon as serials arrive, without waiting for status
                    // or version, since checkToTest does not grade them there.
                    if (DeviceConfig.instance().getModelName() == ModelName.Buds) {
                        sendAllInfo();
                    } else {
                        if (checkAllInfoReceived()) {
                            sendAllInfo();
                        }
                    }
                    break;
                case VERSION_INFO:
                    Log.i(TAG, "VERSION_INFO");
                    MsgVersionInfo msgVersionInfo = (MsgVersionInfo) receivedMsgInfo;

                    mIsReceivedSwVersion = true;
                    Log.i(TAG, "MSG_SW_VERSION left = " + msgVersionInfo.leftSwVersion);
                    Log.i(TAG, "MSG_SW_VERSION right = " + msgVersionInfo.rightSwVersion);
                    mLeftSwVersion = msgVersionInfo.leftSwVersion;
                    mRightSwVersion = msgVersionInfo.rightSwVersion;

                    if (checkAllInfoReceived()) {
                        sendAllInfo();
                    }
                    break;
                // VERSION_INFO2 is handled exactly like VERSION_INFO. Either one satisfies the
                // version flag.
                case VERSION_INFO2:
                    Log.i(TAG, "VERSION_INFO");
                    MsgVersionInfo2 msgVersionInfo2 = (MsgVersionInfo2) receivedMsgInfo;

                    mIsReceivedSwVersion = true;
                    Log.i(TAG, "MSG_SW_VERSION2 left = " + msgVersionInfo2.leftSwVersion);
                    Log.i(TAG, "MSG_SW_VERSION2 right = " + msgVersionInfo2.rightSwVersion);
                    mLeftSwVersion = msgVersionInfo2.leftSwVersion;
                    mRightSwVersion = msgVersionInfo2.rightSwVersion;

                    if (checkAllInfoReceived()) {
                        sendAllInfo();
                    }
                    break;
                case TEST_NV_READ:
                    Log.i(TAG, "TEST_NV_READ");
                    MsgTestNv msgTestNv = (MsgTestNv) receivedMsgInfo;

                    // The read passes only if both sides report PASS. The factory-off flag is
                    // cleared first so the mode-off reply that follows will not trigger a
                    // reconnect.
                    if (msgTestNv.leftResult == Defines.ResultType.PASS
                            && msgTestNv.rightResult == Defines.ResultType.PASS) {
                        Log.i(TAG, "Pass!");
                        mIsReceivedTestNv = true;
                        mIsFactoryOffByClick = false;
                        hearableManager.requestFactoryHiddenModeOff();

                        if (checkAllInfoReceived()) {
                            sendAllInfo();
                        }
                    } else {
                        // Any failing side offers the NV write through the dialog. The dialog flag
                        // keeps repeated failures from opening more than one dialog.
                        Log.i(TAG, "Fail!");
                        showTestNvDialog();
                    }
                    break;
                // The result is only logged. A reboot is sent either way, and after two seconds of
                // sleep the service is asked to uninstall.
                case TEST_NV_WRITE_P:
                    Log.i(TAG, "TEST_NV_WRITE_P");
                    MsgTestNv testNvWriteP = (MsgTestNv) receivedMsgInfo;

                    if (testNvWriteP.leftResult == Defines.ResultType.PASS
                            && testNvWriteP.rightResult == Defines.ResultType.PASS) {
                        Log.i(TAG, "Pass!");
                    } else {
                        Log.i(TAG, "Fail!");
                    }
                    hearableManager.sendSppMessage(MessageType.REBOOT);

                    if (mDiagnosticsService != null) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mDiagnosticsService.uninstallApp(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Does nothing until the service has connected. A connected manager offers its reconnect
     * dialog. Otherwise every row is reset to "-" before the device search dialog opens.
     */
    public void onClickConnect(View view) {
        Log.i(TAG, "onButtonClick buttonConnectToBuds");
        if (hearableManager == null) return;
        if (hearableManager.isConnected()) {
            hearableManager.showReconnectDialog(this);
        } else {
            updateResult("-", Defines.ResultType.NOT_FINISHED, mModelNameTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mCouplingTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mLeftBatteryLevelTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mRightBatteryLevelTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mCradleBatteryLevelTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mLeftSerialNumberTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mRightSerialNumberTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mLeftSwVersionTextView);
            updateResult("-", Defines.ResultType.NOT_FINISHED, mRightSwVersionTextView);
            hearableManager.showSearchDeviceDialog(this);
        }
    }

    /**
     * Clearing the three received flags forces a fresh round of status, serial and version
     * messages before anything is uploaded again. The reconnect itself happens in the
     * FACTORY_HIDDEN_MODE_OFF handler, which this flag enables.
     */
    public void onClickReset(View view) {
        Log.i(TAG, "onClickReset()");
        if (hearableManager == null) return;

        mIsReceivedEarbudStatus = false;
        mIsReceivedSerialNumber = false;
        mIsReceivedSwVersion = false;

        if (hearableManager.isConnected()) {
            mIsFactoryOffByClick = true;
            hearableManager.requestFactoryHiddenModeOff();
            return;
        }
        hearableManager.showSearchDeviceDialog(this);
    }

    /**
     * Offers only a yes button and cannot be dismissed by touching outside. Choosing yes sends
     * TEST_NV_WRITE_P, whose reply reboots the buds and asks the service to uninstall.
     */
    public void showTestNvDialog() {
        Log.i(TAG, "showTestNvDialog() mIsShowingTestNvDialog = " + mIsShowingTestNvDialog);
        if (!mIsShowingTestNvDialog) {
            mIsShowingTestNvDialog = true;

            AlertDialog.Builder dlg_test_nv = new AlertDialog.Builder(this);
            dlg_test_nv.setTitle(getString(R.string.IDS_HEARABLE_NV_MATCHING_TITLE));
            dlg_test_nv.setMessage(getString(R.string.IDS_HEARABLE_NV_MATCHING_DESCRIPTION));
            dlg_test_nv.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                mIsShowingTestNvDialog = false;
                hearableManager.sendSppMessage(MessageType.TEST_NV_WRITE_P);
            });
            AlertDialog testNvDialog = dlg_test_nv.create();
            testNvDialog.setCanceledOnTouchOutside(false);
            testNvDialog.show();
        }
    }

    /**
     * Yes sets mFactoryModeStatus to Coupling before requesting hidden mode on, so the mode-on
     * reply knows to send COUPLING. No only clears the guard, so the dialog can appear again on
     * the next complete round.
     */
    public void showCouplingDialog() {
        Log.i(TAG, "showCouplingDialog() mIsShowingCouplingDialog = " + mIsShowingCouplingDialog);
        if (!mIsShowingCouplingDialog) {
            mIsShowingCouplingDialog = true;

            AlertDialog.Builder dlg_coupling = new AlertDialog.Builder(this);
            dlg_coupling.setTitle(getString(R.string.IDS_HEARABLE_COUPLING_TITLE));
            dlg_coupling.setMessage(getString(R.string.IDS_HEARABLE_COUPLING_DESCRIPTION));
            dlg_coupling.setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                mIsShowingCouplingDialog = false;
                mFactoryModeStatus = FactoryModeStatus.Coupling;
                hearableManager.requestFactoryHiddenModeOn(HearableTestItem.COUPLING);
            });
            dlg_coupling.setNegativeButton(getString(R.string.no), (dialog, which) -> {
                dialog.dismiss();
                mIsShowingCouplingDialog = false;
            });
            AlertDialog coupligDialog = dlg_coupling.create();
            coupligDialog.setCanceledOnTouchOutside(false);
            coupligDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is treated as the device picker's result. Any other code, or a result
        // other than RESULT_OK, is ignored.
        switch (requestCode) {
            // Result of the device connect request
            case 0:
                Log.i(TAG, "REQUEST_CONNECT_DEVICE result = " + resultCode);

                if (resultCode == Activity.RESULT_OK) {
                    // The chosen address comes back as an extra under
                    // BluetoothDeviceListActivity's key and is turned into a device through the
                    // manager.
                    String address = data.getExtras().getString(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    mSelectedBtDevice = new GdBluetoothDevice(hearableManager.getBluetoothDevice(address));

                    Log.i(TAG, "device name : " + mSelectedBtDevice.getModelName());

                    // Only buds devices are connected. The model number is copied from
                    // BudsDeviceInfo right after connectDevice is called, and any other device
                    // gets a not-supported toast.
                    if (mSelectedBtDevice.isBudsDevice()) {
                        hearableManager.connectDevice(mSelectedBtDevice);
                        mModelNumber = BudsDeviceInfo.modelNumber;
                    } else {
                        Log.i(TAG, "Not supported! : ");
                        Toast.makeText(this, R.string.IDS_DIAGNOSTICS_COMPLETE_NOT_SUPPORT, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
        }
    }
}
