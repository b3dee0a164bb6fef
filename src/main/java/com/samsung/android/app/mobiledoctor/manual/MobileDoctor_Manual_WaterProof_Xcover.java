/*
 * Runs a manual water-resistance diagnostic. It connects over a Bluetooth RFCOMM socket to a
 * bonded device named with "P Sensor", sends it AT text commands and turns its barometer readings
 * into L leak and S leak percentages. Each command method sets staus before writing, and
 * ConnectedBluetoothThread tags each reply with it, so mBluetoothHandler on the main thread parses
 * it as battery, reference or sample data. Sampling waits for pressure to fall more than 2.0 below
 * the reference, then stores every tenth reading in BaroData slots 2 to 25. Checks at idx 7, 11,
 * 16 and 26 may end the run early or give the final verdict.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.IWindowManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import com.samsung.android.compat.SemCompat;

/*
 * Water resistance test that reads barometer values from a paired "P Sensor"
 * Bluetooth device and evaluates L leak / S leak.
 */
@DiagnosticsUnitAnno(
		DiagCode = "DAA",
		DiagOrder = 20000,
		Repair = true,
		DiagType = DiagType.MANUAL)
public class MobileDoctor_Manual_WaterProof_Xcover extends MobileDoctorBaseActivity {
	private static final String TAG = MobileDoctor_Manual_WaterProof_Xcover.class.getSimpleName();

	private String m_strCameraPackage = "null";
	private String centData = "NG";

	public static boolean mCameraRangeSupport = false;

	/**
	 * Set true only by a PASS in checkLleakBarodata or checkBarodata. onResume redraws PASS from
	 * it, and connectionCheckRunnable reports a pass only when it is true.
	 */
	private boolean isPassWaterProof = false;
	private TextView mTextResult;
	static TextView mTestscreen;
	private TextView mLleak;
	private TextView mSleak;
	private TextView mBatteryCheck;
	private TextView mReferenceVale;
	String cur_date;
	String expire_date;
	private String expireDate="";
	/**
	 * Comma-separated barometer history sent with each result. It is rebuilt from BaroData by the
	 * three history methods, each covering a different number of slots.
	 */
	private String history_data ="NoHistory";
	private String curDate="";
	/**
	 * Latest L leak and S leak as text, reported by every setGdResult call. The check methods
	 * store plain float text here, and the history methods overwrite it with two decimals, for
	 * example "10.00".
	 */
	private String lleak = "0.0";
	private String sleak = "0.0";

	Intent intent;

	private MediaPlayer mMediaPlayer;

	private Button mBtn_Start;

	static TextView mTableTestResult;
	private Handler mMenuHandler = new Handler();
	private Handler connectionCheckHandler = new Handler(); // for the power connection check
	BluetoothAdapter mBluetoothAdapter;
	IntentFilter mUSBIntentFilter;

	Set<BluetoothDevice> mPairedDevices;
	List<String> mListPairedDevices;
	BluetoothDevice mBluetoothDevice;
	BluetoothSocket mBluetoothSocket;
	ConnectedBluetoothThread mThreadConnectedBluetooth;
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when connecting to the
	 * chosen sensor.
	 */
	static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int BT_REQUEST_ENABLE = 1;
	/**
	 * Reply codes: the reader thread sends each reply with the current staus as Message.what, and
	 * mBluetoothHandler picks its parsing branch from this value.
	 */
	static final int BT_MESSAGE_READ = 2;
	static final int BT_MESSAGE_REF = 3;
	static final int BT_MESSAGE_CHECK = 4;
	static final int BT_CONNECTING_STATUS = 5;
	/**
	 * Reference pressure, the mean raw reading divided by 4096. It is static, so it is shared
	 * across instances; Barometer_Ref resets it to 0 before a new average.
	 */
	static float Baro_Ref=0;
	/**
	 * Running sum of raw readings while the reference is averaged. It is kept in a field because
	 * one average can span several reply messages.
	 */
	static float Baro_Total = 0;
	/**
	 * Code the reader thread attaches to the next reply. Every command method except
	 * Barometer_Check_Stop sets it before writing, so the reply lands in the matching parser
	 * branch.
	 */
	int staus = 2;

	/**
	 * Next BaroData slot to fill during sampling. It is set to 2 when the reference completes, and
	 * the checks fire when it reaches 7, 11, 16 and 26.
	 */
	int idx = 0;
	/**
	 * First counts raw readings for the reference average, then counts readings while waiting for
	 * the pressure drop. Once it exceeds 999 the run is shown as FAIL.
	 */
	int cnt = 0;
	/**
	 * Readings since the last stored one; a reading is stored only when this has reached 9, so
	 * every tenth reading fills a slot.
	 */
	int timeidx = 0;
	/**
	 * False after a reply containing LOW, true after "BATTERY OK". It starts true, so a run with
	 * no battery reply proceeds as if the battery were good.
	 */
	Boolean bBattCheck = true;
	/**
	 * True once a socket connects; cleared on connect or write failure. It is written on worker
	 * threads and read on the main thread to decide whether to show the device picker.
	 */
	Boolean bSensorCheck = false;
	/**
	 * False while waiting for the initial drop. It turns true once a reading falls more than
	 * L_LEAK_INITIAL_CHECK_SPEC below the reference, switching to fixed-interval sampling.
	 */
	Boolean findLowestData = false;
	/**
	 * Slot 0 holds the reference, slot 1 the reading that started sampling, and slots 2 to 25 the
	 * stored samples. The leak formulas read slots 0, 6, 10, 15, 16 and 25.
	 */
	float[] BaroData = new float[31];
	/**
	 * Smallest reading seen while waiting for the drop; seeded with Baro_Ref when the reference
	 * completes.
	 */
	float LowestData = 0;

	private Context mContext;

	View popupView;
	String currentDateandTime = Common.getCurrentDateTime();
	private TextView result_txt;
	private TextView[] txt_measure;
	private TextView[] txt_itemName;
	
	/**
	 * Run phases held in cal_step: PRE_START runs battery check and reference, START_CAL starts
	 * sampling; FINISH_CAL does nothing in StrButtonClicked.
	 */
	private static final int PRE_START = 100;
	private static final int START_CAL = 101;
	private static final int FINISH_CAL = 102;

	public static Activity activityWaterProofBLE;
	/**
	 * Minimum fall below the reference, in the same units as Baro_Ref, that starts sampling.
	 * Example: reference 100.5 and reading 98.4 differ by 2.1, which qualifies.
	 */
	public static final float L_LEAK_INITIAL_CHECK_SPEC = 2.0f;

	/**
	 * Static, so one progress dialog is shared across instances; startLoading shows it only when
	 * none is open, and endLoading dismisses it and clears it.
	 */
	public static ProgressDialog loadingDialog=null;

	/**
	 * Route names for the factory_test_route parameter, indexed by the AUDIO_PATH_* constants
	 * below, which match their positions.
	 */
	private final String[] AUDIO_PATH = {"spk", "rcv", "ear", "hdmi", "off"};
	private AudioManager mAudioManager;
	public static final int AUDIO_PATH_SPK = 0;
	public static final int AUDIO_PATH_RCV = 1;
	public static final int AUDIO_PATH_EAR = 2;
	public static final int AUDIO_PATH_HDMI = 3;
	public static final int AUDIO_PATH_OFF = 4;

	/**
	 * Guards registering UsbConnectionReceiver once in onResume and unregistering it once in
	 * onDestroy.
	 */
	private boolean mIsRegistered = false;
	private int cal_step = PRE_START;

	/**
	 * Keeps each idx check at 11, 16 and 26 from running more than once while idx stays put. The
	 * sampling branch clears it whenever idx is on any other value.
	 */
	private boolean mIsCheckingLleak = false;
	private List<HistoryItem> mValueList = new ArrayList<HistoryItem>();
	private WaterProofTestAdapter mAdaptor;
	private ListView mListView;
	private PopupWindow mPopupWindow;
	private int mainResult = -3;
	private int subResult = -3;
	private boolean checkWaterProof = false;
	/**
	 * Set to 1 in onSaveInstanceState; onResume then recomputes history and redraws the last
	 * result instead of clearing it.
	 */
	int bCheck = 0;
	int sec = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (handleOnCreate()) { return; }

		try {
			setContentView(R.layout.waterproof_mlc_new_ui);
			initTable();
			intent = getIntent();
			mTestscreen = (TextView) findViewById(R.id.main_sub);
			mTextResult = (TextView) findViewById(R.id.final_result);
			mBtn_Start = (Button) findViewById(R.id.start_button);
			mLleak = (TextView)findViewById(R.id.l_leak);
			mSleak = (TextView)findViewById(R.id.s_leak);
			mReferenceVale = (TextView) findViewById(R.id.stringid_referenceValue);
			mBatteryCheck = (TextView) findViewById(R.id.batteryValue);
			mTableTestResult = (TextView) findViewById(R.id.final_table_result);
			mTextResult.setVisibility(View.INVISIBLE);
			mTestscreen.setVisibility(View.VISIBLE);
			// With no adapter only a log is written. With Bluetooth off, the system enable request
			// is started, and the result code is not handled here.
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.i(TAG,"mBluetoothAdapter == null");
				//BT not available
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					Log.i(TAG,"!mBluetoothAdapter.isEnabled()");
					Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(intent, BT_REQUEST_ENABLE);
				}
			}

			mContext = this;
			activityWaterProofBLE = this;
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mBtn_Start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The 1 s delay runs the restart on the main thread. If a run is underway,
					// sampling is stopped and the phase reset first, so StrButtonClicked always
					// starts from PRE_START.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							Log.i(TAG, "Start Calibration for BLE_WRT on Click");
							if (cal_step != PRE_START) {
								cal_step = PRE_START;
								Log.i(TAG, "cal_step = PRE_START");
								Barometer_Check_Stop();
								mBtn_Start.setEnabled(false);
							}
							StrButtonClicked(cal_step);	
							startMedia(R.raw.ddiring);
							mBtn_Start.setText("Re-start");
						}
					}, 1000);
				}
			});
			// Enables the onResume redraw of a measured PASS or FAIL.
			checkWaterProof = true;
			// Shows the sensor picker, or a Bluetooth notice, as soon as the screen opens.
			listPairedDevices();
			// The filter is only built here; the receiver is registered in onResume.
			mUSBIntentFilter = new IntentFilter();
			mUSBIntentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
			mUSBIntentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");

			getWaterProofTestHistory();

		} catch (Exception e) {
			Log.i(TAG, "Exception BLE_WRT");
			e.printStackTrace();
		}
	}

	public String readCurrentDate(){
		Log.i(TAG, " cur_date : "+ cur_date);
		return cur_date;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Marks that state was saved, so the next onResume restores the result display rather than
		// clearing it.
		bCheck =1 ;
		Log.i(TAG,"[onSaveInstanceState] bCheck : "+bCheck);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (handleOnResume()) { return; }

		try {
 
			Log.i(TAG,"[onResume] bCheck : "+bCheck);
			// Recreated on every resume and bound to the main looper, since onResume runs on the
			// main thread.
			mMenuHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(mTextResult == null){
						Log.i(TAG, "[onResume] 0 mTextResult == null");
						return;
					}
					if(msg.what == 0) {
						Log.i(TAG, "[onResume] 1");
						if(mTextResult == null){
							Log.i(TAG, "[onResume] null");
						}
						mTextResult.setText("");
					} else if(msg.what == 1) {
						Log.i(TAG, "[onResume] msg.what = 1 ");

						if (checkWaterProof == true && isPassWaterProof == true) {
							Log.i(TAG, "[onResume] 2");
							mTextResult.setText(getString(R.string.IDS_RESULT) + " : PASS");
							mTableTestResult.setText("PASS");
							mTableTestResult.setTextColor(Color.BLUE);
							mTextResult.setTextColor(Color.BLUE);
						} else if (checkWaterProof == true && isPassWaterProof == false && "FAIL".contentEquals(mTableTestResult.getText())) {
							Log.i(TAG, "[onResume] 3");
							mTextResult.setText(getString(R.string.IDS_RESULT) + " : FAIL");
							mTableTestResult.setText("FAIL");
							mTableTestResult.setTextColor(Color.RED);
							mTextResult.setTextColor(Color.RED);
						} else {
							Log.i(TAG, "[onResume] 4");
							mTextResult.setText("");
						}
					}
				}
			};

			// The 500 ms delay lets the handler post after the layout is shown. Message 0 clears
			// the result, and message 1 redraws PASS from isPassWaterProof, or a FAIL already measured.
			if (bCheck == 0) {
				Log.i(TAG, "[onResume] 5");
				mMenuHandler.sendEmptyMessageDelayed(0, 500);
			} else {
				Log.i(TAG, "[onResume] 6");
				getWaterProofTestHistory();
				Log.i(TAG, "[onResume] 7");
				mMenuHandler.sendEmptyMessageDelayed(1, 500);
			}
			// On API 26 and later the receiver is registered with RECEIVER_EXPORTED so it can
			// receive the system power broadcasts.
			if (!mIsRegistered) {
				mIsRegistered = true;
				Log.i(TAG,"[onResume] 8");
				if (Build.VERSION.SDK_INT >= 26) {
					registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, RECEIVER_EXPORTED);
				} else {
					registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		Log.i(TAG, "onPause");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The barometer-off command is written before cancel closes the socket, while the socket
		// can still carry it.
		Barometer_Off();
		Log.i(TAG, "onDestroy 1");
		if (mThreadConnectedBluetooth != null) {
			mThreadConnectedBluetooth.cancel();
		}
		Log.i(TAG, "onDestroy 2");
		if (mIsRegistered) {
			mIsRegistered = false;
			unregisterReceiver(UsbConnectionReceiver);
		}
		// Drops replies still queued for mBluetoothHandler so none is parsed against a destroyed
		// screen.
		if(mBluetoothHandler!=null){
			mBluetoothHandler.removeCallbacksAndMessages(null);
		}
		if(mMenuHandler!=null)
		{
			mMenuHandler.removeMessages(0);
			mMenuHandler.removeCallbacks(null);
		}
	}

	public void initTable() {
		// The adapter is backed by mValueList, so every add or clear must be followed by
		// notifyDataSetChanged to refresh the rows.
		mAdaptor = new WaterProofTestAdapter(this, R.layout.water_proof_barometer_list, mValueList);
		mListView = (ListView) findViewById(R.id.data_list);
		mListView.setAdapter(mAdaptor);
		mListView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys act as the start key and are always consumed, so they never change the
		// volume here.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)||(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			Log.i(TAG, "onKeyDown : KEYCODE_VOLUME_UP_DOWN");
			// With no sensor connected the picker is shown. A run in progress is also stopped and
			// reset, and StrButtonClicked then shows the picker again because bSensorCheck is
			// false.
			if(!bSensorCheck) {
				listPairedDevices();
				if (cal_step != PRE_START) {
					Log.i(TAG, "show BT list again");
					cal_step = PRE_START;
					stopMedia();
					Barometer_Check_Stop();
					StrButtonClicked(cal_step);
					startMedia(R.raw.ddiring);
				}
				return true;
			} else {
				// With a sensor connected, the keys start a run only from PRE_START; during a run
				// they are ignored.
				if (cal_step == PRE_START) {
					Log.i(TAG, "Start Calibration for BLE_WRT in cal_step == PRE_START");
					StrButtonClicked(cal_step);
					startMedia(R.raw.ddiring);
					return true;
				}
			}
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			getWaterProofTestHistory();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode,event);
	}

	@Override
	public void mOnClick(View view) {
		// Every click handled here ends with finish, including ones passed to the base class.
		switch (view.getId()) {
			case R.id.btn_pass:
				setGdResult(Defines.ResultType.PASS, "000", lleak, sleak);
				break;

			// A manual FAIL sends the current values, stops sampling and sound, and drops queued
			// replies before reporting.
			case R.id.btn_fail:
				getWaterProofTestHistory();
				sendDiagMessage(new GDNotiBundle("TEST_XCOVER_WARTER_RESULT")
								.putString("EXPIRE", expireDate)
								.putString("LLEAK", lleak)
								.putString("SLEAK", sleak)
								.putString("HISTORY", history_data)
								.putString("barometer[0]", String.valueOf(BaroData[0]))
								.putString("barometer[6]", String.valueOf(BaroData[6]))
								.putString("barometer[10]", String.valueOf(BaroData[10]))
								.putString("barometer[15]", String.valueOf(BaroData[15]))
								.putString("barometer[16]", String.valueOf(BaroData[16]))
								.putString("barometer[25]", String.valueOf(BaroData[17]))
				);
				stopMedia();
				Barometer_Check_Stop();
				mBluetoothHandler.removeCallbacksAndMessages(null);
				setGdResult(Defines.ResultType.FAIL, "000", lleak, sleak);
				break;

			default:
				super.mOnClick(view);
				break;
		}
		this.finish();
	}

	/**
	 * Asks the window manager, through SemCompat, to route the given key code to the component. A
	 * RemoteException is only printed.
	 */
	public static void setSystemKeyBlock(ComponentName cn, int keycode)
	{
		IWindowManager mWindowManager = IWindowManager.Stub.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		try
		{
			SemCompat.requestSystemKeyEvent(mWindowManager, keycode, cn, true);
		} catch (RemoteException e) { e.printStackTrace(); }
	}

	@Override
	public void handleGdException(GDBundle gdBundle) { }

	/**
	 * Ignores the given bundle and code and reports the current lleak and sleak with code "000".
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int mainResultCode) {
		setGdResult(result, "000", lleak, sleak);
	}

	/**
	 * Array adapter that shows each HistoryItem as a number and pressure row, reusing a row view
	 * when one is passed in.
	 */
	private static class WaterProofTestAdapter extends ArrayAdapter<HistoryItem> {
		public WaterProofTestAdapter(Context context, int resource, List<HistoryItem> objects) {
			super(context, resource, objects);
		}
		public View getView(int pos, View v, ViewGroup parent)
		{
			HistoryItem item = getItem(pos);
			TableLayout itemView;
			if (v == null) {
				LayoutInflater vi;
				vi = LayoutInflater.from(getContext());
				itemView = (TableLayout) vi.inflate(R.layout.water_proof_barometer_list, parent, false);
			} else {
				itemView = (TableLayout) v;
			}
			TextView number = (TextView) itemView.findViewById(R.id.measured_number);
			TextView value  = (TextView) itemView.findViewById(R.id.measured_pressure);

			number.setText(item.getNum());
			value.setText(item.getValue());
			return itemView;
		}
	}

	/**
	 * One list row: HistoryItem(3, 95.2f) shows "#3" and "95.2".
	 */
	private static class HistoryItem {
		private String mNumber;
		private String mValue;
		public HistoryItem(int number, float value) {
			mNumber = "#" + String.valueOf(number);
			mValue = String.valueOf(value);
		}
		public String getNum() {
			return mNumber;
		}
		public String getValue() {
			return mValue;
		}
	}
	
	/**
	 * Every call clears the list first. For that reason the reference handler calls this with
	 * START_CAL before it adds the reference row.
	 */
	public void StrButtonClicked(int step) {
		Log.i(TAG, "StrButtonClicked 1");

		if (mValueList != null) {
			mValueList.clear();
		}
		mAdaptor.notifyDataSetChanged();
		if (mTextResult == null) {
			Log.i(TAG, "StrButtonClicked mTextResult == null");
			return;
		}
		// With no connected sensor a run cannot start, so the picker is shown instead.
		if (bSensorCheck == false) {
			Log.i(TAG, "StrButtonClicked 2");
			listPairedDevices();
			return;
		}
		switch(step) {
		// Sampling begins 4 s after the reference is accepted.
		case START_CAL:
			Log.i(TAG, "mBtn_Start enable");
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Log.i(TAG, "StrButtonClicked 10");
					Barometer_Check();
				}
			}, 4000);
			break;
		case FINISH_CAL:
			break;
		// PRE_START clears the result views, sends the battery query, and moves to START_CAL
		// before the delayed step below runs.
		case PRE_START:
			Log.i(TAG, "StrButtonClicked 3");
			mTextResult.setText("");
			mTableTestResult.setText("");	
			mLleak.setText("");
			mSleak.setText("");
			Log.i(TAG, "start_button Click");
			mIsCheckingLleak = false;
			findLowestData = false;
			mBtn_Start.setEnabled(false);
			Log.i(TAG, "StrButtonClicked 6");
			if (mReferenceVale != null) {
				mReferenceVale.setText("");
			}
			// The battery reply is handled by mBluetoothHandler on this same thread, so the check
			// below runs 500 ms later to let it arrive. bBattCheck starts as true.
			CheckBattery();
			cal_step = START_CAL;
			new Handler().postDelayed(new Runnable() {
				public void run() {
			// A LOW battery re-enables Start and stops here. Otherwise the barometer is switched
			// on, and 4 s later the reference is requested, whose reply arrives as BT_MESSAGE_REF.
			if(bBattCheck == false) {
				mTextResult.setVisibility(android.view.View.VISIBLE);
				mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHARGE_MLC_BATTERY);
				mTextResult.setTextColor(Color.BLACK);
				mTextResult.setTextSize(20.0f);
				mBtn_Start.setEnabled(true);
				Log.i(TAG, "StrButtonClicked 7");
			} else {
				Barometer_On();
				Log.i(TAG, "StrButtonClicked 8");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Log.i(TAG, "StrButtonClicked 9");
						Barometer_Ref();
					}
				}, 4000);
			}
				}
			}, 500);
			break;
		}
	}
				
	/**
	 * Switches the sensor barometer on; its reply is parsed as a battery-type reply.
	 */
	public void Barometer_On() {
		if (mThreadConnectedBluetooth != null) {
			staus = BT_MESSAGE_READ;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,1,0\r");
		}
	}

	/**
	 * Switches the barometer off if connected and always stops sound.
	 */
	public void Barometer_Off() {
		if (mThreadConnectedBluetooth != null) {
			staus = BT_MESSAGE_READ;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,0,0\r");
			Log.i(TAG, "Barometer_Off");
		}
		stopMedia();
	}

	/**
	 * Resets the reference sums before sending, so an average built by the BT_MESSAGE_REF branch
	 * covers only this request.
	 */
	public void Barometer_Ref() {
		if (mThreadConnectedBluetooth != null) {
			staus = BT_MESSAGE_REF;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,2,0\r");
			Baro_Ref = 0;
			Baro_Total = 0;
			cnt = 0;
			Log.i(TAG,"Barometer_Check_ref");
			startMedia(R.raw.second_countdown_beeping_tones);
		}
	}

 	/**
 	 * Starts streaming samples. It is sent again each time a reply chunk contains END, so sampling
 	 * continues across batches until Barometer_Check_Stop.
 	 */
 	public void Barometer_Check() {
		Log.i(TAG, "Barometer_Check");
		if (mThreadConnectedBluetooth != null) {
			staus = BT_MESSAGE_CHECK;
			mThreadConnectedBluetooth.write("AT+BAROMETE=1,2,0\r");//start_baro
			Baro_Total = 0;
		}
	}

	/**
	 * Leaves staus unchanged, so replies still arriving are parsed as samples; clearing
	 * findLowestData makes any later reading wait for a new drop.
	 */
	public void Barometer_Check_Stop() {
		if (mThreadConnectedBluetooth != null) {
			mThreadConnectedBluetooth.write("AT+BAROMETE=1,0,0\r");//stop_baro
			Log.i(TAG, "Barometer_Check_Stop");
		}
		findLowestData = false;
	}

	/**
	 * Queries the sensor battery; the reply is handled by the BT_MESSAGE_READ branch, which sets
	 * bBattCheck.
	 */
	public void CheckBattery() {
		Log.i(TAG, "CheckBattery 6");
		if (mThreadConnectedBluetooth != null) {
			staus = BT_MESSAGE_READ;
			mThreadConnectedBluetooth.write("AT+GETBATTERY?\r");
		}
		Log.i(TAG, "CheckBattery 7");
	}

	/**
	 * Created in a field initializer on the main thread, so it runs on the main looper and may
	 * update views. Connection-status and enable codes are ignored.
	 */
	private final Handler mBluetoothHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == BT_CONNECTING_STATUS) {
	        				
	        	} else if (msg.what == BT_REQUEST_ENABLE) {
	        		
			} else {
				String readMessage = null;
				try {
					// Replies are decoded as US-ASCII from the byte copy the reader thread made.
					readMessage = new String((byte[]) msg.obj, "US-ASCII");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Only replies containing "BATTERY OK" or "LOW" change bBattCheck; any other reply
				// leaves it as it was.
				if(msg.what ==  BT_MESSAGE_READ){//battery read
					Log.i(TAG, "BT_MESSAGE_READ");
					if(readMessage.contains("BATTERY OK")) {
						Log.i(TAG, "BATTERY OK");
						mBatteryCheck.setText("Good");
						mBatteryCheck.setTextColor(Color.BLUE);
						bBattCheck = true;
					} else if(readMessage.contains("LOW")) {
						Log.i(TAG, "BATTERY LOW");
						mBatteryCheck.setText("Bad");
						mBatteryCheck.setTextColor(Color.RED);
						bBattCheck = false;
						startMedia(R.raw.fail_buzzer);
					}
				} else if (msg.what == BT_MESSAGE_REF) {
					Log.i(TAG, "BT_MESSAGE_REF");
					// Replies are split on blank lines and leftover CR LF is removed. Example:
					// "409600\r\n\r\n413696\r\n\r\nEND" gives two numbers and an END chunk.
					String[] Barotmp = readMessage.split("\r\n\r\n");
					boolean bRefDone = false;

					for (int n = 0; n < Barotmp.length; n++) {
						Barotmp[n] = Barotmp[n].replaceAll("\r\n", "");
						Log.i(TAG, "Barotmp["+n+"]"+ Barotmp[n]);
						if (isNumeric(Barotmp[n])) {
							Baro_Total = Baro_Total + Float.parseFloat(Barotmp[n]);
							cnt++;
						} else if (Barotmp[n].contains("END") && Baro_Total != 0) {
							Baro_Ref = Baro_Total / cnt / 4096;
							cnt = 0;
							idx = 2;
							timeidx = 0;
							Baro_Total = 0;
							LowestData = Baro_Ref;
							bRefDone = true;
							Log.i(TAG, "Reference value: " + String.valueOf(Baro_Ref));
						}
					}
					mTextResult.setVisibility(android.view.View.VISIBLE);
					// Until a positive reference exists, a waiting message is shown and sampling
					// does not start.
					if (Baro_Ref <= 0) {
						Log.i(TAG, "Baro_Ref<=0 : Reference is not valid");
						mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHECKING_REFVALUE);
						mTextResult.setTextSize(20.0f);
						mTextResult.setTextColor(Color.BLACK);
					} else if (bRefDone) {
						mTextResult.setText("Reference value: " + String.valueOf(Baro_Ref));
						mTextResult.setTextSize(20.0f);
						mTextResult.setTextColor(Color.BLACK);

						Log.i(TAG, "Baro_Ref>0 : START_CAL");
						startMedia(R.raw.airplane_ding_dong);
						mReferenceVale.setText(String.valueOf(Baro_Ref));

						// Start is re-enabled, sampling is scheduled, and the reference becomes
						// row #0, added after StrButtonClicked cleared the list.
						mBtn_Start.setEnabled(true);
						StrButtonClicked(START_CAL);
						HistoryItem item = new HistoryItem(0, Baro_Ref);
						mValueList.add(item);
						mAdaptor.notifyDataSetChanged();
					}
				} else if (msg.what == BT_MESSAGE_CHECK) {
					Log.i(TAG, "BT_MESSAGE_CHECK : cnt = "+cnt);
					// If 1000 readings pass without the drop, the run is marked FAIL. cnt stops
					// growing once sampling begins, so this only ends the wait phase.
					if(cnt > 999) {
						Barometer_Check_Stop();
						mTextResult.setVisibility(android.view.View.VISIBLE);
						mTextResult.setText("FAIL");
						isPassWaterProof = false;
						mTextResult.setTextSize(50.0f);
						mTextResult.setTextColor(Color.RED);
						mTableTestResult.setText("FAIL");
						mTableTestResult.setTextColor(Color.RED);
						Log.i(TAG,"BT_MESSAGE_CHECK mBtn_Start enable");
						Log.i(TAG,"Barometer_Check_Stop cnt : "+cnt);
					} else {
						String[] Barotmp = readMessage.split("\r\n\r\n");
						for (int n = 0; n < Barotmp.length; n++) {
							Barotmp[n] = Barotmp[n].replaceAll("\r\n", "");
							// Status chunks carry no reading and are skipped; they also skip the
							// idx checks below.
							if (Barotmp[n].contains("OK") || Barotmp[n].contains("ERROR") || Barotmp[n].contains("START")) {

							} else {
								// END marks a finished batch, so streaming is requested again;
								// this chunk also skips the idx checks.
								if(Barotmp[n].contains("END")){
									Log.i(TAG,"Barometer_Check : "+Barotmp[n]);
									Barometer_Check();
								} else {
									String tmpStr = Barotmp[n].replaceAll("\r\n", "");
									if (isNumeric(tmpStr)) {
										BaroData[0] = Baro_Ref;
										// Raw values are scaled by 4096 like the reference. Zero
										// readings are ignored and neither count nor lower
										// LowestData.
										float eachBaroValue = Float.parseFloat(tmpStr) / 4096;
										if (eachBaroValue != 0) {
											if (findLowestData) {
												// Stores every tenth reading. Example: after slot 2
												// is filled, timeidx goes 0 to 9 over nine readings,
												// and the tenth fills slot 3.
												if (idx < 26 && timeidx == 9) {
													BaroData[idx] = eachBaroValue;
													Log.i(TAG, "Barodata : [" + idx + "] = " + BaroData[idx]);
													startMedia(R.raw.second_countdown_beeping_tones_2);
													HistoryItem item = new HistoryItem(idx, BaroData[idx]);
													mValueList.add(item);
													mAdaptor.notifyDataSetChanged();
													idx++;
													timeidx = 0;
												} else if (idx > 25) {
													Log.i(TAG, "idx > 25 true");
													Barometer_Check_Stop();
												} else {
													timeidx++;
												}
											} else {
												// Sampling starts only when a new low lies more than
												// 2.0 below the reference. Example: reference 100.5
												// and low 98.4 start it, with 98.4 stored as slot 1.
												if (LowestData > eachBaroValue) {
													LowestData = eachBaroValue;
													if ((BaroData[0] - LowestData) > L_LEAK_INITIAL_CHECK_SPEC && !mIsCheckingLleak) {
														Log.i(TAG, "BaroData[0] - LowestData > 2.0f true");
														findLowestData = true;
														mTextResult.setVisibility(android.view.View.INVISIBLE);
														BaroData[1] = LowestData;

														HistoryItem item = new HistoryItem(1, BaroData[1]);
														mValueList.add(item);
														mAdaptor.notifyDataSetChanged();
														startMedia(R.raw.second_countdown_beeping_tones_2);
													} else {
														// Each tenth waiting reading updates sec to cnt /
														// 10.
														cnt++;
														if(cnt %10 == 0) {
															sec = cnt /10;
														}
													}
												} else {
													cnt++;
													if(cnt %10 == 0) {
														sec = cnt /10;
													}
												}
											}
										}
									}

									// These checks run after every non-status chunk, so while idx
									// holds a value they can repeat. mIsCheckingLleak stops
									// repeats at 11, 16 and 26, but checkInitialValue at 7 has no
									// such guard.
									if (idx == 7) {
										checkInitialValue();
									} else if (idx == 11) {
										Log.i(TAG, "idx==11");
										checkLleakBarodata();
									} else if (idx == 16) {
										Log.i(TAG, "idx==16");
										checkNormalLleakBarodata();
									} else if (idx == 26) {
										Log.i(TAG, "idx==26");
										checkBarodata();
									} else {
										if (timeidx == 9)
											Log.i(TAG, "idx = " + idx);
										mIsCheckingLleak = false;
									}
								}
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Accepts what Double.parseDouble accepts, including surrounding whitespace and forms such as
	 * "1e3" or "NaN".
	 */
	public static boolean isNumeric(String s){
		try
		{
			Double.parseDouble(s);
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}

	public void checkBarodata() {
		// The guard is set before the null checks, so a return on a missing view still blocks a
		// repeat at this idx.
		if (mIsCheckingLleak) {
			Log.i(TAG,"Not Run checkBarodata already called");
			return;
		}
		Log.i(TAG, "start checkBarodata");
		mIsCheckingLleak = true;
		Log.i(TAG, "checkBarodata 1");
		if (mTextResult == null) {
			Log.i(TAG, "checkBarodata mTextResult == null");
			return;
		}
		if (mLleak == null) {
			Log.i(TAG, "checkBarodata mLleak == null");
			return;
		}
		if (mSleak == null) {
			Log.i(TAG, "checkBarodata mSleak == null");
			return;
		}
		// expireDate takes the time this check ran and is sent as EXPIRE.
		expireDate = Common.getCurrentDateTime();

		mainResult = -3;
		subResult = -3;
		// The final verdict passes only when L leak is in (-30, 16] and S leak in [-30, 12]. The
		// -100 returned for bad data falls outside both ranges.
		float x = getLLeak();
		lleak = String.valueOf(x);
		mLleak.setText(lleak);
		if (x > -30f && x <= 16f) {
			mLleak.setTextColor(Color.BLUE);
		} else {
			mLleak.setTextColor(Color.RED);
		}
		float y = getSLeak();
		sleak = String.valueOf(y);
		mSleak.setText(sleak);
		if (y >= -30f && y <= 12f) {
			mSleak.setTextColor(Color.BLUE);
		} else {
			mSleak.setTextColor(Color.RED);
		}

		mTextResult.setVisibility(android.view.View.VISIBLE);
		if ((x > -30f && x <= 16f)
				&& (y >= -30f) && (y <= 12f)) {

			mTextResult.setText("PASS");
			mTableTestResult.setText("PASS");
			mTableTestResult.setTextColor(Color.BLUE);
			isPassWaterProof = true;
			mTextResult.setTextSize(50.0f);
			mTextResult.setTextColor(Color.BLUE);
			startMedia(R.raw.decision4);
			/*
                 * 1. Set WaterProofTest History
                 */
			if(getWaterProofTestHistory()){
				try {
					sendDiagMessage(new GDNotiBundle("TEST_RESULT")
									.putString("EXPIRE", expireDate)
									.putString("LLEAK", lleak)
									.putString("SLEAK", sleak)
									.putString("HISTORY", history_data)
									.putString("barometer[0]", String.valueOf(BaroData[0])) // barometer base
									.putString("barometer[6]", String.valueOf(BaroData[6]))
									.putString("barometer[10]", String.valueOf(BaroData[10])) // lleak
									.putString("barometer[15]", String.valueOf(BaroData[15])) // lleak
									.putString("barometer[16]", String.valueOf(BaroData[16])) // sleak
									.putString("barometer[25]", String.valueOf(BaroData[17])) // sleak
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setGdResult(Defines.ResultType.PASS, "0000", lleak, sleak);
				this.finish();
			}
		} else {
			mTextResult.setText("FAIL");
			isPassWaterProof = false;
			mTextResult.setTextSize(50.0f);
			mTextResult.setTextColor(Color.RED);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer);
		}
		// Sampling is stopped and queued replies dropped on both outcomes, even after finish has
		// been requested on PASS.
		Barometer_Check_Stop();
		mBluetoothHandler.removeCallbacksAndMessages(null);
		Log.i(TAG, "checkBarodata 2");
	}

	/**
	 * Percent recovery from slot 6 to slot 15 relative to the initial fall. Example: slots 0, 6,
	 * 15 = 100, 95, 95.5 give (0.5 / 5) × 100 = 10.0.
	 */
	public float getLLeak()
	{
		float lleak = 0.0f;
		float v1 = 0.0f;
		float v2 = 0.0f;
		float v3 = 0.0f;
		Log.i(TAG, "getLLeak 1");

		// A fall under 2 between reference and slot 6 means the test condition was not met. Any
		// needed slot at 1 or below, such as an unfilled 0, also yields -100.
		if ((BaroData[0] > 1f && BaroData[6] > 1f)
				&& BaroData[0] - BaroData[6] < 2f) {
			Log.i(TAG, "getLLeak 1: BaroData[0] = "+BaroData[0] + " BaroData[1] = "+BaroData[6] + " v1 ="+(BaroData[0] - BaroData[6]));
			return -100.0f;
		} else if ((BaroData[0] > 1f && BaroData[6] > 1f) && BaroData[15] > 1f) {
			v1 = BaroData[15] - BaroData[6];
			v2 = (BaroData[0] - BaroData[6]);
			v3 = v1 / v2;
			lleak = v3 * 100;
			Log.i(TAG, "getLLeak 2: BaroData[0] = "+BaroData[0] + "  BaroData[6]  = "+BaroData[6] + " BaroData[15] =" +BaroData[15]);
			Log.i(TAG, "CalculatePressure:getLLeak_1=" +
					String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
		} else {
			lleak = -100.0f;
		}
		Log.i(TAG, "CalculatePressure:getLLeak_value=" + String.format("%.2f",lleak) + "%");
		return lleak;
	}

	/**
	 * Percent rise from slot 16 to slot 25 relative to the initial fall. Example: slots 0, 6, 16,
	 * 25 = 100, 95, 95.2, 95.4 give (0.2 / 5) × 100 = 4.0.
	 */
	public float getSLeak()
	{
		float sleak = 0.0f;
		float v1 = 0;
		float v2 = 0;
		float v3 = 0;
		Log.i(TAG, "getSLeak 1");

		if ((BaroData[0] > 1f && BaroData[6] > 1f) && BaroData[0] - BaroData[6] < 2f) {
			return -100.0f;
		} else if ((BaroData[0] > 1f && BaroData[6] > 1f) && BaroData[16] > 1f && BaroData[25] > 1f) {
			v1 = BaroData[25] - BaroData[16];
			v2 = (BaroData[0] - BaroData[6]);
			v3 = v1 / v2;
			sleak = v3 * 100;
			Log.i(TAG, "getSLeak 2: BaroData[0] = "+BaroData[0] + "  BaroData[6]  = "+BaroData[6] + " BaroData[16] =" +BaroData[16] + " BaroData[25] = " + BaroData[25]);
			Log.i(TAG, "CalculatePressure:getSLeak_v1=" +
					String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
		} else {
			sleak = -100.0f;
		}
		Log.i(TAG, "CalculatePressure:getSLeak_value=" + String.format("%.2f",sleak) + "%");
		return sleak;
	}

	/**
	 * Runs when slot 6 is filled; a fall from the reference under 2 stops the run and shows FAIL
	 * with a condition notice.
	 */
	public void checkInitialValue(){
		Log.i(TAG, "checkInitialValue");
		if (mTextResult == null) {
			Log.i(TAG,"checkInitialValue mTextResult null");
			return;
		}
		if (BaroData[0] > 1f && BaroData[6] > 1f && BaroData[0] - BaroData[6] < 2f) {
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			mTextResult.setVisibility(android.view.View.VISIBLE);
			mTextResult.setText(R.string.IDS_WRT_INITCONDITION_VALUE);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer);
			Log.i(TAG, "checkInitialValue: Lleak < L_LEAK_INITIAL_CHECK_SPEC = "+ (BaroData[0] - BaroData[6]));
		}
	}

	/**
	 * Same formula as getLLeak but read at slot 10, so an early verdict is possible. Example:
	 * slots 0, 6, 10 = 100, 95, 95.2 give 4.0.
	 */
	public float getReducedLLeak()
	{
		float reducedLLeak = 0.0f;
		float v1 = 0.0f;
		float v2 = 0.0f;
		float v3 = 0.0f;
		Log.i(TAG, "getReducedLLeak");
		float fCompData = 1;
		float fLleakLimit = 2;

		if ((BaroData[0] > fCompData && BaroData[6] > fCompData)
				&& BaroData[0] - BaroData[6] < fLleakLimit) {
			return -100.0f;
		} else if ((BaroData[0] > fCompData && BaroData[6] > fCompData) && BaroData[10] > fCompData) {
			v1 = BaroData[10] - BaroData[6];
			v2 = (BaroData[0] - BaroData[6]);
			v3 = v1 / v2;
			reducedLLeak = v3 * 100;
			Log.i(TAG, "getLLeak 2: BaroData[0] = "+BaroData[0] + "  BaroData[6]  = "+BaroData[6] + " BaroData[10] =" +BaroData[10]);
			Log.i(TAG, "getReducedLLeak CalculatePressure:getLLeak_1=" +
					String.valueOf(v1) + ", v2=" + String.valueOf(v2) + ", v3=" + String.valueOf(v3));
		} else {
			reducedLLeak = -100.0f;
		}
		Log.i(TAG, "getReducedLLeak CalculatePressure:getLLeak_value=" + String.format("%.2f",reducedLLeak) + "%");
		return reducedLLeak;
	}


	/**
	 * Builds the early-pass history: sleak is left "0.0", lleak gets the slot 10 value with two
	 * decimals, and history covers slots 0 to 10.
	 */
	public boolean getLleakWaterProofTestHistory()
	{
		Log.i(TAG,"getLleakWaterProofTestHistory start ");
		lleak = "0.0";
		sleak = "0.0";

		curDate = readCurrentDate();
		Float x = getReducedLLeak();
		lleak = String.format("%.2f", x);

		history_data = "0";
		// The string starts with "0", then slots 0 to 9 each followed by a comma, then slot 10.
		for(int i = 0; i < 11; i++) {
			if(i < 10)
				history_data += BaroData[i] + ",";
			else
				history_data += BaroData[10];
		}
		Log.i(TAG,"getLleakWaterProofTestHistory : "+ history_data
				+" lleak : "+lleak+ " sleak : "+sleak+" curDate : " +curDate);
		return true;
	}

	/**
	 * Builds the history used on an L leak failure at slot 15: sleak is left "0.0" and lleak comes
	 * from getLLeak.
	 */
	public boolean getLleakNormalWaterProofTestHistory()
	{
		Log.i(TAG,"getLleakWaterProofTestHistory start ");
		lleak = "0.0";
		sleak = "0.0";

		curDate = readCurrentDate();
		Float x = getLLeak();
		lleak = String.format("%.2f", x);
		history_data = "0";
		for(int i = 0; i < 15; i++) {
			if(i < 15)
				history_data += BaroData[i] + ",";
			else
				history_data += BaroData[15];
		}
		Log.i(TAG,"getLleakNormalWaterProofTestHistory : "+ history_data
				+" lleak : "+lleak+ " sleak : "+sleak+" curDate : " +curDate);
		return true;
	}

	/**
	 * Early check at slot 10: a value in (-15, 6] passes and finishes. A value below -15,
	 * including -100, fails and stops; anything else lets sampling continue.
	 */
	public void checkLleakBarodata(){
		if (mIsCheckingLleak) {
			Log.i(TAG,"Not checkLleakBarodata");
			return;
		}
		Log.i(TAG, "start checkLleakBarodata");
		mIsCheckingLleak = true;
		if (mLleak == null) {
			Log.i(TAG, "checkLleakBarodata mLleak == null");
			return;
		}
		if (mSleak == null) {
			Log.i(TAG, "checkLleakBarodata mSleak == null");
			return;
		}
		if (mTextResult == null) {
			Log.i(TAG, "checkLleakBarodata mTextResult == null");
			return;
		}
		expireDate = Common.getCurrentDateTime();
		float x = getReducedLLeak();
		lleak = String.valueOf(x);
		mLleak.setText(lleak);
		if (x > -15f && x <= 6f) {
			mLleak.setTextColor(Color.BLUE);
		} else {
			mLleak.setTextColor(Color.RED);
		}
		mTextResult.setVisibility(android.view.View.VISIBLE);
		// Example: 4.0 is in range, so the run passes here without waiting for slot 25.
		if (x > -15f && x <= 6f){
			mTextResult.setText("PASS");
			isPassWaterProof = true;
			mTextResult.setTextSize(50.0f);
			mTextResult.setTextColor(Color.BLUE);
			mTableTestResult.setText("PASS");
			mTableTestResult.setTextColor(Color.BLUE);
			startMedia(R.raw.decision4);
			/*
            *  Set WaterProofTest History
            */
			Log.i(TAG,"checkLleakBarodata: iResult-1");
			// Replaces lleak with the two-decimal reduced value and builds the 11-slot history
			// sent below.
			getLleakWaterProofTestHistory();
			try {
				sendDiagMessage(new GDNotiBundle("TEST_XCOVER_WARTER_RESULT")
								.putString("EXPIRE", expireDate)
								.putString("LLEAK", lleak)
								.putString("SLEAK", sleak)
								.putString("HISTORY", history_data)
								.putString("barometer[0]", String.valueOf(BaroData[0])) // barometer base
								.putString("barometer[6]", String.valueOf(BaroData[6]))
								.putString("barometer[10]", String.valueOf(BaroData[10])) // lleak
								.putString("barometer[15]", String.valueOf(BaroData[15])) // lleak
								.putString("barometer[16]", String.valueOf(BaroData[16])) // sleak
								.putString("barometer[25]", String.valueOf(BaroData[17])) // sleak
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG, "checkLleakBarodata 1: iResult-1");
			setGdResult(Defines.ResultType.PASS, "0000", lleak, sleak);
			this.finish();
		} else if(x < -15f){
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			mTextResult.setText(R.string.IDS_WRT_MINUS_VALUE);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer);
			Log.i(TAG, "checkLleakBarodata: Lleak < -15 = "+ x);
			Log.i(TAG,"checkLleakBarodata 2: iResult0");
		}else{
			Log.i(TAG,"checkLleakBarodata: Lleak > 6 = "+ x);
			Log.i(TAG,"checkLleakBarodata 3: iResult0");

		}
	}

	/**
	 * Check at slot 15 can only fail: above 16 or below -30 stops the run, and otherwise sampling
	 * continues toward slot 25.
	 */
	public void checkNormalLleakBarodata(){
		if (mIsCheckingLleak) {
			Log.i(TAG,"Not checkNormalLleakBarodata");
			return;
		}
		Log.i(TAG, "start checkNormalLleakBarodata");
		mIsCheckingLleak = true;
		if (mLleak == null) {
			Log.i(TAG, "checkLleakBarodata mLleak == null");
			return;
		}
		if (mTextResult == null) {
			Log.i(TAG, "checkLleakBarodata mTextResult == null");
			return;
		}
		expireDate = Common.getCurrentDateTime();
		float x = getLLeak();
		lleak = String.valueOf(x);
		mLleak.setText(lleak);
		if (x > -30f && x <= 16f) {
			mLleak.setTextColor(Color.BLUE);
		} else {
			mLleak.setTextColor(Color.RED);
		}
		mTextResult.setVisibility(android.view.View.VISIBLE);
		// Example: slots 0, 6, 15 = 100, 95, 96 give 20.0, which fails here.
		if (x > 16f){
			mTextResult.setText("FAIL");
			isPassWaterProof = false;
			mTextResult.setTextSize(50.0f);
			mTextResult.setTextColor(Color.RED);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			getLleakNormalWaterProofTestHistory();
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG,"checkNormalLleakBarodata FAIL");
			startMedia(R.raw.fail_buzzer);
		} else if(x < -30f){
			getLleakNormalWaterProofTestHistory();
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG,"checkNormalLleakBarodata FAIL");
			startMedia(R.raw.fail_buzzer);
			mTextResult.setText("The WRT result is failed because the L leak is Large minus value, Please check test condition and retry the test");
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			Log.i(TAG, "checkLleakBarodata: Lleak < -30 = "+ x);
		}else{
			Log.i(TAG,"checkNormalLleakBarodata: Lleak <= 16");
		}
	}

	/**
	 * Only bonded devices whose name contains "P Sensor" are offered. If none exist, a pairing
	 * notice is shown. Picking one connects and marks the sensor as selected, unless the
	 * connection failed.
	 */
	void listPairedDevices() {
		try {
			Log.i(TAG, "listPairedDevices " );
			// A null adapter throws inside the try and is only logged.
			if (mBluetoothAdapter.isEnabled()) {
				Log.i(TAG, "mBluetoothAdapter.isEnabled() ");
				mPairedDevices = mBluetoothAdapter.getBondedDevices();
				boolean isExistPsensor = false;
				// No bonded devices at all also leads to the pairing notice.
				if (mPairedDevices.size() > 0) {
					Log.i(TAG, "mPairedDevices.size() > 0");
					Log.i(TAG,"mPairedDevices.size() "+mPairedDevices.size());
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_SELECT);

					mListPairedDevices = new ArrayList<String>();

					Log.i(TAG,"mPairedDevices.size() > 0 1");
					for (BluetoothDevice device : mPairedDevices) {
						Log.i(TAG, "test 1");
						if(device != null) {
							Log.i(TAG, "test 2");
							if(device.getName() != null) {
								Log.i(TAG, "test 5");
								if (device.getName().contains("P Sensor")){
									Log.i(TAG, "device.getName() = " + device.getName());
									mListPairedDevices.add(device.getName());
								} else {
									Log.i(TAG,"mPairedDevices.size() > 0 8 No P Sensor");
									Log.i(TAG, "test 3");
								}
							} else {
								Log.i(TAG, "device.getName() == null");
								Log.i(TAG, "test 4");
							}
						} else {
							Log.i(TAG, "mPairedDevices.size() device == null");
							Log.i(TAG, "test 5");
						}
					}

					Log.i(TAG,"mPairedDevices.size() > 0 2");

					for(String str : mListPairedDevices) {
						Log.i(TAG, "BtListName "+ str);
						// Only names containing "P Sensor" were added, so this becomes true
						// exactly when the list is not empty.
						if(str.contains("P Sensor")) {
							isExistPsensor = true;
						} else {
							Log.i(TAG, "BtListName No");
						}
					}

					final CharSequence[] items = mListPairedDevices.toArray(new CharSequence[mListPairedDevices.size()]);
					final CharSequence[] items2 = mListPairedDevices.toArray(new CharSequence[mListPairedDevices.size()]);

					Log.i(TAG, "isExistPsensor = "+isExistPsensor);

					if(!isExistPsensor){
						pairBTPopup();
						return;
					} else {
						Log.i(TAG,"mPairedDevices.size() > 0 3");
						// The tapped name is passed to connectSelectedDevice; the dialog itself
						// does not record the choice.
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								connectSelectedDevice(items[item].toString());
								Log.i(TAG,"mPairedDevices.size() > 0 4");
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					Log.i(TAG,"mPairedDevices.size() > 0 5");
					pairBTPopup();
					return;
				}
			} else {
				// With Bluetooth off, a notice is shown that cannot be cancelled, and OK adds a
				// toast.
				AlertDialog.Builder alert_bt_calibration = new AlertDialog.Builder(mContext);
				AlertDialog alert = alert_bt_calibration.setTitle("Notice")
						.setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE, Toast.LENGTH_LONG).show();
							}
						})
						.show();
			}
		} catch (Exception e) {
			Log.i(TAG, "listPairedDevices ex");
			e.printStackTrace();
		}
	}

	/**
	 * Non-cancellable notice asking the user to pair the sensor; OK repeats the message as a
	 * toast.
	 */
	public void pairBTPopup() {
		AlertDialog.Builder alert_bt_calibration = new AlertDialog.Builder(mContext);
		AlertDialog alert = alert_bt_calibration.setTitle("Notice")
				.setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR, Toast.LENGTH_LONG).show();
					}
				})
				.show();
	}

	/**
	 * Matches by name, so two bonded devices with the same name resolve to the first one found.
	 * connect() blocks until it succeeds or throws, so it runs on a worker thread, and bSensorCheck
	 * is set once the sensor is connected.
	 */
	void connectSelectedDevice(String selectedDeviceName) {
		for(BluetoothDevice tempDevice : mPairedDevices) {
			if (selectedDeviceName.equals(tempDevice.getName())) {
				mBluetoothDevice = tempDevice;
				break;
			}
		}
		// The previous reader is cancelled first, so only one thread posts replies to
		// mBluetoothHandler.
		if (mThreadConnectedBluetooth != null) {
			mThreadConnectedBluetooth.cancel();
			mThreadConnectedBluetooth = null;
		}
		new Thread(new Runnable() {
			public void run() {
		try {
			mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(BT_UUID);
			mBluetoothSocket.connect();
			mThreadConnectedBluetooth = new ConnectedBluetoothThread(mBluetoothSocket);
			mThreadConnectedBluetooth.start();
			// bSensorCheck turns true only after connect returns and the reader has started, so a
			// run cannot begin on a half-open link.
			bSensorCheck = true;
			mBluetoothHandler.obtainMessage(BT_CONNECTING_STATUS, 1, -1).sendToTarget();
		} catch (IOException e) {
			// Toast.show needs a Looper thread, so the error toast is posted to the main-thread
			// handler.
			mBluetoothHandler.post(new Runnable() {
				public void run() {
			Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_BLUETOOTH, Toast.LENGTH_LONG).show();
				}
			});
			// The socket is closed on failure so it does not stay open, and bSensorCheck is
			// cleared so the next start shows the picker.
			if (mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
				} catch (IOException closeException) {
					closeException.printStackTrace();
				}
			}
			bSensorCheck = false;
		}
			}
		}).start();
	}

	/**
	 * Owns the connected socket. run() forwards incoming bytes to mBluetoothHandler, write() sends
	 * commands, and cancel() closes the socket.
	 */
	private class ConnectedBluetoothThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private Queue<byte[]> bufferQueue = new LinkedList<>();

		public ConnectedBluetoothThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// If the streams cannot be obtained they stay null and a toast is shown.
			try {
				tmpIn = mmSocket.getInputStream();
				tmpOut = mmSocket.getOutputStream();
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_SOCKET, Toast.LENGTH_LONG).show();
			}

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[4096];
			int bytes;

			// Polls available() and forwards data only when some has arrived.
			while (true) {
				try {
					if(mmInStream.available() != 0) {
						// The 100 ms pause lets more of a reply arrive, so it is read and posted
						// as one message.
						SystemClock.sleep(100);
						bytes = mmInStream.available();
						bytes = mmInStream.read(buffer, 0, bytes);

						bufferQueue.offer(new byte[bytes]);

						System.arraycopy(buffer, 0, bufferQueue.peek(), 0, bytes);

						// Message.what is staus at send time, so a reply is parsed as the reply to
						// whichever command was sent last before it arrived.
						mBluetoothHandler.obtainMessage(staus, bytes, -1, bufferQueue.poll()).sendToTarget();
					}
				} catch (IOException e) {
					// cancel closes the socket, after which stream calls throw IOException and the
					// thread ends here.
					return;
				}
			}
		}

		public void write(String str) {
			// Commands are plain text ending in a carriage return, encoded with the platform
			// default charset.
			byte[] bytes = str.getBytes();
			try {
				mmOutStream.write(bytes);
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_TRANSFERRING, Toast.LENGTH_LONG).show();
				e.printStackTrace();
				Log.i(TAG, "An error occurred while transferring data");
				// A failed write clears bSensorCheck so the next start or volume key shows the
				// device picker again.
				bSensorCheck = false;
			}
		}

		/**
		 * Closing the socket also ends run(), through the IOException it then gets.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_SOCKET, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Routes audio to the speaker, then replaces any playing sound. The 200 ms wait and the volume
	 * setting run on the caller's thread, usually the main thread.
	 */
	private void startMedia(int Resource) {
		Log.i(TAG,"start startMedia");
		setAudioPath(AUDIO_PATH_SPK);
		if(mMediaPlayer!=null) {
			mMediaPlayer.stop();
			release();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		mMediaPlayer = MediaPlayer.create(this, Resource);
		mMediaPlayer.setLooping(false);
		// Music stream volume is set to index 10 on each play.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		mMediaPlayer.start();
		Log.i(TAG,"end startMedia");
	}
	
	/**
	 * Stops and releases any sound, waits 200 ms, then turns the factory route off.
	 */
	private void stopMedia() {
		Log.i(TAG,"start stopMedia");
		if(mMediaPlayer!=null) {
			mMediaPlayer.stop();
			release();
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		setAudioPath(AUDIO_PATH_OFF);
		Log.i(TAG,"end stopMedia");
	}

	private void release() {
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}



	/**
	 * Sends "factory_test_route=" plus the route name. Example: AUDIO_PATH_SPK gives
	 * "factory_test_route=spk".
	 */
	public void setAudioPath(int value) {
		if(mAudioManager != null) {
			StringBuilder builder = new StringBuilder();
			builder.append("factory_test_route=");
			builder.append(AUDIO_PATH[value]);
			mAudioManager.setParameters(builder.toString());
		}
	}

	/**
	 * On power connection two BACK key presses are injected 100 ms apart. Disconnection is only
	 * logged.
	 */
	private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG,"onReceive start, action : "+action);
			if(action.equals("android.intent.action.ACTION_POWER_CONNECTED")) {
				Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
				// sendKeyDownUpSync may not run on the main thread, so the injection runs on its
				// own thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Instrumentation iTest = new Instrumentation();
						iTest.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						SystemClock.sleep(100);
						iTest.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						SystemClock.sleep(100);
					}
				}).start();
				Log.i(TAG, "connected with GD");
				new Thread() { 
					public void run() {
						super.run();
					}
				}.start();
			} else if(action.equals("android.intent.action.ACTION_POWER_DISCONNECTED")) {
				Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");
			}
		}
	};

	/**
	 * Dismisses the loading dialog and recomputes history. A stored PASS is then reported through
	 * autoResult, while a fail is only logged.
	 */
	final Runnable connectionCheckRunnable = new Runnable() {
		@Override
		public void run() {
			endLoading();
			connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
			if(getWaterProofTestHistory()){
				if (isPassWaterProof) {
					autoResult(true);
				} else {
					Log.i(TAG, "[total count] fail");
				}
			}
		}
	};

	/**
	 * On a true result it unregisters the power receiver, sends the current values and PASS, then
	 * finishes. False is only logged.
	 */
	private void autoResult(boolean result){
		if (result){
			unregisterReceiver(UsbConnectionReceiver);
			if(getWaterProofTestHistory()){
				sendDiagMessage(new GDNotiBundle("TEST_XCOVER_WARTER_RESULT")
								.putString("EXPIRE", expireDate)
								.putString("LLEAK", lleak)
								.putString("SLEAK", sleak)
								.putString("HISTORY", history_data)
								.putString("barometer[0]", String.valueOf(BaroData[0])) // barometer base
								.putString("barometer[6]", String.valueOf(BaroData[6]))
								.putString("barometer[10]", String.valueOf(BaroData[10])) // lleak
								.putString("barometer[15]", String.valueOf(BaroData[15])) // lleak
								.putString("barometer[16]", String.valueOf(BaroData[16])) // sleak
								.putString("barometer[25]", String.valueOf(BaroData[17])) // sleak
				);
				setGdResult(Defines.ResultType.PASS, "0000", lleak, sleak);
				this.finish();
			}
		} else {
			Log.i(TAG,"result_pass?????" +result);
		}
	}

	/**
	 * Recomputes lleak and sleak from BaroData with two decimals and builds the full history. It
	 * always returns true.
	 */
	public boolean getWaterProofTestHistory()
	{
		Log.i(TAG,"WaterProofTestHistory start ");

		lleak = "0.0";
		sleak = "0.0";
		curDate = readCurrentDate();
		Float x = getLLeak();
		lleak = String.format("%.2f", x);
		Float y = getSLeak();
		sleak = String.format("%.2f", y);
		history_data = "0";
		// The string starts with "0", then slots 0 to 24 each followed by a comma, then slot 25.
		for(int i = 0; i < 26; i++) {
			if (i < 25)
				history_data += BaroData[i] + ",";
			else
				history_data += BaroData[25];
		}
		Log.i(TAG,"WaterProofTestHistory : "+ history_data+" lleak : "+lleak+ " sleak : "+sleak+" curDate : " +curDate);
		return true;
	}

	public void endLoading(){
		if(loadingDialog != null){
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void startLoading(Context mCtx){
		if(loadingDialog==null) {
			loadingDialog = ProgressDialog.show(mCtx, "Connecting...", "Please Wait...", false, true);
		}
	}

	/**
	 * Reports the result with value "code/lleak/sleak", for example "0000/10.00/4.00".
	 */
	private void setGdResult(Defines.ResultType pResult, String pErrorExpireCode, String pErrorLleak
			, String pErrorSLleak) {
		GdResultTxt tmpTxt = new GdResultTxt("DA", "WaterProofTest", Utils.getResultString(pResult));
		tmpTxt.addValue("WaterProofTest_Value", pErrorExpireCode + "/" + pErrorLleak + "/" + pErrorSLleak);
		setResult(pResult, new GdResultTxtBuilder(MobileDoctor_Manual_WaterProof_Xcover.this, Utils.getResultString(pResult),
				getDiagCode(), "", tmpTxt));
	}


	private void initUI() {

	}
}
