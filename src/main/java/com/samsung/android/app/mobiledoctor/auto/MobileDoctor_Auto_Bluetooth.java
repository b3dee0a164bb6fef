/*
 * Runs an automatic Bluetooth check. It turns the adapter on if needed, registers a receiver for
 * discovery results, starts discovery with a 10-second timeout, and records a PASS, FAIL, NS or NA
 * result. On adapters that report dual-band support, it first scans with RF core 0. On the first
 * device found there, a worker thread switches to core 1 by reflection and scans again. The
 * receiver, its worker threads and the 10-second timeout each end a scan by posting to
 * mInternalHandler, which unregisters the receiver, stops discovery and calls populateList to set
 * the result. The found flags, device lists and guard flags are shared between the receiver, those
 * threads and the handler, and startDiagnosis resets them on every run.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class MobileDoctor_Auto_Bluetooth extends MobileDoctorBase {

    private static String TAG = "GDAutoBluetooth";
    /**
     * Delay in milliseconds of the timeout message. scanDevice reposts it, so in dual-band mode
     * the core-0 scan and the core-1 scan each get their own 10-second window.
     */
    private static final int TIMEOUT_SCAN = 10 * 1000;


    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Devices from the single-band scan or the core-0 scan. Only this list is written into the
     * result string and decides pass or fail in populateList.
     */
    private ArrayList<MobileDoctor_BluetoothListData> mlistData;
    /**
     * Devices from the core-1 scan. It is filled only in dual-band mode.
     */
    private ArrayList<MobileDoctor_BluetoothListData> mlistDataBand2;

    private BtReceiver mReceiver = null;
    /**
     * Message codes understood by mInternalHandler: timeout (0) and scan success (1).
     */
    private int MSG_BT_TIME_OUT = 0;
    private int MSG_BT_SCAN_SUCCESS = 1;

	/**
	 * Set by the core-0 worker thread after core-0 discovery has been cancelled. From then on,
	 * ACTION_FOUND events go to the core-1 branch of handleDualBand.
	 */
	private boolean mBtBand0Found = false;
	private boolean mBtBand1Found = false;

	private boolean mBtDualBandSupported = false;
	/**
	 * Set when the timeout path inserts a "No bluetooth device" placeholder into the matching
	 * list. They are reported in the BtEx value.
	 */
	private boolean mBtBand0FakeAdded = false;
	private boolean mBtBand1FakeAdded = false;

	/**
	 * Lets MSG_BT_SCAN_SUCCESS be handled only once. In single-band mode every found device starts
	 * a thread that posts this message.
	 */
	private boolean mIsSuccessHandled = false;
    /**
     * Ensures the switch to core 1 happens once, even when several core-0 devices arrive before
     * mBtBand0Found is set. It is checked and set while holding the lock on the outer instance.
     */
    private boolean mStartBand2 = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;

        // Both lists must exist before startDiagnosis runs, because initBluetooth clears them
        // without a null check.
        mlistData = new ArrayList<>();
        mlistDataBand2 = new ArrayList<>();

		mBtBand0FakeAdded = false;
		mBtBand1FakeAdded = false;
		mIsSuccessHandled = false;
        mStartBand2 = false;
    }

    /* check bt dual supported */
    static boolean isDualBtSupported() {
        // Looks up and invokes isDualBtSupported on the default adapter by reflection. Any
        // exception is logged and leaves false, so the single-band path is taken.
        boolean ret = false;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Class<?> btAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Method IsDualBt = btAdapterClass.getMethod("isDualBtSupported");
            ret = (boolean) IsDualBt.invoke(btAdapter);
        } catch (Exception e) {
            Log.e(TAG, "isDualBtSupported - e: " + e.toString());
        }
        Log.i(TAG, "isDualBtSupported : " + ret);
        return ret;
    }

    /* set bt rf core 1 or 0 */
    static boolean setRfSingleCore(int coreId) {
        // Calls setRfSingleCore(coreId) on the default adapter by reflection. Any exception
        // returns false, and both callers treat false as a failed test.
        boolean ret = false;
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            Class<?> btAdapterClass = Class.forName("android.bluetooth.BluetoothAdapter");
            Method SetRfSingleCoreId = btAdapterClass.getMethod("setRfSingleCore", int.class);
            ret = (boolean) SetRfSingleCoreId.invoke(btAdapter, coreId);
        }
        catch (Exception e) {
            Log.e(TAG, "setRfSingleCore() - e: " + e.toString());
            return ret;
        }
        return ret;
    }

    /**
     * Records FAIL. The log line always cites the Bluetooth-off string, even when the failure is a
     * core switch that was rejected.
     */
    private void doFail() {
        // bt is not enabled
        Log.i(TAG, "FAIL : "+mContext.getResources().getString(R.string.bluetooth_off));
		setGdResult(Defines.ResultType.FAIL);
        Log.i(TAG, "[total count] fail");
    }

	@Override
    public void startDiagnosis(GDBundle bundle) {
        // Resets all per-run state so that flags and devices from an earlier run cannot change
        // this run's verdict or its BtEx value.
        Log.i(TAG, "startDiagnosis");
        if (mlistData != null) mlistData.clear();
        if (mlistDataBand2 != null) mlistDataBand2.clear();
        mBtBand0Found = false;
        mBtBand1Found = false;
		mBtBand0FakeAdded = false;
		mBtBand1FakeAdded = false;

        mIsSuccessHandled = false;
        mStartBand2 = false;

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A new receiver is made on every run, because the finishing paths set mReceiver to null
        // after unregistering it.
        mReceiver = new BtReceiver();

        // An excluded test, a device flagged as having no Bluetooth, or no adapter gives NS before
        // any receiver is registered or any scan is started.
        if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mBT || mBluetoothAdapter == null) {
            doNS();
            return;
        }

		mBtDualBandSupported = isDualBtSupported();
        // Tells the host whether dual-band is supported before the scan starts.
        sendDiagMessage(new GDNotiBundle("BT_INFO")
                .putBoolean("DUAL_BAND_BT_SUPPORT", mBtDualBandSupported));

        if (mBtDualBandSupported) {
            Log.i(TAG, "dualband supported!");
            if (initBluetooth()) {
                scanDualBtDevice();
            } else {
                Log.i(TAG, "failed to init bt");
                doFail();
            }
        } else {
            if (!initBluetooth()) {
                doFail();
            } else {
                Log.i(TAG, "singleband");
                scanDevice();
            }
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
     * Returns false, without registering anything, when the adapter is still off after the enable
     * request. The 3-second and 2-second waits block the calling thread.
     */
    private boolean initBluetooth() {
        if (!mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "initBluetooth() not enabled");
            // Waits a fixed 3 seconds after the enable request and then checks isEnabled again,
            // rather than listening for a state change.
            mBluetoothAdapter.enable();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (mBluetoothAdapter.isEnabled()) {
            Log.i(TAG, "initBluetooth() enabled");

            // Cancels any discovery already running and waits 2 seconds, so that the later
            // startDiscovery begins a fresh scan.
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
            IntentFilter btFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // The registerReceiver overload that takes a flags argument is used only from API 26
            // upward.
            if (Build.VERSION.SDK_INT >= 26) {
                mContext.registerReceiver(mReceiver, btFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, btFilter);
            }
            Log.i(TAG, "registerReceiver(receiverBT) ");

            return true;
        } else {
            return false;
        }
    }

    /**
     * Called for the single-band scan, for the core-0 scan, and again from the core-0 worker
     * thread for the core-1 scan. Each call posts a new timeout.
     */
    public void scanDevice() {
        Log.i(TAG, "scanDevice()");
        mBluetoothAdapter.startDiscovery();
        mInternalHandler.sendEmptyMessageDelayed(MSG_BT_TIME_OUT, TIMEOUT_SCAN);
    }

    /**
     * The receiver was already registered by initBluetooth, so a failed switch to core 0 must
     * unregister it before reporting FAIL.
     */
    private void scanDualBtDevice() {
        boolean result = setRfSingleCore(0);
        if (!result) {
            if (mReceiver != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            doFail();
            return;
        } else {
            Log.i(TAG, "set core 0 was successed");
            scanDevice();
        }
    }

    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that built this object. Both ways a scan can end (timeout or success) are funnelled through
     * here.
     */
    private Handler mInternalHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_BT_TIME_OUT) {
                Log.i(TAG, "BT Time Out!!");

                // The null checks let this cleanup run safely after another path has already
                // unregistered the receiver.
                if (mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                    mReceiver = null;
                }
                if (mInternalHandler != null) {
                    mInternalHandler.removeMessages(MSG_BT_TIME_OUT);
                }

                if (mBluetoothAdapter != null) {
                    mBluetoothAdapter.cancelDiscovery();
                }

                Log.i(TAG, "doUpdateTimer - Finish");

                // Example: a single-band run that finds nothing in 10 seconds gets one placeholder
                // in each list, because mlistDataBand2 is never filled in single-band mode. Both
                // fake flags then become true.
                if (mlistData.size() <= 0) {
                    MobileDoctor_BluetoothListData listData0 = new MobileDoctor_BluetoothListData();
                    listData0.setName("No bluetooth device");
                    listData0.setAddr("");
                    listData0.setDevice("");
                    mlistData.add(listData0);
					mBtBand0FakeAdded = true;
                }

                if (mlistDataBand2.size() <= 0) {
                    MobileDoctor_BluetoothListData listData1 = new MobileDoctor_BluetoothListData();
                    listData1.setName("No bluetooth device");
                    listData1.setAddr("");
                    listData1.setDevice("");
                    mlistDataBand2.add(listData1);
					mBtBand1FakeAdded = true;
                }

                populateList();
            } else if (msg.what == MSG_BT_SCAN_SUCCESS) {
                // Several found events can each post a success message. Only the first one
                // proceeds; later ones return here.
                if (mIsSuccessHandled) {
                    Log.i(TAG, "BT BT_SCAN_SUCCESS - already handled");
                    return;
                } else {
                    mIsSuccessHandled = true;
                }

                Log.i(TAG, "BT BT_SCAN_SUCCESS");
                if (mReceiver != null) {
                    mContext.unregisterReceiver(mReceiver);
                    mReceiver = null;
                }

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
     * Builds "Bt||" + result + "||" followed by one "name&&addr&&type||" group per entry of
     * mlistData. For example, one audio device named Buds gives "Bt||pass||Buds&&" + its address +
     * "&&audio_video||".
     */
    private void populateList() {
        Log.i(TAG, "populateList");

        String data = "Bt||";
        String result = "fail";

        Iterator<MobileDoctor_BluetoothListData> iter = mlistData.iterator();
        MobileDoctor_BluetoothListData listData = null;

        if (mlistData.size() > 0)
            result = "pass";

        Log.i(TAG, "test - "+result);
        data += result+"||";

        while (iter.hasNext()) {
            listData = iter.next();
            data += listData.getName()+"&&"+listData.getAddr()+"&&"+listData.getDevice()+"||";
        }

        // The receiver may already have been unregistered by the handler, so the null check keeps
        // it from being unregistered twice.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // Turning airplane mode on and then off returns Bluetooth to its default state after a
        // single-core scan. The log line below records this restore.
        if (mBtDualBandSupported) {
            Utils.setAirplaneMode(mContext, true);
            Utils.setAirplaneMode(mContext,false);
            Log.i(TAG, "bt restored as default by set airplane mode");
        }
        // The verdict is based only on the pass/fail result, not on the text of the device names.
        if ("fail".equals(result)) {
			setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
        } else {
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }
    }

	/**
	 * BtEx holds four T/F letters: dual-band support, core-0 placeholder, core-0 found, and core-1
	 * placeholder. For example, a dual-band run that finds a core-0 device but times out on core 1
	 * gives "TFTT".
	 */
	private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt bluetooth = new GdResultTxt("AL","Bluetooth", Utils.getResultString(resultType));
		bluetooth.addValue("BtEx", (mBtDualBandSupported ? "T":"F") + (mBtBand0FakeAdded ? "T":"F") + (mBtBand0Found ? "T":"F") + (mBtBand1FakeAdded ? "T":"F"));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", bluetooth));
    }

    /**
     * Sends each ACTION_FOUND event to the single-band or dual-band handler, chosen by the flag
     * set in startDiagnosis.
     */
    private class BtReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "BtReceiver "+intent.getAction());
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_FOUND");
				if (mBtDualBandSupported == false) {
                    handleSingleBand(intent);
				} else {
                    handleDualBand(intent);
				}
            } else if("android.bluetooth.device.action.RSSI".equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_RSSI");
            } else if(BluetoothDevice.ACTION_UUID.equals(action)) {
                Log.i(TAG, "BluetoothDevice.ACTION_UUID");
            }
        }

        /**
         * Adds the found device to mlistData. A worker thread then cancels discovery and posts
         * success, and the handler ignores every success after the first.
         */
        private void handleSingleBand(Intent intent) {
            Log.i(TAG, "handleSingleBand");
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }

            Log.i(TAG, "Search - name("+device.getName()+"), Addr("+device.getAddress()+"), DeviceType("+getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass())+")");

            MobileDoctor_BluetoothListData listData = new MobileDoctor_BluetoothListData();
            listData.setName(device.getName());
            listData.setAddr(device.getAddress());
            listData.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
            mlistData.add(listData);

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
         * Core-0 results are collected until mBtBand0Found becomes true. After that, the first
         * core-1 result is collected and later events change nothing.
         */
        private void handleDualBand(Intent intent) {
            Log.i(TAG, "handleDualBand");
            if (!mBtBand0Found) { /* core 0 scan */
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }

                Log.i(TAG, "Search - name("+device.getName()+"), Addr("+device.getAddress()+"), DeviceType("+getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass())+")");

                MobileDoctor_BluetoothListData listData = new MobileDoctor_BluetoothListData();
                listData.setName(device.getName());
                listData.setAddr(device.getAddress());
                listData.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
                mlistData.add(listData);

                // Runs off the receiver thread because it sleeps and calls scanDevice. The timeout
                // is removed first, so the core-0 window cannot end the test while the switch is
                // in progress.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (MobileDoctor_Auto_Bluetooth.this) {
                            if (mStartBand2) {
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

                            // During this 1-second pause mBtBand0Found is still false, so more
                            // core-0 devices can still be added to mlistData.
                            Thread.sleep(1000);

                            mBtBand0Found = true;

                            boolean result = setRfSingleCore(1);
                            // A rejected switch to core 1 unregisters the receiver, restores the
                            // radio by toggling airplane mode, and records FAIL from this worker
                            // thread.
                            if (!result) {
                                if (mReceiver != null) {
                                    mContext.unregisterReceiver(mReceiver);
                                    mReceiver = null;
                                }
                                Utils.setAirplaneMode(mContext, true);
                                Utils.setAirplaneMode(mContext, false);
                                doFail();
                            } else {
                                Log.i(TAG, "set core 1 was successed");
                                mBtBand1Found = false;
                                // Starts the core-1 scan. This also posts a new 10-second timeout.
                                scanDevice();
                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();

            } else if (!mBtBand1Found) { /* core 1 scan */
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.i(TAG, "Band2 Search - name("+device.getName()+"), Addr("+device.getAddress()+"), DeviceType("+getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass())+")");

                MobileDoctor_BluetoothListData listData = new MobileDoctor_BluetoothListData();
                listData.setName(device.getName());
                listData.setAddr(device.getAddress());
                listData.setDevice(getMajorDeviceName(device.getBluetoothClass().getMajorDeviceClass()));
                mlistDataBand2.add(listData);

                // Setting this flag before the thread starts means later found events match
                // neither branch and are dropped.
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

        /**
         * Maps a major device class constant to a lowercase label. Any value not listed gives
         * "unknown".
         */
        private String getMajorDeviceName(int major) {
            String devicename = "unknown";
            switch (major) {
                case BluetoothClass.Device.Major.AUDIO_VIDEO:
                    devicename = "audio_video";
                    break;
                case BluetoothClass.Device.Major.COMPUTER:
                    devicename = "computer";
                    break;
                case BluetoothClass.Device.Major.HEALTH:
                    devicename = "health";
                    break;
                case BluetoothClass.Device.Major.IMAGING:
                    devicename = "imaging";
                    break;
                case BluetoothClass.Device.Major.MISC:
                    devicename = "misc";
                    break;
                case BluetoothClass.Device.Major.NETWORKING:
                    devicename = "networking";
                    break;
                case BluetoothClass.Device.Major.PERIPHERAL:
                    devicename = "peripheral";
                    break;
                case BluetoothClass.Device.Major.PHONE:
                    devicename = "phone";
                    break;
                case BluetoothClass.Device.Major.TOY:
                    devicename = "toy";
                    break;
                case BluetoothClass.Device.Major.WEARABLE:
                    devicename = "wearable";
                    break;
                case BluetoothClass.Device.Major.UNCATEGORIZED:
                    devicename = "uncategorized";
                    break;
                default:
                    break;
            }
            return devicename;
        }
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception in the diagnostic is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle errorBundle, int subItemIndex) {
        // The error bundle and sub-item index are ignored. Only the result type is used.
        setGdResult(resultType);
    }

    /**
     * Holds a name, address and device-type label for each entry. The no-argument constructor
     * starts all three as empty strings, and the copy constructor copies them through the setters.
     */
    public class MobileDoctor_BluetoothListData {

        private String name;
        private String addr;
        private String device;

        public MobileDoctor_BluetoothListData() {
            name = "";
            addr = "";
            device = "";
        }

        public MobileDoctor_BluetoothListData(MobileDoctor_BluetoothListData _data) {
            this.setName(_data.getName());
            this.setAddr(_data.getAddr());
            this.setDevice(_data.getDevice());
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddr() {
            return addr;
        }

        public void setAddr(String addr) {
            this.addr = addr;
        }

        public String getDevice() {
            return device;
        }

        public void setDevice(String device) {
            this.device = device;
        }
    }
}
