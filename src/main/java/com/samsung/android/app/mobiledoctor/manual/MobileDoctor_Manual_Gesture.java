/*
 * Entry point of the gesture diagnostic. It reports NS when the unit is excluded or the GESTURE
 * support string is not exactly "true"; otherwise it starts a Lollipop or standard gesture
 * activity for a result. In onActivityResult, a RESULT_TYPE string returned by that activity is
 * matched against the ResultType values and recorded before finishing. onIsNotTestDisable applies
 * the same support check statically.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BB0", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Gesture extends MobileDoctorBaseActivity {
    private static String TAG = "GdGesture";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(handleOnCreate())
            return;

        // A null value or any text other than "true" counts as unsupported.
        String gestureFeature = Support.instance().GetStringById("GESTURE");

        Log.i(TAG, "++++++++++ Gesture Enable = " + gestureFeature);
        if (isExceptedTest(getDiagCode()) || !"true".equals(gestureFeature)) {
            doNS();
            return;
        } else {
            Intent intent;
            // The variant depends on Utils.isLollipop; both return their outcome through
            // onActivityResult with the same request code.
            if(Utils.isLollipop()) {
                intent = new Intent(this, MobileDoctor_Manual_Gesture_Lollipop.class);
            } else {
                intent = new Intent(this, MobileDoctor_Manual_Gesture_Standard.class);

            }

            startActivityForResult(intent, REQUEST_CODE_GESTURE);
        }
    }

    /**
     * Returns true when gestures are unsupported; it uses the same string test as onCreate and
     * ignores its parameters.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager,
                                             GDBundle dataBundle) {

        String gestureFeature = Support.instance().GetStringById("GESTURE");
        return !"true".equals(gestureFeature);
    }

    /**
     * Shows a not-available toast, finishes, sends the legacy all-"na" result string, then records
     * NA.
     */
    private void doNA() {
        Toast.makeText(MobileDoctor_Manual_Gesture.this, getString(R.string.eng_notavailable),
                Toast.LENGTH_SHORT).show();
        Log.i(TAG,"test pass and go to next TC");
        finish();
        sendDiagResult("Gesture||na&&na&&na&&na&&na");
        setGdResult(ResultType.NA);
        Log.i(TAG,"[total count] na");
    }

    /**
     * Records NS without any values and closes the activity.
     */
    private void doNS() {
        finish();
        setGdResult(ResultType.NS);
    }

    /**
     * onActivityResult ignores any reply that carries a different request code.
     */
    public static int REQUEST_CODE_GESTURE = 99;
    @Override
    protected void onActivityResult(int rCode, int rValue, Intent rData) {
        super.onActivityResult(rCode, rValue, rData);

        Log.i(TAG, "onActivityResult rCode=" + rCode);

        if(rCode == REQUEST_CODE_GESTURE) {
            // Only an OK result with data and IS_DIAG_RESULT true is considered; anything else is
            // logged and leaves this activity open.
            if(rValue == RESULT_OK && rData != null) {
                final boolean isDiagResult = rData.getBooleanExtra("IS_DIAG_RESULT", false);
                if(isDiagResult) {
                    Log.i(TAG, "onActivityResult isDiagResult true");
                    final String typeStr = rData.getStringExtra("RESULT_TYPE");
                    if(typeStr != null) {
                        for(ResultType type : ResultType.values()) {
                            // The first ResultType whose string equals RESULT_TYPE is recorded;
                            // for example, a returned string equal to PASS's string records PASS
                            // and finishes.
                            if(type.getString().contentEquals(typeStr)) {
                                setGdResult(type);
                                finish();
                                return;

                            }
                        }
                    } else {
                        Log.i(TAG, "onActivityResult type is null");
                    }
                    // Reached when RESULT_TYPE is null or matches no ResultType; nothing is
                    // recorded and the activity does not finish.
                    return;
                }
            }

            Log.i(TAG, "onActivityResult RESULT is false. ignored.");
        } else {
            Log.i(TAG, "onActivityResult requestCode is not matched. ignored.");
        }
    }

    /**
     * Records only the result type under the BB code, with no measured values attached.
     */
    private void setGdResult(ResultType type){
        GdResultTxtBuilder builder;
        GdResultTxt gdResultTxt;

        gdResultTxt = new GdResultTxt("BB", "Gesture", Utils.getResultString(type));

        builder = new GdResultTxtBuilder(this, Utils.getResultString(type), getDiagCode(), "", gdResultTxt);

        setResult(type, builder);
    }


    @Override
	public void handleGdException(GDBundle dataBundle) {
		// Any exception reported by the framework becomes an NA result.
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType type, GDBundle rspBundle, int duration_secs) {
		setGdResult(type);
	}
}
