/*
 * Runs a manual fingerprint-sensor diagnostic as an activity and reports PASS, FAIL, CHECK, NA, NS
 * or a user skip through sendResult, which also closes the screen. onCreate picks a route: an
 * external test activity, a sensor self-test through SemCompat.semRunSensorTest for optical (type
 * 2), ultrasonic (type 3) or newer capacitive (type 1) sensors, or a background presence check in
 * sensorCheck. The self-test callbacks parse the text the sensor writes into mOutBuffer and set
 * the NormalScan label. A passing scan reports at once through autoResult; a failed check starts
 * mGetResultHandler, which polls, reruns the test and finally fails it, sharing the arrival and
 * retry flags with the callbacks.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.Fingerprint;
import android.hardware.fingerprint.FingerprintManager;
import com.samsung.android.compat.SemCompat.SemRequestCallback;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.bio.fingerprint.SemFingerprintManager;
import com.samsung.gdproxy.GdSystemProperties;
import com.samsung.gdproxy.SEPVerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import com.samsung.android.compat.SemCompat;

/**
 * Marks the activity as a MANUAL diagnostic unit with a fixed order, a code and Repair off; the
 * class reaches its host only through base-class calls such as sendDiagMessage, setResult and
 * setResultPopupStyle.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.MANUAL, DiagOrder = 30050, DiagCode = "AS0", Repair = false)
public class MobileDoctor_Manual_FingerPrint extends MobileDoctorBaseActivity {

	private static final String TAG = MobileDoctor_Manual_FingerPrint.class.getSimpleName();
	/**
	 * Sysfs node whose text is the sensor vendor string; vendorChk and vendorName read it with
	 * Common.GetTextFromFile only after checking that the file exists, then map known values to
	 * short vendor tags.
	 */
	private static final String FINGERPRINT_LOG_VENDOR_NAME = "/sys/class/fingerprint/fingerprint/vendor";
	/**
	 * Sysfs node holding the sensor chip name; chipsetNameChk returns its text as iCchipname and
	 * vendorChk pairs it with the vendor string, so a missing node yields "na" from both.
	 */
	private static final String FINGERPRINT_LOG_NAME = "/sys/class/fingerprint/fingerprint/name";

	private ImageView ImgFinger;
	private TextView textViewRecognize;
	private Context mContext;
	/**
	 * Platform fingerprint service used as the handle for every SemCompat sensor-info and
	 * self-test call; it is set only on the SEP API 2801+ route, and every end callback and the
	 * capacitive path test it for null first.
	 */
	private FingerprintManager mFpManager;
	/**
	 * Set only by the removal-success callback in onActivityResult; together with checkNscan it
	 * decides in onKeyDown whether the result popup offers PASS_FAIL or only FAIL.
	 */
	private boolean checkFPU = false;
	/**
	 * True once a normal scan has passed (or a calibration-only failure is accepted);
	 * FINISH_TEST_TIMER reads it to choose PASS over FAIL, and RETRY_START_TIMER stops rerunning
	 * once it is set.
	 */
	private boolean checkNscan = false;
	/**
	 * Sensor type; defaults to 1 so the pre-2801 presence check labels the sensor "Touch", and
	 * onCreate overwrites it from getSensorType. The branches treat 2 as optical, 3 as ultrasonic
	 * and 1 as capacitive, and sendResult reports it as SENSOR_TYPE.
	 */
	int bSupport = 1;

	/**
	 * Output buffer for semGetSensorTestResult; every scan-button handler allocates a fresh 30 KiB
	 * array before starting a test, so a rerun never parses leftover text from the previous run.
	 */
	private byte[] mOutBuffer;
	/**
	 * Self-test text decoded from mOutBuffer and cut to the length the sensor returned; the
	 * parsers split it and mRetVal keeps the same text for the report.
	 */
	private String resultScan;

	private int matchCnt = 0;
	private List<Fingerprint> beforeFpList, afterFpList;
	private ArrayList<Integer> b4Idx, afIdx;

	private SemFingerprintManager mgr;
	private Button btn_scan, btn_itrp;
	private Button btn_req;

	private CancellationSignal mCancellationSignal;
	/**
	 * Blink animation loaded in onCreate, attached to the finger image while a scan runs and
	 * removed by each end callback before parsing.
	 */
	public static Animation anim;

	/**
	 * Reflective handles on the platform LockPatternUtils class: doTestUltraOpt fills clazz, con
	 * and obj, setPassWd stores mSaveLock, and onActivityResult and onDestroy look up mClearLock
	 * when they need it.
	 */
	Class clazz = null;
	Constructor con = null;
	Object obj = null;
	/**
	 * onDestroy treats a non-null mSaveLock as proof that setPassWd found saveLockPassword, and
	 * only then tries to clear the lock again.
	 */
	Method mClearLock = null, mSaveLock = null;
	private boolean mFingerPrint = false;

	private boolean bResult4Scan = true;
	/**
	 * Presence verdict from checkFingerPrint ("pass", "fail" or "na"); it stays null when the
	 * feature flag is off, which sensorCheck turns into an NA result.
	 */
	private String fp_result = null;
	/**
	 * Sensor form label; sensorCheck puts it into its verdict string, while the self-test routes
	 * set it to "Optical", "Ultra" or "Cap" from bSupport.
	 */
	private String touchType = "NONE";
	/**
	 * Normal-scan verdict label, also sent as the scan result text. "nScan_ok" means pass; each
	 * failing check overwrites it with an item label such as "Otp_nok", so in the comma formats
	 * the last failing item wins, for example "1,0,0,0,0,1" ends as "Reset_nok".
	 */
	private String NormalScan = "nScan_ok";

	/**
	 * Raw self-test text last parsed, sent by sendResult as NORMAL_SCAN_VAL; it stays "None" when
	 * a result is reported before any scan ends.
	 */
	private String mRetVal = "None";

	/**
	 * Calibration flag parsed from the sensor-info line "Calibration : <value>". Any value without
	 * a '0' character yields a "Need Cal" result: "1" does, while "0" or "10" lets the scan
	 * verdict decide.
	 */
	private String needCal = "0";
	/**
	 * Vendor tag from vendorChk; runSensorTest4Optical uses its line-based parser for one tag only
	 * and parses comma-separated values for every other value, including null.
	 */
	private String vendorOptical = "empty";
	/**
	 * Chip name from chipsetNameChk: "empty" until first read, "na" when the node is missing and
	 * null when it cannot be read; runSensorTest and the capacitive routes branch on it.
	 */
	private String iCchipname = "empty";
	/**
	 * Number of parsed entries the optical checks walk; in the line-based optical format it is
	 * three less than the line count.
	 */
	private Integer checkCount = 0;

	/**
	 * Message codes for mGetResultHandler: RETRY_START_TIMER reruns the self-test,
	 * FINISH_TEST_TIMER reports the final verdict and closes, CHECK_TEST_RESULT polls whether an
	 * end callback has delivered a result.
	 */
	private final int RETRY_START_TIMER = 1;
	private final int FINISH_TEST_TIMER = 2;
	private final int CHECK_TEST_RESULT = 3;
	/**
	 * Count of results seen by CHECK_TEST_RESULT, each of which schedules a rerun;
	 * RETRY_START_TIMER gives up and finishes once it reaches 2.
	 */
	private int mRetryCount = 0;
	/**
	 * Cleared by RETRY_START_TIMER when a pass is recorded so FINISH_TEST_TIMER takes its PASS
	 * branch; set after FINISH_TEST_TIMER reports, and a true value there forces FAIL.
	 */
	private boolean mIsSentResult = false;

	/**
	 * Keeps the callbacks from starting the CHECK_TEST_RESULT chain more than once; later failed
	 * runs rely on the chain already running.
	 */
	private boolean mIsStartHandler = false;
	/**
	 * False from the start message of a self-test until its end callback has parsed the output;
	 * CHECK_TEST_RESULT waits for it to turn true.
	 */
	private boolean mIsArrivalResult = false;
	/**
	 * Number of one-second polls without a result; every end callback resets it to 0, and at 10
	 * CHECK_TEST_RESULT stops waiting and finishes with FAIL.
	 */
	private int mCheckingNormalscanReturnCount = 0;

	/**
	 * Drives the retry loop on the thread that created the activity. Trace of a failing device:
	 * the end callback posts CHECK_TEST_RESULT after 4 s; it sees a result, posts
	 * RETRY_START_TIMER after 5 s and sets mRetryCount to 1; the rerun fails again, the next check
	 * raises the count to 2, and the following RETRY_START_TIMER posts FINISH_TEST_TIMER, which
	 * reports FAIL with the last NormalScan label.
	 */
	private Handler mGetResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.i(TAG, "mGetResultHandler()");
			switch (msg.what) {
			case RETRY_START_TIMER:
				try {
					Log.i(TAG, "RETRY_START_TIMER mRetryCount : " + mRetryCount);
					// Two results have already been retried, so the test ends here;
					// FINISH_TEST_TIMER reports FAIL unless a pass was recorded meanwhile.
					if (mRetryCount >= 2) {
						mGetResultHandler.sendEmptyMessageDelayed(FINISH_TEST_TIMER, 0);
						return;
					}
					// A pass is already recorded: clearing mIsSentResult makes FINISH_TEST_TIMER
					// take its PASS branch instead of the FAIL branch it takes when that flag is
					// true.
					if (checkNscan) {
						mGetResultHandler.sendEmptyMessageDelayed(FINISH_TEST_TIMER, 0);
						mIsSentResult = false;
						return;
					}
					try {
						// Repeats the dispatch of onCreate so a rerun uses the same test route;
						// the listed model codes enter this branch whatever the sensor type, and
						// with bSupport 1 they reach the inner else, which only relabels and
						// starts no test.
						if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44") || bSupport == 3 || bSupport == 2) {
							Log.i(TAG, "mGetResultHandler Support FPU feature - " + bSupport);
							btn_req.setEnabled(false);
							if (bSupport == 2) {
								btn_scan.setEnabled(true);
								btn_itrp.setVisibility(View.INVISIBLE);
								btn_scan.setVisibility(View.INVISIBLE);
								touchType = "Optical";
								vendorOptical = vendorChk();

								// Optical rerun: API 31 and above uses the variant that also
								// checks vendor and chip names, older releases the vendor-tag
								// parser.
								int ret;
								if(Build.VERSION.SDK_INT >= 31)
								{
									ret = runSensorTest4Optical_S_OS();
								}
								else {
									ret = runSensorTest4Optical();
								}
								Log.i(TAG, "mGetResultHandler Normal Scan 4Optical val : " + ret);
							} else if (bSupport == 3) {
								btn_scan.setEnabled(false);
								touchType = "Ultra";
								iCchipname = chipsetNameChk();
								if (iCchipname != null) {
									Log.i(TAG, "mGetResultHandler Chipset name : " + iCchipname);
								}
								btn_itrp.setVisibility(View.INVISIBLE);
								btn_scan.setVisibility(View.INVISIBLE);
								// Ultrasonic rerun: API 31 and above starts the self-test
								// directly; older releases run the interrupt test first, which
								// itself schedules the scan button click when it passes.
								if(Build.VERSION.SDK_INT >= 31) {
									runSensorTest_after_Sos();
								}
								else {
									Log.i(TAG, "start - Interrupt test");
									btn_itrp.setText("Testing...");
									runInterruptTest();
								}
							} else {
								btn_scan.setEnabled(true);
								btn_itrp.setVisibility(View.INVISIBLE);
								touchType = "Cap";
							}
						} else if (bSupport == 1) {
							Log.i(TAG, "mGetResultHandler Capacitance");
							if (Build.VERSION.SDK_INT >= 31) {
								iCchipname = chipsetNameChk();
								if (iCchipname != null) {
									Log.i(TAG, "iCchipname : " + iCchipname);
									// Chips in this fixed list of older names skip the self-test
									// and go through the background presence check, which reports
									// and finishes on its own.
									if (iCchipname.equalsIgnoreCase("ET510") || iCchipname.equalsIgnoreCase("ET516") || iCchipname.equalsIgnoreCase("ET520") || iCchipname.equalsIgnoreCase("ET523") || iCchipname.equalsIgnoreCase("ET603") || iCchipname.equalsIgnoreCase("ET5XX")) {
										Log.i(TAG, "old type : " + iCchipname);
										FingerPrintTest_Cap(bSupport);
									} else {
										btn_scan.setEnabled(true);
										touchType = "Cap";
										iCchipname = chipsetNameChk();
										if(iCchipname != null) {
											Log.i(TAG, "mGetResultHandler Chipset name : " + iCchipname);
										}
										btn_itrp.setVisibility(View.INVISIBLE);
										btn_scan.setVisibility(View.INVISIBLE);
										Log.i(TAG, "mGetResultHandler bSupport == SENSOR_TYPE_CAPACITANCE && Build.VERSION.SDK_INT >= 31");
										Log.i(TAG, "start - normal Scan");
										btn_scan.setEnabled(false);
										// Fresh buffer before the rerun so the end callback cannot
										// parse text left from the previous attempt.
										mOutBuffer = new byte[30 * 1024];
										btn_scan.setText(getString(R.string.searching));
										// The handler already runs on the main thread, so
										// runOnUiThread attaches the animation at once rather than
										// deferring it.
										runOnUiThread(new Runnable()
										{
											@Override
											public void run() {
												ImgFinger.setAnimation(anim);
											}
										});

										int ret = -1;
										// Without a platform fingerprint service no self-test can
										// be started, so the presence check reports instead and
										// ret stays -1.
										if(mFpManager != null) {
											ret = runSensorCapTest_after_Sos();
											Log.i(TAG, "mGetResultHandler Normal Scan normal value : " + ret);
										}
										else
										{
											FingerPrintTest_Cap(bSupport);
										}

										Log.i(TAG, "mGetResultHandler Normal Scan return : " + ret);
									}
								} else {
									Log.i(TAG, "mGetResultHandler IC chip name null");
									FingerPrintTest_Cap(bSupport);
								}
							}
							else
							{
								Log.i(TAG, "mGetResultHandler Under S OS");
								FingerPrintTest_Cap(bSupport);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Starts polling at once after the rerun; when checkNscan is already true the
					// pass is final and the test finishes immediately.
					if (checkNscan == false) {
						Log.i(TAG, "mGetResultHandler checkNscan = " + checkNscan);
						mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 0);
					} else {
						Log.i(TAG, "mGetResultHandler checkNscan = " + checkNscan);
						mGetResultHandler.sendEmptyMessageDelayed(FINISH_TEST_TIMER, 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
					sendResult(ResultType.NA, "Exception");
					Log.i(TAG, "[total count] NA");
				}
				break;
			case FINISH_TEST_TIMER:
				Log.i(TAG, "FINISH_TEST_TIMER");
				Log.i(TAG, "checkNscan = " + checkNscan + " mIsSentResult = " + mIsSentResult);
				// FAIL unless a pass was recorded and no result has been sent through this branch
				// yet; for example checkNscan true with mIsSentResult false reports PASS, while
				// checkNscan false reports FAIL with the current label.
				if (checkNscan == false || mIsSentResult == true) {
					sendResult(ResultType.FAIL, NormalScan);
					mIsSentResult = true;
					Log.i(TAG, "No return normal scan or normal scan nok mCheckingNormalscanReturnCount = " + mCheckingNormalscanReturnCount);
					mGetResultHandler.removeMessages(0);
					finish();
				} else {
					mGetResultHandler.removeMessages(0);
					sendResult(ResultType.PASS, NormalScan);
					mIsSentResult = true;
					finish();
				}
				break;
			case CHECK_TEST_RESULT:
				Log.i(TAG, "CHECK_TEST_RESULT mIsArrivalResult : " + mIsArrivalResult);
				// A result has arrived (it can only be a failure here, since a pass clears all
				// handler messages through autoResult), so the test is rerun after 5 s.
				if (mIsArrivalResult == true) {
					mGetResultHandler.sendEmptyMessageDelayed(RETRY_START_TIMER, 1000 * 5);
					mRetryCount++;
					Log.i(TAG, "Return normal scan");
				} else {
					// Polls once a second for up to 10 s; with no end callback at all, ten polls
					// pass and FINISH_TEST_TIMER reports FAIL with the label left by the start
					// message.
					if (mCheckingNormalscanReturnCount < 10) {
						mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000);
						mCheckingNormalscanReturnCount++;
						Log.i(TAG, "No return normal scan");
					} else {
						Log.i(TAG, "No return normal scan for 10s");
						mGetResultHandler.sendEmptyMessageDelayed(FINISH_TEST_TIMER, 0);
					}
				}
				break;
			}
		}
	};

	/**
	 * Sets up the screen, sends the recognition statistics and chooses the test route; every route
	 * that cannot run ends at once with NA or NS through sendResult.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class reports it has handled creation itself, none of the setup below
		// runs.
		if (handleOnCreate()) {
			return;
		}
		mContext = getApplicationContext();
		setContentView(R.layout.sensor_fpu);
		// Resets the handler coordination flags so a new instance starts with no result sent, no
		// poll chain and no arrived result.
		mIsSentResult = false;
		mIsStartHandler = false;
		mIsArrivalResult = false;
		setTitleDescriptionText(getResources().getString(R.string.fingerprint_sensor),"Please Start Finger Print Test");
		// FAIL is the default popup style; onKeyDown widens it to PASS_FAIL only when both
		// checkFPU and checkNscan are set.
		setResultPopupStyle(Defines.ResultPopupStyle.FAIL);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean bSecurity = km.isKeyguardSecure();

		Log.i(TAG, "support :" + DeviceInfoManager.mFingerPrint);
		// Recognition-rate counters are fetched here but sent only when the fingerprint feature is
		// present, as one FINGERPRINT_RECOGNI_INFO notification before the test starts.
		MainReportDatabaseManager.FingerPrintRecogRate bigData = MainReportDatabaseManager.getFingerPrintRecognitionRateBigData();

		// Excluded diagnostic codes and skipped models report NA before any sensor or UI work, so
		// none of the views below are looked up.
		if (isExceptedTest(getDiagCode()) || isSkipModel()) {
			sendResult(ResultType.NA, "NA");
			return;
		}

		if (DeviceInfoManager.mFingerPrint) {
			mRetryCount = 0;

			sendDiagMessage(new GDNotiBundle("FINGERPRINT_RECOGNI_INFO").putString("FPIF", String.valueOf(bigData.FPIF_count))
					.putString("FPIS", String.valueOf(bigData.FPIS_count)).putString("FPQD", String.valueOf(bigData.FPQD_count))
					.putString("FPQF", String.valueOf(bigData.FPQF_count)).putString("FPQI", String.valueOf(bigData.FPQI_count))
					.putString("FPQP", String.valueOf(bigData.FPQP_count)).putString("FPQS", String.valueOf(bigData.FPQS_count))
					.putString("FPQW", String.valueOf(bigData.FPQW_count)).putString("FPQL", String.valueOf(bigData.FPQL_count)));

			// External-test devices are checked first; otherwise a SEP API version of at least
			// 2801 selects the type-based self-test, and older platforms fall back to the presence
			// check with the default type 1.
			if (isSupportFinger_JDM()) {
				doTestJDM();
			} else if (SEPVerManager.getSEPApiVer() >= 2801) {
				SemFingerprintManager semFingerprintManager = SemFingerprintManager.createInstance(getApplicationContext());
				// The reported sensor type selects the route below and is echoed as SENSOR_TYPE in
				// every result.
				bSupport = semFingerprintManager.getCharacteristics().getSensorType();
				Log.i(TAG, "Support FPU_TYPE - " + bSupport);
				mFpManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

				ImgFinger = (ImageView) findViewById(R.id.imageView_finger);
				btn_req = (Button) findViewById(R.id.btn_req);
				btn_scan = (Button) findViewById(R.id.btn_nscan);
				btn_itrp = (Button) findViewById(R.id.btn_itrp);
				ImgFinger = (ImageView) findViewById(R.id.imageView_finger);
				textViewRecognize = (TextView) findViewById(R.id.tv_recognize);
				anim = AnimationUtils.loadAnimation(this, R.anim.blink_anim);

				mgr = SemFingerprintManager.createInstance(getApplicationContext());
				mCancellationSignal = new CancellationSignal();

				// Listed model codes and types 2 and 3 use the scan flow in doTestUltraOpt; type 1
				// uses the capacitive flow.
				if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44") || bSupport == 3 || bSupport == 2) {
					Log.i(TAG, "Support FPU feature - " + bSupport);
					doTestUltraOpt();
				} else if (bSupport == 1) {
					Log.i(TAG, "Capacitance");
					doTestCap();
				} else {
					// Any other sensor type has no test route, so the result is NA with
					// "NoSupportType".
					Log.i(TAG, "No case!!");
					sendResult(ResultType.NA, "NoSupportType");
				}
			} else {
				Log.i(TAG, " < 2801");
				FingerPrintTest_Cap(bSupport);
			}
		} else {
			// No fingerprint feature on the device: reports NS and leaves the views unset.
			Log.d(TAG, "Not Support FPU feature - NS");
			sendResult(ResultType.NS, "NS");
		}
	}

	/**
	 * Sends a TEST_RESULT notification with the scan label, sensor type, raw scan text and
	 * calibration flag, records the result through setGdResult and closes the activity. The fields
	 * are read at call time, so an early result carries type 1, "None" and "0".
	 */
	private void sendResult(ResultType resultType, String scanResult) {
		Log.i(TAG, "sendResult " + resultType + " scanResult : " + scanResult + " mRetVal : " + mRetVal);
		sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("NORMAL_SCAN", scanResult).putInt("SENSOR_TYPE", bSupport).putString("NORMAL_SCAN_VAL", mRetVal).putString("NEED_CAL", needCal));
		setGdResult(resultType, scanResult);
		finish();
	}

	/**
	 * Capacitive route: on API 31 and above, chips outside the old list hide the buttons and start
	 * the self-test by clicking the scan button after 2 s; older releases, old chips and an
	 * unreadable chip name use the presence check instead.
	 */
	private void doTestCap() {
		Log.i(TAG, "doTestCap");
		if(Build.VERSION.SDK_INT >= 31) {
			iCchipname = chipsetNameChk();
			if (iCchipname != null) {
				Log.i(TAG, "iCchipname : " + iCchipname);
				if (iCchipname.equalsIgnoreCase("ET510") || iCchipname.equalsIgnoreCase("ET516") || iCchipname.equalsIgnoreCase("ET520") || iCchipname.equalsIgnoreCase("ET523") || iCchipname.equalsIgnoreCase("ET603") || iCchipname.equalsIgnoreCase("ET5XX")) {
					Log.i(TAG, "old type : " + iCchipname);
					FingerPrintTest_Cap(bSupport);
				} else {
					btn_scan.setEnabled(true);
					touchType = "Cap";
					iCchipname = chipsetNameChk();
					if(iCchipname != null) {
						Log.i(TAG, "Chipset name : " + iCchipname);
					}
					btn_itrp.setVisibility(View.INVISIBLE);
					btn_scan.setVisibility(View.INVISIBLE);
					Log.i(TAG, "bSupport == SENSOR_TYPE_CAPACITANCE && Build.VERSION.SDK_INT >= 31");

					// The click is posted before its listener is set, which works because the post
					// runs later on the same main thread, after this method has registered the
					// listener below.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Log.i(TAG, "Call btn_scan 2s later.");
							btn_scan.callOnClick();
						}
					}, 2000);

					btn_scan.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Log.i(TAG, "start - normal Scan");
							btn_scan.setEnabled(false);
							mOutBuffer = new byte[30 * 1024];
							btn_scan.setText(getString(R.string.searching));
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ImgFinger.setAnimation(anim);
								}
							});

							int ret = -1;
							// Starts the capacitive self-test when the platform service exists;
							// the end callback then decides pass or fail, and the value returned
							// here is only logged.
							if (mFpManager != null) {
								ret = runSensorCapTest_after_Sos();
								Log.i(TAG, "Normal Scan normal value : " + ret);
							} else {
								FingerPrintTest_Cap(bSupport);
							}
							Log.i(TAG, "Normal Scan return : " + ret);
						}
					});
				}
			} else {
				Log.i(TAG, "IC chip name null");
				FingerPrintTest_Cap(bSupport);
			}
		}
		else
		{
			Log.i(TAG, "Under S OS");
			FingerPrintTest_Cap(bSupport);
		}
	}

	/**
	 * Scan flow for optical, ultrasonic and listed-model sensors: configures the buttons by type,
	 * schedules an automatic click after 2000 ms, prepares the lock utility by reflection and
	 * registers the scan and interrupt listeners that the scheduled click triggers.
	 */
	private void doTestUltraOpt() {
		Log.i(TAG, "doTestUltraOpt");
		// Prompts the user to enrol a fingerprint, showing the fixed numeric PIN that setPassWd
		// would save.
		textViewRecognize.setText("Need to register your finger print.\nPIN code : 0000");
		btn_req.setEnabled(false);

		// Optical sensors start the scan directly; the vendor tag is read first because the older
		// optical parser needs it.
		if (bSupport == 2) {
			btn_scan.setEnabled(true);
			btn_itrp.setVisibility(View.INVISIBLE);
			btn_scan.setVisibility(View.INVISIBLE);
			touchType = "Optical";
			vendorOptical = vendorChk();
			Log.i(TAG, "vendorOptical : " + vendorOptical);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Call btn_scan 200ms later.");
					btn_scan.callOnClick();
				}
			}, 2000);
		} else if (bSupport == 3) {
			btn_scan.setEnabled(false);
			btn_itrp.setVisibility(View.INVISIBLE);
			btn_scan.setVisibility(View.INVISIBLE);
			touchType = "Ultra";
			iCchipname = chipsetNameChk();
			Log.i(TAG, "Chipset name : " + iCchipname);

			Handler mHandler = new Handler();
			if(Build.VERSION.SDK_INT >= 31) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Call btn_scan 200ms later.");
						btn_scan.callOnClick();
					}
				}, 2000);
			}
			else
			{
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG, "Call btn_itrp 2s later.");
						btn_itrp.callOnClick();
					}
				}, 2000);
			}
		} else {
			// Reached for listed model codes with another sensor type: the scan button is left
			// enabled and visible for a manual start and nothing is clicked automatically.
			btn_scan.setEnabled(true);
			btn_itrp.setVisibility(View.INVISIBLE);
			touchType = "Cap";
		}

		// Creates a LockPatternUtils instance through its Context constructor; a failure is only
		// printed, leaving clazz, con and obj with whatever was assigned before it.
		try {
			clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
			con = clazz.getDeclaredConstructor(Context.class);
			clazz = Class.forName("com.android.internal.widget.LockPatternUtils");
			obj = con.newInstance(getApplicationContext());
		} catch (Exception | Error e) {
			e.printStackTrace();
		}

		// Shared scan handler: each press allocates a new output buffer, starts the blink
		// animation and runs the variant for the sensor type and OS level; the verdict comes later
		// from the test's end callback, not from the returned value.
		btn_scan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "start - normal Scan");
				btn_scan.setEnabled(false);
				mOutBuffer = new byte[30 * 1024];
				btn_scan.setText(getString(R.string.searching));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImgFinger.setAnimation(anim);
					}
				});

				int ret;
				if (bSupport == 2) {
					if(Build.VERSION.SDK_INT >= 31){
						ret = runSensorTest4Optical_S_OS();
					}
					else {
						ret = runSensorTest4Optical();
					}
					Log.i(TAG, "Normal Scan 4Optical val : " + ret);
				} else {
					if(Build.VERSION.SDK_INT >= 31){
						ret = runSensorTest_after_Sos();
					}
					else {
						ret = runSensorTest();
					}
					Log.i(TAG, "Normal Scan normal value : " + ret);
				}
				Log.i(TAG, "Normal Scan return : " + ret);
			}
		});

		// Interrupt-test handler; runInterruptTest decides pass, fail or NA synchronously and
		// chains to the scan on pass.
		btn_itrp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(TAG, "start - Interrupt test");
				btn_itrp.setText("Testing...");
				runInterruptTest();
			}
		});
	}

	/**
	 * Hands the test to an external factory-test activity, trying three package names in a fixed
	 * order and using request code 2, which onActivityResult maps to PASS or FAIL. When none is
	 * installed the intent has no component; the two caught exceptions are only logged and no
	 * result is sent.
	 */
	private void doTestJDM() {
		Log.i(TAG, "doTestJDM");
		Intent jdmIntent = new Intent();
		if (isInstallApp(mContext, "com.val.hardware")) {
			Log.i(TAG, "jdm_HC");
			jdmIntent.setClassName("com.val.hardware", "com.val.diagnostics.fingerprint.FingerPrintActivity");
			jdmIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			jdmIntent.putExtra("testtype", "PRE");
			jdmIntent.putExtra("arg1", "fingerprint");
		} else if (isInstallApp(mContext, "com.factory.mmigroup")) {
			Log.i(TAG, "jdm_WT fingerprint");
			jdmIntent.setClassName("com.factory.mmigroup", "com.factory.mmigroup.sensoritem.FingerPrinter");
			jdmIntent.putExtra("testtype", "PRE");
			jdmIntent.putExtra("arg1", "fingerprint");
		} else if (isInstallApp(mContext, "com.longcheer.midtest")) {
			Log.i(TAG, "jdm_LC fingerprint");
			jdmIntent.setClassName("com.longcheer.midtest", "com.longcheer.midtest.fingerprint.FingerprintForSS");
		} else {
			Log.i(TAG, "No Cagegory!!");
		}
		try {
			startActivityForResult(jdmIntent, 2);
		} catch (SecurityException se) {
			Log.i(TAG, "MobileDoctor_Manual_FingerPrint SecurityException");
		} catch (ActivityNotFoundException ae) {
			Log.i(TAG, "ActivityNotFoundException exception");
		}
	}

	/**
	 * Only a model code containing one fixed substring is skipped; both onCreate and
	 * onIsNotTestDisable use this check.
	 */
	private static boolean isSkipModel() {
		boolean misSkipmodel = false;
		if (Build.MODEL.contains("A107")) {
			Log.i(TAG, "misSkipmodel : true");
			misSkipmodel = true;
		}
		return misSkipmodel;
	}

	/**
	 * Reports the test as disabled when the fingerprint feature is absent or the model is skipped;
	 * for a supported, non-skipped device it returns false.
	 */
	public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle args) {
		return !(DeviceInfoManager.mFingerPrint && !isSkipModel());
	}

	/**
	 * Decides whether the external-test route applies: two model codes require the fingerprint-UI
	 * property to equal "1"; every other model needs the provider property to match one of a fixed
	 * list of sensor-provider names or the support property to equal "1".
	 */
	private boolean isSupportFinger_JDM() {
		boolean mSupport = false;
		if (Build.MODEL.contains("A115") || Build.MODEL.contains("M115")) {
			String isSupportfingerPrintUI = GdSystemProperties.get("ro.vendor.fingerprintUI");
			Log.i(TAG, "isSupportfingerPrintUI : " + isSupportfingerPrintUI);
			if ("1".equals(isSupportfingerPrintUI)) {
				Log.i(TAG, "isSupportFinger_JDM : true");
				mSupport = true;
			}
		} else {
			String provider = GdSystemProperties.get("persist.vendor.runin.fp");
			Log.i(TAG, "[JDM] persist.vendor.runin.fp : " + provider);
			String supportFP = GdSystemProperties.get("sys.fp.support");
			Log.i(TAG, "[JDM] sys.fp.support : " + supportFP);
			if ("silead".equals(provider) || "cdfinger".equals(provider) || "focaltech".equals(provider) || "egis".equals(provider) || "egistech".equals(provider) || "fpsensor".equals(provider) || "goodix".equals(provider)
					|| provider.contentEquals("fpc") || provider.contentEquals("chipone") || "jiiov".equals(provider) || "1".equals(supportFP)) {
				mSupport = true;
			} else {
				mSupport = false;
			}
		}
		return mSupport;
	}

	/**
	 * Linear scan over all installed packages for an exact package-name match; it returns at the
	 * first match and logs when none is found.
	 */
	public static boolean isInstallApp(Context context, String appName) {
		List<PackageInfo> packages;
		PackageManager pckgMngr = context.getPackageManager();
		packages = pckgMngr.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			if (appName.equals(packageInfo.packageName)) {
				Log.i(TAG, "have_same appName : " + appName + " / " + packageInfo.packageName);
				return true;
			}
		}
		Log.i(TAG, "Do not have_same appName : " + appName + " / ");
		return false;
	}

	/*
	 * passwd setting
	 */
	private boolean setPassWd() {
		// Looks up saveLockPassword(String, String, int, int) and calls it with the fixed PIN, no
		// previous credential, numeric quality and the current user id. It returns true only when
		// the call completes, while mSaveLock is kept once the lookup succeeds so onDestroy later
		// clears the lock.
		boolean bload = false;
		try {
			mSaveLock = clazz.getMethod("saveLockPassword", String.class, String.class, int.class, int.class);
			mSaveLock.invoke(obj, "0000", null, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, SemCompat.semGetMyUserId());
			Log.i(TAG, "[saveLockPassword]");
			bload = true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return bload;
	}

	/**
	 * The parameter shadows the field of the same name and is passed on unchanged as the sensor
	 * type for fpTypeCheck.
	 */
	public void FingerPrintTest_Cap(int bSupport) {
		Log.i(TAG, "FingerPrintTest_Cap_StartDiagnosis()");
		sensorCheck(bSupport);
	}

	/**
	 * Runs the presence check on a new thread so the system-service calls stay off the UI thread.
	 * It builds "FingerPrint||<fp_result>&&<touchType>&&<NormalScan>" and tests for "pass" before
	 * "fail": with "pass", "Touch" and "nScan_ok" the result is PASS; "fail" gives FAIL; "na" or
	 * null gives NA.
	 */
	private void sensorCheck(int ret) {
		new Thread(new Runnable() {
			public void run() {
				if (DeviceInfoManager.mFingerPrint) {
					fp_result = checkFingerPrint();
					touchType = fpTypeCheck(ret);
				}

				Log.e(TAG, "sensorCheckfp_result :" + fp_result + " touchType : " + touchType);
				// send result
				String result = "";
				String tmp = "FingerPrint||" + fp_result + "&&" + touchType + "&&" + NormalScan;
				Log.i(TAG, "Result : " + tmp);
				result = tmp;

				if (result.contains("pass")) {
					sendResult(ResultType.PASS, NormalScan);
					Log.i(TAG, "[total count] pass");
				} else if (result.contains("fail")) {
					sendResult(ResultType.FAIL, NormalScan);
					Log.i(TAG, "[total count] fail");
				} else {
					sendResult(ResultType.NA, NormalScan);
					Log.i(TAG, "[total count] na");
				}
				finish();
			}
		}).start();

	}

	/**
	 * Type 1 maps to "Touch" without a lookup; other types ask the legacy manager's static
	 * getSensorType by reflection and compare it with its SENSOR_TYPE_TOUCH constant, giving
	 * "Touch" or "Swipe". A failed lookup is printed and leaves "na".
	 */
	private String fpTypeCheck(int ret) {
		String fingerPrintType = "na";

		if (ret == 1) {
			fingerPrintType = "Touch";
		} else {

			try {
				Class classFpMgr = Class.forName("com.samsung.android.fingerprint.FingerprintManager");
				if (classFpMgr != null) {
					Method methodGetSensorType = classFpMgr.getMethod("getSensorType");
					Object getSensorTypeObj = methodGetSensorType.invoke(null);
					Field sensorTypeTouch = classFpMgr.getField("SENSOR_TYPE_TOUCH");
					int sensorTypeObjVal = sensorTypeTouch.getInt(null);

					if (sensorTypeObjVal == (Integer) getSensorTypeObj) {
						fingerPrintType = "Touch";
						Log.i(TAG, "fingerprint_touchType : SENSOR_TYPE_TOUCH");
					} else {
						fingerPrintType = "Swipe";
					}

				} else {
					Log.i(TAG, "fingerprint_classFpMgr = Null");
					fingerPrintType = "na";
				}
				Log.i(TAG, "fingerPrintType " + fingerPrintType);
			} catch (Exception | Error e) {
				e.printStackTrace();
			}

		}

		return fingerPrintType;
	}

	/**
	 * API 25 and below ask the legacy manager whether the sensor is ready; newer releases ask the
	 * platform FingerprintManager whether hardware is detected. Either gives "pass" or "fail", and
	 * a missing manager gives "na".
	 */
	private String checkFingerPrint() {

		String result = "na";
		Integer FINGERPRINT_PROVIDER_SAMSUNG = 2;

		Boolean bReady = false;
		FingerprintManager semFingerprintManagerOnly = null;
		com.samsung.android.fingerprint.FingerprintManager samsungFingerprintManagerOnly = null;

		if (Build.VERSION.SDK_INT <= 25) {
			samsungFingerprintManagerOnly = com.samsung.android.fingerprint.FingerprintManager.getInstance(mContext, FINGERPRINT_PROVIDER_SAMSUNG);

			if (samsungFingerprintManagerOnly != null) {

				bReady = samsungFingerprintManagerOnly.isSensorReady();
				if (bReady) {
					Log.i(TAG, "fingerprint [Ready]");
					result = "pass";
				} else {
					Log.i(TAG, "fingerprint [Fail] isSensorReady == false");
					result = "fail";
				}

			} else {
				Log.i(TAG, "fingerprint [Fail] mFm == null");
				result = "na";
			}
		} else {
			semFingerprintManagerOnly = (FingerprintManager) mContext.getSystemService("fingerprint");

			if (semFingerprintManagerOnly != null) {

				bReady = semFingerprintManagerOnly.isHardwareDetected();
				if (bReady) {
					Log.i(TAG, "fingerprint [Ready]");
					result = "pass";
				} else {
					Log.i(TAG, "fingerprint [Fail] isSensorReady == false");
					result = "fail";
				}

			} else {
				Log.i(TAG, "fingerprint [Fail] mFm == null");
				result = "na";
			}
		}

		return result;
	}

	/**
	 * Interrupt test through shell commands: writes a preparation value to a fingerprint node,
	 * enables a fingerprint interrupt control on the touch node, reads its result, waits 100 ms,
	 * disables it, reads again and finally reads the fingerprint test node. The sleeps total about
	 * 120 ms and block the caller; the return value is always 0.
	 */
	private int runInterruptTest() {
		String[] prepareSeqtoERR = { "sh", "-c", "echo \"wuhb\" > /sys/class/fingerprint/fingerprint/cbgecnt" };
		String[] init = { "sh", "-c", "echo \"fp_int_control,1\" > /sys/class/sec/tsp/cmd" };
		String[] finish = { "sh", "-c", "echo \"fp_int_control,0\" > /sys/class/sec/tsp/cmd" };
		String[] vb4_vd33 = { "sh", "-c", "cat /sys/class/sec/tsp/cmd_result" };
		String[] chipTest = { "sh", "-c", "cat /sys/class/fingerprint/fingerprint/wuhbtest" };

		String result = "";

		shellCommand(prepareSeqtoERR);
		SystemClock.sleep(10);
		shellCommand(init);
		shellCommand(vb4_vd33);
		SystemClock.sleep(100);
		shellCommand(finish);
		shellCommand(vb4_vd33);
		SystemClock.sleep(10);
		result = shellCommand(chipTest);
		Log.i(TAG, "wuhbtest relsult- " + result);

		// The verdict comes from the last read alone: any '1' passes, even in "10"; otherwise any
		// '0' fails; empty output, for example when the shell command fails, gives NA.
		if (result.contains("1")) {
			Log.i(TAG, "Pass");
			btn_itrp.setVisibility(View.VISIBLE);
			btn_scan.setVisibility(View.VISIBLE);
			btn_itrp.setText(getString(R.string.eng_pass));
			btn_itrp.setEnabled(false);
			btn_scan.setEnabled(false);
			// On pass the normal scan follows automatically after 200 ms, through the listener
			// that doTestUltraOpt registered.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Call btn_scan 200 later.");
					btn_scan.callOnClick();
				}
			}, 200);
		} else if (result.contains("0")) {
			Log.i(TAG, "Fail");
			btn_itrp.setVisibility(View.VISIBLE);
			btn_itrp.setEnabled(false);
			btn_itrp.setText(getString(R.string.eng_fail));
			sendResult(ResultType.FAIL, "Interrupt fail");
			finish();
		} else {
			Log.i(TAG, "NA : Can Not Test");
			btn_itrp.setVisibility(View.VISIBLE);
			btn_itrp.setEnabled(false);
			btn_itrp.setText(getString(R.string.eng_notavailable));
			sendResult(ResultType.NA, "Interrupt NA");
			finish();
		}
		return 0;
	}

	/**
	 * Runs the command array without a shell of its own, collecting standard output line by line
	 * with a newline after each line; standard error is not read, and on any exception the text
	 * gathered so far, possibly empty, is returned.
	 */
	public String shellCommand(String[] command) {
		Process process = null;
		BufferedReader bufferedReader = null;
		StringBuffer result = new StringBuffer();
		try {
			process = Runtime.getRuntime().exec(command);
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				result.append(line + "\n");

			}
			process.destroy();
		} catch (Exception e) {
			e.fillInStackTrace();
			Log.i(TAG, "Unable to execute [" + command + "] command");
		}
		return result.toString();

	}

	/**
	 * Optical self-test for API 31 and above. It first takes the calibration flag from the
	 * sensor-info text, for example "...Calibration : 1\n..." gives needCal "1", then starts the
	 * test; the end callback picks a parser by vendor and chip name and decides the result.
	 */
	private int runSensorTest4Optical_S_OS() {
		Log.i(TAG, "runSensorTest4Optical_S_OS");
		String info = SemCompat.semGetSensorInfo(mFpManager);
		Log.i(TAG, "sensorInfo : " + info);

		if (info != null) {
			try {
				if (info.contains("Calibration : ")) {
					needCal = info.split("Calibration : ")[1].split("\n")[0].trim();
					Log.i(TAG, "needCal : " + needCal);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Exception : " + e);
				// A malformed calibration line ends the test as NA here, unlike the older optical
				// variant, which reports FAIL.
				sendResult(ResultType.NA, "EXCEPTION_NA");
				return -1;
			}
		}

		return SemCompat.semRunSensorTest(mFpManager, 0, 0, new SemRequestCallback() {
			@Override
			public void onRequested(int msgId) {
				Log.i(TAG, "msgId : " + msgId);
				switch (msgId) {
				// Start message: clears the arrival flag and resets the label so the checks of
				// this run begin from a pass.
				case 10008:
					mIsArrivalResult = false;
					NormalScan = "nScan_ok";
					Log.i(TAG, "NormalScan : " + NormalScan);
					Log.i(TAG, "runSensorTest4Optical Start - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_START");
					break;
				// End message: fetches the result length, decodes the whole 30 KiB buffer as UTF-8
				// and keeps only the first length characters. For a result of 11 that is the first
				// 11 characters; a negative length throws and ends in the FAIL branch at the
				// bottom.
				case 10009:
					Log.i(TAG, "End - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_END");
					if (mFpManager != null) {
						int result = SemCompat.semGetSensorTestResult(mFpManager, mOutBuffer);
						Log.i(TAG, "End - result : " + result);
						try {
							ImgFinger.setAnimation(null);
							resultScan = new String(mOutBuffer, "UTF-8");
							Log.i(TAG, "End - mOutBuffer = " + resultScan);
							resultScan = resultScan.substring(0, result);
							mRetVal = resultScan;
							Log.i(TAG, "End - resultScan_substring = " + resultScan);

							iCchipname = chipsetNameChk();
							vendorName = vendorName();

							// Both names must be readable; either being null skips the checks, so
							// the label stays "nScan_ok" and the calibration flag alone decides.
							if (iCchipname != null && vendorName != null) {
								Log.i(TAG, " vendorName = " + vendorName);
								Log.i(TAG, " iCchipname = " + iCchipname);
								// One vendor tag with three listed chip names reports
								// comma-separated flags; every other combination reports the
								// line-based limit format.
								if (vendorName.equalsIgnoreCase("EGIS") && (iCchipname.equalsIgnoreCase("ET713") || iCchipname.equalsIgnoreCase("ET715") || iCchipname.equalsIgnoreCase("ET7XX"))) {
									// Positions 0 to 5 are the History, Register, Otp, Flash,
									// Pattern and Reset flags, where "0" passes; for example
									// "0,0,1,0,0,0" sets "Otp_nok", and values past position 5 are
									// only logged.
									String[] arr = resultScan.split(",");
									checkCount = arr.length;

									for (int i = 0; i < checkCount; i++) {
										Log.i(TAG, " arr[" + i + "] = " + arr[i]);
										switch (i) {
										case 0:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] History = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] History = " + arr[i]);
												NormalScan = "History_nok";
											}
											break;
										case 1:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] Register = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] Register = " + arr[i]);
												NormalScan = "Register_nok";
											}

											break;

										case 2:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] Otp = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] Otp = " + arr[i]);
												NormalScan = "Otp_nok";
											}

											break;

										case 3:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] Flash = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] Flash = " + arr[i]);
												NormalScan = "Flash_nok";
											}

											break;

										case 4:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] Pattern = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] Pattern = " + arr[i]);
												NormalScan = "Pattern_nok";
											}
											break;

										case 5:
											if (arr[i].equals("0")) {
												Log.i(TAG, "[pass] Reset = " + arr[i]);
											} else {
												Log.i(TAG, "[fail] Reset = " + arr[i]);
												NormalScan = "Reset_nok";
											}
											break;
										default:
											Log.i(TAG, "extra data =" + arr[i]);
											break;
										}
									}
								} else {
									// Example of the line-based check: "SNR;10;100;35" passes
									// because 35 lies within 10 to 100, while "SNR;10;100;5" sets
									// "nok" and the break leaves the loop, so later lines are not
									// checked.
									String[] arr = resultScan.split("\n");
									Float tempSum = 0.0f, tempAvr = 0.0f;
									String eleGS = "NA", min_limit = "empty", max_limit = "empty", chk_temp_name = "empty";

									// each line is "name;min;max;value"
									for (int i = 0; i < arr.length; i++) {
										if (arr[i].contains(";")) {
											String str[] = arr[i].split(";");
											Log.i(TAG, "arr[" + i + "]-" + arr[i]);
											// A line with fewer than four fields keeps the name,
											// limits and value of the previous line, because these
											// variables live outside the loop.
											if (str.length >= 4) {
												chk_temp_name = str[0].trim();
												min_limit = str[1].trim();
												max_limit = str[2].trim();
												eleGS = str[3].trim();
											}
											try {
												Float value = Float.parseFloat(eleGS);
												Float value_min = Float.parseFloat(min_limit);
												Float value_max = Float.parseFloat(max_limit);
												if ((value <= value_max) && (value >= value_min)) {
													Log.i(TAG, "[pass]  " + chk_temp_name + " = " + eleGS);
												} else {
													Log.i(TAG, "[fail]  " + chk_temp_name + " = " + eleGS);
													NormalScan = "nok";
													break;
												}
											} catch (Exception e) {
												e.printStackTrace();

												if (chk_temp_name.equalsIgnoreCase("empty") || min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
													Log.i(TAG, "[NA]" + chk_temp_name + " = " + min_limit + "," + max_limit);
												}
											}
										} else if (arr[i] != null) {
											Log.i(TAG, "Wrong format arr[" + i + "]-" + arr[i]);
										} else {
											Log.i(TAG, "else format");
										}
									}
								}
							} else {
								Log.i(TAG, "vendor name or chip name null");
							}
							// Marks this run's result as delivered and restarts the ten-second
							// poll budget, so CHECK_TEST_RESULT schedules a rerun rather than
							// giving up.
							mIsArrivalResult = true;
							mCheckingNormalscanReturnCount = 0;
							Log.i(TAG, "normal_Scan:" + NormalScan + " needCal:" + needCal);

							// Calibration is checked before the scan label: a flag without '0'
							// reports "Need Cal" as FAIL when the PROC_TYPE preference (default
							// "IQC") contains "OQC", otherwise as CHECK.
							if (!needCal.contains("0")) {

								ResultType result_msg;
								if(GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC"))
								{
									result_msg = ResultType.FAIL;
								}
								else
								{
									result_msg = ResultType.CHECK;
								}

								sendResult(result_msg,"Need Cal");

							} else if (!NormalScan.equals("nScan_ok")) {
								// Failed scan: starts the poll-and-retry chain once, 4 s from now,
								// and enables the scan button so the user can rerun by hand.
								btn_scan.setVisibility(View.VISIBLE);
								if (mIsStartHandler == false){
									mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
									mIsStartHandler = true;
								}
								btn_scan.setEnabled(true);
							} else {

								// Passed scan: sets checkNscan and reports PASS through
								// autoResult, which also cancels any pending handler messages.
								btn_scan.setText(getString(R.string.eng_pass));
								btn_scan.setVisibility(View.VISIBLE);
								btn_scan.setEnabled(false);
								btn_req.setEnabled(true);
								checkNscan = true;
								autoResult(true);
							}
						} catch (Exception | Error e) {
							e.printStackTrace();
							Log.i(TAG, " : " + e.getMessage());
							sendResult(ResultType.FAIL, "Exception_FAIL");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Optical self-test below API 31: same calibration handling and end flow as the newer variant,
	 * but a malformed calibration line reports FAIL "NoSensorInfo", and the parser is chosen by
	 * the vendor tag from vendorChk rather than by chip name.
	 */
	private int runSensorTest4Optical() {
		Log.i(TAG, "runSensorTest4Optical");
		String info = SemCompat.semGetSensorInfo(mFpManager);
		Log.i(TAG, "sensorInfo : " + info);

		if (info != null) {
			try {
				if (info.contains("Calibration : ")) {
					needCal = info.split("Calibration : ")[1].split("\n")[0].trim();
					Log.i(TAG, "needCal : " + needCal);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Exception : " + e);
				sendResult(ResultType.FAIL, "NoSensorInfo");
				return -1;
			}
		}

		return SemCompat.semRunSensorTest(mFpManager, 0, 0, new SemRequestCallback() {
			@Override
			public void onRequested(int msgId) {
				Log.i(TAG, "msgId : " + msgId);
				switch (msgId) {
				case 10008:
					mIsArrivalResult = false;
					NormalScan = "nScan_ok";
					Log.i(TAG, "NormalScan : " + NormalScan);
					Log.i(TAG, "runSensorTest4Optical Start - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_START");
					break;
				case 10009:
					Log.i(TAG, "End - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_END");
					if (mFpManager != null) {
						int result = SemCompat.semGetSensorTestResult(mFpManager, mOutBuffer);
						Log.i(TAG, "End - result : " + result);
						try {
							ImgFinger.setAnimation(null);
							resultScan = new String(mOutBuffer, "UTF-8");
							Log.i(TAG, "End - mOutBuffer = " + resultScan);
							resultScan = resultScan.substring(0, result);
							mRetVal = resultScan;
							Log.i(TAG, "End - resultScan_substring = " + resultScan);

							String[] arr;
							if ("GDIX".equals(vendorOptical)) {

								arr = resultScan.split("\n");
								for (int i = 0; i < arr.length; i++) {
									Log.i(TAG, "vendorOptical=" + vendorOptical);
									if (arr[i].contains(":") && (i >= 2 && i <= 6)) {
										arr[i - 2] = arr[i].split(":")[1].trim();
										Log.i(TAG, " 2<=i<=6  ---->  arr[" + i + "]=" + arr[i]);
									}
								}
								checkCount = arr.length - 3;
							} else {
								// Every other tag, including null, is parsed as comma-separated
								// flags, and all entries are walked; entries past position 5 are
								// only logged.
								arr = resultScan.split(",");
								checkCount = arr.length;
							}

							for (int i = 0; i < checkCount; i++) {
								Log.i(TAG, " arr[" + i + "] = " + arr[i]);
								switch (i) {
								case 0:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] History = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] History = " + arr[i]);
										NormalScan = "History_nok";
									}
									break;
								case 1:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] Register = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] Register = " + arr[i]);
										NormalScan = "Register_nok";
									}

									break;

								case 2:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] Otp = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] Otp = " + arr[i]);
										NormalScan = "Otp_nok";
									}

									break;

								case 3:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] Flash = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] Flash = " + arr[i]);
										NormalScan = "Flash_nok";
									}

									break;

								case 4:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] Pattern = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] Pattern = " + arr[i]);
										NormalScan = "Pattern_nok";
									}
									break;

								case 5:
									if (arr[i].equals("0")) {
										Log.i(TAG, "[pass] Reset = " + arr[i]);
									} else {
										Log.i(TAG, "[fail] Reset = " + arr[i]);
										NormalScan = "Reset_nok";
									}
									break;
								default:
									Log.i(TAG, "extra data =" + arr[i]);
									break;
								}
							}
							mIsArrivalResult = true;
							mCheckingNormalscanReturnCount = 0;
							Log.i(TAG, "mIsArrivalResult:" + mIsArrivalResult);
							Log.i(TAG, "normal_Scan:" + NormalScan + " needCal:" + needCal);

							// As in the newer variant, a calibration flag without '0' overrides
							// any scan label with a "Need Cal" result.
							if (!needCal.contains("0"))
							{
								ResultType result_msg;
								if(GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC"))
								{
									result_msg = ResultType.FAIL;
								}
								else
								{
									result_msg = ResultType.CHECK;
								}

								sendResult(result_msg, "Need Cal");

							} else if (!NormalScan.equals("nScan_ok")) {
								btn_scan.setVisibility(View.VISIBLE);
								if (mIsStartHandler == false){
									mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
									mIsStartHandler = true;
								}
								// In this variant a failed scan leaves the button disabled, so the
								// rerun comes only from the handler's retry chain.
								btn_scan.setEnabled(false);
							}
							else
							{
								btn_scan.setText(getString(R.string.eng_pass));
								btn_scan.setVisibility(View.VISIBLE);
								btn_scan.setEnabled(false);
								btn_req.setEnabled(true);
								checkNscan = true;
								autoResult(true);
							}
						}
						catch (Exception | Error e)
						{
							e.printStackTrace();
							Log.i(TAG, "Exception : " + e);
							sendResult(ResultType.FAIL, "Exception_FAIL");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Self-test for API 31 and above used for ultrasonic and listed-model sensors. Listed models
	 * report comma-separated flags; other devices report limit lines, where a failed BGE_CAL_CHECK
	 * line is accepted as a pass. Only encoding and index errors are caught, both as FAIL.
	 */
	private int runSensorTest_after_Sos() {
		return SemCompat.semRunSensorTest(mFpManager, 0, 0, new SemRequestCallback() {
			@Override
			public void onRequested(int msgId) {
				Log.i(TAG, "msgId : " + msgId);
				switch (msgId) {
				case 10008:
					mIsArrivalResult = false;
					NormalScan = "nScan_ok";
					Log.i(TAG, "NormalScan : " + NormalScan);
					Log.i(TAG, "runSensorTest_after_Sos Start - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_START");
					break;
				case 10009:
					Log.i(TAG, "End - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_END");
					if (mFpManager != null) {
						int result = SemCompat.semGetSensorTestResult(mFpManager, mOutBuffer);
						Log.i(TAG, "End - result : " + result);
						try {
							ImgFinger.setAnimation(null);
							resultScan = new String(mOutBuffer, "UTF-8");
							resultScan = resultScan.substring(0, result);
							mRetVal = resultScan;
							Log.i(TAG, "End - mOutBuffer = " + resultScan);

							if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44")) {
								String[] arr = resultScan.split(",");

								for (int i = 0; i < arr.length; i++) {
									Log.i(TAG, " arr[" + i + "] = " + arr[i]);
									// Only positions 0, 2, 4, 6, 7 and 8 carry meaning; a nonzero
									// value elsewhere is logged and ignored. For example
									// "0,5,0,0,0,0,0,1,0" ignores the 5 and sets "MTP_Test_nok".
									if (!arr[i].equals("0")) {
										Log.i(TAG, "[fail] index = " + i);
										switch (i) {
										case 0:
											NormalScan = "black_BadPixel_nok";
											break;
										case 2:
											NormalScan = "white_BadPixel_nok";
											break;
										case 4:
											NormalScan = "total_BadPixel_nok";
											break;
										case 6:
											NormalScan = "resetTest_nok";
											break;
										case 7:
											NormalScan = "MTP_Test_nok";
											break;
										case 8:
											NormalScan = "calResult_nok";
											break;
										default:
											break;
										}
									}
								}
								mIsArrivalResult = true;
								mCheckingNormalscanReturnCount = 0;
								Log.i(TAG, "mIsArrivalResult : " + mIsArrivalResult);

								if (!NormalScan.equals("nScan_ok")) {
									Log.i(TAG, "normal_Scan : " + NormalScan);
									btn_scan.setText(getString(R.string.eng_fail));
									if (mIsStartHandler == false){
										mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
										mIsStartHandler = true;
									}
									btn_scan.setEnabled(true);
								} else {
									btn_scan.setText(getString(R.string.eng_pass));
									btn_scan.setEnabled(false);
									checkNscan = true;
									autoResult(true);
									Log.i(TAG, "normal_Scan : " + NormalScan);
								}
							} else {
								String[] arr = resultScan.split("\n");
								Float tempSum = 0.0f, tempAvr = 0.0f;
								String eleGS = "NA", min_limit = "empty", max_limit = "empty", chk_temp_name = "empty";

								// each line is "name;min;max;value"
								for (int i = 0; i < arr.length; i++) {
									if (arr[i].contains(";")) {
										String str[] = arr[i].split(";");
										Log.i(TAG, "arr[" + i + "]-" + arr[i]);
										if (str.length >= 4) {
											chk_temp_name = str[0].trim();
											min_limit = str[1].trim();
											max_limit = str[2].trim();
											eleGS = str[3].trim();
										}
										try {
											Float value = Float.parseFloat(eleGS);
											Float value_min = Float.parseFloat(min_limit);
											Float value_max = Float.parseFloat(max_limit);
											if ((value <= value_max) && (value >= value_min)) {
												Log.i(TAG, "[pass]  " + chk_temp_name + " = " + eleGS);
											} else {
												Log.i(TAG, "[fail]  " + chk_temp_name + " = " + eleGS);
												// The calibration-check line gets its own label so
												// the verdict below can accept it; any other
												// out-of-range line sets "nok", and the break stops
												// at the first failure.
												if (chk_temp_name.equalsIgnoreCase("BGE_CAL_CHECK")) NormalScan = "BEG_nok";
												else NormalScan = "nok";
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();

											if (chk_temp_name.equalsIgnoreCase("empty") || min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
												Log.i(TAG, "[NA]" + chk_temp_name + " = " + min_limit + "," + max_limit);
											}
										}
									} else if (arr[i] != null) {
										Log.i(TAG, "Wrong format arr[" + i + "]-" + arr[i]);
									} else {
										Log.i(TAG, "else format");
									}
								}
								mIsArrivalResult = true;
								mCheckingNormalscanReturnCount = 0;
								Log.i(TAG, "mIsArrivalResult : " + mIsArrivalResult);

								if (!NormalScan.equals("nScan_ok")) {
									// A failing calibration-check line is reported as PASS; every
									// other failure shows the scan button and starts the retry
									// chain once.
									if (NormalScan.equals("BEG_nok")) {
										Log.i(TAG, "TEMP_PASS bcos BGE_Cal");
										btn_scan.setText(getString(R.string.eng_pass));
										btn_scan.setEnabled(false);
										checkNscan = true;
										autoResult(true);
										Log.i(TAG, "normal_Scan : " + NormalScan);
									} else {
										Log.i(TAG, "normal_Scan : " + NormalScan);
										if (mIsStartHandler == false){
											mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
											mIsStartHandler = true;
										}
										btn_scan.setVisibility(View.VISIBLE);
									}
								} else {
									btn_scan.setText(getString(R.string.eng_pass));
									btn_scan.setEnabled(false);
									checkNscan = true;
									autoResult(true);
									Log.i(TAG, "normal_Scan : " + NormalScan);
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							Log.i(TAG, "UnsupportedEncodingException : " + e);
							btn_scan.setVisibility(View.VISIBLE);
							btn_scan.setText(getString(R.string.eng_fail) + "\nTry Again");
							sendResult(ResultType.FAIL, "UnsupportedEncodingException");
						} catch (StringIndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i(TAG, "StringIndexOutOfBoundsException : " + e);
							btn_scan.setVisibility(View.VISIBLE);
							btn_scan.setText(getString(R.string.eng_fail) + "\nTry Again");
							sendResult(ResultType.FAIL, "StringIndexOutOfBoundsException");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Self-test below API 31 for ultrasonic and listed-model sensors. Listed models use the same
	 * comma flags as runSensorTest_after_Sos; other devices are parsed by chip name, so iCchipname
	 * must already have been read, as doTestUltraOpt does for type 3.
	 */
	private int runSensorTest() {
		return SemCompat.semRunSensorTest(mFpManager, 0, 0, new SemRequestCallback() {
			@Override
			public void onRequested(int msgId) {
				Log.i(TAG, "msgId : " + msgId);
				switch (msgId) {
				case 10008:
					mIsArrivalResult = false;
					Log.i(TAG, "runSensorTest Start - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_START");
					NormalScan = "nScan_ok";
					Log.i(TAG, "NormalScan : " + NormalScan);
					break;
				case 10009:
					Log.i(TAG, "End - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_END");
					if (mFpManager != null) {
						int result = SemCompat.semGetSensorTestResult(mFpManager, mOutBuffer);
						Log.i(TAG, "End - result : " + result);
						try {
							ImgFinger.setAnimation(null);
							resultScan = new String(mOutBuffer, "UTF-8");
							resultScan = resultScan.substring(0, result);
							mRetVal = resultScan;
							Log.i(TAG, "End - mOutBuffer = " + resultScan);
							if (Build.MODEL.contains("G96") || Build.MODEL.contains("N96") || Build.MODEL.contains("F90") || Build.MODEL.contains("SCV44")) {
								String[] arr = resultScan.split(",");

								for (int i = 0; i < arr.length; i++) {
									Log.i(TAG, " arr[" + i + "] = " + arr[i]);
									if (!arr[i].equals("0")) {
										Log.i(TAG, "[fail] index = " + i);
										switch (i) {
										case 0:
											NormalScan = "black_BadPixel_nok";
											break;
										case 2:
											NormalScan = "white_BadPixel_nok";
											break;
										case 4:
											NormalScan = "total_BadPixel_nok";
											break;
										case 6:
											NormalScan = "resetTest_nok";
											break;
										case 7:
											NormalScan = "MTP_Test_nok";
											break;
										case 8:
											NormalScan = "calResult_nok";
											break;
										default:
											break;
										}
									}
								}

								if (!NormalScan.equals("nScan_ok")) {
									Log.i(TAG, "normal_Scan : " + NormalScan);
									btn_scan.setText(getString(R.string.eng_fail));
									if (mIsStartHandler == false){
										mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
										mIsStartHandler = true;
									}
									btn_scan.setEnabled(true);
								} else {
									btn_scan.setText(getString(R.string.eng_pass));
									btn_scan.setEnabled(false);
									checkNscan = true;
									autoResult(true);
									Log.i(TAG, "normal_Scan : " + NormalScan);
								}
							} else {
								String[] arr = resultScan.split("\n");
								Float tempSum = 0.0f, tempAvr = 0.0f;
								String eleGS = "NA", min_limit = "empty", max_limit = "empty";
								if (iCchipname.contentEquals("QBT2000")) {// case QBT2000
									for (int i = 0; i < arr.length; i++) {
										Log.i(TAG, "arr[" + i + "] = " + arr[i]);
										String str[] = null;

										if (arr[i].contains(":")) {
											str = arr[i].split(":");
											eleGS = str[1].trim();
											Log.i(TAG, "arr[" + i + "]-" + str[0] + "|" + eleGS + "|");
											switch (i) {
											case 2:
												if (eleGS.equals("0")) {
													Log.i(TAG, "[pass] History = " + eleGS);
												} else {
													Log.i(TAG, "[fail] History = " + eleGS);
													NormalScan = "History_nok";
												}
												break;
											case 3:
												if (eleGS.equals("0")) {
													Log.i(TAG, "[pass] BEG = " + eleGS);
												} else {
													Log.i(TAG, "[fail] BEG = " + eleGS);
													NormalScan = "BEG_nok";
												}
												break;
											case 4:
												Float otp = Float.parseFloat(eleGS);
												if ((otp >= 425.0) && (otp <= 525.0)) {
													Log.i(TAG, "[pass] OTP = " + otp);
												} else {
													Log.i(TAG, "[fail] OTP = " + otp);
													NormalScan = "OTP_nok";
												}
												break;
											case 5:
												Float cnt = Float.parseFloat(eleGS);
												if ((cnt >= 425.0) && (cnt <= 525.0)) {
													Log.i(TAG, "[pass] CNT = " + cnt);
												} else {
													Log.i(TAG, "[fail] CNT = " + cnt);
													NormalScan = "CNT_nok";
												}
												break;
											case 6:
												Float temprature = Float.parseFloat(eleGS);
												if (temprature > 0.0) {
													Log.i(TAG, "[pass] temperature = " + temprature);
												}
												break;
											case 7:
												Float tVolt = Float.parseFloat(eleGS);
												if (tVolt >= 1.5 && tVolt <= 9999.0) {
													Log.i(TAG, "[pass] tVolt = " + tVolt);
												} else {
													Log.i(TAG, "[fail] tVolt = " + tVolt);
													NormalScan = "tVolt_nok";
												}
												break;
											case 8:
												Float temp = Float.parseFloat(eleGS);
												if (temp > 0.0) {
													Log.i(TAG, "[pass] Mean G Scale = " + temp);
												}
												break;
											case 9:
												Float temp_MaxGS = Float.parseFloat(eleGS);
												if (temp_MaxGS > 0.0) {
													Log.i(TAG, "[pass] Max G Scale = " + temp_MaxGS);
												}
												break;
											case 10:
												Float temp_MinGS = Float.parseFloat(eleGS);
												if (temp_MinGS > 0.0) {
													Log.i(TAG, "[pass] Min G Scale = " + temp_MinGS);
												}
												break;
											case 11:
												Float tungedOTP = Float.parseFloat(eleGS);
												if (tungedOTP >= 1.5 && tungedOTP <= 9999.0) {
													Log.i(TAG, "[pass] tunedOTP = " + tungedOTP);
												} else {
													Log.i(TAG, "[fail] tunedOTP = " + tungedOTP);
													NormalScan = "tunedOTP_nok";
												}
												break;
											default:
												break;
											}
										}
									}
								} else if (iCchipname.contentEquals("QBT2608")) {// case QBT2608
									// Second named chip: lines with ";" carry the minimum, maximum
									// and value in fields 2, 3 and 4, and positions 2 to 8 are
									// compared with those limits. For example "a;b;400;500;450"
									// passes, and non-numeric limits such as "NA" only log.
									for (int i = 0; i < arr.length; i++) {
										String str[] = null;
										if (arr[i].contains(";")) {
											str = arr[i].split(";");
											// Lines with fewer than five fields reuse the limits
											// and value of the previous line, because these
											// variables live outside the loop.
											if (str.length >= 5) {
												min_limit = str[2].trim();
												max_limit = str[3].trim();
												eleGS = str[4].trim();
											}
											switch (i) {
											case 2:
												try {
													Float otp = Float.parseFloat(eleGS);
													Float otp_min = Float.parseFloat(min_limit);
													Float otp_max = Float.parseFloat(max_limit);
													if ((otp <= otp_max) && (otp >= otp_min)) {
														Log.i(TAG, "[pass] History = " + eleGS);
													} else {
														Log.i(TAG, "[fail] History = " + eleGS);
														NormalScan = "History_nok";
													}
												} catch (Exception e) {
													e.printStackTrace();

													if (min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
														Log.i(TAG, "[NA] History = " + min_limit + " " + max_limit);
													}
												}
												break;
											case 3:
												try {
													Float otp = Float.parseFloat(eleGS);
													Float otp_min = Float.parseFloat(min_limit);
													Float otp_max = Float.parseFloat(max_limit);
													if ((otp <= otp_max) && (otp >= otp_min)) {
														Log.i(TAG, "[pass] BEG = " + eleGS);
													} else {
														Log.i(TAG, "[fail] BEG = " + eleGS);
														NormalScan = "BEG_nok";
													}
												} catch (Exception e) {
													e.printStackTrace();

													if (min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
														Log.i(TAG, "[NA] BEG = " + min_limit + " " + max_limit);
													}
												}
												break;
											case 4:
												try {
													Float otp = Float.parseFloat(eleGS);
													Float otp_min = Float.parseFloat(min_limit);
													Float otp_max = Float.parseFloat(max_limit);
													if ((otp >= otp_min) && (otp <= otp_max)) {
														Log.i(TAG, "[pass] OTP = " + otp);
													} else {
														Log.i(TAG, "[fail] OTP = " + otp);
														NormalScan = "OTP_nok";
													}
												} catch (Exception e) {
													e.printStackTrace();

													if (min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
														Log.i(TAG, "[NA] OTP = " + min_limit + " " + max_limit);
													}
												}
												break;
											case 5:
												try {
													Float cnt = Float.parseFloat(eleGS);
													Float cnt_min = Float.parseFloat(min_limit);
													Float cnt_max = Float.parseFloat(max_limit);
													if ((cnt >= cnt_min) && (cnt <= cnt_max)) {
														Log.i(TAG, "[pass] CNT = " + cnt);
													} else {
														Log.i(TAG, "[fail] CNT = " + cnt);
														NormalScan = "CNT_nok";
													}
												} catch (Exception e) {
													if (min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
														Log.i(TAG, "[NA] Offset CNT = " + min_limit + " " + max_limit);
													}
												}
												break;
											case 6:
												try {
													Float temperature = Float.parseFloat(eleGS);
													if (temperature > 0.0) {
														Log.i(TAG, "[pass] temperature = " + temperature);
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												break;
											case 7:
												try {
													Float volt = Float.parseFloat(eleGS);
													Float vlt_min = Float.parseFloat(min_limit);
													Float vlt_max = Float.parseFloat(max_limit);
													if ((volt >= vlt_min) && (volt <= vlt_max)) {
														Log.i(TAG, "[pass] tVolt = " + volt);
													} else {
														Log.i(TAG, "[fail] tVolt = " + volt);
														NormalScan = "tVolt_nok";
													}
												} catch (Exception e) {
													e.printStackTrace();

													if (min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
														Log.i(TAG, "[NA] volt = " + min_limit + " " + max_limit);
													}
												}
												break;
											case 8:
												try {
													Float bias_otp = Float.parseFloat(eleGS);
													Float biasOtp_min = Float.parseFloat(min_limit);
													Float biasOtp_max = Float.parseFloat(max_limit);
													if ((bias_otp >= biasOtp_min) && (bias_otp <= biasOtp_max)) {
														Log.i(TAG, "[pass] TUNED_DBIAS_OTP = " + bias_otp);
													} else {
														Log.i(TAG, "[fail] biasOtp = " + bias_otp);
														NormalScan = "tbiasOtp_nok";
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
												break;
											default:
												break;
											}
										}
									}
								} else { // other chipset
									// For any other chip name nothing is checked, so the label
									// stays "nScan_ok" and the run is reported as a pass.
									Log.i(TAG, "Other chipset");
								}
								mIsArrivalResult = true;
								mCheckingNormalscanReturnCount = 0;
								Log.i(TAG, "mIsArrivalResult : " + mIsArrivalResult);
								if (!NormalScan.equals("nScan_ok")) {

									// As in the newer variant, only a calibration-check failure is
									// accepted as a pass; other failures show "Try Again" and
									// start the retry chain once.
									if (NormalScan.equals("BEG_nok")) {
										Log.i(TAG, "TEMP_PASS bcos BGE_Cal");
										btn_scan.setText(getString(R.string.eng_pass));
										btn_scan.setEnabled(false);
										checkNscan = true;
										autoResult(true);
										Log.i(TAG, "normal_Scan : " + NormalScan);
									} else {
										Log.i(TAG, "normal_Scan : " + NormalScan);
										btn_scan.setVisibility(View.VISIBLE);
										btn_scan.setText(getString(R.string.eng_fail) + "\nTry Again");
										if (mIsStartHandler == false){
											mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
											mIsStartHandler = true;
										}
									}
								} else {
									btn_scan.setText(getString(R.string.eng_pass));
									btn_scan.setEnabled(false);
									checkNscan = true;
									autoResult(true);
									Log.i(TAG, "normal_Scan : " + NormalScan);
								}
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							Log.i(TAG, "UnsupportedEncodingException : " + e);
							Log.i(TAG, "normal_Scan : " + NormalScan);
							btn_scan.setVisibility(View.VISIBLE);
							btn_scan.setText(getString(R.string.eng_fail) + "\nTry Again");
							sendResult(ResultType.FAIL, "UnsupportedEncodingException");
						} catch (StringIndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i(TAG, "StringIndexOutOfBoundsException : " + e);
							Log.i(TAG, "normal_Scan : StringIndexOutOfBoundsException");
							btn_scan.setVisibility(View.VISIBLE);
							btn_scan.setText(getString(R.string.eng_fail) + "\nTry Again");
							sendResult(ResultType.FAIL, "StringIndexOutOfBoundsException");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Capacitive self-test for API 31 and above, used by doTestCap and the handler rerun. It
	 * parses limit lines; a passing line resets the label to "nScan_ok", but because the loop
	 * stops at the first failing line, that reset never undoes a failure recorded in the same run.
	 */
	private int runSensorCapTest_after_Sos() {
		return SemCompat.semRunSensorTest(mFpManager, 0, 0, new SemRequestCallback() {
			@Override
			public void onRequested(int msgId) {
				Log.i(TAG, "msgId : " + msgId);
				switch (msgId) {
				case 10008:
					mIsArrivalResult = false;
					NormalScan = "nScan_ok";
					Log.i(TAG, "NormalScan : " + NormalScan);
					Log.i(TAG, "runSensorCapTest_after_Sos Start - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_START");
					break;
				case 10009:
					Log.i(TAG, "End - FINGERPRINT_ACQUIRED_FACTORY_TEST_SNSR_TEST_SCRIPT_END");
					if (mFpManager != null) {
						int result = SemCompat.semGetSensorTestResult(mFpManager, mOutBuffer);
						Log.i(TAG, "End - result : " + result);
						try {
							ImgFinger.setAnimation(null);
							resultScan = new String(mOutBuffer, "UTF-8");
							resultScan = resultScan.substring(0, result);
							mRetVal = resultScan;
							Log.i(TAG, "End - mOutBuffer = " + resultScan);

							iCchipname = chipsetNameChk();

							String[] arr = resultScan.split("\n");
							Float tempSum = 0.0f, tempAvr = 0.0f;
							String eleGS = "NA", min_limit = "empty", max_limit = "empty", chk_temp_name = "empty";
							// each line is "name;min;max;value"
							for (int i = 0; i < arr.length; i++) {
								String str[] = null;
								if (arr[i].contains(";")) {
									str = arr[i].split(";");
									Log.i(TAG, "arr[" + i + "]-" + arr[i]);
									if (str.length >= 4) {
										chk_temp_name = str[0].trim();
										min_limit = str[1].trim();
										max_limit = str[2].trim();
										eleGS = str[3].trim();
									}
									try {
										Float cnt = Float.parseFloat(eleGS);
										Float cnt_min = Float.parseFloat(min_limit);
										Float cnt_max = Float.parseFloat(max_limit);
										if ((cnt >= cnt_min) && (cnt <= cnt_max)) {
											Log.i(TAG, "[pass]  " + chk_temp_name + " = " + eleGS);
											NormalScan = "nScan_ok";
										} else {
											Log.i(TAG, "[fail]  " + chk_temp_name + " = " + eleGS);
                                            // A failed calibration-check line is labelled
                                            // separately so the verdict below accepts it as a
                                            // pass; other failures set "nok".
                                            if(chk_temp_name.equalsIgnoreCase("BGE_CAL_CHECK")) NormalScan = "BEG_nok";
											else NormalScan = "nok";
                                            break;
										}
									} catch (Exception e) {
										e.printStackTrace();
										
										if (chk_temp_name.equalsIgnoreCase("empty") || min_limit.contentEquals("NA") || max_limit.contentEquals("NA")) {
											Log.i(TAG, "[NA]" + chk_temp_name + " = " + min_limit + "," + max_limit);
										}
									}
								}else if(arr[i] != null){
									Log.i(TAG, "Wrong format arr[" + i + "]-" + arr[i]);
								}else{
									Log.i(TAG, "else format");
								}
							}
							mIsArrivalResult = true;
							mCheckingNormalscanReturnCount = 0;
							Log.i(TAG, "mIsArrivalResult : " + mIsArrivalResult);
							// Failures other than the calibration check show a disabled fail
							// button and start the retry chain once, so only the handler reruns
							// the test.
							if (!NormalScan.equals("nScan_ok")) {
								if (NormalScan.equals("BEG_nok")){
									Log.i(TAG, "TEMP_PASS bcos BGE_Cal");
									btn_scan.setText(getString(R.string.eng_pass));
									btn_scan.setEnabled(false);
									checkNscan = true;
									autoResult(true);
									Log.i(TAG, "normal_Scan : " + NormalScan);
								}else {
									Log.i(TAG, "normal_Scan : " + NormalScan);
									btn_scan.setVisibility(View.VISIBLE);
									if (mIsStartHandler == false) {
										mGetResultHandler.sendEmptyMessageDelayed(CHECK_TEST_RESULT, 1000 * 4);
										mIsStartHandler = true;
									}
									btn_scan.setText(getString(R.string.eng_fail));
									btn_scan.setEnabled(false);
								}
							}else{
								btn_scan.setText(getString(R.string.eng_pass));
								btn_scan.setEnabled(false);
								checkNscan = true;
								autoResult(true);
								Log.i(TAG, "normal_Scan : " + NormalScan);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							Log.i(TAG, "UnsupportedEncodingException : " + e);
							sendResult(ResultType.FAIL, "UnsupportedEncodingException");
							btn_scan.setVisibility(View.VISIBLE);

							btn_scan.setText(getString(R.string.eng_fail));
							btn_scan.setEnabled(false);
							finish();
						} catch (StringIndexOutOfBoundsException e) {
							e.printStackTrace();
							Log.i(TAG, "StringIndexOutOfBoundsException : " + e);
							btn_scan.setVisibility(View.VISIBLE);
							btn_scan.setText(getString(R.string.eng_fail));
							btn_scan.setEnabled(false);
							sendResult(ResultType.FAIL, "StringIndexOutOfBoundsException");
						}
					}
					break;
				}
			}
		});
	}

	/**
	 * Manual pass, fail and skip buttons report a MANUAL result; every click, including ones
	 * passed to the base class, ends with finish().
	 */
	@Override
	public void mOnClick(View view) {
		switch (view.getId()) {
		case R.id.btn_pass:
			sendResult(ResultType.PASS, "MANUAL");
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			sendResult(ResultType.FAIL, "MANUAL");
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_skip:
			sendResult(ResultType.USKIP, "MANUAL");
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			super.mOnClick(view);
			break;
		}
		finish();
	}

	/**
	 * For external-test devices, request code 2 maps RESULT_OK to PASS and anything else to FAIL.
	 * Otherwise a cancelled request 1 compares enrolled fingerprints with the earlier id list, and
	 * request 2 with any other result code just closes the activity.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "[onActivityResult] resultCode : " + resultCode + " requestCode : " + requestCode);
		if (isSupportFinger_JDM()) {
			if (resultCode == RESULT_OK) {
				if (requestCode == 2) {
					sendResult(ResultType.PASS, "JDM_PASS");
				} else {
					Log.i(TAG, "Invalid request Code : " + requestCode);
				}
			} else {
				if (requestCode == 2) {
					sendResult(ResultType.FAIL, "JDM_FAIL");
				} else {
					Log.i(TAG, "Invalid request Code : " + requestCode);
				}
			}
		} else {
			if (resultCode == 0) {
				if (requestCode == 1) {
					afterFpList = mFpManager.getEnrolledFingerprints();
					afIdx = new ArrayList<Integer>();
					for (Fingerprint fp : afterFpList) {
						afIdx.add(SemCompat.getFingerId(fp));
					}
					Log.i(TAG, "afIdx = " + afIdx);
					// Each id absent from the earlier list is a new enrolment: the lock is
					// cleared, the request button shows pass, PASS is reported, and the new
					// fingerprint is removed.
					for (Integer registered_id : afIdx) {
						if (!b4Idx.contains(registered_id)) {
							Log.i(TAG, "registered_id = " + registered_id + " afterFpList.get(id) : " + String.valueOf(afterFpList.get(registered_id - 1)));
							try {
								mClearLock = clazz.getMethod("clearLock", String.class, int.class);
								mClearLock.invoke(obj, "0000", SemCompat.semGetMyUserId());
								Log.i(TAG, "[clearLock]");
								btn_req.setText(getString(R.string.eng_pass));
								btn_req.setEnabled(false);
								autoResult(true);
							} catch (Exception | Error e) {
								e.printStackTrace();
							}
							// Removal takes the list entry at registered_id - 1, so it relies on
							// fingerprint ids being 1-based positions in the enrolled list; only a
							// successful removal sets checkFPU.
							mFpManager.remove(afterFpList.get(registered_id - 1), SemCompat.semGetMyUserId(), new FingerprintManager.RemovalCallback() {
								@Override
								public void onRemovalError(Fingerprint fp, int errorCode, CharSequence arg2) {
									Log.i(TAG, "onRemovalError");
								}

								@Override
								public void onRemovalSucceeded(Fingerprint fp, int remaining) {
									Log.i(TAG, "onRemovalSucceeded for latest FP List");
									checkFPU = true;
								}
							});
						}
					}
				}
			} else {
				if (requestCode == 2) {
					Log.i(TAG, "[onActivityResult] fail");
					finish();
				}
			}
		}
	}

	/**
	 * All pending handler messages are removed before reporting. A false argument only logs.
	 */
	private void autoResult(boolean bres) {
		// Clearing the handler first stops a pending FINISH_TEST_TIMER from later overwriting this
		// PASS with a FAIL.
		if (bres) {
			if (mGetResultHandler != null) {
				mGetResultHandler.removeCallbacksAndMessages(null);
			}
			sendResult(ResultType.PASS, NormalScan);
		}else{
			Log.i(TAG,"autoResult no case");
		}
	}

	/**
	 * Menu and app-switch keys refresh the popup style before the base class handles the key:
	 * PASS_FAIL only after both enrolment removal and normal scan have succeeded, otherwise FAIL.
	 */
	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
			Log.i(TAG, "onKeyDown : KEYCODE_MENU");
			if (checkFPU && checkNscan) {
				setResultPopupStyle(ResultPopupStyle.PASS_FAIL);
			} else {
				setResultPopupStyle(ResultPopupStyle.FAIL);
			}
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Clears the lock password again when setPassWd found its method, then drops all handler
	 * messages so no retry or finish step runs after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mSaveLock != null) {
				mClearLock = clazz.getMethod("clearLock", String.class, int.class);
				mClearLock.invoke(obj, "0000", SemCompat.semGetMyUserId());
				Log.i(TAG, "[clearLock]");
			}
			if (mGetResultHandler != null) {
				mGetResultHandler.removeCallbacksAndMessages(null);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Unlock dlg
	 */
	private void unLockDialog() {
		// Non-cancellable dialog whose only button reports NA with the current scan label.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.IDS_INPUT_SUB_LOCKED_GUIDE)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, int id) {
				Log.i(TAG, "Not Support FPU feature - NA Cause of secure Lock");
				sendResult(ResultType.NA, NormalScan);
			}
		});
		AlertDialog alert = builder.create();
		alert.setTitle(" Device Locked ");
		alert.setIcon(R.drawable.caution);
		alert.show();
	}

	/**
	 * Wraps the verdict into a result text record that carries the scan label under the FPTY key,
	 * and passes it with the diagnostic code to setResult.
	 */
	private void setGdResult(ResultType resultType, String scanResult) {
		GdResultTxt resultData = new GdResultTxt("AS", "Fingerprint", Utils.getResultString(resultType));
		resultData.addValue("FPTY", scanResult);
		setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resultData));
	}

	@Override
	public void handleGdException(GDBundle args) {
		// An exception from the framework is recorded as NA with an empty scan label.
		setGdResult(Defines.ResultType.NA, "");
	}

	@Override
	protected void setGdResult(ResultType resultType, GDBundle args, int stage) {
		// Ignores the bundle and stage and records the current NormalScan label, so the result
		// reflects the last parsed scan.
		setGdResult(resultType, NormalScan);
	}

	/**
	 * Both sysfs nodes must exist, otherwise "na". A vendor string paired with a chip-name prefix
	 * maps to one of two short tags, the two named chips return their own name, any other readable
	 * pair returns null, and unreadable files leave "na"; vendorStr and nameStr keep the raw
	 * texts.
	 */
	private String vendorChk() {
		File vendorPath = new File(FINGERPRINT_LOG_VENDOR_NAME);
		File namePath = new File(FINGERPRINT_LOG_NAME);
		String menufacture = "na";
		if (vendorPath.exists() && namePath.exists()) {
			vendorStr = Common.GetTextFromFile(FINGERPRINT_LOG_VENDOR_NAME);
			nameStr = Common.GetTextFromFile(FINGERPRINT_LOG_NAME);
			if (vendorStr != null && nameStr != null) {
				if (vendorStr.equals("EGISTEC") && nameStr.startsWith("ET7")) {
					menufacture = "EGIS";
				} else if (vendorStr.equals("GOODIX") && nameStr.startsWith("GW9")) {
					menufacture = "GDIX";
				} else if (nameStr.contentEquals("QBT2000") || nameStr.contentEquals("QBT2608")) {
					menufacture = nameStr;
				} else {
					menufacture = null;
				}
			}
		}
		return menufacture;
	}

	/**
	 * Last raw texts read from the vendor and name nodes, shared by vendorChk, vendorName and
	 * chipsetNameChk; vendorName holds the tag from the latest vendorName call.
	 */
	private String vendorStr = "empty";
	private String nameStr = "empty";
	private String vendorName = "empty";

	/**
	 * Returns "na" when the vendor node is missing and null when it cannot be read; two known
	 * vendor strings map to short tags and any other text is returned unchanged.
	 */
	private String vendorName(){
		File vendorPath = new File(FINGERPRINT_LOG_VENDOR_NAME);
		String menufacture = null;
		if(vendorPath.exists()) {
			vendorStr = Common.GetTextFromFile(FINGERPRINT_LOG_VENDOR_NAME);
			if(vendorStr != null) {
				if (vendorStr.equals("EGISTEC")) {
					menufacture = "EGIS";
				} else if (vendorStr.equals("GOODIX")) {
					menufacture = "GDIX";
				} else {
					menufacture = vendorStr;
				}
			}
		} else {
			menufacture = "na";
		}
		return menufacture;
	}

	/**
	 * Returns "na" when the name node is missing and null when it cannot be read; otherwise it
	 * returns the node text itself, since the two named chip cases produce the same string as the
	 * raw text.
	 */
	private String chipsetNameChk(){
		File namePath = new File(FINGERPRINT_LOG_NAME);
		String chipsetName = null;

		if(namePath.exists()){
			nameStr = Common.GetTextFromFile(FINGERPRINT_LOG_NAME);
			if(nameStr != null){
				if(nameStr.contentEquals("QBT2000")){
					chipsetName = "QBT2000";
				}else if(nameStr.contentEquals("QBT2608")){
					chipsetName = "QBT2608";
				}else{
					chipsetName = nameStr;
				}
			}
		}else{
			chipsetName = "na";
		}
		return chipsetName;
	}
}
