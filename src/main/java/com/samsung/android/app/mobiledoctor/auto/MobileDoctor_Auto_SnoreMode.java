/*
 * Runs the automatic BN9 diagnostic, but only on devices that pass isFoldingModeSupport; all other
 * devices get NS. On a supported device that is not excepted, it registers a listener and sends
 * START_SNORE_MODE from a new thread. The host later replies with DIAG_COMPLETE carrying a RESULT
 * string, and the listener maps that string to PASS, CHECK or NS. onPreStart returns false every
 * time.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BN9", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SnoreMode extends MobileDoctorBase {
	private final String TAG = "MobileDoctor_Auto_SnoreMode";

	public void Initialize(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG, "startDiagnosis");

		// The device gate runs before the exception check, so an unsupported device reports NS
		// even if the test is excepted.
		if (!isFoldingModeSupport()) {
			setGdResult(ResultType.NS);
			return;
		}

		if (isExceptedTest(getDiagCode()) == false) {
			/* register host message listener */
			setHostNotificationListener(mHostNotificationListener);
			// The listener is registered first, and START_SNORE_MODE is then sent on a separate
			// thread so that startDiagnosis returns without waiting for sendDiagMessage.
			new Thread(mHelloRunnable).start();

		} else {
			setGdResult(ResultType.NA);
		}
	}

	private final Runnable mHelloRunnable = new Runnable() {
		@Override
		public void run() {
			sendDiagMessage(new GDNotiBundle("START_SNORE_MODE"));
		}
	};

	/**
	 * Each check runs in order until one returns true. Support comes from either of two model
	 * strings contained in Build.MODEL, or from one of the two Common model checks.
	 */
	private boolean isFoldingModeSupport() {
		if (Build.MODEL.contains("SCV47")) {
			return true;
		} else if (Build.MODEL.contains("SCG04")) {
			return true;
		} else if (Common.isFolderableModels()) {
			return true;
		} else if (Common.hasMidSubDispModel()) {
			return true;
		} else {
			return false;
		}
	}

	private void setGdResult(ResultType result) {
		GdResultTxt resultTxt = new GdResultTxt("BN", "SnoreMode", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType result, GDBundle bundle, int customResult) {
		setGdResult(result);
	}

	@Override
	public boolean onPreStart(GDBundle bundle) {
		return false;
	}

	private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
		@Override
		public void onHostMessageReceived(GDHostMessage msg) {
			if (msg != null) {

				String what = msg.getWhat();
				// Only DIAG_COMPLETE is handled, and other messages are ignored.
				if (what.contentEquals("DIAG_COMPLETE")) {
					// A missing RESULT defaults to "NA", which falls through to NS. Any value
					// other than exactly "PASS" or "CHECK", such as "FAIL", is also reported as
					// NS.
					if (msg.getString("RESULT", "NA").contentEquals("PASS")) {
						setGdResult(ResultType.PASS);
					} else if (msg.getString("RESULT", "NA").contentEquals("CHECK")) {
						setGdResult(ResultType.CHECK);
					} else {
						setGdResult(ResultType.NS);
					}
				}

			}
		}
	};

}
