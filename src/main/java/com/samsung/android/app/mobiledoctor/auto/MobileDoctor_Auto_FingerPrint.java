/*
 * On a background thread, checks whether a fingerprint sensor is usable and what kind it is, then
 * reports a verdict. When DeviceInfoManager.mFingerPrint is set, checkFingerPrint asks the vendor
 * FingerprintManager on SDK 25 and below or the platform fingerprint service above it, and
 * fpTypeCheck reads the sensor type by reflection; otherwise both values stay "na". The two values
 * and a stored value read under the key "BFPS+FPTY" are joined into one message that goes to
 * SendResult before the verdict is written through the private setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.fingerprint.FingerprintManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MobileDoctor_Auto_FingerPrint extends MobileDoctorBase {
	private static String TAG = "MobileDoctor_Auto_FingerPrint";

	@Override
	public void Initialize(Context context, Handler handler) {
		mContext = context;
	}

	@Override
	public void startDiagnosis(GDBundle bundle) {
		Log.i(TAG,"startDiagnosis");

	   Thread sThread = new Thread(new Runnable() {

		    @Override
		    public void run() {

				// Both default to "na", so a device without the fingerprint flag sends "na&&na"
				// and ends as NA below.
				String fp_result = "na";
				String fp_type="na";

				if(DeviceInfoManager.mFingerPrint){
					fp_result = checkFingerPrint();
					fp_type = fpTypeCheck();
				}
				// Read whether or not a sensor is present, so the stored value is always the last
				// field of the message.
				String Vaildation = MainReportDatabaseManager.getDataValue("BFPS+FPTY");
				Log.i(TAG,"FPTY HW param : " + Vaildation);
				Log.e(TAG,"fp_result :" + fp_result+ " touchType : "+fp_type);
				// Example: a ready touch sensor gives "FingerPrint||pass&&Touch&&" followed by the
				// stored value.
				String result_msg = "FingerPrint" + "||" + fp_result + "&&" + fp_type+ "&&" +Vaildation;
				Log.i(TAG,"Result : " + result_msg);
				SendResult(result_msg);

				// The sensor's own result decides the verdict; the type and stored value do not.
				if(fp_result.contains("pass")) {
					setGdResult(Defines.ResultType.PASS);
					Log.i(TAG, "[total count] pass");
				}else if(fp_result.contains("na")) {
					setGdResult(Defines.ResultType.NA);
					Log.i(TAG, "[total count] na");
				}else{
					setGdResult(Defines.ResultType.FAIL);
					Log.i(TAG,"[total count] fail");
				}
			}
		});
		sThread.start();
	}

	/**
	 * Looks up the vendor FingerprintManager by name, calls its getSensorType with no instance and
	 * compares the result with the class's SENSOR_TYPE_TOUCH constant: equal gives "Touch", any
	 * other value "Swipe". Each listed reflection failure is logged and leaves the result at "na".
	 */
	private String fpTypeCheck(){

		String fingerprint_touchType = "na";
		try {
			//fp Touch type check
			Class classFpMgr = Class.forName("com.samsung.android.fingerprint.FingerprintManager");
			if(classFpMgr != null){
				Method fingerprint_getSensorType = classFpMgr.getMethod("getSensorType");
				// A null receiver is how Method.invoke calls a static method, and a null argument
				// array means no arguments.
				Object fingerprint_sensorType = fingerprint_getSensorType.invoke(null,null);

				Field fingerprint_fiedlGetSensorType = classFpMgr.getField("SENSOR_TYPE_TOUCH");
				final int fieldGetSensorType = fingerprint_fiedlGetSensorType.getInt(null);
				// Unboxes the returned Integer so it is compared by value with the constant.
				if(fieldGetSensorType == (Integer) fingerprint_sensorType){
					Log.i(TAG,"fingerprint_touchType : SENSOR_TYPE_TOUCH");
					fingerprint_touchType = "Touch";
				}else{
					fingerprint_touchType = "Swipe";
				}

			}else {
				Log.i(TAG,"fingerprint_classFpMgr = Null");
			}

			Log.i(TAG,"fingerPrintType " + fingerprint_touchType);

		} catch (ClassNotFoundException e) {
			Log.i(TAG,"fingerprint_ClassNotFoundException");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			Log.i(TAG,"fingerprint_NoSuchMethodException");
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			Log.i(TAG,"fingerprint_IllegalAccessException");
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			Log.i(TAG,"fingerprint_IllegalArgumentException");
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			Log.i(TAG,"fingerprint_InvocationTargetException");
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			Log.i(TAG,"fingerprint_NoSuchFieldException");
			e.printStackTrace();
		}

		return fingerprint_touchType;
	}

	/**
	 * Returns "pass" when the sensor reports itself usable, "fail" when a manager exists but says
	 * no, and "na" when no manager is obtained. Up to SDK 25 the vendor manager is asked
	 * isSensorReady; above it the platform service is asked isHardwareDetected.
	 */
	private String checkFingerPrint() {
		String fp_result;

		int sdk_version = Build.VERSION.SDK_INT;

		if(sdk_version <= 25) {

			FingerprintManager mFm = FingerprintManager.getInstance(mContext, 2);
			if (mFm != null) {
				if (mFm.isSensorReady() == true) {
					Log.i(TAG, "fingerprint [Ready]");
					fp_result = "pass";
				} else {
					Log.i(TAG, "fingerprint [Fail] isSensorReady == false");
					fp_result = "fail";
				}
			} else {
				Log.i(TAG, "fingerprint [Fail] mFm == null");
				fp_result = "na";
			}
		}else{
			// "fingerprint" is the platform's fingerprint system service name.
			android.hardware.fingerprint.FingerprintManager mFm = (android.hardware.fingerprint.FingerprintManager) mContext.getSystemService("fingerprint");
			if (mFm != null) {
				if(mFm.isHardwareDetected()) {
					Log.i(TAG, "fingerprint [Ready]");
					fp_result = "pass";
				} else {
					Log.i(TAG, "fingerprint [Fail] isSensorReady == false");
					fp_result = "fail";
				}
			} else {
				Log.i(TAG, "fingerprint [Fail] mFm == null");
				fp_result = "na";
			}
		}
		return fp_result;
	}

	/**
	 * Does nothing in this class; the thread still calls it with the full message before setting
	 * the verdict.
	 */
	protected void SendResult(String result_msg){

	}
	/**
	 * Maps an exception raised during the run to NA through the same result path a normal run
	 * uses.
	 */
	@Override
	public void handleGdException(GDBundle bundle) {
		// Always NA status not allowed between starting and stopping a diagnosis
		setGdResult(Defines.ResultType.NA);
	}

	/**
	 * The bundle and error code are dropped; only the type reaches the result.
	 */
	@Override
	protected void setGdResult(Defines.ResultType type, GDBundle bundle, int errorCode) {
		setGdResult(type);
	}
	/**
	 * Wraps the result name in a result text with fixed "UN" fields and hands it, with the diag
	 * code, to setResult.
	 */
	private void setGdResult(Defines.ResultType result){
		GdResultTxt grt = new GdResultTxt("UN", "UN", Utils.getResultString(result));
		setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", grt));
	}

}
