/*
 * Runs a manual Bluetooth check that turns the adapter on, starts a discovery scan and ends the
 * test when a device is reported or a 10-second scan timeout expires. onCreate clicks the start
 * button at once, which posts startDiagnosis. That method takes a single-band path, or a two-stage
 * path when the adapter reports dual-core support through reflection: it pins RF core 0 and scans,
 * then pins core 1 and scans again. A BtReceiver registered for ACTION_FOUND records devices and
 * signals mInternalHandler, whose timeout and success messages both end in populateList, which
 * sets PASS or FAIL and finishes the activity. Shared flags coordinate the main thread with short
 * worker threads, and a 3-second polling runnable clicks the start button again once it is
 * re-enabled and the adapter is on.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;

@DiagnosticsUnitAnno(DiagOrder = 20000, DiagCode = "AL0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Bluetooth extends MobileDoctorBaseActivity {

    private static final String TAG = "GdManualBluetooth";

    /**
     * Application context, used for the result text, the SYS_INFO preference and the airplane-mode
     * toggles; it is nulled in onDestroy.
     */
    private Context mContext;
    /**
     * Period of mCheckBTEnableRunnable, and also the delay before its first run after onResume.
     */
    private static final int CHECK_BT_ENABLE_INTERVAL_MS = 3000;
    private TextView mMessageView;
    private Button mStartButton;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices found by the single-band scan or by the core 0 scan of the dual path; populateList
     * reads only this list to decide pass or fail.
     */
    private ArrayList<MobileDoctor_BluetoothListData> mlistData;
    /**
     * Devices found after switching to RF core 1; it is filled only on the dual path and otherwise
     * only checked for emptiness on timeout.
     */
    private ArrayList<MobileDoctor_BluetoothListData> mlistDataBand2;
    /**
     * Set by setGdResult; once true, the polling runnable stops rescheduling itself.
     */
    private boolean mIsResultSet;
    /**
     * True between onResume and onPause or onDestroy; clearing it makes the next polling run exit
     * without reposting.
     */
    private boolean mIsEnableCheckingState;
    /**
     * Polls every 3 s. If the start button was re-enabled after a failed enable attempt and the
     * adapter is now on, it clicks to retry and stops polling; otherwise it reposts itself, so
     * while a scan has the button disabled it keeps polling until a result is set or the activity
     * pauses.
     */
    private Runnable mCheckBTEnableRunnable = new Runnable() {
        public void run() {
            Log.i(TAG, "CheckBTEnable..");
            if (mIsEnableCheckingState && !mIsResultSet) {
                if (mStartButton.isEnabled() && mBluetoothAdapter.isEnabled()) {
                    mStartButton.performClick();
                } else {
                    mHandler.postDelayed(mCheckBTEnableRunnable, CHECK_BT_ENABLE_INTERVAL_MS);
                }
            }
        }
    };

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A true return from handleOnCreate skips all UI and Bluetooth setup below.
        if (handleOnCreate()) {
            return;
        }

        Log.i(TAG, "onCreate");
        mContext = getApplicationContext();

        setContentView(R.layout.manual_bluetooth);

        setTitleDescriptionText(getResources().getString(R.string.IDS_MANUAL_BLUETOOTH),
                getResources().getString(R.string.IDS_MANUAL_BLUETOOTH_GUIDE));

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        // Created on the main thread, so startDiagnosis, and the sleeps inside initBluetooth, run
        // on the UI thread.
        mHandler = new Handler();
        Initialize();

        mIsResultSet = false;

        mMessageView = (TextView) findViewById(R.id.bt_message_view);

        mStartButton = (Button) findViewById(R.id.bt_start_botton);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Bluetooth start button clicked");
                // Disabling the button blocks a second start while a scan runs and keeps the
                // polling runnable waiting; the enable-failure branches of startDiagnosis turn it
                // back on.
                view.setEnabled(false);

                // The 10 ms delay lets the click handler return before startDiagnosis, which can
                // sleep for several seconds, begins.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startDiagnosis(null);
                    }
                }, 10);
            }
        });

        // Starts the first attempt immediately on creation, without a user tap.
        mStartButton.performClick();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPasue");
        // Stops the polling runnable and drops the receiver, so no ACTION_FOUND broadcasts are
        // handled while paused.
        mIsEnableCheckingState = false;

        unregisterBtReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // As in onCreate, a true return from handleOnResume skips restarting the polling.
        if (handleOnResume()) {
            return;
        }

        Log.i(TAG, "onResume");
        mIsEnableCheckingState = true;
        mHandler.postDelayed(mCheckBTEnableRunnable, CHECK_BT_ENABLE_INTERVAL_MS);
    }

    @Override
    protected void onDestroy() {
        // The flag is cleared before super.onDestroy, so any polling run still queued exits
        // without reposting.
        mIsEnableCheckingState = false;
        super.onDestroy();
        mContext = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void mOnClick(View v) {
        // The pass, fail and skip buttons finish the activity first and then record the verdict;
        // every other view goes to the base handler.
        switch (v.getId()) {
            case R.id.btn_pass:
                finish();
                setGdResult(Defines.ResultType.PASS);
                break;
            case R.id.btn_fail:
                finish();
                setGdResult(Defines.ResultType.FAIL);
                break;
            case R.id.btn_skip:
                finish();
                setGdResult(Defines.ResultType.USKIP);
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    private boolean mBtDualBandSupported = false;
    private boolean mBtBand0FakeAdded = false;
    private boolean mBtBand1FakeAdded = false;

    /**
     * Records the final verdict: it marks the result as set, which stops the polling runnable,
     * then builds result text under code AL with the flag string BtEx and the saved SYS_INFO
     * preference (default NA) as BtNumb, and passes both to setResult.
     */
    private void setGdResult(Defines.ResultType result) {

        mIsResultSet = true;

        GdResultTxt gdTxt = new GdResultTxt("AL", "Bluetooth", Utils.getResultString(result));

        // Flags: dual band supported, band 0 placeholder added, band 0 found, band 1 placeholder added
        String btAdded = (mBtDualBandSupported ? "T" : "F");
        btAdded += (mBtBand0FakeAdded ? "T" : "F");
        btAdded += (mBtBand0Found ? "T" : "F");
        btAdded += (mBtBand1FakeAdded ? "T" : "F");
        // Example: dual band supported, a device found on band 0, and a band 1 scan that timed out
        // with nothing gives "TFTT"; a fresh single-band run that finds a device gives "FFFF".
        gdTxt.addValue("BtEx", btAdded);

        String btLists = GdPreferences.get(mContext, "SYS_INFO", "NA");

        gdTxt.addValue("BtNumb", btLists);

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),
                getDiagCode(), "", gdTxt));
    }

    @Override
    public void handleGdException(GDBundle args) {
        // Any exception reported through this hook is recorded as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle args, int version) {
        // The bundle and version are ignored; only the result type reaches the private overload.
        setGdResult(result);
    }

    /**
     * Allocates both lists and clears the per-run placeholder, success and band-2 flags;
     * startDiagnosis repeats these resets on every start, clearing the lists rather than
     * reallocating them.
     */
    public void Initialize() {
        mlistData = new ArrayList<MobileDoctor_BluetoothListData>();
        mlistDataBand2 = new ArrayList<MobileDoctor_BluetoothListData>();

        mBtBand0FakeAdded = false;
        mBtBand1FakeAdded = false;

        mIsSuccessHandled = false;
        mStartBand2 = false;

    }

    /**
     * Holder for one discovered device: its reported name, hardware address and the label from
     * getMajorDeviceName. The no-argument constructor starts all three as empty strings, and the
     * copy constructor copies the three references.
     */
    public class MobileDoctor_BluetoothListData {

        private String name;
        private String addr;
        private String device;

        public MobileDoctor_BluetoothListData() {
            this.name = "";
            this.addr = "";
            this.device = "";
        }

        public MobileDoctor_BluetoothListData(MobileDoctor_BluetoothListData input) {
            this.setName(input.getName());
            this.setAddr(input.getAddr());
            this.setDevice(input.getDevice());
        }

        public String getName() {
            return this.name;
        }

        public void setName(String input) {
            this.name = input;
        }

        public String getAddr() {
            return this.addr;
        }

        public void setAddr(String input) {
            this.addr = input;
        }

        public String getDevice() {
            return this.device;
        }

        public void setDevice(String input) {
            this.device = input;
        }
    }

    // Vendor-specific adapter methods, invoked reflectively
    static boolean isDualBtSupported() {
        // Returns whatever the adapter's isDualBtSupported method returns. If the method is
        // absent, the adapter is null, the call throws or the return unboxes from null, the
        // exception is logged and the result is false, which sends startDiagnosis down the
        // single-band path.
        boolean ret = false;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            Class<?> bluetoothAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Method method = bluetoothAdapterClass.getMethod("isDualBtSupported");
            ret = (Boolean) method.invoke(adapter);
        } catch (Exception e) {
            Log.e(TAG, "isDualBtSupported - e: " + e.toString());
            ret = false;
        }

        Log.i(TAG, "isDualBtSupported : " + ret);

        return ret;
    }

    static boolean setRfSingleCore(int core) {
        // Selects RF core 0 or 1 through the adapter's setRfSingleCore method; any reflection
        // failure is logged and returned as false, which both callers treat as a test failure.
        boolean ret = false;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            Class<?> bluetoothAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Method method = bluetoothAdapterClass.getMethod("setRfSingleCore", int.class);
            ret = (Boolean) method.invoke(adapter, core);
        } catch (Exception e) {
            Log.e(TAG, "setRfSingleCore() - e: " + e.toString());
        }

        return ret;
    }

    private void doFail() {
        // Records FAIL but does not finish the activity, so each caller calls finish() itself.
        Log.i(TAG, "FAIL : " + getApplicationContext().getResources().getString(R.string.bluetooth_off));
        setGdResult(Defines.ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

    private void doCheck() {
        setGdResult(Defines.ResultType.CHECK);
        Log.i(TAG, "[total count] check");
    }

    private void scanDualBtDevice() {
        // Pins the radio to core 0 before the first dual-band scan; if that fails, the test ends
        // as FAIL without scanning.
        boolean ret = setRfSingleCore(0);

        if (ret == false) {
            doFail();
            finish();
        } else {
            Log.i(TAG, "set core 0 was successed");
            scanDevice();
        }
    }

    /**
     * Raised by the band-switch worker thread once band 0 has produced a device; from then on,
     * ACTION_FOUND broadcasts go to the band 1 branch.
     */
    private boolean mBtBand0Found = false;
    /**
     * Set when the first band 1 device is recorded; after that, handleDualBand ignores further
     * broadcasts.
     */
    private boolean mBtBand1Found = false;
    /**
     * Lets only the first of possibly several MSG_BT_SCAN_SUCCESS messages run populateList.
     */
    private boolean mIsSuccessHandled = false;
    /**
     * Lets only one worker thread perform the switch to core 1; it is checked and set under the
     * activity's monitor.
     */
    private boolean mStartBand2 = false;

    /**
     * Starts each attempt: it resets per-run state, then chooses the not-supported, dual-band or
     * single-band path. Bluetooth must be present per DeviceInfoManager.mBT, the adapter must be
     * non-null and the test code must not be excluded, otherwise the result is NS. If enabling
     * fails, the button is re-enabled and a retry message is shown, and the polling runnable
     * clicks again once the adapter reports enabled.
     */
    public void startDiagnosis(GDBundle args) {
        Log.i(TAG, "startDiagnosis");

        if (mlistData != null) {
            mlistData.clear();
        }

        if (mlistDataBand2 != null) {
            mlistDataBand2.clear();
        }

        mBtBand0FakeAdded = false;
        mBtBand1FakeAdded = false;

        mIsSuccessHandled = false;
        mStartBand2 = false;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!isExceptedTest(this.getDiagCode()) && DeviceInfoManager.mBT && mBluetoothAdapter != null) {
            mBtDualBandSupported = isDualBtSupported();
            // Reports dual-band support before any scan starts, on either path.
            sendDiagMessage(new GDNotiBundle("BT_INFO").putBoolean("DUAL_BAND_BT_SUPPORT", mBtDualBandSupported));
            if (mBtDualBandSupported) {
                Log.i(TAG, "dualband supported!");

                boolean bWireless = isWirelessConnected();
                // The dual path ends by toggling airplane mode; per the log message, that is not
                // allowed with a wireless connection active, so this case ends as NS.
                if (bWireless) {
                    Log.i(TAG, "BtDualBand and wireless condition : handled as NS. wireless connection is not allowed to turn on airplane mode.");
                    doNS();
                    finish();
                    return;
                }

                boolean enabled = initBluetooth();
                if (enabled) {
                    scanDualBtDevice();
                } else {
                    Log.i(TAG, "failed to init bt. Please check that you allowed the bt enabling popup.");
                    mStartButton.setEnabled(true);
                    mMessageView.setText(R.string.IDS_ENABLE_BT_FAIL_TRY_AGAIN);
                }
            } else {
                boolean enabled = initBluetooth();
                if (enabled) {
                    Log.i(TAG, "singleband");
                    scanDevice();
                } else {
                    Log.i(TAG, "failed to init bt. Please check that you allowed the bt enabling popup..");
                    mStartButton.setEnabled(true);
                    mMessageView.setText(R.string.IDS_ENABLE_BT_FAIL_TRY_AGAIN);
                }
            }

        } else {
            doNS();
            finish();
        }
    }

    private void doNA() {
        Log.i(TAG, "not support");
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
    }

    private void doNS() {
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Turns the adapter on if needed and waits a fixed 3 s, because enable() returns before the
     * state changes. It reports the outcome, cancels any running discovery with a 2 s wait, clears
     * both lists and registers a new receiver for ACTION_FOUND. It returns false only when the
     * adapter is still off after the wait, and then no receiver is registered.
     */
    private boolean initBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "initBluetooth() not enabled");
            mBluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "initBluetooth() enabled");
            sendDiagMessage(new GDNotiBundle("BT_INIT_RESULT").putBoolean("IS_BT_ENABLED", true));
        } else {
            sendDiagMessage(new GDNotiBundle("BT_INIT_RESULT").putBoolean("IS_BT_ENABLED", false));
            return false;
        }

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mlistData.clear();
        mlistDataBand2.clear();

        mReceiver = new BtReceiver();
        final IntentFilter filterBT = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The three-argument registerReceiver exists from API 26, so older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= 26)
            registerReceiver(mReceiver, filterBT, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(mReceiver, filterBT);
        Log.i(TAG, "registerReceiver(receiverBT) ");

        return true;
    }

    /**
     * Nulling the field after unregistering makes later calls no-ops; any exception from
     * unregisterReceiver is ignored.
     */
    private void unregisterBtReceiver() {
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
                mReceiver = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Replaced by a new instance on each initBluetooth call and set to null on unregister.
     */
    private BtReceiver mReceiver = null;
    /**
     * Message codes for mInternalHandler: 0 ends a scan by timeout, and 1 ends it because a device
     * was found.
     */
    private int MSG_BT_TIME_OUT = 0;
    private int MSG_BT_SCAN_SUCCESS = 1;
    /**
     * Each scanDevice call arms one timeout of this length; on the dual path, a successful core
     * switch arms it again for the band 1 scan.
     */
    private static final int TIMEOUT_SCAN = 10000;
    /**
     * Built with the no-argument Handler constructor during field initialisation, so it uses the
     * looper of the thread constructing the activity; worker threads send messages here to bring
     * populateList and finish onto that thread.
     */
    private Handler mInternalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // On timeout, the scan is torn down, then each empty list gets a "No bluetooth device"
            // placeholder and its flag is raised for BtEx. Example: a single-band timeout leaves
            // both lists empty, so both placeholder flags become true.
            if (msg.what == MSG_BT_TIME_OUT) {
                Log.i(TAG, "BT Time Out!!");

                unregisterBtReceiver();
                if (mInternalHandler != null) {
                    mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                }

                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }

                Log.i(TAG, "doUpdateTimer - Finish");

                if (mlistData.size() <= 0) {
                    MobileDoctor_BluetoothListData data = new MobileDoctor_BluetoothListData();
                    data.setName("No bluetooth device");
                    data.setAddr("");
                    data.setDevice("");
                    mlistData.add(data);
                    mBtBand0FakeAdded = true;
                }

                if (mlistDataBand2.size() <= 0) {
                    MobileDoctor_BluetoothListData data = new MobileDoctor_BluetoothListData();
                    data.setName("No bluetooth device");
                    data.setAddr("");
                    data.setDevice("");
                    mlistDataBand2.add(data);
                    mBtBand1FakeAdded = true;
                }

                populateList();
            } else if (msg.what == MSG_BT_SCAN_SUCCESS) {

                // Each handled device starts a thread that sends this message, so repeats are
                // dropped here.
                if (mIsSuccessHandled == true) {
                    Log.i(TAG, "BT BT_SCAN_SUCCESS - already handled");
                    return;
                }
                mIsSuccessHandled = true;

                Log.i(TAG, "BT BT_SCAN_SUCCESS");

                // Same teardown as the timeout branch, but no placeholders are added before
                // populateList.
                unregisterBtReceiver();
                if (mInternalHandler != null) {
                    mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                }

                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }

                populateList();
            }

        }
    };

    /**
     * Starts an asynchronous discovery and arms the 10 s timeout; results arrive through
     * BtReceiver. It is called from the main thread, or from the band-switch worker thread for
     * band 1.
     */
    public void scanDevice() {
        Log.i(TAG, "scanDevice()");

        mBluetoothAdapter.startDiscovery();

        mInternalHandler.sendEmptyMessageDelayed(MSG_BT_TIME_OUT, TIMEOUT_SCAN);

    }

    /**
     * Handles discovery broadcasts on the main thread and records devices; stopping the scan is
     * left to short worker threads that send MSG_BT_SCAN_SUCCESS or start the band 1 scan.
     */
    private class BtReceiver extends BroadcastReceiver {


        /**
         * On a single band, the first reported device is enough. Each broadcast handled before the
         * success message adds its device and starts a thread, so mlistData can hold several
         * entries while only one success message takes effect.
         */
        private void handleSingleBand(Intent intent) {
            Log.i(TAG, "handleSingleBand");

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (device == null) {
                return;
            }

            Log.i(TAG, "Search - name(" + device.getName() + "), Addr(" + device.getAddress()
                    + "), DeviceType(" + getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()) + ")");
            MobileDoctor_BluetoothListData data = new MobileDoctor_BluetoothListData();
            data.setName(device.getName());
            data.setAddr(device.getAddress());
            data.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
            mlistData.add(data);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mBluetoothAdapter != null) {
                            mBluetoothAdapter.cancelDiscovery();
                        }
                        if (mInternalHandler != null) {
                            mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                            mInternalHandler.sendEmptyMessage(MSG_BT_SCAN_SUCCESS);
                        }
                    } catch (Exception e) {

                    }
                }
            }).start();
        }

        /**
         * Dual band runs in two stages keyed on mBtBand0Found and mBtBand1Found. Devices go to
         * mlistData until the worker thread switches to core 1; then the first band 1 device goes
         * to mlistDataBand2 and ends the test.
         */
        private void handleDualBand(Intent intent) {
            Log.i(TAG, "handleDualBand");
            if (mBtBand0Found == false) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device == null) {
                    return;
                }

                Log.i(TAG, "Search - name(" + device.getName() + "), Addr(" + device.getAddress()
                        + "), DeviceType(" + getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()) + ")");
                MobileDoctor_BluetoothListData data = new MobileDoctor_BluetoothListData();
                data.setName(device.getName());
                data.setAddr(device.getAddress());
                data.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
                mlistData.add(data);

                // Band 0 found: switch the RF core to band 1 and scan again
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Several broadcasts can arrive before mBtBand0Found is raised, each
                        // starting this thread; the monitor and mStartBand2 let only the first one
                        // continue.
                        synchronized (MobileDoctor_Manual_Bluetooth.this) {
                            if (mStartBand2 == true) {
                                Log.i(TAG, "start band2 - already called");
                                return;
                            } else {
                                Log.i(TAG, "start band2");
                                mStartBand2 = true;
                            }
                        }
                        try {

                            if (mInternalHandler != null) {
                                mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                            }

                            if (mBluetoothAdapter != null) {
                                mBluetoothAdapter.cancelDiscovery();
                            }

                            // mBtBand0Found is raised only after this 1 s pause, so devices
                            // reported during the pause are still added to mlistData.
                            Thread.sleep(1000);
                            mBtBand0Found = true;
                            boolean ret = setRfSingleCore(1);

                            // If core 1 cannot be selected, the teardown runs on the handler's
                            // thread: airplane mode is toggled on and off before FAIL is recorded,
                            // as populateList does on the dual path.
                            if (ret == false) {
                                mInternalHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        unregisterBtReceiver();
                                        Utils.setAirplaneMode(mContext, true);
                                        Utils.setAirplaneMode(mContext, false);
                                        doFail();
                                        finish();
                                    }
                                });
                            } else {
                                Log.i(TAG, "set core 1 was successed");
                                // Clears the band 1 flag so the first ACTION_FOUND from the new
                                // scan is taken by the band 1 branch.
                                mBtBand1Found = false;
                                scanDevice();
                            }

                        } catch (Exception e) {

                        }
                    }
                }).start();
            } else if (mBtBand1Found == false) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.i(TAG, "Band2 Search - name(" + device.getName() + "), Addr(" + device.getAddress()
                        + "), DeviceType(" + getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()) + ")");

                MobileDoctor_BluetoothListData data = new MobileDoctor_BluetoothListData();
                data.setName(device.getName());
                data.setAddr(device.getAddress());
                data.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
                mlistDataBand2.add(data);

                // Raised on the receiver thread before the worker starts, so later broadcasts from
                // the same scan are ignored at once.
                mBtBand1Found = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mBluetoothAdapter != null) {
                                mBluetoothAdapter.cancelDiscovery();
                            }
                            if (mInternalHandler != null) {
                                mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                                mInternalHandler.sendEmptyMessage(MSG_BT_SCAN_SUCCESS);
                            }
                        } catch (Exception e) {

                        }
                    }
                }).start();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BtReceiver " + intent.getAction());
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_FOUND");

                if (!mBtDualBandSupported) {
                    handleSingleBand(intent);
                } else {
                    handleDualBand(intent);
                }
            } else if ("android.bluetooth.device.action.RSSI".equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_RSSI");
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_UUID");
            }
        }


        /**
         * Maps the major device class to a lowercase label stored in the device field; any value
         * not listed becomes "unknown".
         */
        private String getMajorDeviceName(int majorDeviceClass) {
            switch (majorDeviceClass) {
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    return "audio_video";
                case BluetoothClass.Device.Major.COMPUTER:
                    return "computer";
                case BluetoothClass.Device.Major.HEALTH:
                    return "health";
                case BluetoothClass.Device.Major.IMAGING:
                    return "imaging";
                case BluetoothClass.Device.Major.MISC:
                    return "misc";
                case BluetoothClass.Device.Major.NETWORKING:
                    return "networking";
                case BluetoothClass.Device.Major.PERIPHERAL:
                    return "peripheral";
                case BluetoothClass.Device.Major.PHONE:
                    return "phone";
                case BluetoothClass.Device.Major.TOY:
                    return "toy";
                case BluetoothClass.Device.Major.UNCATEGORIZED:
                    return "uncategorized";
                case BluetoothClass.Device.Major.WEARABLE:
                    return "wearable";
                default:
                    return "unknown";
            }
        }

    }

    /**
     * Runs at the end of every scan. It builds a status string prefixed pass when mlistData has
     * entries and appends name&&addr&&device|| for each entry, so one keyboard gives
     * "Bt||pass||Kbd&&A1&&peripheral||". It then unregisters the receiver, toggles airplane mode
     * on the dual path, sets PASS or FAIL from the prefix and finishes; mlistDataBand2 never
     * enters the string.
     */
    private void populateList() {
        Log.i(TAG, "populateList");

        String resultStatus;

        if (mlistData.size() > 0) {
            resultStatus = "Bt||pass||";
            Log.i(TAG, "test - pass");
        } else {
            resultStatus = "Bt||fail||";
            Log.i(TAG, "test - fail");
        }

        for (MobileDoctor_BluetoothListData data : mlistData) {
            resultStatus += data.getName() + "&&";
            resultStatus += data.getAddr() + "&&";
            resultStatus += data.getDevice() + "||";
        }

        unregisterBtReceiver();

        if (mBtDualBandSupported) {
            // Per the log, switching airplane mode on and then off returns Bluetooth to its
            // default state after setRfSingleCore pinned a core.
            Utils.setAirplaneMode(mContext, true);
            Utils.setAirplaneMode(mContext, false);
            Log.i(TAG, "bt restored as default by set airplane mode");
        }

        if (resultStatus.startsWith("Bt||fail||")) {
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
        } else {
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }
        finish();
    }

    /**
     * Returns false for any context.
     */
    public boolean onPreStart(Context context) {
        return false;
    }

    /**
     * Returns true for any arguments.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager dim, GDBundle args) {
        return true;
    }
}
