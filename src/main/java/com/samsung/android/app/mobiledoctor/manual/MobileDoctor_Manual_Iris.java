/*
 * Runs a manual iris check that hands the actual test to an external activity and then asks the
 * operator for the verdict. If the diag code is excluded or DeviceInfoManager.mIris is false, it
 * records NS, finishes and sends "Iris||na". Otherwise it shows the guide with a fail-only popup,
 * and the start button launches the external test and widens the popup to pass/fail. mOnClick
 * turns the operator's choice into both the GD result and the "Iris||<token>" string; the
 * base-class hooks funnel into the one-argument setGdResult.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CA0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Iris extends MobileDoctorBaseActivity {

	private Intent intent;


	/**
	 * Lowercase token ("na", "pass", "fail" or "skip") appended after "Iris||" in the string given
	 * to sendDiagResult.
	 */
	private String mTotalResult;
	private static final String TAG = "Manual_Iris";
	private boolean checkIris = false;
	private TextView txt;
	private ImageView img;
	private SensorManager mSensorManager;
	private Sensor mSensor;

	boolean isMenu = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class's handleOnCreate returns true, none of the setup or result reporting
		// below runs.
		if (handleOnCreate())
			return;

		DeviceInfoManager.mIris = DeviceInfoManager.mIris;

		Log.i(TAG, "support :" + DeviceInfoManager.mIris);

		// The GD result here is NS, while the string sent through sendDiagResult carries "na".
		if (isExceptedTest(getDiagCode()) || !DeviceInfoManager.mIris) {
			Log.i(TAG, "Not Support Iris feature - N/A");
			mTotalResult = "na";
			setGdResult(Defines.ResultType.NS);
			String strResult = "Iris||" + mTotalResult;
			finish();
			sendDiagResult(strResult);
			Log.i(TAG, "[total count] na");
			return;
		} else {
			setContentView(R.layout.sensor_iris);

			setTitleDescriptionText(
					getResources().getString(R.string.IDS_FAULTY_SUB_IRIS),
					getResources().getString(R.string.IDS_FAULTY_SUB_IRIS_GUIDE));

			// Only fail is offered until the start button has launched the external test; pass
			// becomes available at the PASS_FAIL switch in the click handler.
			setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			Button btn_start = (Button) findViewById(R.id.btn_start);
			btn_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {

						Log.i(TAG, "start - Iris Camera test features");
						Toast.makeText(MobileDoctor_Manual_Iris.this,
								R.string.start, Toast.LENGTH_SHORT).show();
						checkIris = true;
						setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL);
						intent = new Intent();
						// Explicit component name, so if that package or activity is absent
						// startActivity throws ActivityNotFoundException and the catch below
						// reports the test as NA.
						intent.setClassName("com.sec.factory.iris.usercamera",
								"com.sec.android.app.iris.usertest.UserTest");
						startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
						Log.i(TAG, "Exception during calling IRIS camera - N/A");
						mTotalResult = "na";
						// A launch failure records NA, unlike the unsupported path above, which
						// records NS.
						setGdResult(Defines.ResultType.NA);
						String strResult = "Iris||" + mTotalResult;
						finish();
						sendDiagResult(strResult);
						Log.i(TAG, "[total count] na");
					}
				}
			});
		}
	}

	@Override
	public void mOnClick(View v) {
		String strResult = null;
		int keyId = v.getId();
		// Example: btn_fail sets "fail", records FAIL and sends "Iris||fail"; any other id goes to
		// the base class and returns without finishing or sending anything.
		switch (keyId) {
		case R.id.btn_pass:
			/* Pass Button click - Pass */
			mTotalResult = "pass";
			setGdResult(Defines.ResultType.PASS);
			Log.i(TAG, "[total count] pass");
			break;
		case R.id.btn_fail:
			/* Fail Button click - Fail */
			mTotalResult = "fail";
			setGdResult(Defines.ResultType.FAIL);
			Log.i(TAG, "[total count] fail");
			break;
		case R.id.btn_skip:
			/* Skip Button click - Skip */
			mTotalResult = "skip";
			setGdResult(Defines.ResultType.USKIP);
			Log.i(TAG, "[total count] Skip");
			break;
		default:
			super.mOnClick(v);
			return;
		}
		strResult = "Iris" + "||" + mTotalResult;
		finish();
		sendDiagResult(strResult);

	}

	private void setGdResult(Defines.ResultType resultType) {
		// Builds the GD text with the fixed pair "CA"/"Iris" and the result string, wraps it with
		// the diag code, and hands it to setResult; it does not finish the activity itself.
		GdResultTxt resultTxt = new GdResultTxt("CA", "Iris",
				Utils.getResultString(resultType));

		GdResultTxtBuilder builder = new GdResultTxtBuilder(this,
				Utils.getResultString(resultType), getDiagCode(), "", resultTxt);

		setResult(resultType, builder);
	}

	@Override
	public void handleGdException(GDBundle bundle) {
		setGdResult(Defines.ResultType.NA);
	}

	@Override
	protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int col) {
		setGdResult(resultType);
	}

}
