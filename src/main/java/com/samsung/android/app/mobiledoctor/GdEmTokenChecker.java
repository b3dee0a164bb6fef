/*
 * Asks the FACM service whether a token exists by sending one AT command, and reports one boolean
 * to the listener. The constructor registers the listener, startCheck starts the service and
 * onFACMReady schedules the command on the main-thread handler. The outcome is then decided by
 * onFACMCommandResult or by the timeout path. A command with no reply in 5 seconds stops the
 * service and restarts it after 1.2 seconds, for up to 3 attempts. Service failures restart it up
 * to 30 times.
 */
package com.samsung.android.app.mobiledoctor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

public class GdEmTokenChecker implements GdFACMManager.OnFACMListener {
	private final String TAG = getClass().getSimpleName();

	private final int FACM_CMD_CHECK_EMTOKEN_REQUEST_CODE = 1;

	private final int RUN_COMMAND = 0x110;
	private final int TIME_OUT_COMMAND = 0x111;
	private final int RETRY_COMMAND = 0x112;
	private final int FINISH_COMMAND = 0x113;
	private final String NO_TOKEN = "NO_TOKEN";

	private int mRetryNum = 0;
	private final String mCallerName;
	private final OnEmTokenCheckerListener mListener;
	private final GdFACMManager mFACMManager;
	/**
	 * Counts command timeouts. Like mRetryNum it is never reset, so both limits apply over the
	 * whole life of the checker.
	 */
	private int mRetryCmdNum = 0;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case RUN_COMMAND:
				Log.i(TAG, "cmd : " + "AT+ENGMODES=1,1,0" + "\r\n");
				mFACMManager.sendCommand(mCallerName, "AT+ENGMODES=1,1,0" + "\r\n",
						FACM_CMD_CHECK_EMTOKEN_REQUEST_CODE);
				// Time Out Message
				mHandler.sendEmptyMessageDelayed(TIME_OUT_COMMAND, 5000);
				break;
			// The first and second timeouts schedule a retry; the third brings the count to 3 and
			// reports false through FINISH_COMMAND.
			case TIME_OUT_COMMAND:
				Log.i(TAG, "TimeOut");
				mFACMManager.stopFACMService(mCallerName);
				// Time Out Retry
				mRetryCmdNum++;
				if (mRetryCmdNum >= 3) {
					Log.i(TAG, "MAX Retry FACM CMD write, FAIL");
					mHandler.sendEmptyMessage(FINISH_COMMAND);
				} else {
					mHandler.sendEmptyMessageDelayed(RETRY_COMMAND, 1200);
				}
				break;
			case RETRY_COMMAND:
				Log.i(TAG, "Retry");
				mFACMManager.enableFACMService();
				// Re-registers the listener before restarting, so onFACMReady fires again and the
				// command is resent.
				initFACM();
				mFACMManager.startFACMService(mCallerName);
				break;
			case FINISH_COMMAND:
				releaseEMTokenChecker();
				mListener.OnEmTokenCheckerResult(false);
				break;

			}
		}
	};

	public GdEmTokenChecker(GdFACMManager facmManager, String callerName, OnEmTokenCheckerListener listener) {
		Log.i(TAG, "GdEmTokenChecker ] " + "caller : " + callerName);
		mCallerName = TextUtils.isEmpty(callerName) ? "EMTokenChecker" : callerName;
		mFACMManager = facmManager;
		mListener = listener;
		initFACM();
	}

	private void initFACM() {
		mFACMManager.addOnFACMCommandListener(mCallerName, this);
		mFACMManager.setFlagNoFacmDesc(true);
	}

	public void startCheck() {
		if (mFACMManager != null) {
			mFACMManager.startFACMService(mCallerName);
		} else
			Log.e(TAG, "startCheck ] FACM Manager is null~!!!");
	}

	/**
	 * Cancels any pending timeout and retry messages, so a late timeout cannot restart the service
	 * after a result has arrived.
	 */
	public void releaseEMTokenChecker() {
		mHandler.removeMessages(TIME_OUT_COMMAND);
		mHandler.removeMessages(RETRY_COMMAND);
		mFACMManager.setFlagNoFacmDesc(false);
		mFACMManager.stopFACMService(mCallerName);
	}

	@Override
	public void onFACMReady() {
		GdGlobal.mShowRebootPopup = true;
		mHandler.sendEmptyMessageDelayed(RUN_COMMAND, 500);
	}

	@Override
	public void onFACMCommandResult(String response, int requestCode) {
		releaseEMTokenChecker();
		Log.i(TAG, "onFACMCommandResult : " + response + ", requestCode : " + requestCode);
		if (FACM_CMD_CHECK_EMTOKEN_REQUEST_CODE == requestCode) {
			// The reply is upper-cased, so "ok" also counts as success. A reply containing OK but
			// also NO_TOKEN reports false.
			String temp = response.toUpperCase();
			if (temp.contains("OK") && !temp.contains(NO_TOKEN)) {
				mListener.OnEmTokenCheckerResult(true);
			} else if (temp.contains(NO_TOKEN)) {
				Log.i(TAG, "onFACMCommandResult - Not exist Token");
				mListener.OnEmTokenCheckerResult(false);
			} else {
				Log.i(TAG, "onFACMCommandResult - fail");
				mListener.OnEmTokenCheckerResult(false);
			}
		} else {
			Log.i(TAG, "onFACMCommandResult - invalid");
			mListener.OnEmTokenCheckerResult(false);
		}
	}

	@Override
	public void onFACMFailure(int errorCode) {
		// The 30th failure gives up and reports false. Earlier failures restart the service,
		// enabling it first when it is not enabled.
		mRetryNum++;
		if (mRetryNum >= 30) {
			Log.e(TAG, "onFACMFailure ] Max retry Num : " + mRetryNum);
			Log.e(TAG, "onFACMFailure ] FACM does not supported");
			releaseEMTokenChecker();
			mListener.OnEmTokenCheckerResult(false);
			return;
		}

		// The error codes are constants inherited through GdFACMManager.OnFACMListener; any other
		// code simply restarts the service.
		switch (errorCode) {
		case FAIL_TO_CONNECT_SOCKET: // fail to connect socket
			Log.e(TAG, "onFACMFailure ] FAIL_TO_CONNECT_SOCKET");
			break;
		case NOT_ENABLED_FACM: // FACM not enabled
			Log.e(TAG, "onFACMFailure ] NOT_ENABLED_FACM");
			mFACMManager.enableFACMService();
			break;
		}
		mFACMManager.startFACMService(mCallerName);
	}

	public interface OnEmTokenCheckerListener {
		void OnEmTokenCheckerResult(boolean result);
	}
}
