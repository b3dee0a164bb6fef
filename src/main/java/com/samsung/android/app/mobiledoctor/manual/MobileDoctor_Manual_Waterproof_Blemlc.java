/*
 * Runs a manual waterproof test that reads air pressure from a paired Bluetooth sensor whose name
 * contains "P Sensor", connected over an RFCOMM serial socket. After the sensor is picked, the
 * start button or a volume key drives a chain of delayed steps: a battery query, sensor power-on,
 * a reference averaged from raw samples, and a streamed check. A reader thread posts each received
 * chunk to mBluetoothHandler tagged with the field staus, which the command methods set before
 * writing so the reply is parsed in the matching mode. The check waits for pressure to fall more
 * than 2.0 below the reference, then stores one value per ten samples in BaroData and, at fixed
 * slot counts, computes leak percentages that decide PASS or FAIL and may return them as intent
 * extras and finish the activity. Sounds mark each stage, and stored values appear as rows in a
 * list.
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

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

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

public class MobileDoctor_Manual_Waterproof_Blemlc extends MobileDoctorBaseActivity {

	private String m_strCameraPackage="null";

	private static final String TAG = MobileDoctor_Manual_Waterproof_Blemlc.class.getSimpleName();
	private String centData = "NG";

	/**
	 * Set true by a passing leak check and false by a failing one; the resume handler and
	 * connectionCheckRunnable read it to redraw or act on the outcome.
	 */
	private boolean isPassWaterProof = false; 
	private TextView mTextResult = null;
	private Button mBtn_Start = null;

	/**
	 * Default adapter from onCreate; stays null on a device without Bluetooth.
	 */
	BluetoothAdapter mBluetoothAdapter = null;

	BluetoothDevice mBluetoothDevice = null;
	BluetoothSocket mBluetoothSocket = null;
	ConnectedBluetoothThread mThreadConnectedBluetooth = null;

	private TextView mLleak = null;
	private TextView mSleak = null;
	String lleak = "0.0";
	String sleak = "0.0";

	private Handler mMenuHandler = new Handler();
	private Handler connectionCheckHandler = new Handler();
	private PopupWindow mPopupWindow = null;
	private TextView mBatteryCheck = null;

	/**
	 * Bonded devices from the last listPairedDevices call; connectSelectedDevice searches this set
	 * by name, so the picker must have run first.
	 */
	Set<BluetoothDevice> mPairedDevices = null;
	List<String> mListPairedDevices = null;

	/**
	 * Message code attached to each chunk the reader thread posts: 2 for battery replies, 3 for
	 * reference samples, 4 for the streamed check. It is read when the chunk is posted, so a reply
	 * is parsed in whatever mode was set last.
	 */
	int staus = 2;
	/**
	 * Next BaroData slot to fill during the check; set to 2 when the reference completes, because
	 * slot 0 holds the reference and slot 1 the low point that started recording.
	 */
	int idx =0;
	/**
	 * Serves two counts: samples summed while averaging the reference, and samples seen before the
	 * pressure drop is found; in the check, more than 999 of the latter fails the test.
	 */
	int cnt = 0;
	/**
	 * Counts samples between stored values; a sample is stored when it reaches 9, then it resets
	 * to 0, so one value is kept per ten samples.
	 */
	int timeidx = 0;
	/**
	 * cnt / 10, refreshed on every tenth sample before the drop is found; cnt 50 gives 5.
	 */
	int sec = 0;
	/**
	 * Battery state from the last battery reply; it starts true, so if no reply arrives within the
	 * 500 ms wait in StrButtonClicked the test proceeds.
	 */
	Boolean bBattCheck = true;
	/**
	 * True once connectSelectedDevice has connected the socket; a failed connect or write sets it
	 * false, which makes the start paths reopen the device picker.
	 */
	Boolean bSensorCheck = false;
	/**
	 * False while the check searches for the pressure drop, true once it is found and values are
	 * being stored; Barometer_Check_Stop clears it.
	 */
	Boolean findLowestData = false;
	/**
	 * Readings for one test: slot 0 the reference, slot 1 the low point, slots 2 to 25 one value
	 * per ten samples. The leak formulas read slots 0, 6, 10, 15, 16 and 25.
	 */
	float[] BaroData = new float[31];

	/**
	 * Dismisses the loading dialog and removes its own pending posts, then hands off to autoResult
	 * only on a pass; getWaterProofTestHistory always returns true, so isPassWaterProof alone
	 * decides.
	 */
	final Runnable connectionCheckRunnable = new Runnable() {
		@Override
		public void run() {
			endLoading();
			connectionCheckHandler.removeCallbacks(connectionCheckRunnable);
			if(getWaterProofTestHistory() && isPassWaterProof)
			{
				autoResult(true); 
			}else{
				Log.i(TAG, "[total count] fail");
			}
		}
	};

	/**
	 * Lowest pressure seen while waiting for the drop; reset to the reference when the reference
	 * completes.
	 */
	float LowestData = 0;

	static TextView mTestscreen = null;
	View popupView = null;

	private Context mContext = null;
	public static Activity activityWaterProofBLE = null;

	/**
	 * Minimum fall below the reference, in scaled units, that counts as the pressure drop: from
	 * 1013.0 to 1010.8 is 2.2 and qualifies. The leak getters and checkInitialValue use the same
	 * value to reject a slot 6 that sits too close to the reference.
	 */
	public static final float L_LEAK_INITIAL_CHECK_SPEC = 2.0f;
	String currentDateandTime = Common.getCurrentDateTime();
	Intent intent;
	private TextView[] txt_itemName;
	private TextView[] txt_measure;
	private TextView result_txt;
	private TextView mReferenceVale = null;
	private String mTotalResult;

	private ListView mListView;
	private WaterProofTestAdapter mAdaptor;

	private AudioManager mAudioManager;
	private MediaPlayer mMediaPlayer;
	public static final int AUDIO_PATH_SPK = 0;
	public static final int AUDIO_PATH_RCV = 1;
	public static final int AUDIO_PATH_EAR = 2;
	public static final int AUDIO_PATH_HDMI = 3;
	public static final int AUDIO_PATH_OFF = 4;
	/**
	 * Route names indexed by the AUDIO_PATH_* constants above; setAudioPath sends the chosen one
	 * as the factory_test_route audio parameter.
	 */
	private final String[] AUDIO_PATH = {

			"spk",
			"rcv",
			"ear",
			"hdmi",
			"off",
	};

	/**
	 * Start-button steps: PRE_START runs battery check, power-on and reference; START_CAL runs the
	 * streamed check.
	 */
	private final static int PRE_START = 100;
	private final static int START_CAL = 101;
	private final static int FINISH_CAL = 102;

	/**
	 * Makes onResume register the power receiver only once and onDestroy unregister it only if
	 * registered.
	 */
	private boolean mIsRegistered = false;
	IntentFilter mUSBIntentFilter;

	/**
	 * StrButtonClicked moves this to START_CAL as soon as the reference sequence begins; the
	 * restart paths set it back to PRE_START.
	 */
	private int cal_step = PRE_START;

	/**
	 * Serial Port Profile UUID, so the RFCOMM socket connects to the sensor's serial service.
	 */
	static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	final static int BT_REQUEST_ENABLE = 1;
	/**
	 * Codes 2 to 4 double as the staus values, so each chunk from the reader thread lands in the
	 * matching branch of mBluetoothHandler.
	 */
	final static int BT_MESSAGE_READ = 2;
	final static int BT_MESSAGE_REF = 3;
	final static int BT_MESSAGE_CHECK = 4;
	final static int BT_CONNECTING_STATUS = 5;

	/**
	 * Set by each leak check so it runs once per slot count, although mBluetoothHandler calls it
	 * for every sample while idx stays at that count; cleared at any count with no check. While
	 * set, it also blocks entering the recording phase.
	 */
	private boolean mIsCheckingLleak = false;

	/**
	 * Rows for the list; cleared at each start and appended as the reference and stored values
	 * arrive, with notifyDataSetChanged after each change.
	 */
	private List<HistoryItem> mValueList = new ArrayList<HistoryItem>();

	String  expireDate = "";
	private int mainResult = -3;
	private int subResult = -3;
	/**
	 * Comma-joined BaroData text built by the history methods and returned as an extra.
	 */
	String  history_data = "NoHistory";
	String  curDate = "";
	String cur_date;
	String expire_date;
	private boolean checkWaterProof = false;
	static TextView mTableTestResult = null;
	/**
	 * 0 until onSaveInstanceState runs, then 1; onResume uses it to choose between clearing the
	 * result text and redrawing the last PASS or FAIL.
	 */
	int bCheck = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base class reports it has handled creation, none of the test setup below runs.
		if (handleOnCreate())
			return;

		try {
			setContentView(R.layout.waterproof_mlc_new_ui); 

			setResultPopupStyle(Defines.ResultPopupStyle.FAIL, false);

			initTable();

			this.intent = getIntent();
			mTestscreen = (TextView) findViewById(R.id.main_sub);
			mTextResult = (TextView) findViewById(R.id.final_result);
			mBtn_Start = (Button) findViewById(R.id.start_button);


			mLleak = (TextView) findViewById(R.id.l_leak);
			mSleak = (TextView) findViewById(R.id.s_leak);
			mReferenceVale = (TextView) findViewById(R.id.stringid_referenceValue);
			mBatteryCheck = (TextView) findViewById(R.id.batteryValue);
			mTableTestResult = (TextView) findViewById(R.id.final_table_result);

			// Result text stays hidden until a reference message or a check outcome is shown.
			mTextResult.setVisibility(View.INVISIBLE); 
			mTestscreen.setVisibility(View.VISIBLE);	
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Without an adapter the activity still loads; listPairedDevices then throws inside
			// its own try and only logs.
			if (mBluetoothAdapter == null) {
				Log.i(TAG, "mBluetoothAdapter == null");
			} else if (!mBluetoothAdapter.isEnabled()) {
				Log.i(TAG, "!mBluetoothAdapter.isEnabled()");
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, BT_REQUEST_ENABLE);
			}

			mContext = this;
			activityWaterProofBLE = MobileDoctor_Manual_Waterproof_Blemlc.this;

			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// Acts after 1 s. A press during a run stops the streamed check, returns to PRE_START
			// and disables the button until a new reference completes or the battery is reported
			// low, then starts the sequence again.
			mBtn_Start.setOnClickListener(new View.OnClickListener() { 
				@Override
				public void onClick(View v) { 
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
			// Lets the resume handler redraw a stored PASS or FAIL.
			checkWaterProof = true;

			// Opens the sensor picker at once so a device can be connected before the first start.
			listPairedDevices();

			// Filter for the power receiver, which onResume registers.
			mUSBIntentFilter = new IntentFilter();
			mUSBIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			mUSBIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			// With BaroData still all zero, both leak getters return -100, so lleak and sleak
			// start as "-100.00" in a locale that uses a dot.
			getWaterProofTestHistory(); 

		} catch (Exception e) {
			Log.i(TAG, "Exception BLE_WRT");
			e.printStackTrace();
		}
	}

	public String readCurrentDate(){
		// Returns the cur_date field unchanged; the history methods copy it into curDate for their
		// log line.
		Log.i(TAG, " cur_date : " + cur_date);
		return cur_date;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) { 
		super.onSaveInstanceState(outState);	
		// Only this instance's field changes; nothing extra is written to outState.
		bCheck = 1;  

		Log.i(TAG, "[onSaveInstanceState] bCheck : " + bCheck);

	}

	protected void onResume() {
		super.onResume();

		// When the base class takes over resume, no handler or receiver is set up.
		if (handleOnResume())
			return;

		try {
			Log.i(TAG, "[onResume] bCheck : " + bCheck);
			// A new handler on each resume: what 0 clears the result text, what 1 redraws it from
			// isPassWaterProof and the table cell's current text.
			mMenuHandler = new Handler() {
				public void handleMessage(Message msg) {
					if(mTextResult == null) {
						Log.i(TAG, "[onResume] 0 mTextResult == null");
						return;
					}

					if (msg.what == 0) {
						Log.i(TAG, "[onResume] 1");
						if(mTextResult == null) {
							Log.i(TAG, "[onResume] null");
						}
						mTextResult.setText("");
					} else if(msg.what == 1){
						Log.i(TAG, "[onResume] msg.what = 1 ");
						if(checkWaterProof == true && isPassWaterProof == true)
						{
							Log.i(TAG, "[onResume] 2");
							mTextResult.setText(getString(R.string.IDS_RESULT) + " : PASS");
							mTableTestResult.setText("PASS");
							mTableTestResult.setTextColor(Color.BLUE);
							mTextResult.setTextColor(Color.BLUE);

						}else if(checkWaterProof == true && isPassWaterProof == false && "FAIL".contentEquals(mTableTestResult.getText()))
						{
							// A FAIL is redrawn only when the table cell already reads FAIL, so a
							// test that was never run or was cleared shows nothing.
							Log.i(TAG, "[onResume] 3");
							mTextResult.setText(getString(R.string.IDS_RESULT) + " : FAIL"); 
							mTableTestResult.setText("FAIL");
							mTableTestResult.setTextColor(Color.RED);
							mTextResult.setTextColor(Color.RED);
						}else{
							Log.i(TAG, "[onResume] 4");
							mTextResult.setText("");
						}
					}
				}
			};

			// Both messages wait 500 ms; after a saved state, the leak values and history are
			// first recomputed from BaroData.
			if(bCheck==0) { 
				Log.i(TAG, "[onResume] 5");
				mMenuHandler.sendEmptyMessageDelayed(0, 500);
			} else {
				Log.i(TAG, "[onResume] 6");
				getWaterProofTestHistory(); 

				Log.i(TAG, "[onResume] 7");
				mMenuHandler.sendEmptyMessageDelayed(1, 500);
			}

			if (!mIsRegistered) {
				mIsRegistered = true;
				Log.i(TAG, "[onResume] 8");
				// On API 26 and above the receiver is registered with RECEIVER_EXPORTED so the
				// system power broadcasts reach it.
				if(Build.VERSION.SDK_INT >= 26){
					registerReceiver(UsbConnectionReceiver, mUSBIntentFilter, Context.RECEIVER_EXPORTED);
				} else{
					registerReceiver(UsbConnectionReceiver, mUSBIntentFilter);
				}
			} 
		} catch(Exception e) { 
			e.printStackTrace(); 
		}
	}

	protected void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");
	}

	protected void onDestroy() {
		super.onDestroy();
		// Sends the power-off command while the socket is still open, before cancel closes it; it
		// also stops any playing sound.
		Barometer_Off();

		Log.i(TAG, "onDestroy 1");
		if(mThreadConnectedBluetooth != null) 
			mThreadConnectedBluetooth.cancel();

		Log.i(TAG, "onDestroy 2");
		if (mIsRegistered) {
			mIsRegistered = false;
			unregisterReceiver(UsbConnectionReceiver);
		}

		if(mBluetoothHandler != null) {
			// Drops queued sensor chunks and delayed posts so none run against the finished
			// activity.
			mBluetoothHandler.removeCallbacksAndMessages(null);
		}

		if(mMenuHandler != null) {
			mMenuHandler.removeMessages(0);
			mMenuHandler.removeCallbacks(null);
		}
	}

	public void initTable()
	{
		// Binds the list to mValueList, which the handler appends to; each row uses
		// water_proof_barometer_list.
		mAdaptor = new WaterProofTestAdapter(this, R.layout.water_proof_barometer_list,
				mValueList);
		mListView = (ListView) findViewById(R.id.data_list);
		mListView.setAdapter(mAdaptor);
		mListView.setVisibility(View.VISIBLE);
	}

	public static void setSystemKeyBlock(ComponentName componentName, int keyCode) {
		// Asks the window manager, through SemCompat, to deliver keyCode to componentName; a
		// RemoteException is only logged.
		IWindowManager window_manager = IWindowManager.Stub
				.asInterface(ServiceManager.getService(Context.WINDOW_SERVICE));
		try {
			SemCompat.requestSystemKeyEvent(window_manager, keyCode, componentName, true);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread and parses each chunk from the reader thread by its what code;
	 * chunks are decoded as US-ASCII text whose samples are separated by blank lines.
	 */
	private final Handler mBluetoothHandler = new Handler() {
		public void handleMessage(Message msg) {
			String readMessage = null;

			// Connection notices and code 1 carry no text to parse, so they end here before any
			// bytes are decoded.
			if (msg.what == BT_CONNECTING_STATUS) {
				return;
			} else if (msg.what == BT_REQUEST_ENABLE) {
				return;
			}

			try {
				readMessage = new String((byte[]) msg.obj, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				readMessage = null;
				e.printStackTrace();
			}

			// Battery replies: text containing BATTERY OK marks it good; other text containing LOW
			// marks it bad and sets bBattCheck false, which the 500 ms check in StrButtonClicked
			// acts on.
			if (msg.what == BT_MESSAGE_READ) {
				Log.i(TAG, "BT_MESSAGE_READ");
				if (readMessage.contains("BATTERY OK")) {
					Log.i(TAG, "BATTERY OK");
					mBatteryCheck.setText("Good");
					mBatteryCheck.setTextColor(Color.BLUE);
					bBattCheck = true;
				} else if (readMessage.contains("LOW")) {
					Log.i(TAG, "BATTERY LOW");
					mBatteryCheck.setText("Bad");
					mBatteryCheck.setTextColor(Color.RED);
					bBattCheck = false;
					startMedia(R.raw.fail_buzzer);
				}
			} else if (msg.what == BT_MESSAGE_REF) {
				Log.i(TAG, "BT_MESSAGE_REF");
				// Each blank-line-separated piece has its remaining line breaks removed before it
				// is tested as a number.
				String[] Barotmp = readMessage.split("\r\n\r\n");
				boolean bRefDone = false;
				for (int i = 0; i < Barotmp.length; i++) {
					Barotmp[i] = Barotmp[i].replaceAll("\r\n", "");
					Log.i(TAG, "Barotmp[" + i + "]" + Barotmp[i]);

					if (isNumeric(Barotmp[i])) {
						// Baro_Total and cnt carry over between chunks, so the average covers
						// every sample since Barometer_Ref reset them.
						Baro_Total += Float.parseFloat(Barotmp[i]);
						cnt++;

					} else if (Barotmp[i].contains("END")) {
						// On END the mean raw sample is divided by 4096: samples 4149248 and
						// 4153344 average 4151296, giving 1013.5. A zero total leaves Baro_Ref
						// unchanged.
						if (Baro_Total != 0) {
							Baro_Ref = (Baro_Total / (float) cnt) / 4096;
							// Prepares the check phase: recording starts at slot 2, and the drop
							// search starts from the reference.
							cnt = 0;
							idx = 2;
							timeidx = 0;
							Baro_Total = 0;
							LowestData = Baro_Ref;
							bRefDone = true;
							Log.i(TAG, "Reference value: " + String.valueOf(Baro_Ref));
						}
					}
				}

				mTextResult.setVisibility(View.VISIBLE);
				// A reference of zero or less means no END has yet arrived with data, so a waiting
				// message is shown and the test does not advance.
				if (Baro_Ref <= 0) {
					Log.i(TAG, "Baro_Ref<=0 : Reference is not valid");
					mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHECKING_REFVALUE);
					mTextResult.setTextSize(20);
					mTextResult.setTextColor(Color.BLACK);         
				} else if (bRefDone) {
					mTextResult.setText("Reference value: " + String.valueOf(Baro_Ref));
					mTextResult.setTextSize(20);
					mTextResult.setTextColor(Color.BLACK); 
					Log.i(TAG, "Baro_Ref>0 : START_CAL");
					startMedia(R.raw.airplane_ding_dong);
					mReferenceVale.setText(String.valueOf(Baro_Ref));
					// Reference complete: the button is re-enabled, START_CAL schedules the
					// streamed check 4 s later, and the reference is listed as row #0.
					mBtn_Start.setEnabled(true);
					StrButtonClicked(START_CAL);
					HistoryItem historyItem = new HistoryItem(0, Baro_Ref);
					mValueList.add(historyItem);
					mAdaptor.notifyDataSetChanged();
				}

			} else if (msg.what == BT_MESSAGE_CHECK) {

				Log.i(TAG, "BT_MESSAGE_CHECK : cnt = " + cnt);
				// More than 999 samples without the 2.0 drop fail the test and stop streaming; cnt
				// grows only before the drop is found.
				if(cnt>999) {
					Barometer_Check_Stop();
					mTextResult.setVisibility(View.VISIBLE);
					mTextResult.setText("FAIL");
					isPassWaterProof = false;
					mTextResult.setTextSize(50);
					mTextResult.setTextColor(Color.RED);
					mTableTestResult.setText("FAIL");
					mTableTestResult.setTextColor(Color.RED);
					Log.i(TAG, "BT_MESSAGE_CHECK mBtn_Start enable");
					Log.i(TAG, "Barometer_Check_Stop cnt : " + cnt);
					return;
				}

				String[] cal_data = new String[500];
				String[] Barotmp = readMessage.split("\r\n\r\n");
				for (int i = 0; i < Barotmp.length; i++) {

					Barotmp[i] = Barotmp[i].replaceAll("\r\n", "");
					// Status lines from the sensor carry no sample and are skipped.
					if(Barotmp[i].contains("OK") || Barotmp[i].contains("ERROR") || Barotmp[i].contains("START")) {

					}else if (Barotmp[i].contains("END")) {
						Log.i(TAG, "Barometer_Check : " + Barotmp[i]);
						Barometer_Check();
					} else {

						// Each piece was already split on blank lines and cleaned, so this inner
						// split yields the piece as the single sample in slot 0 of cal_data.
						String[] Barotmp2 = Barotmp[i].split("\r\n\r\n");
						for (int j = 0; j < Barotmp2.length; j++) {
							cal_data[j] = Barotmp2[j].replaceAll("\r\n", "");
							if (isNumeric(cal_data[j])) {
								// Slot 0 is refreshed from the reference on each sample, so the
								// formulas always use the current reference.
								BaroData[0] = Baro_Ref;
								// Raw counts are scaled by 4096, the same as the reference;
								// 4140032 becomes 1010.75.
								float fltPressure = (float) (Float.parseFloat(cal_data[j]) / 4096.);

								// Zero readings are neither stored nor compared, but the slot
								// checks below still run for them.
								if (fltPressure != 0) {
									if (findLowestData) {
										// In the recording phase, the tenth sample after the last
										// stored one fills the next slot, with a beep and a list
										// row; the nine samples between only advance timeidx.
										if (idx < 26
											&& timeidx == 9) {
											BaroData[idx] = fltPressure;
											Log.i(TAG, "Barodata : [" + idx + "] = " + BaroData[idx]);
											startMedia(R.raw.second_countdown_beeping_tones_2);
											HistoryItem historyItem = new HistoryItem(idx, BaroData[idx]);
											mValueList.add(historyItem);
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
										// Before the drop, only a new low can start recording:
										// with a reference of 1013.0, a low of 1010.8 is 2.2 below
										// it, so recording starts and slot 1 takes that low. Any
										// sample that does not start recording adds to cnt.
										if (LowestData > fltPressure) {
											LowestData = fltPressure;
											if (((BaroData[0] - LowestData) > L_LEAK_INITIAL_CHECK_SPEC) &&
												(!mIsCheckingLleak)) {
												Log.i(TAG, "BaroData[0] - LowestData > 2.0f true");
												findLowestData = true;
												mTextResult.setVisibility(View.INVISIBLE);
												BaroData[1] = LowestData;
												HistoryItem historyItem = new HistoryItem(1, BaroData[1]);
												mValueList.add(historyItem);
												mAdaptor.notifyDataSetChanged();
												startMedia(R.raw.second_countdown_beeping_tones_2);
											} else {
												cnt++;
												if ((cnt % 10) == 0) {
													sec = cnt / 10;

												}
											}
										} else {
											cnt++;
											if ((cnt % 10) == 0) {
												sec = cnt / 10;

											}
										}
									}
								}
							}

							// Checks are keyed to the number of stored slots: 7 checks that slot 6
							// is at least 2.0 below the reference, 11 the reduced L leak, 16 the
							// normal L leak and 26 both leaks. They run after every sample while
							// idx holds that count.
							if (idx == 7) {
								checkInitialValue();
							} else if (idx == 11) {
								Log.i(TAG, "idx==11");
								checkLleakBarodata();
							} 
							else if (idx == 16) {
								Log.i(TAG, "idx==16");
								checkNormalLleakBarodata();
							}
							else if (idx == 26) {
								Log.i(TAG, "idx==26");
								checkBarodata();
							} else {
								if (timeidx == 9) {
									Log.i(TAG, "idx = " + idx);
								}
								// Any other count clears the guard so the next check can run when
								// its count is reached.
								mIsCheckingLleak = false;
							}
						}
					}
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			{
				Log.i(TAG, "onKeyDown : KEYCODE_VOLUME_UP_DOWN");

				// Not connected: reopen the picker, and if a run was underway, return to
				// PRE_START, silence sound and stop the check; StrButtonClicked, still
				// unconnected, then calls listPairedDevices as well.
				if(!bSensorCheck) {
					listPairedDevices();
					if(cal_step != PRE_START) {
						Log.i(TAG, "show BT list again");
						cal_step = PRE_START;
						stopMedia();
						Barometer_Check_Stop();
						StrButtonClicked(cal_step);
						startMedia(R.raw.ddiring);
					}
				} else {
					// Connected: a volume key starts the test only from PRE_START and does nothing
					// during a run.
					if(cal_step == PRE_START){
						Log.i(TAG, "Start Calibration for BLE_WRT in cal_step == PRE_START");
						StrButtonClicked(cal_step);
						startMedia(R.raw.ddiring);
					}
				}
				// Volume keys are consumed, so the volume does not change.
				return true;

			}
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_APP_SWITCH:
			{
				Log.i(TAG, "onKeyDown : KEYCODE_MENU");
				// Menu and app switch refresh the history values, then fall through to the default
				// handling.
				getWaterProofTestHistory();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public void mOnClick(View v) {
		switch (v.getId()) {
			// Fail button: recomputes history and returns RESULT_CANCELED with the leak values,
			// history and the six readings the formulas use, then stops the check and drops queued
			// sensor messages.
			case R.id.btn_fail:
			{
				getWaterProofTestHistory();
				Intent intent = new Intent();
				intent.putExtra("lleak", lleak);
				intent.putExtra("sleak", sleak);
				intent.putExtra("history_data", history_data);

				intent.putExtra("expireDate", expireDate);
				try {
					intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
					intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
					intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
					intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
					intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
					intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
				} catch(Exception e) {
					e.printStackTrace();
				}
				setResult(RESULT_CANCELED, intent);
				stopMedia();
				Barometer_Check_Stop();
				mBluetoothHandler.removeCallbacksAndMessages(null);
				break;
			}
			// Every branch reaches finish() below; pass returns whatever result was last set.
			case R.id.btn_pass:{
				break;
			}
			default:
			{
				super.mOnClick(v);
			}
		}
		finish();
	}

	/**
	 * Runs one step of the test. The cal_step parameter hides the field of the same name, so the
	 * field changes only through this.cal_step. List rows are cleared on every call.
	 */
	public void StrButtonClicked(final int cal_step){
		Log.i(TAG, "StrButtonClicked 1");

		if(mValueList != null) {
			mValueList.clear();
		}
		mAdaptor.notifyDataSetChanged();

		if(mTextResult == null) {
			Log.i(TAG, "StrButtonClicked mTextResult == null");
			return;
		}

		// Without a connected sensor the step only reopens the picker.
		if(!bSensorCheck) {
			Log.i(TAG, "StrButtonClicked 2");
			listPairedDevices(); 
		}
		else {
			// PRE_START resets the display and phase flags, queries the battery, and moves the
			// field to START_CAL before the delayed steps run.
			if (cal_step == PRE_START) {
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
				if(mReferenceVale != null) {
					mReferenceVale.setText("");
				}
				CheckBattery(); 
				this.cal_step = START_CAL;
				// The battery reply is handled on the main thread, so the decision is posted
				// 500 ms later instead of blocking that thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if(bBattCheck == false) { 
							mTextResult.setVisibility(View.VISIBLE);
							mTextResult.setText(R.string.IDS_WATERPROOF_BLE_CHARGE_MLC_BATTERY);
							mTextResult.setTextColor(Color.BLACK); 
							mTextResult.setTextSize(20);
							mBtn_Start.setEnabled(true);
							Log.i(TAG, "StrButtonClicked 7");
						} else { 
							// Battery good: power the sensor on, then take the reference 4 s
							// later.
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
			}

			else if(cal_step == START_CAL){

				// START_CAL sends the streamed check command 4 s later; the reference branch of
				// mBluetoothHandler calls this once the reference completes.
				Log.i(TAG, "mBtn_Start enable");
				new Handler().postDelayed(new Runnable() { 
					public void run() { 
						Log.i(TAG, "StrButtonClicked 10");
						Barometer_Check(); 
					} 
				}, 4000);
			}
			else
				return;

		}
	}

	/**
	 * Each command is written only when a reader thread exists; staus 2 makes any reply parse as a
	 * battery message.
	 */
	public void Barometer_On() {
		if(mThreadConnectedBluetooth != null) {
			staus = 2;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,1,0\r");
		}
	}

	/**
	 * Powers the sensor off, and always stops sound whether or not it is connected.
	 */
	public void Barometer_Off(){
		if(mThreadConnectedBluetooth != null) {
			staus = 2;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,0,0\r");
			Log.i(TAG, "Barometer_Off");
		}
		stopMedia();
	}

	/**
	 * Starts the reference: staus 3 routes samples to the averaging branch, and Baro_Ref,
	 * Baro_Total and cnt are zeroed so the average starts fresh.
	 */
	public void Barometer_Ref(){
		if(mThreadConnectedBluetooth != null) {
			staus = 3;
			mThreadConnectedBluetooth.write("AT+BAROMETE=0,2,0\r");
			Baro_Ref = 0;
			Baro_Total = 0;
			cnt = 0;
			Log.i(TAG, "Barometer_Check_ref");
			startMedia(R.raw.second_countdown_beeping_tones);
		}
	}


	/**
	 * Starts or restarts the streamed check with staus 4; only Baro_Total is cleared, and cnt, idx
	 * and BaroData are kept, so an END mid-run resumes rather than restarts.
	 */
	public void Barometer_Check(){
		Log.i(TAG, "Barometer_Check");
		if(mThreadConnectedBluetooth != null) {
			staus = 4;
			mThreadConnectedBluetooth.write("AT+BAROMETE=1,2,0\r");
			Baro_Total = 0;
		}
	}

	/**
	 * Sends the stop command without changing staus, and clears findLowestData so a restart
	 * searches for the drop again.
	 */
	public void Barometer_Check_Stop() {
		if(mThreadConnectedBluetooth != null) {
			mThreadConnectedBluetooth.write("AT+BAROMETE=1,0,0\r");
			Log.i(TAG, "Barometer_Check_Stop");
		}
		findLowestData = false;
	}

	/**
	 * Queries the battery with staus 2 so the reply reaches the battery branch.
	 */
	public void CheckBattery()
	{
		Log.i(TAG, "CheckBattery 6");
		if(mThreadConnectedBluetooth != null) {
			staus = 2;
			mThreadConnectedBluetooth.write("AT+GETBATTERY?\r");
		}
		Log.i(TAG, "CheckBattery 7");
	}


	/**
	 * True when Double.parseDouble accepts the text, so forms such as 1e3 or NaN also count; a
	 * null argument throws NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str) {
		try {
			double d = Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	/**
	 * Static, so the reference and its running sum are shared by every instance of this activity.
	 */
	static float Baro_Ref = 0;
	static float Baro_Total = 0;

	@Override
	public void handleGdException(GDBundle bundle) {

	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle results, int wait) {

	}

	public void checkBarodata() {

		// Runs once on reaching slot 26; the guard is set before the view checks.
		if(mIsCheckingLleak) {
			Log.i(TAG, "Not Run checkBarodata already called");
			return;
		}
		Log.i(TAG, "start checkBarodata");
		mIsCheckingLleak = true;
		Log.i(TAG, "checkBarodata 1");

		if(mTextResult == null) {
			Log.i(TAG, "checkBarodata mTextResult == null");
			return;
		}
		if(mLleak == null) {
			Log.i(TAG, "checkBarodata mLleak == null");
			return;
		}

		if(mSleak == null) {
			Log.i(TAG, "checkBarodata mSleak == null");
			return;
		}

		// expireDate records the time of this evaluation.
		expireDate = Common.getCurrentDateTime();

		mainResult = -3;
		subResult = -3;

		float lleak_value = getLLeak();

		String lleakvalue = String.valueOf(lleak_value);
		lleak = lleakvalue;

		mLleak.setText(lleakvalue);

		// L leak passes above -30 and up to 16; S leak passes from -30 to 12 inclusive. Slots 0, 6
		// and 15 at 1013.0, 1008.0 and 1008.5 give an L leak of 10.0, which passes.
		if (lleak_value > -30.00f && lleak_value <= 16.0f) {
			mLleak.setTextColor(Color.BLUE);
		} else {
			mLleak.setTextColor(Color.RED);
		}

		float sleak_value = getSLeak();

		String sleakvalue = String.valueOf(sleak_value);
		sleak = sleakvalue;

		mSleak.setText(sleakvalue);

		if (sleak_value >= -30.00f && sleak_value <= 12.0f) {
			mSleak.setTextColor(Color.BLUE);
		} else {
			mSleak.setTextColor(Color.RED);
		}	

		mTextResult.setVisibility(View.VISIBLE);

		// Both must pass. getWaterProofTestHistory always returns true, so a pass always sets
		// RESULT_OK and calls finish(), which does not return, so the stop and message clearing
		// below still run.
		if (lleak_value >-30.00f && lleak_value <= 16.0f && sleak_value >= -30.00f && sleak_value <= 12.0f) {
			mTextResult.setText("PASS");
			mTableTestResult.setText("PASS");
			mTableTestResult.setTextColor(Color.BLUE);
			isPassWaterProof = true;
			mTextResult.setTextSize(50);
			mTextResult.setTextColor(Color.BLUE);
			startMedia(R.raw.decision4);

			if (getWaterProofTestHistory()) { 

				Intent intent = new Intent();
				intent.putExtra("lleak", lleak);
				intent.putExtra("sleak", sleak);
				intent.putExtra("history_data", history_data);
				intent.putExtra("expireDate", expireDate);
				try {
					intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
					intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
					intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
					intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
					intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
					intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
				} catch(Exception e) {
					e.printStackTrace();
				}
				setResult(RESULT_OK, intent);
				finish();
			}

		}
		else {
			mTextResult.setText("FAIL");    
			isPassWaterProof = false;  
			mTextResult.setTextSize(50);
			mTextResult.setTextColor(Color.RED);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer);
		}	

		Barometer_Check_Stop();
		mBluetoothHandler.removeCallbacksAndMessages(null);
		Log.i(TAG, "checkBarodata 2");
	}

	/* BLE WRT: Lleak -> (BaroData[15] - BaroData[6]) / (BaroData[0] - BaroData[6]) * 100 */
	public float getLLeak()
	{	
		// -100 is returned whenever the formula cannot be applied, and it lies outside every pass
		// range.
		float lleak = -100;
		Log.i(TAG, "getLLeak 1");

		float v1, v2, v3;

		// A slot 6 that is less than 2.0 below the reference returns -100 without dividing.
		if(BaroData[0]>1 && BaroData[6]>1 && (BaroData[0] - BaroData[6]) < L_LEAK_INITIAL_CHECK_SPEC )
		{
			Log.i(TAG, "getLLeak 1: BaroData[0] = "+BaroData[0]+" BaroData[1] = "+ BaroData[6] + " v1 =" + (BaroData[0] - BaroData[6]));
			return lleak;
		}

		// All three slots must exceed 1, so unfilled zero slots also give -100. With 1013.0,
		// 1008.0 and 1008.5, v1 is 0.5, v2 is 5.0 and the result is 10.0 percent.
		if(BaroData[0]>1 && BaroData[6]>1 && BaroData[15]>1) {
			v1 = BaroData[15] - BaroData[6];
			v2 = BaroData[0] - BaroData[6];
			v3 = v1/v2; 
			Log.i(TAG, "getLLeak 2: BaroData[0] = "+ BaroData[0]+"  BaroData[6]  = "+  BaroData[6] + " BaroData[15] ="+  BaroData[15]);
			Log.i(TAG, "CalculatePressure:getLLeak_1="+String.valueOf(v1)+", v2="+String.valueOf(v2)+", v3="+String.valueOf(v3));
			lleak = v3*100;
		}

		Log.i(TAG, "CalculatePressure:getLLeak_value="+ String.format("%.2f",lleak)+"%");
		return lleak;
	}

	/* BLE WRT: SLeak -> (BaroData[25] - BaroData[16]) / (BaroData[0] - BaroData[6]) * 100 */
	public float getSLeak() {

		// Same guards and fallback as getLLeak. The denominator is still slot 0 minus slot 6, so S
		// leak is the rise from slot 16 to 25 as a share of the first drop: 1008.6 to 1009.1 over
		// a drop of 5.0 gives 10.0.
		float sleak = -100;
		Log.i(TAG, "getSLeak 1");	
		float v1, v2, v3;

		if(BaroData[0]>1 && BaroData[6]>1 && (BaroData[0] - BaroData[6]) < L_LEAK_INITIAL_CHECK_SPEC ){
			return sleak;
		}

		if(BaroData[0]>1 && BaroData[6]>1 && BaroData[16]>1 && BaroData[25]>1) {
			v1 = BaroData[25] - BaroData[16];
			v2 = BaroData[0] - BaroData[6];
			v3 = v1/v2; 

			Log.i(TAG, "getSLeak 2: BaroData[0] = "+ BaroData[0]+"  BaroData[6]  = "+  BaroData[6] +" BaroData[16] ="+  BaroData[16] + " BaroData[25] = " + BaroData[25]);
			Log.i(TAG, "CalculatePressure:getSLeak_v1="+String.valueOf(v1)+ ", v2="+String.valueOf(v2)+", v3="+String.valueOf(v3));
			sleak = v3*100;
		}
		Log.i(TAG, "CalculatePressure:getSLeak_value="+ String.format("%.2f",sleak)+"%");
		return sleak;
	}

	public void checkInitialValue() {
		Log.i(TAG, "checkInitialValue");

		if (mTextResult == null) {
			Log.i(TAG, "checkInitialValue mTextResult null");
			return;
		}

		// Fails when slot 6 is less than 2.0 below the reference, for example 1013.0 and 1011.5,
		// which differ by 1.5; if either slot is 1 or below, nothing happens.
		if((BaroData[0]>1 && BaroData[6]>1 && (BaroData[0] - BaroData[6]) < L_LEAK_INITIAL_CHECK_SPEC )){
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);

 			//Fail
			mTextResult.setVisibility(View.VISIBLE);    
			mTextResult.setText(R.string.IDS_WRT_INITCONDITION_VALUE); 
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer);
			Log.i(TAG, "checkInitialValue: Lleak < L_LEAK_INITIAL_CHECK_SPEC = " + (BaroData[0] - BaroData[6]));
		}
	}

	public void checkLleakBarodata(){
		// Same guard as checkBarodata: one run on reaching slot 11.
		if(mIsCheckingLleak) {
			Log.i(TAG, "Not checkLleakBarodata");
			return;
		}

		Log.i(TAG, "start checkLleakBarodata");
		mIsCheckingLleak = true;
		if(mLleak == null) {
			Log.i(TAG, "checkLleakBarodata mLleak == null");
			return;
		}

		if(mSleak == null) {
			Log.i(TAG, "checkLleakBarodata mSleak == null");
			return;
		}

		if(mTextResult == null) {
			Log.i(TAG, "checkLleakBarodata mTextResult == null");
			return;
		}

		expireDate = Common.getCurrentDateTime();

		// The reduced L leak uses slot 10. A value above -15 and at most 6 passes early and ends
		// the test: slots 0, 6 and 10 at 1013.0, 1008.0 and 1008.2 give 4.0, a pass.
		float lleak_value = getReducedLLeak();

		String lleakvalue = String.valueOf(lleak_value);
		lleak = lleakvalue;

		mLleak.setText(lleakvalue);

		//PASS
		if (lleak_value > -15.00f && lleak_value <= 6.0f) {
			mLleak.setTextColor(Color.BLUE);
		} else {
			mLleak.setTextColor(Color.RED);
		}

		mTextResult.setVisibility(View.VISIBLE);

		if (lleak_value > -15.00f && lleak_value <= 6.0f) {
			mTextResult.setText("PASS");
			isPassWaterProof = true;  
			mTextResult.setTextSize(50);
			mTextResult.setTextColor(Color.BLUE);
			mTableTestResult.setText("PASS");
			mTableTestResult.setTextColor(Color.BLUE);

			startMedia(R.raw.decision4);

			Log.i(TAG, "checkLleakBarodata: iResult-1");

			// This history covers slots 0 to 10 only and resets sleak to "0.0", so the returned S
			// leak is that text.
			getLleakWaterProofTestHistory();
			Intent intent = new Intent();
			intent.putExtra("lleak", lleak);
			intent.putExtra("sleak", sleak);
			intent.putExtra("history_data", history_data);

			intent.putExtra("expireDate", expireDate);
			try {
				intent.putExtra("barometer[0]", String.valueOf(BaroData[0]));
				intent.putExtra("barometer[6]", String.valueOf(BaroData[6]));
				intent.putExtra("barometer[10]", String.valueOf(BaroData[10]));
				intent.putExtra("barometer[15]", String.valueOf(BaroData[15]));
				intent.putExtra("barometer[16]", String.valueOf(BaroData[16]));
				intent.putExtra("barometer[25]", String.valueOf(BaroData[25]));
			} catch(Exception e) {
				e.printStackTrace();
			}
			setResult(RESULT_OK, intent);

			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG, "checkLleakBarodata 1: iResult-1");
			finish();
		}
		//Fail
		else if (lleak_value < -15.00f) {  
			// Below -15 fails and stops streaming.
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			mTextResult.setText(R.string.IDS_WRT_MINUS_VALUE);   
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			startMedia(R.raw.fail_buzzer); 
			Log.i(TAG, "checkLleakBarodata: Lleak < -15 = " + lleak_value);
			Log.i(TAG, "checkLleakBarodata 2: iResult0");
		} else {
			// Above 6, or exactly -15, streaming continues toward the normal check at slot 16; the
			// guard clears at slot 12.
			Log.i(TAG, "checkLleakBarodata: Lleak > 6 = " + lleak_value);
			Log.i(TAG, "checkLleakBarodata 3: iResult0");
		}
	}

	/* BLE WRT_Reduced: Lleak -> (BaroData[10] - BaroData[6]) / (BaroData[0] - BaroData[6]) * 100 */
	public float getReducedLLeak() {	

		// Same guards and -100 fallback as getLLeak, with slot 10 in place of slot 15.
		float lleak = -100;
		Log.i(TAG, "getReducedLLeak");
		float v1, v2, v3;

		if(BaroData[0]>1 && BaroData[6]>1 && (BaroData[0] - BaroData[6]) < L_LEAK_INITIAL_CHECK_SPEC )
		{

			return lleak;
		}

		if(BaroData[0]>1 && BaroData[6]>1 && BaroData[10]>1) {
			v1 = BaroData[10] - BaroData[6];
			v2 = BaroData[0] - BaroData[6];
			v3 = v1/v2; 

			Log.i(TAG, "getLLeak 2: BaroData[0] = "+ BaroData[0]+"  BaroData[6]  = "+  BaroData[6] +" BaroData[10] ="+  BaroData[10]);
			Log.i(TAG, "getReducedLLeak CalculatePressure:getLLeak_1="+String.valueOf(v1)+", v2="+String.valueOf(v2)+", v3="+String.valueOf(v3));
			lleak = v3*100;	
		}

		Log.i(TAG, "getReducedLLeak CalculatePressure:getLLeak_value="+ String.format("%.2f",lleak)+"%");
		return lleak;
	}

	public boolean getLleakWaterProofTestHistory(){

		Log.i(TAG, "getLleakWaterProofTestHistory start ");
		lleak = "0.0";
		sleak = "0.0";
		curDate = readCurrentDate();

		// lleak is rewritten to two decimals from the reduced formula, replacing the text the
		// caller set.
		Float lleakval = getReducedLLeak();
		lleak = String.format("%.2f",lleakval); 

		int loop = 0;
		// Built as "0" followed directly by slots 0 to 10, each but the last followed by a comma;
		// with slot 0 at 1013.0 the text begins "01013.0,". The method always returns true.
		history_data = "0"; 

		for(loop = 0; loop < 11; loop ++) {
			if(loop < 10)
				history_data += (BaroData[loop] + ","); 
			else	 
				history_data += BaroData[10]; 
		}

		Log.i(TAG, "getLleakWaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " curDate : " + curDate);
		return true;
	} 

	public boolean getLleakNormalWaterProofTestHistory(){

		Log.i(TAG, "getLleakWaterProofTestHistory start ");
		lleak = "0.0";
		sleak = "0.0";
		curDate = readCurrentDate();

		// Same as the reduced history but uses the normal formula and slots 0 to 15.
		Float lleakval = getLLeak();
		lleak = String.format("%.2f",lleakval); 

		int loop = 0;
		history_data = "0"; 

		for(loop = 0; loop < 16; loop ++) { 
			if(loop < 15) 
				history_data += (BaroData[loop] + ","); 
			else 
				history_data += BaroData[15]; 
		}

		Log.i(TAG, "getLleakNormalWaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " curDate : " + curDate);
		return true;
	} 

	public void checkNormalLleakBarodata(){
		// Runs once on reaching slot 16 with the normal formula; above 16 or below -30 fails and
		// stops streaming, and any other value lets recording continue to slot 26.
		if(mIsCheckingLleak) {
			Log.i(TAG, "Not checkNormalLleakBarodata");
			return;
		}

		Log.i(TAG, "start checkNormalLleakBarodata");
		mIsCheckingLleak = true;

		if(mLleak == null) {
			Log.i(TAG, "checkLleakBarodata mLleak == null");
			return;
		}

		if(mTextResult == null) {
			Log.i(TAG, "checkLleakBarodata mTextResult == null");
			return;
		}

		expireDate = Common.getCurrentDateTime();

		float lleak_value = getLLeak();

		String lleakvalue = String.valueOf(lleak_value);

		lleak = lleakvalue;

		mLleak.setText(lleakvalue);

		//PASS
		if (lleak_value > -30.00f && lleak_value <= 16.0f) {
			mLleak.setTextColor(Color.BLUE); 
		} else {
			mLleak.setTextColor(Color.RED);
		}

		mTextResult.setVisibility(View.VISIBLE);

		//Fail
		if (lleak_value > 16.0f )  {

			mTextResult.setText("FAIL");    
			isPassWaterProof = false;  
			mTextResult.setTextSize(50);
			mTextResult.setTextColor(Color.RED);
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);
			// Both failures still fill lleak and history_data for slots 0 to 15, though no result
			// intent is set here.
			getLleakNormalWaterProofTestHistory();
			Barometer_Check_Stop(); 
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG, "checkNormalLleakBarodata FAIL");
			startMedia(R.raw.fail_buzzer);
		}
		else if (lleak_value < -30.00f) {
			getLleakNormalWaterProofTestHistory(); 
			Barometer_Check_Stop();
			mBluetoothHandler.removeCallbacksAndMessages(null);
			Log.i(TAG, "checkNormalLleakBarodata FAIL");
			startMedia(R.raw.fail_buzzer);
			mTextResult.setText("The WRT result is failed because the L leak is Large minus value, "
				+ "Please check test condition and retry the test");
			mTableTestResult.setText("FAIL");
			mTableTestResult.setTextColor(Color.RED);

			Log.i(TAG, "checkLleakBarodata: Lleak < -30 = " + lleak_value);
		} else {
			Log.i(TAG, "checkNormalLleakBarodata: Lleak <= 16");
		}
	}

	void listPairedDevices() {

		try{ 
			Log.i(TAG, "listPairedDevices ");
			// A null adapter throws here and is caught below, so nothing is shown.
			if (mBluetoothAdapter.isEnabled()) {
				Log.i(TAG, "mBluetoothAdapter.isEnabled() ");

				mPairedDevices = mBluetoothAdapter.getBondedDevices();
				if (mPairedDevices.size() > 0) {
					Log.i(TAG, "mPairedDevices.size() > 0"); 
					Log.i(TAG, "mPairedDevices.size() " + mPairedDevices.size());

					AlertDialog.Builder builder = new AlertDialog.Builder(this);

					builder.setTitle(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_SELECT);
					mListPairedDevices = new ArrayList();

					Log.i(TAG, "mPairedDevices.size() > 0 1");

					// Only bonded devices whose name contains "P Sensor" are offered; devices
					// without a name are skipped.
					for(BluetoothDevice device : mPairedDevices) {
						Log.i(TAG, "test 1");
						if(device != null) { 
							Log.i(TAG, "test 2");
							if(device.getName() != null) {
								Log.i(TAG, "test 5");
								if(device.getName().contains("P Sensor")){
									Log.i(TAG, "device.getName() = " + device.getName());
									mListPairedDevices.add(device.getName());
								} else{
									Log.i(TAG, "mPairedDevices.size() > 0 8 No P Sensor");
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

					Log.i(TAG, "mPairedDevices.size() > 0 2");
					final CharSequence[] items = mListPairedDevices.toArray(new CharSequence[mListPairedDevices.size()]);

					mListPairedDevices.toArray(new CharSequence[mListPairedDevices.size()]);
					boolean isExistPsensor  = false;

					// isExistPsensor ends true exactly when the filtered list is non-empty, so an
					// empty list falls back to the pairing notice.
					for (String  BT_List: mListPairedDevices){
						Log.i(TAG, "BtListName " + BT_List);
						if ( BT_List.contains("P Sensor")){
							isExistPsensor = true;
						} else{
							Log.i(TAG, "BtListName No");
						}
					}

					Log.i(TAG, "isExistPsensor = " + isExistPsensor);

					if (!isExistPsensor) {
						pairBTPopup();

					} else{

						Log.i(TAG, "mPairedDevices.size() > 0 3");
						// Picking an entry connects to the device by that name.
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								connectSelectedDevice(items[item].toString());
								Log.i(TAG, "mPairedDevices.size() > 0 4");
							}
						});

						AlertDialog alert = builder.create();
						alert.show(); 
					}
				} else {
					Log.i(TAG, "mPairedDevices.size() > 0 5");
					pairBTPopup();
				}
			} else {

				// Bluetooth off: a notice that only OK can close, and OK repeats the message as a
				// toast.
				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(mContext);
				alertDialog2.setTitle("Notice")
							.setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE)
					        .setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

							Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_BLUETOOTH_DISABLE, Toast.LENGTH_LONG).show();
							}
					}).show();
			}
		}catch(Exception e) {
			Log.i(TAG, "listPairedDevices ex");
			e.printStackTrace();
		}
	}

	public void pairBTPopup(){
		// Tells the user to pair the sensor; OK dismisses it and repeats the text as a toast.
		AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(mContext);

		alertDialog2.setTitle("Notice")
					.setMessage(R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR)
					.setCancelable(false)

					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			            public void onClick(DialogInterface dialog, int which) {

							Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_BLUETOOTH_PAIR, Toast.LENGTH_LONG).show();
			            }
			}).show();
	}

	/**
	 * If no paired device matches the name, mBluetoothDevice keeps its previous value. connect()
	 * blocks until it succeeds or throws, so it runs on a worker thread, and bSensorCheck is set
	 * once the sensor is connected.
	 */
	void connectSelectedDevice(String selectedDeviceName) {

		// Names are compared exactly, and the first bonded device with that name is used.
		for(BluetoothDevice device : mPairedDevices) {
			if(selectedDeviceName.equals(device.getName())) {
				mBluetoothDevice = device;
				break;
			}
		}
		// Any earlier connection is closed first, so only one reader thread posts data.
		if(mThreadConnectedBluetooth != null) {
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
			// The status message is posted, but mBluetoothHandler returns at once for it.
			bSensorCheck = true;
			mBluetoothHandler.obtainMessage(BT_CONNECTING_STATUS, 1, -1).sendToTarget();

		} catch (IOException e) {
			if(mBluetoothSocket != null) {
				try {
					mBluetoothSocket.close();
				} catch (IOException ce) {
					ce.printStackTrace();
				}
			}
			// The toast is posted to the main thread through the handler because this code runs on
			// the worker thread.
			mBluetoothHandler.post(new Runnable() {
				public void run() {
			Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_BLUETOOTH, Toast.LENGTH_LONG).show();
				}
			});
			bSensorCheck = false;
		}
			}
		}).start();
	}

	/**
	 * Owns the socket's streams: run posts what arrives to mBluetoothHandler, and write sends
	 * commands from the main thread.
	 */
	private class ConnectedBluetoothThread extends Thread {

		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private final BluetoothSocket mmSocket;
		/**
		 * Hands each chunk from offer to poll within one step, so it holds at most one array
		 * between iterations.
		 */
		private Queue<byte[]> bufferQueue = new LinkedList<byte[]>();

		public ConnectedBluetoothThread(BluetoothSocket socket) {

			mmSocket = socket;

			InputStream tmpIn = null;
			OutputStream tmpOut = null;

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
			int Size;
			byte[] buffer = new byte[4096];

			while (true) {
				try {
					// Polls available(); when data is present it sleeps 100 ms so more of the
					// reply arrives, then reads what is available into the 4096-byte buffer.
					if (mmInStream.available() != 0) {
						SystemClock.sleep(100);
						Size = mmInStream.available();
						Size = mmInStream.read(buffer, 0, Size);
						// Each chunk is copied into its own array of exact size, so the next read
						// cannot overwrite bytes the handler has yet to parse.
						bufferQueue.offer(new byte[Size]);
						System.arraycopy(buffer, 0, bufferQueue.peek(), 0, Size);
						// The what code is the current staus, taken when the chunk is posted, not
						// when the command was sent.
						mBluetoothHandler.obtainMessage(staus, Size, -1, bufferQueue.poll()).sendToTarget();
					}
				} catch (IOException e) {
					// Any I/O error, such as the socket being closed by cancel, ends the thread.
					break;
				}
			}
		}

		public void write(String Data) {
			// Commands are encoded with the platform default charset; each command sent in this
			// class is ASCII ending in a carriage return.
			byte[] buffer = Data.getBytes();

			try {

				mmOutStream.write(buffer);
			} catch (IOException e) {

				Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_TRANSFERRING, Toast.LENGTH_LONG).show();
				e.printStackTrace(); 

				Log.i(TAG, "An error occurred while transferring data"); 
				// A failed write marks the sensor disconnected, so the next start reopens the
				// picker.
				bSensorCheck = false;
			}
		}

		public void cancel() {
			try {
				// Closing the socket makes run hit an I/O error and end.
				mmSocket.close();
			} catch (IOException e) {

				Toast.makeText(getApplicationContext(), R.string.IDS_WATERPROOF_BLE_ERROR_SOCKET, Toast.LENGTH_LONG).show();
			}
		}
	}


	private BroadcastReceiver UsbConnectionReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, final Intent intent)	{	
			// Reacts only to the two power broadcasts in the filter; a disconnect only logs.
			String action = intent.getAction();
			Log.i(TAG,"onReceive start, action : " +action);

			if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
			{
				Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_DISCONNECTED");

			}else if (action.equals(Intent.ACTION_POWER_CONNECTED))
			{
				Log.i(TAG, "UsbConnectionReceiver() ACTION_POWER_CONNECTED");
				// On power connect, two Back key presses are injected 100 ms apart from a worker
				// thread, so the receiver returns without waiting for them.
				new Thread(new Runnable() 
				{
					@Override
					public void run()
					{
						Instrumentation instrumentation = new Instrumentation();

						instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						SystemClock.sleep(100);
						instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						SystemClock.sleep(100);
					}
				}).start();

				Log.i(TAG, "connected with GD");
				Thread thread = new Thread() {
					@Override
					public void run() {
						super.run();

					}
				};
				thread.start();
			}
		}
	};

	private void startMedia(int resid) {
		// Routes audio to the speaker, stops and frees any player with a 200 ms pause, then plays
		// resid once at music stream volume 10; the pause blocks the calling thread, which is the
		// main thread for the handler callers.
		Log.i(TAG, "start startMedia");
		setAudioPath(AUDIO_PATH_SPK);

		if(mMediaPlayer != null)	{
			//If a sound comes out now, close it and reopen it
			mMediaPlayer.stop();
			release();
			try { Thread.sleep(200); } catch (InterruptedException e){ e.printStackTrace(); }
		}

		mMediaPlayer = MediaPlayer.create(this, resid);
		mMediaPlayer.setLooping(false);
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		mMediaPlayer.start();
		Log.i(TAG, "end startMedia");
	}

	private void stopMedia() {
		// Stops and frees the player if there is one, waits 200 ms even when nothing was playing,
		// then sets the route to off.
		Log.i(TAG, "start stopMedia");
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			release();
		}
			
		try { Thread.sleep(200); } catch (InterruptedException e){ e.printStackTrace(); }

		setAudioPath(AUDIO_PATH_OFF);
		Log.i(TAG, "end stopMedia");
	}

	private void release() {
		// Nulls the field, so startMedia and stopMedia treat the player as gone.
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void setAudioPath(int where) {
		// where must be AUDIO_PATH_SPK through AUDIO_PATH_OFF; 0 sends "factory_test_route=spk",
		// and any other value throws ArrayIndexOutOfBoundsException.
		if (mAudioManager != null) {
			mAudioManager.setParameters( "factory_test_route=" + AUDIO_PATH[where]);
		}
	}

	/**
	 * Shows each HistoryItem as a row with its number and its value.
	 */
	private static class WaterProofTestAdapter extends ArrayAdapter<HistoryItem> {

		public WaterProofTestAdapter(Context context,
				int textViewResourceId, List<HistoryItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			HistoryItem item = getItem(position);
			TableLayout historyRowlayout;
			// A recycled row is reused as it is; only its two texts are replaced.
			if (convertView == null) {
				historyRowlayout = (TableLayout) LayoutInflater.from(
						getContext()).inflate(R.layout.water_proof_barometer_list,
								parent, false);
			} else {
				historyRowlayout = (TableLayout) convertView;
			}

			TextView mNumber = (TextView) historyRowlayout
					.findViewById(R.id.measured_number);
			TextView mValue = (TextView) historyRowlayout
					.findViewById(R.id.measured_pressure);

			mNumber.setText(item.getNum());
			mValue.setText(item.getValue());
			return historyRowlayout;
		}
	}
	
	/**
	 * Holds text ready for display: HistoryItem(3, 1010.75f) gives "#3" and "1010.75".
	 */
	private static class HistoryItem { 
		
		private String mNumber;
		private String mValue;

		public HistoryItem(int num, float value) {
			mNumber = "#" + String.valueOf(num);
			mValue = String.valueOf(value);
		}

		public String getNum() {
			return mNumber;
		}

		public String getValue() {
			return mValue;
		}
	}

	private void initUI() {

	}

	/**
	 * Called from connectionCheckRunnable: on a pass it unregisters the power receiver and returns
	 * RESULT_OK with the leak values and history, without the barometer extras, then finishes; a
	 * fail only logs.
	 */
	private void autoResult(boolean result_pass) {

		if (result_pass) {
			unregisterReceiver(UsbConnectionReceiver);

			if (getWaterProofTestHistory()) { 

				Intent intent = new Intent();
				intent.putExtra("lleak", lleak);
				intent.putExtra("sleak", sleak);
				intent.putExtra("history_data", history_data);
				intent.putExtra("expireDate", expireDate);

				setResult(RESULT_OK, intent);
				finish();
			}

		}else
			Log.i(TAG, "result_pass?????" + result_pass);

	}
	/**
	 * Recomputes lleak and sleak to two decimals with the normal formulas and rebuilds
	 * history_data from slots 0 to 25, in the same form as the shorter history methods; it always
	 * returns true, so callers that test it always proceed.
	 */
	public boolean getWaterProofTestHistory(){  

		Log.i(TAG, "WaterProofTestHistory start ");
		lleak = "0.0";
		sleak = "0.0";
		curDate = readCurrentDate();

		Float lleakval = getLLeak();
		lleak = String.format("%.2f",lleakval); 

		Float sleakval = getSLeak();
		sleak = String.format("%.2f",sleakval); 

		int loop = 0;
		history_data = "0"; 

		for(loop = 0; loop < 26; loop ++) { 
			if(loop < 25) 
				history_data += (BaroData[loop] + ","); 
			else 
				history_data += BaroData[25]; 
		}

		Log.i(TAG, "WaterProofTestHistory : " + history_data + " lleak : " + lleak + " sleak : " + sleak + " curDate : " + curDate);
		return true;
	}
	public void endLoading() {
		// Dismisses and clears the shared dialog so a later startLoading can show a new one.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void startLoading(Context context) {
		// Shows a cancelable dialog only when none is open, so repeated calls do not stack
		// dialogs.
		if (loadingDialog == null) {
			loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
		}
	}

	/**
	 * Static, so one dialog is shared across instances.
	 */
	public static ProgressDialog loadingDialog;
	public static boolean mCameraRangeSupport = false;
}
