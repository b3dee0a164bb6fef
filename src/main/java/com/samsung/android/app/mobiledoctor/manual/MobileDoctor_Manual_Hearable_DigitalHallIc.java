/*
 * Runs a manual check that asks a connected earbud pair for its digital hall IC result over SPP,
 * then reports the left, right and combined outcome. Once the diagnostics service binds, the
 * activity registers an SPP listener with the hearable manager. It then either sends the test
 * request directly or first turns factory hidden mode on and sends the request when the mode-on
 * reply arrives. A later BT_STATUS_CONNECTED event repeats the same start sequence. Earbud
 * replies, the Skip and Fail buttons and the unsupported or excepted cases all end in sendResult,
 * which combines the sides and finishes the activity.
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
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableManager;
import com.samsung.android.app.mobiledoctor.manual.hearable.HearableTestItem;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MessageType;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgDigitalHallIc;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.MsgFactoryHiddenMode;
import com.samsung.android.app.mobiledoctor.manual.hearable.message.ReceivedMsgInfo;
import com.samsung.android.app.mobiledoctor.manual.hearable.models.SpecificationFactory;
import com.samsung.android.app.mobiledoctor.manual.hearable.spp.ISppMessageListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagOrder = 40070, DiagCode = "RAJ", DiagType = DiagType.MANUAL, DeviceType = DeviceType.BUDS)
public class MobileDoctor_Manual_Hearable_DigitalHallIc extends MobileDoctorBaseActivity {

	private final static String TAG = "GDBUDS_MobileDoctor_Manual_Hearable_DigitalHallIc";
	/**
	 * Stays null until onDiagnosticsServiceConnected runs, which is why onDestroy and the click
	 * handlers check it before use.
	 */
	private HearableManager mHearableManager = null;
	/**
	 * Only selects which description text updateTestStep shows; it drives no other logic.
	 */
	enum TEST_STEP {NOT_CONNECTED, TESTING}
	private final HearableTestItem mHearableTestItem = HearableTestItem.DIGITAL_HALL_IC;

	@Override
	protected void onDiagnosticsServiceConnected(ComponentName className, IBinder service) {
		super.onDiagnosticsServiceConnected(className, service);

		// The listener is registered before any request is sent, so the reply to the request sent
		// below can reach onSppMessage.
		mHearableManager = mDiagnosticsService.getHearableManager();
		mHearableManager.registerSppMessageListener(mSppListener);

		updateConnectionStatus();

		if (mHearableManager.isConnected()) {
			//check spec
			if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
				Log.i(TAG, "Not supported");
				sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
				return;
			}

			updateTestStep(TEST_STEP.TESTING);

			// When the mode must change first, the test request is deferred: the
			// FACTORY_HIDDEN_MODE_ON reply handled in onSppMessage sends DIGITAL_HALL_IC.
			boolean isNeedToFHMOn = mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem);
			if (isNeedToFHMOn) {
				mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
			} else {
				mHearableManager.sendSppMessage(MessageType.DIGITAL_HALL_IC);
			}
		} else {
			// No result is sent here; the test waits for a BT_STATUS_CONNECTED event or a tap on
			// the connect control.
			updateTestStep(TEST_STEP.NOT_CONNECTED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When handleOnCreate reports true, setup stops before the layout is set.
		if (handleOnCreate()) {
			return;
		}

		setContentView(R.layout.activity_mobile_doctor_manual_hearable_digital_hall_ic);

		Log.i(TAG, "onCreate()");

		setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

		String diagCode = this.getDiagCode();
		// Reports NA for both sides; sendResult finishes the activity, although onCreate itself
		// continues after this block.
		if (this.isExceptedTest(diagCode)) {
			Log.i(TAG, "Excepted Test!");
			sendResult(Defines.ResultType.NA, Defines.ResultType.NA);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");

		if (mHearableManager != null) {
			mHearableManager.unregisterSppMessageListener(mSppListener);
		}
	}

	/**
	 * Requires mHearableManager to be non-null, so it is only called after the service has
	 * connected.
	 */
	private void updateConnectionStatus() {
		if (mHearableManager.isConnected()) {
			((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_connected);
			TextView view = ((TextView)findViewById(R.id.textViewBtConnection));
			view.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_CONNECTED));
			view.setTextColor(Color.BLUE);
		} else {
			((ImageView)findViewById(R.id.imageBtConnection)).setImageResource(R.drawable.img_hearable_bt_disconnected);
			TextView view = ((TextView)findViewById(R.id.textViewBtConnection));
			view.setText(getString(R.string.IDS_HEARABLE_CHECK_BT_DISCONNECTED));
			view.setTextColor(Color.RED);
		}
	}

	private void updateTestStep(TEST_STEP step) {
		TextView view = ((TextView)findViewById(R.id.textViewDescription));
		if (step == TEST_STEP.NOT_CONNECTED) {
			view.setText(getString(R.string.IDS_HEARABLE_REQUEST_CONNECTION));
		} else if (step == TEST_STEP.TESTING) {
			view.setText(getString(R.string.IDS_HEARABLE_CHECKING));
		}
	}

	/**
	 * Shared by both start paths; it holds no state of its own and works through the activity's
	 * fields and helpers.
	 */
	ISppMessageListener mSppListener = new ISppMessageListener() {
		@Override
		public void onBtStatusMessage(MessageType msgType) {
			switch (msgType) {
				case BT_STATUS_CONNECTING:
					Log.i(TAG, "BT_STATUS_CONNECTING");
					TextView view = (TextView) findViewById(R.id.textViewBtConnection);
					view.setText(getString(R.string.IDS_CONNECTING));
					break;
				// Repeats the spec check and the request sequence from
				// onDiagnosticsServiceConnected, so a pair that connects later starts the test
				// without user action.
				case BT_STATUS_CONNECTED:
					Log.i(TAG, "BT_STATUS_CONNECTED");

					updateConnectionStatus();

					//check spec
					if (!SpecificationFactory.getInstance().isSupported(mHearableTestItem)) {
						Log.i(TAG, "Not supported");
						sendResult(Defines.ResultType.NS, Defines.ResultType.NS);
						return ;
					}

					updateTestStep(TEST_STEP.TESTING);

					boolean isNeedToFHMOn = mHearableManager.needToChangeFactoryHiddenMode(mHearableTestItem);
					if (isNeedToFHMOn) {
						mHearableManager.requestFactoryHiddenModeOn(mHearableTestItem);
					} else {
						mHearableManager.sendSppMessage(MessageType.DIGITAL_HALL_IC);
					}
					break;
				// A disconnection only resets the screen to the connection request; no result is
				// sent, so the test keeps waiting.
				case BT_STATUS_NONE:
					Log.i(TAG, "BT_STATUS_NONE");

					updateConnectionStatus();

					updateTestStep(TEST_STEP.NOT_CONNECTED);
					break;
				default:
					break;
			}
		}

		@Override
		public void onSppMessage(ReceivedMsgInfo receivedMsgInfo) {
			// A null message is dropped and the test keeps waiting for a valid reply.
			if (receivedMsgInfo == null) {
				Log.i(TAG, "receivedMsgInfo is null, so skip!");
				return;
			}

			switch (receivedMsgInfo.msgType) {
				case DIGITAL_HALL_IC:
					// The type check guards the cast below; a mismatched message is dropped and no
					// result is produced.
					if (!(receivedMsgInfo instanceof MsgDigitalHallIc)) {
						Log.i(TAG, "DIGITAL_HALL_IC : receivedMsgInfo is not instance of MsgDigitalHallIc, so skip!");
						return;
					}

					MsgDigitalHallIc msgDigitalHallIc = (MsgDigitalHallIc) receivedMsgInfo;
					Log.i(TAG, msgDigitalHallIc.msgType.getName() + " : " + msgDigitalHallIc.leftResult.getString() + ", " + msgDigitalHallIc.rightResult.getString());

					// Side results pass through unchanged; for example left PASS and right FAIL
					// give an overall FAIL.
					sendResult(msgDigitalHallIc.leftResult, msgDigitalHallIc.rightResult);
					break;
				case FACTORY_HIDDEN_MODE_ON:
					if (!(receivedMsgInfo instanceof MsgFactoryHiddenMode)) {
						Log.i(TAG, "FACTORY_HIDDEN_MODE_ON : receivedMsgInfo is not instance of MsgFactoryHiddenMode, so skip!");
						return;
					}
					MsgFactoryHiddenMode receivedMsg = (MsgFactoryHiddenMode) receivedMsgInfo;
					Log.i(TAG, receivedMsg.msgType.getName() + ": mode = " + receivedMsg.hiddenMode);

					// The reported mode is only logged, so any mode-on reply triggers the test
					// request.
					mHearableManager.sendSppMessage(MessageType.DIGITAL_HALL_IC);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Emits a TEST_RESULT_INFO bundle with L_RESULT and R_RESULT strings, then records the
	 * combined result, which also ends the activity.
	 */
	private void sendResult(Defines.ResultType leftResultType, Defines.ResultType rightResultType) {
		Log.i(TAG, "SendResult");
		GDNotiBundle data = new GDNotiBundle("TEST_RESULT_INFO");
		data.putString("L_RESULT", leftResultType.toString());
		data.putString("R_RESULT", rightResultType.toString());
		sendDiagMessage(data);

		setGdResult(getTotalResult(leftResultType, rightResultType));
	}

	/**
	 * Priority is FAIL, then NA, then USKIP, then NS, then PASS. If either side matches a higher
	 * rank, that rank wins: left NS and right USKIP give USKIP, and both PASS stay PASS.
	 */
	private Defines.ResultType getTotalResult(Defines.ResultType leftResultType, Defines.ResultType rightResultType) {
		Defines.ResultType totalResult = Defines.ResultType.PASS;

		if (leftResultType == Defines.ResultType.FAIL || rightResultType == Defines.ResultType.FAIL) {
			totalResult = Defines.ResultType.FAIL;
		} else if (leftResultType == Defines.ResultType.NA || rightResultType == Defines.ResultType.NA) {
			totalResult = Defines.ResultType.NA;
		} else if (leftResultType == Defines.ResultType.USKIP || rightResultType == Defines.ResultType.USKIP) {
			totalResult = Defines.ResultType.USKIP;
		} else if (leftResultType == Defines.ResultType.NS || rightResultType == Defines.ResultType.NS) {
			totalResult = Defines.ResultType.NS;
		}
		return totalResult;
	}

	/**
	 * Unregisters the listener first, so SPP messages arriving after this point no longer reach
	 * the finishing activity.
	 */
	private void setGdResult(Defines.ResultType setResult) {
		if (mHearableManager != null) {
			mHearableManager.unregisterSppMessageListener(mSppListener);
		}

		// The same result string is used for the title entry and for the builder alongside the
		// diag code.
		final GdResultTxt titleGdResultTxt = new GdResultTxt("RA", "HearableDigitalHallIc", Utils.getResultString(setResult));
		GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(setResult), this.getDiagCode(),  "", titleGdResultTxt);
		setResult(setResult, builder);

		finish();
	}

	/**
	 * An exception is reported as NA directly, with no per-side TEST_RESULT_INFO bundle.
	 */
	@Override
	public void handleGdException(GDBundle arg0) {
		Log.i(TAG, "handleGdException");
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * Routes base-class result requests through the local path; extraParam and rsn are ignored.
	 */
	@Override
	protected void setGdResult(Defines.ResultType setResult, GDBundle extraParam, int rsn) {
		setGdResult(setResult);
	}

	public void onClickConnect(View v) {
		Log.i(TAG, "onClickConnect()");
		// Taps that come before the service has connected do nothing.
		if (mHearableManager == null) return;
		mHearableManager.showReconnectDialog(this);
	}

	public void onClickReset(View v) {
		Log.i(TAG, "onClickReset()");
		if (mHearableManager == null) return;
		// When connected, this asks the earbuds to turn factory hidden mode off; otherwise it
		// opens the connect dialog.
		if (mHearableManager.isConnected()) {
			mHearableManager.requestFactoryHiddenModeOff();
		} else {
			mHearableManager.showConnectDialog(this);
		}
	}

	@Override
	public void mOnClick(View v) {
		// Skip and Fail set the same value for both sides, so the combined result equals that
		// value; other ids go to the base class.
		switch (v.getId()) {
			case R.id.btn_skip:
				sendResult(Defines.ResultType.USKIP, Defines.ResultType.USKIP);
				Log.i(TAG, "mOnClick Skip");
				break;
			case R.id.btn_fail:
				sendResult(Defines.ResultType.FAIL, Defines.ResultType.FAIL);
				Log.i(TAG, "mOnClick fail");
				break;
			default:
				super.mOnClick(v);
				break;
		}
	}
}
