/*
 * Drives the P.Seamless condition change through the OutdoorFlicker singleton, which each entry
 * point fetches and gives the application context before use. If OutdoorFlicker reports support
 * and the test isn't excluded, onCreate shows the Start button and the current step. Otherwise it
 * shows a non-cancelable dialog whose Close button records NS. Start runs mButtonApsrConfig, which
 * asks OutdoorFlicker to change the condition, sends the resulting step as a "TEST_RESULT" message
 * and records PASS on success. Every result goes through the private setGdResult, which attaches
 * the stage field to the result text.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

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

@DiagnosticsUnitAnno(
        DiagCode = "DAN",
        DiagType = DiagType.MANUAL,
        Repair = true)
public class MobileDoctor_Manual_P_Seamless_Cal extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_P_Seamless_Cal";

    private PopupWindow mPopupWindow;

    private Context mContext;
    /**
     * Stage reported with every result. It starts as "0" and only mButtonApsrConfig reassigns it,
     * so a Pass, Fail or Skip before Start reports "0".
     */
    String stage = "0";
    TextView textStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }
        // Set before the try so the dialog builders here and in mButtonApsrConfig get the activity
        // context; OutdoorFlicker gets the application context instead.
        mContext = this;
        try {
            OutdoorFlicker ofInstance = OutdoorFlicker.getInstance();
            ofInstance.setContext(getApplicationContext());
            if (ofInstance.getSupport() && !isExceptedTest(getDiagCode())) {

                //Main UI
                setContentView(R.layout.p_seamless_cal);
                setTitleDescriptionText(getResources().getString(R.string.IDS_PSEAMLESS_CAL), "");
                // Keeps the screen on while this screen is shown.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Button startBtn = (Button) findViewById(R.id.btn_start);
                startBtn.setVisibility(View.VISIBLE);
                // Only shows the step reported now: the method's parameter shadows the stage
                // field, which this call leaves at "0".
                checkPassiveSeamlessConfig(ofInstance.getCurrStep());
            } else {
                Log.i(TAG, "Not Support");
                Log.i(TAG, "This device DOES NOT support APSR P.Seamless Condition Setting");
                AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MobileDoctor_Manual_P_Seamless_Cal.this.mContext);
                mAlertDialog.setTitle(getString(R.string.IDS_HANJI_MSG_ERROR));
                mAlertDialog.setMessage(getString(R.string.IDS_HANJI_MSG_UNSUPPORT));
                // Non-cancelable, so the Close button is the only way out, and it records NS
                // before finishing.
                mAlertDialog.setCancelable(false);
                mAlertDialog.setPositiveButton(getString(R.string.IDS_HANJI_CLOSE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setGdResult(Defines.ResultType.NS);
                        finish();
                    }
                });
                mAlertDialog.show();
            }
        } catch (Resources.NotFoundException e) {
            // Both catches only print the exception: no result is recorded and the activity stays
            // open.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every branch ends by dismissing the popup and finishing, except Start, which finishes from
     * the dialog it shows. If Start throws,
     * the result becomes NA instead of what mButtonApsrConfig set.
     */
    @Override
    public void mOnClick(View v) {

        switch (v.getId()) {
            case R.id.btn_pass:
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "[total count] pass");

                break;
            case R.id.btn_fail:
                setGdResult(Defines.ResultType.FAIL);
                Log.i(TAG, "[total count] fail");

                break;
            case R.id.btn_skip:
                setGdResult(Defines.ResultType.USKIP);
                Log.i(TAG, "[total count] Skip");
                break;
            case R.id.btn_start:
                Log.i(TAG, "btn_start");
                try {
                    // The return skips the popup dismissal and finish() below, so the dialog that
                    // mButtonApsrConfig shows stays up.
                    mButtonApsrConfig();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    setGdResult(Defines.ResultType.NA);
                    break;
                }
            default:
                super.mOnClick(v);
                break;
        }

        // Dismisses only a popup that is showing, then drops the reference so a later pass through
        // here does nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        finish();
    }

    /**
     * Menu and App-switch presses are consumed by returning true; the log names KEYCODE_MENU for
     * both. All other keys, Back included, keep the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    void mButtonApsrConfig() {
        OutdoorFlicker ofInstance = OutdoorFlicker.getInstance();
        ofInstance.setContext(getApplicationContext());
        // changed picks the dialog shown below and also decides whether PASS is recorded at the
        // end.
        boolean changed = ofInstance.changeCondition();
        if (changed) {
            // On success a toast and a non-cancelable dialog appear; its Close button only
            // dismisses and finishes, so the PASS recorded below stays the result.
            Toast.makeText(mContext, "Condition Changed", Toast.LENGTH_LONG).show();

            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
            mAlertDialog.setTitle(getString(R.string.IDS_HANJI_BUTTON_FINISH));
            mAlertDialog.setMessage(getString(R.string.IDS_HANJI_BUTTON_FINISH));
            mAlertDialog.setCancelable(false);
            mAlertDialog.setPositiveButton(getString(R.string.IDS_HANJI_CLOSE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.e(TAG, "changeCondition: end");
                    dialog.dismiss();
                    finish();
                }
            });
            mAlertDialog.show();
        } else {
            // On failure, Close records NS and replaces anything set earlier. Because setGdResult
            // reads the stage field when it runs, the NS text carries the stage assigned below.
            AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MobileDoctor_Manual_P_Seamless_Cal.this.mContext);
            mAlertDialog.setTitle(getString(R.string.IDS_HANJI_MSG_ERROR));
            mAlertDialog.setMessage(getString(R.string.IDS_HANJI_MSG_UNSUPPORT));
            mAlertDialog.setCancelable(false);
            mAlertDialog.setPositiveButton(getString(R.string.IDS_HANJI_CLOSE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    setGdResult(Defines.ResultType.NS);
                    finish();
                }
            });
            mAlertDialog.show();
        }
        // This runs after either branch. The stage is read after changeCondition so the STAGE
        // notice reflects the new step. PASS is recorded here only when the change succeeded.
        stage = ofInstance.getCurrStep();
        // The message carries a single STAGE entry and goes out through sendDiagMessage before the
        // user can close either dialog.
        GDNotiBundle bundle = new GDNotiBundle("TEST_RESULT");
        bundle.putString("STAGE", stage);
        sendDiagMessage(bundle);
        if (changed) {
            setGdResult(Defines.ResultType.PASS);
        }
    }

    /**
     * Maps the step to its label: "0" gives "Not applied", "1" and "2" give "Step 1" and "Step 2",
     * and any other value, such as "3", clears the text. stage.equals throws NullPointerException
     * on a null step, which onCreate's catch prints.
     */
    void checkPassiveSeamlessConfig(String stage) {
        textStep = (TextView) findViewById(R.id.textStep);
        if (stage.equals("0")) {
            Log.i(TAG, "Not applied");
            textStep.setText("Not applied");
        } else if (stage.equals("1")) {
            Log.i(TAG, "Step 1");
            textStep.setText("Step 1");
        } else if (stage.equals("2")) {
            Log.i(TAG, "Step 2");
            textStep.setText("Step 2");
        } else {
            Log.i(TAG, "Odd HFR Condition pre-configured");
            textStep.setText("");
        }
    }

    /**
     * Result text goes under "DA" and "PSeamlessCal" with a PSeamlessCal_stage value taken from
     * the stage field at call time, for example "2" once getCurrStep has returned "2".
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt gdResultTxt = new GdResultTxt("DA", "PSeamlessCal", Utils.getResultString(result));
        gdResultTxt.addValue("PSeamlessCal_stage", stage);
        setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result),
                getDiagCode(), "", gdResultTxt));
    }

    /**
     * Any reported exception is recorded as NA.
     */
    @Override
    public void handleGdException(GDBundle mGDBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and error code are dropped; only the result type is used.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle mGDBundle, int errorCode) {
        setGdResult(result);
    }
}
