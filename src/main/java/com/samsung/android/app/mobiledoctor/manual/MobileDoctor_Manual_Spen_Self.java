/*
 * Runs a manual S Pen digitizer electrical self-test on a few fold device models through a sysfs
 * command interface. Each step writes a command to the cmd file, polls cmd_status until it reads
 * "OK", then reads cmd_result. onCreate closes the test with NS on unsupported devices. The start
 * button launches a worker thread that turns the LCD off, enables the digitizer if needed, runs
 * the ready/run/ready-off sequence, restores the screen, and then posts onResult to the UI thread.
 * onResult parses the saved run output into short and open fail counts, reports them, records the
 * result and finishes.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

/**
 * DiagCode is the compile-time concatenation "AR3"; the same "AR" prefix is used as the category
 * of the text result built in setGdResult.
 */
@DiagnosticsUnitAnno(
		DiagType = DiagType.MANUAL, 
		DiagCode = "AR" + "3", 
		DiagOrder = 30455,
		Repair = false)
public class MobileDoctor_Manual_Spen_Self extends MobileDoctorBaseActivity {

	private static final String TAG = "MobileDoctor_Manual_Spen_Self";

	/**
	 * The cmd file takes a command string, cmd_status is polled for "OK", cmd_result holds that
	 * command's output, and enabled switches digitizer input between "0" and "1".
	 */
	private static final String EPEN_CMD = "/sys/class/sec/sec_epen/cmd";
	private static final String EPEN_CMD_STATUS = "/sys/class/sec/sec_epen/cmd_status";
	private static final String EPEN_CMD_RESULT = "/sys/class/sec/sec_epen/cmd_result";
	private static final String EPEN_ENABLE = "/sys/class/sec/sec_epen/input/enabled";

	TextView tv_sensor = null;
	TextView tv_result_info = null;
	TextView tv_acc2_info = null;
	TextView tv_acc3_info = null;

	Button btn_start = null;

	/**
	 * Set on the first start press and never cleared in this class, so later presses are ignored
	 * while this activity instance lives.
	 */
	private boolean mTestRunning = false;

	/**
	 * Assigned only when start is pressed; doTest and the worker thread depend on that having
	 * happened first.
	 */
	private ModulePower mModulePower;

	/**
	 * Records that doTest switched the digitizer on, so the screen-restore steps can write "0"
	 * back to the enabled file.
	 */
	private boolean mDigitizerForceOn = false;
	/**
	 * Overwritten by every successful checkCmdStatus, so only its copy in mCmdExecuteResultFinal
	 * keeps the run_elec_test output.
	 */
	private String mCmdExecuteResult = "";
	/**
	 * Filled on the worker thread and read by onResult on the UI thread; it stays "" if
	 * run_elec_test never completes.
	 */
	private String mCmdExecuteResultFinal = "";
	private String mTestResult = "NOTEST";


	private Handler mHandler = new Handler();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A true return means the base activity has already handled this launch, so no layout is
		// set up.
		if(handleOnCreate()) {
			return;
		}

		// Unsupported devices get an NS result and close before the layout is inflated, so the
		// view fields stay null.
		if (isExceptedTest(this.getDiagCode()) 
				|| !DeviceInfoManager.mSpen
				|| !isFoldModel(Build.MODEL)) {
			Log.i(TAG, "Not Support Spen feature - N/A");
			Toast.makeText(MobileDoctor_Manual_Spen_Self.this, R.string.na, Toast.LENGTH_SHORT).show();
			setGdResult(Defines.ResultType.NS);
			Log.i(TAG, "[total count] ns");
			finish();
			return;
		}

		setContentView(R.layout.spen_self);

		setResultPopupStyle(Defines.ResultPopupStyle.SKIP);
		tv_sensor = (TextView) MobileDoctor_Manual_Spen_Self.this.findViewById(R.id.tv_spen_sensor);
		tv_result_info = (TextView) MobileDoctor_Manual_Spen_Self.this.findViewById(R.id.tv_result_info);
		tv_acc2_info = (TextView) MobileDoctor_Manual_Spen_Self.this.findViewById(R.id.tv_acc2);
		tv_acc3_info = (TextView) MobileDoctor_Manual_Spen_Self.this.findViewById(R.id.tv_acc3);

		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setVisibility(View.VISIBLE);

		tv_sensor.setBackgroundColor(Color.TRANSPARENT);
	}


	@Override
	protected void onSaveInstanceState(Bundle saveData) {
		super.onSaveInstanceState(saveData);
	}

  
    @Override
    protected void onRestoreInstanceState(Bundle saveData) {
        super.onRestoreInstanceState(saveData);
    }


    @Override
	protected void onResume() {
		super.onResume();

		handleOnResume();
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Polls up to retryMax times and sleeps millisSec after each non-OK read; with (5, 1000) it
     * gives up after about five seconds. When retryMax is 0 it returns false at once, and a failed
     * poll leaves mCmdExecuteResult at its previous value.
     */
    private boolean checkCmdStatus(int retryMax, int millisSec) {

		String cmdStatus = "";

		for (int i = 0; i < retryMax; i++) {
			cmdStatus = Utils.readOneLine(EPEN_CMD_STATUS);
			Log.i(TAG, "checkCmdStatus cmdStatus:" + cmdStatus);
			if ("OK".equals(cmdStatus)) {
				mCmdExecuteResult = Utils.readOneLine(EPEN_CMD_RESULT);
				Log.i(TAG, "checkCmdStatus mCmdExecuteResult:" + mCmdExecuteResult);
				return true;
			}
			try {
				Thread.sleep(millisSec);
			} catch (InterruptedException localInterruptedException) {
				localInterruptedException.printStackTrace();
			}
		}

		Log.i(TAG, "checkCmdStatus Fail - mCmdExecuteResult:" + mCmdExecuteResult);

		return false;
	}

	/**
	 * Asks for the test version and polls up to five times, 500 ms apart. The outcome is only
	 * logged, and it counts as true when the reply holds at least one colon.
	 */
	private void showSpecVersion() {

		boolean result = false;

		Log.i(TAG, "showSpecVersion cmd: get_elec_test_ver");
		if (Utils.write(EPEN_CMD, "get_elec_test_ver")) {
			for (int i = 0; i < 5; i++) {

				String cmdStatus = Utils.readOneLine(EPEN_CMD_STATUS);
				Log.i(TAG, "showSpecVersion cmdStatus:" + cmdStatus);

				if ("OK".equals(cmdStatus)) {

					String specVersion = Utils.readOneLine(EPEN_CMD_RESULT);
					Log.i(TAG, "showSpecVersion specVersion:" + specVersion);

					String[] readData = specVersion.split(":",2);
					if (readData.length >= 2) {
						result = true;
					}

					break;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
				}
			}
		}

		Log.i(TAG, "showSpecVersion result:" + result);
	}


	/**
	 * Returns false as soon as any step fails to reach "OK". Those early returns skip the screen
	 * restore at the end, which the caller repeats for that reason.
	 */
	private boolean doTest()
	{
		//  step1 : ready_elec_test,1
		//  step2 : run_elec_test
		//  step3 : ready_elec_test,0
		mModulePower.setLCDState(false);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}

		String digitizerEnable = Utils.readOneLine(EPEN_ENABLE);
		// The digitizer has to be enabled for the commands; the flag makes sure it is switched off
		// again afterwards.
		if ("0".equals(digitizerEnable)) {
			mDigitizerForceOn = true;
			Utils.write(EPEN_ENABLE, "1");
			Log.i(TAG, "doTest Digitizer: dead -> alive");
		}

		// Both files are read before any command is written, and their values are only logged.
		String cmdResultDummy = Utils.readOneLine(EPEN_CMD_RESULT);
		Log.i(TAG, "doTest dummy EPEN_CMD_RESULT:" + cmdResultDummy);
		String cmdStatusDummy = Utils.readOneLine(EPEN_CMD_STATUS);
		Log.i(TAG, "doTest dummy:EPEN_CMD_STATUS:" + cmdStatusDummy);

		Utils.write(EPEN_CMD, "ready_elec_test,1");
		if (!checkCmdStatus(5, 1000)) {
			return false;
		}

		try {
			Thread.sleep(50);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}

		// If this write fails, mCmdExecuteResultFinal keeps its old value. For a first run that is
		// "", which splits into one element and leads onResult into its NA branch.
		if (Utils.write(EPEN_CMD, "run_elec_test")) {
			if (!checkCmdStatus(5, 1000)) {
				return false;
			}

			mCmdExecuteResultFinal = mCmdExecuteResult;
		}

		// The check after ready_elec_test,0 overwrites mCmdExecuteResult, so the run output has to
		// be copied before it.
		Utils.write(EPEN_CMD, "ready_elec_test,0");
		if (!checkCmdStatus(5, 1000)) {
			return false;
		}

		try {
			Thread.sleep(50);
		} catch (InterruptedException localInterruptedException) {
			localInterruptedException.printStackTrace();
		}

		if (!mModulePower.isScreenOn()) {
			if (mDigitizerForceOn) {
				Utils.write(EPEN_ENABLE, "0");
			}
			mModulePower.setLCDState(true);
		}


		return true;


	}


	/**
	 * Expects "prefix:short,..._open,...". For example, "r:0,3_2,5" splits into "0,3" and "2,5",
	 * giving short count 0 and open count 2, so the result is FAIL and is recorded as CHECK. A
	 * reply without a colon, or without "_" after it, is reported as FAIL_AbnormalData and
	 * recorded as NA.
	 */
	private void onResult() {
		Log.i(TAG, "onResult mCmdExecuteResultFinal:" + mCmdExecuteResultFinal);

		String[] readData = mCmdExecuteResultFinal.split(":",2);

		if ( readData.length >= 2) {
			if (readData[1].contains("_")) {

				String[] processData = readData[1].split("_");

				String[] shortTestData = processData[0].split(",");
				String[] openTestData = processData[1].split(",");

				int shortTestFailCnt = Integer.parseInt(shortTestData[0]);
				int openTestFailCnt = Integer.parseInt(openTestData[0]);

				if (shortTestFailCnt == 0 && openTestFailCnt == 0) {
					mTestResult = "PASS";
					tv_result_info.setText("PASS");
					tv_result_info.setTextColor(Color.BLUE);
				} else {
					mTestResult = "FAIL";
					tv_result_info.setText("FAIL");
					tv_result_info.setTextColor(Color.RED);

					Log.i(TAG, "onResult shortTestFailCnt:" + shortTestFailCnt
							+ " ," + "openTestFailCnt:" + openTestFailCnt);
				}
				GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
				notiBundle.putString("TestResult", mTestResult)
						.putString("ShortTestFailCnt",shortTestData[0])
						.putString("OpenTestFailCnt",openTestData[0]);
				sendDiagMessage(notiBundle);
				Log.i(TAG, "onResult TestResult:" + mTestResult);

				// PASS records PASS; any nonzero fail count records CHECK rather than FAIL, and
				// the counts are sent in the notification.
				if (mTestResult == "PASS") {
					setGdResult(Defines.ResultType.PASS);
					Log.i(TAG, "[total count] pass");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException localInterruptedException2) {
						localInterruptedException2.printStackTrace();
					}
					finish();
				}
				else {
					setGdResult(Defines.ResultType.CHECK);
					Log.i(TAG, "[total count] fail");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException localInterruptedException2) {
						localInterruptedException2.printStackTrace();
					}
					finish();
				}
			}
			else {
				mTestResult = "FAIL_AbnormalData";

				GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
				notiBundle.putString("TestResult", mTestResult)
						.putString("ShortTestFailCnt","NA")
						.putString("OpenTestFailCnt","NA");
				sendDiagMessage(notiBundle);

				setGdResult(Defines.ResultType.NA);
				Log.i(TAG, "[total count] na");
				try {
					Thread.sleep(1000);
				} catch (InterruptedException localInterruptedException2) {
					localInterruptedException2.printStackTrace();
				}
				finish();
			}
		}
		else {
			mTestResult = "FAIL_AbnormalData";

			GDNotiBundle notiBundle = new GDNotiBundle("TEST_RESULT");
			notiBundle.putString("TestResult", mTestResult)
					.putString("ShortTestFailCnt","NA")
					.putString("OpenTestFailCnt","NA");
			sendDiagMessage(notiBundle);

			setGdResult(Defines.ResultType.NA);
			Log.i(TAG, "[total count] na");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException localInterruptedException2) {
				localInterruptedException2.printStackTrace();
			}
			finish();
		}
	}


	/**
	 * Matches on model prefix only, so any variant suffix after these prefixes is accepted.
	 */
	public static boolean isFoldModel(String model)
	{
		return model.startsWith("SM-F936") ||
				model.startsWith("SM-F926") ||
				model.startsWith("SM-W9023") ||
				model.startsWith("W9023");

	}

  
	@Override
	public void mOnClick(View v) {

		switch (v.getId()) {
				case R.id.btn_fail: {
					setGdResult(Defines.ResultType.FAIL);
					Log.i(TAG, "[total count] fail");
					finish();

					break;
				}
				case R.id.btn_skip: {
					setGdResult(Defines.ResultType.USKIP);
					Log.i(TAG, "[total count] Skipped");
					finish();
					break;
				}
				case R.id.btn_start: {
					// Stops a second worker from sending commands on top of a sequence that is
					// already running.
					if (mTestRunning) {
						break;
					}
					mTestRunning = true;
					// Obtained before the thread starts, so doTest never sees a null mModulePower.
					mModulePower = ModulePower.instance(MobileDoctor_Manual_Spen_Self.this);
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException localInterruptedException2) {
								localInterruptedException2.printStackTrace();
							}

							showSpecVersion();

							if (!doTest())
								mTestResult = "FAIL_AbnormalFinish";

							// Restores the screen even when doTest returned early and skipped its
							// own restore.
							if (!mModulePower.isScreenOn()) {
								if (mDigitizerForceOn) {
									Utils.write(EPEN_ENABLE, "0");
								}
								mModulePower.setLCDState(true);
							}
							// mHandler is created with the activity, so onResult runs on the UI
							// thread, where it may update tv_result_info.
							mHandler.post(new Runnable()
							{
								public void run() {
									onResult();
								}
							});
						}
					}).start();

					break;
				}
				default:
					super.mOnClick(v);
					break;

		}

	}

	/**
	 * Sends the base class's three-argument call to the one-argument version, dropping results and
	 * isPass.
	 */
	@Override
	protected void setGdResult(Defines.ResultType result, GDBundle results, int isPass) {
        setGdResult(result);
	}

    /**
     * Every outcome, including NS, NA and skip, goes through here, so each one is stored under the
     * SpenSelfTest_Result key.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("AR", "SpenSelfTest_Result",
                Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this,
                Utils.getResultString(result), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle results) {
        setGdResult(Defines.ResultType.NA);
    }
}
