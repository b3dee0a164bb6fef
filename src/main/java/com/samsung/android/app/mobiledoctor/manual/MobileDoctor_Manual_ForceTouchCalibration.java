/*
 * Reads force-touch pressure calibration values through the touch controller's sysfs command
 * interface and reports a result based on them. onCreate first calls getForceCalHistory, which
 * writes commands to the cmd file and reads cmd_result; a true return marks the device as
 * unsupported and the test ends NS. Otherwise force_init parses the factory and service values and
 * passes if either one is at least 150. Below that, a delayed handler message shows a dialog whose
 * only button records FAIL. Every path sends a result text holding the two raw strings and a
 * TEST_RESULT message carrying the parsed service value.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

import java.io.BufferedReader;
import java.io.InputStreamReader;

// Diagnostic Unit Class Annotation
@DiagnosticsUnitAnno(DiagCode = "AI6", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_ForceTouchCalibration extends MobileDoctorBaseActivity {

    private static String TAG = "MobileDoctor_Manual_ForceTouchCalibration";

    String curr_get_pat_information = "Null";
    String final_get_pat_information = "Null";

    String curr_factory_get_pressure_strength = "Null";
    String curr_svc_get_pressure_strength = "Null";
    String final_get_pressure_strength = "Null";

    /**
     * Parsed from the string fields in force_init, and left at 0 when parsing fails.
     */
    int currFacCalVal = 0;
    int currSvcCalVal = 0;
    int currForceTouchCalValue = 0;
    int finalCalCnt = 0;
    private static final int START_CAL = 1;
    private static final int FINISH_CAL = 2;

    /**
     * Raw values set by getForceCalHistory. They become null when a reply has no third comma
     * field, and NotSupport on the NS path.
     */
    public String factoryForceCalValue = "-1";
    public String svcForceCalValue = "-1";
    public String getIndex = "NA";

    /**
     * START_CAL is posted 500 ms after onCreate and opens the calibration dialog; any other
     * message is only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Force Touch mHandler msg.what: " + msg.what);

            if (msg.what == START_CAL) {
                Dialog();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) {
            return;
        }


        // Because || short-circuits, getForceCalHistory runs only when the test is not excepted.
        // Its true return means the index reply was missing or was not one of 2, 3, -1 or 0.
        if (isExceptedTest(getDiagCode()) || getForceCalHistory() || Build.MODEL.contains("SM-W20")) {
            Log.i(TAG, "ForceTouch_Not_Supported!!");
            factoryForceCalValue = "NotSupport";
            svcForceCalValue = "NotSupport";

            String resultString = "TouchForce||na&&" + factoryForceCalValue + "&&" + svcForceCalValue;
            setGdResult(Defines.ResultType.NS, factoryForceCalValue, svcForceCalValue);

            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("CENTER_VAL", currSvcCalVal));
            sendDiagResult(resultString);
            Log.i(TAG, "[total count] na");
            return;
        } else if (force_init()) {
            return;
        }

        setContentView(R.layout.tsp_cal_bg);
        mHandler.sendEmptyMessageDelayed(START_CAL, 500);
        setResultPopupStyle(Defines.ResultPopupStyle.NONE);
    }

    private void Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so it ends only through its single button. That button
        // records FAIL, with the parsed values in the diag string and the raw strings in the
        // result text.
        builder.setMessage(getString(R.string.IDS_INPUT_SUB_FORCETOUCH_GUIDE)).setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "Start Calibration for Force Touch");

                        String resultString = "";

                        resultString = "TouchForce||fail&&" + currFacCalVal + "&&" + currSvcCalVal;
                        setGdResult(Defines.ResultType.FAIL, factoryForceCalValue, svcForceCalValue);

                        Log.i(TAG, "Force Touch Cal finish");
                        finish();
                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("CENTER_VAL", currSvcCalVal));
                        sendDiagResult(resultString);
                        Log.i(TAG, "[total count] fail");
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle("Force Touch Calibration");
        alert.show();
    }

    /**
     * If the factory value fails to parse (non-numeric, or null from seprateComaString), the
     * service value is not parsed either and both stay 0. For example, "120" and "160" give 120
     * and 160 and pass because 160 ≥ 150, while a null factory value leaves both at 0 and returns
     * false.
     */
    private boolean force_init() {
        try {
            currFacCalVal = Integer.parseInt(factoryForceCalValue);
            currSvcCalVal = Integer.parseInt(svcForceCalValue);
        } catch (NumberFormatException e) {
            Log.i(TAG, "Force cal value is not a number");
        }

        Log.i(TAG, "currFacCal : " + currFacCalVal + " currSvcCal : " + currSvcCalVal);

        if (currFacCalVal >= 150 || currSvcCalVal >= 150) {
            String resultString = "TouchForce||pass&&" + currFacCalVal + "&&" + currSvcCalVal;
            setGdResult(Defines.ResultType.PASS, factoryForceCalValue, svcForceCalValue);

            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putInt("CENTER_VAL", currSvcCalVal));
            sendDiagResult(resultString);
            Log.i(TAG, "[total count] pass");
            return true;
        }

        return false;
    }

    /**
     * Returns the trimmed text after the first colon and before any second one, for example
     * "index: 2" gives "2"; returns null when there is no colon.
     */
    public String seprateString(String msg) {
        Log.i(TAG, "seprateString : " + msg);
        if (msg.contains(":")) {
            String[] tokens = msg.split(":");
            msg = tokens[1].trim();
            return msg;
        }
        return null;
    }

    /**
     * Returns the third comma-separated field, trimmed, or null when there is no third field; for
     * example, "x,y,150" gives "150".
     */
    public String seprateComaString(String msg) {
        Log.i(TAG, "seprateComaString : " + msg);
        if (msg.contains(",")) {
            String[] tokens = msg.split(",");
            if (tokens.length < 3) {
                return null;
            }
            msg = tokens[2].trim();
            return msg;
        }
        return null;
    }

    /**
     * Returns true when the index reply has no colon or its value is not 2, 3, -1 or 0. Otherwise
     * it stores the replies to the get_pressure_strength,2 and get_pressure_strength,3 commands in
     * factoryForceCalValue and svcForceCalValue and returns false.
     */
    public boolean getForceCalHistory() {
        Log.i(TAG, "Force_cal_History Check ");

        String[] getCalFac = { "sh", "-c", "echo get_pressure_strength,2" + " > /sys/class/sec/tsp/cmd" };
        String[] getCalSvc = { "sh", "-c", "echo get_pressure_strength,3" + " > /sys/class/sec/tsp/cmd" };
        String[] getLastIndex = { "sh", "-c", "echo get_pressure_data_index" + " > /sys/class/sec/tsp/cmd" };
        String[] getResult = { "sh", "-c", "cat /sys/class/sec/tsp/cmd_result" };

        String tmpResult = "NA";
        // Each command is written to cmd and, after a 100 ms wait, its reply is read from
        // cmd_result, so each reply is taken before the next command is sent.
        shellCommand(getLastIndex);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        tmpResult = shellCommand(getResult);
        getIndex = seprateString(tmpResult);

        Log.i(TAG, "getIndex_FTCal : " + getIndex);

        if (getIndex == null) {
            Log.i(TAG, "getIndex is null ");
            return true;
        } else if (getIndex.equals("2") || getIndex.equals("3") || getIndex.equals("-1") || getIndex.equals("0")) {
            Log.i(TAG, "getIndex 2 or 3 or -1 or 0");
        } else {
            Log.i(TAG, "getIndex is out of range ");
            return true;
        }

        shellCommand(getCalFac);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        tmpResult = shellCommand(getResult);
        factoryForceCalValue = seprateComaString(tmpResult);

        shellCommand(getCalSvc);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        tmpResult = shellCommand(getResult);
        svcForceCalValue = seprateComaString(tmpResult);

        Log.i(TAG, "FTCal_fac : " + factoryForceCalValue + " FTCal_svc : " + svcForceCalValue);
        return false;
    }

    public String setForceCal() throws InterruptedException {
        Log.i(TAG, "setTspCal ");

        // Performs no calibration and returns the fixed string NotAvailable.
        return "NotAvailable";
    }

    /**
     * Collects stdout with a newline after every line and destroys the process once the stream
     * ends. On any exception it returns what was collected so far, which is empty if exec itself
     * failed.
     */
    public static String shellCommand(String args[]) {
        StringBuffer msg = new StringBuffer();
        Process process;
        BufferedReader br;

        try {
            process = Runtime.getRuntime().exec(args);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = br.readLine()) != null) {
                msg.append(line + "\n");
            }

            process.destroy();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.i(TAG, "Unable to execute [" + args[0] + "] command");
            Log.i(TAG, "Unable to execute [" + args[1] + "] command");

        }

        return msg.toString();
    }
    /**
     * The result text carries both strings as given, so null or NotSupport values pass through
     * unchanged.
     */
    private void setGdResult(Defines.ResultType resultType, String facCal, String svcCal) {
        GdResultTxt gdResultTxt = new GdResultTxt( "AI", "Force", Utils.getResultString(resultType) );
        gdResultTxt.addValue( "FAC_PressureStrength", facCal );
        gdResultTxt.addValue( "SVC_PressureStrength", svcCal );

        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Reports NA with empty strings instead of the current values.
        setGdResult(Defines.ResultType.NA, "", "");
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int nSubTestLevel) {
        // The base hook reuses the last raw values stored by getForceCalHistory, or the "-1"
        // initial values if it never stored any.
        setGdResult(result, factoryForceCalValue, svcForceCalValue);
    }
}
