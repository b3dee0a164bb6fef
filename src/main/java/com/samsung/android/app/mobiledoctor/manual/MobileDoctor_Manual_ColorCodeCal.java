/*
 * Runs a manual window colour calibration: the user picks one of four colours, and its two-letter
 * code is written to the panel's window_color sysfs node and read back. If the diag code is
 * excluded or init rejects the device, onCreate reports NS and finishes before any layout is
 * shown. A read-back that contains the written code passes automatically; otherwise the user ends
 * the test with pass, fail or skip. Each ending stores a GD result with the code, finishes, then
 * sends the COLORCODE notification and a "ColorCodeCal||<status>&&<code>" message.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "DAF", DiagType = DiagType.MANUAL, Repair = true)
public class MobileDoctor_Manual_ColorCodeCal extends MobileDoctorBaseActivity {
    private static final String TAG = MobileDoctor_Manual_ColorCodeCal.class.getSimpleName();
    private String mTotalResult;

    private Button button;
    private String mCountryCode;
    /**
     * Set by init from whether the sysfs node exists; setWindowColor reads the node back only when
     * this is true.
     */
    boolean exist_file;
    File file_path;
    /**
     * Stays "NA" on the NS path because the default selection is applied only after the layout is
     * set.
     */
    private String windowColor = "NA";

    private RadioGroup radioGroup_window;
    private RadioButton radio_check_bk, radio_check_br, radio_check_bl, radio_check_gd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handleOnCreate()) return;

        mCountryCode = SystemProperties.get("ro.csc.country_code");

        // Because of the short-circuit ||, init runs only for diag codes that are not excluded; on
        // the excluded path exist_file keeps its default false.
        if (isExceptedTest(getDiagCode()) || !init()) {
            mTotalResult = "na&&" + windowColor;
            setGdResult(Defines.ResultType.NS, windowColor);
            String resultMessage = "ColorCodeCal||" + mTotalResult;
            Toast.makeText(this, R.string.notavailable, Toast.LENGTH_SHORT).show();
            finish();
            sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("COLORCODE", windowColor));
            sendDiagResult(resultMessage);
            Log.i(TAG, "[total count] NS");
            return;
        }
        setContentView(R.layout.colorcode_cal);

        setTitleDescriptionText("Window Color Code Calibration", "Check device window color and choose one.");

        setResultPopupStyle(Defines.ResultPopupStyle.FAIL);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        radioGroup_window = (RadioGroup) findViewById(R.id.window_color);
        radio_check_br = (RadioButton) findViewById(R.id.radioButton_BR);
        radio_check_bk = (RadioButton) findViewById(R.id.radioButton_BK);
        radio_check_bl = (RadioButton) findViewById(R.id.radioButton_BL);
        radio_check_gd = (RadioButton) findViewById(R.id.radioButton_GD);
        // The button is checked before the listener is attached, so the listener does not fire for
        // it and the matching code is assigned by hand below.
        radio_check_bk.setChecked(true);

        // The preselected BK button maps to the panel code "ZK", the same as the listener below.
        windowColor = "ZK";


        // A checked id that matches no case leaves the previous code in windowColor.
        radioGroup_window.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {     // check the id, not the current state
                    case R.id.radioButton_BR:
                        windowColor = "ZA";
                        break;

                    case R.id.radioButton_BK:
                        windowColor = "ZK";
                        break;

                    case R.id.radioButton_BL:
                        windowColor = "ZP";
                        break;

                    case R.id.radioButton_GD:
                        windowColor = "ZD";
                        break;
                }
            }
        });

        button = (Button) findViewById(R.id.btn_start);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "start - ColorCodeCal");
                // Each tap writes the current selection, and a successful read-back finishes the
                // activity from inside this call.
                setWindowColor(windowColor);
            }
        });
    }

        /**
         * A pass needs both a successful write and a read-back that contains the code; for
         * example, writing "ZP" and reading "ZP" passes. A read-back without the code leaves the
         * screen open for a manual choice, and a failed write relabels the start button
         * "WriteFail". The screen only appears after init returned true, and init requires
         * exist_file to be true.
         */
        private void setWindowColor(String color) {
            boolean enable_write_success = Utils.write("/sys/class/lcd/panel/window_color", color);
            Log.i(TAG, "Bloom setWindowColor : " + color + " enable_write_success" + enable_write_success);

            if (enable_write_success) {
                String window_color_data = "";
                if (exist_file) {
                    window_color_data =Utils.readOneLine("/sys/class/lcd/panel/window_color");
                    Log.i(TAG, "Bloom window_color_data : " + window_color_data);

                    if (window_color_data.contains(color)) {
                        autoResult(true);
                    }

                }
                Log.i(TAG, "Bloom window_color_data : " + window_color_data);
            } else {
                button.setText("WriteFail");
            }
        }

            @Override
            protected void onResume() {
                super.onResume();
                // When the base class handles resume itself, nothing more happens here.
                if (handleOnResume()) return;
            }

                /**
                 * Returns true only when the node exists, DeviceInfoManager.countryIso is CN, HK,
                 * TW or TR, and Build.MODEL contains "F700". For example, a present node with TW
                 * on a model without F700 returns false, so onCreate reports NS. It also sets
                 * file_path and exist_file as side effects.
                 */
                private boolean init() {
                    file_path = new File("/sys/class/lcd/panel/window_color");
                    exist_file = file_path.exists();
                    if(exist_file && ("CN".equals(DeviceInfoManager.countryIso) || "HK".equals(DeviceInfoManager.countryIso)
                    || "TW".equals(DeviceInfoManager.countryIso) || "TR".equals(DeviceInfoManager.countryIso))) {

                       if (android.os.Build.MODEL.contains("F700")) return true;
                       else return false;

                    } else {
                        return false;
                    }
                }

                @Override
                public void mOnClick(View v) {
                    // Any other id goes to the base class and returns before anything is finished
                    // or sent.
                    switch (v.getId()) {
                        case R.id.btn_pass:
                            Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                            mTotalResult = "pass&&" + windowColor;
                            setGdResult(Defines.ResultType.PASS, windowColor);
                            Log.i(TAG, "[total count] pass");
                            break;
                        case R.id.btn_fail:
                            Toast.makeText(this, R.string.fail, Toast.LENGTH_SHORT).show();
                            mTotalResult = "fail&&" + windowColor;
                            setGdResult(Defines.ResultType.FAIL, windowColor);
                            Log.i(TAG, "[total count] fail");
                            break;
                        case R.id.btn_skip:
                            Toast.makeText(this, R.string.skipped, Toast.LENGTH_SHORT).show();
                            mTotalResult = "skip&&" + windowColor;
                            setGdResult(Defines.ResultType.USKIP, windowColor);
                            Log.i(TAG, "[total count] Skip");
                            break;
                        default:
                            super.mOnClick(v);
                            return;
                    }

                    String resultMessage = "ColorCodeCal||" + mTotalResult;
                    finish();
                    Log.i(TAG, "[total result] : " + resultMessage);

                    // Sends the last selected code, or "ZK" if the selection never changed.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("COLORCODE", windowColor));
                    sendDiagResult(resultMessage);
                }

                /**
                 * Runs the same finishing steps as the pass button, with the code that was
                 * written; it is reached only from setWindowColor, and false only logs.
                 */
                private void autoResult(boolean result) {
                    if (result) {
                        Toast.makeText(this, R.string.pass, Toast.LENGTH_SHORT).show();
                        mTotalResult = "pass&&" + windowColor;
                        setGdResult(Defines.ResultType.PASS, windowColor);
                        String resultMessage = "ColorCodeCal||" + mTotalResult;
                        Log.i(TAG, "[total count] pass");
                        finish();


                        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("COLORCODE", windowColor));
                        sendDiagResult(resultMessage);
                    } else {
                        Log.i(TAG, "result_pass?????" + result);
                    }
                }

                /**
                 * Labels the result "WindowColorCodeCal" with the value key "WinColorCode", while
                 * the notification and the message use COLORCODE and ColorCodeCal.
                 */
                private void setGdResult(Defines.ResultType result, String windowColorCode) {
                    GdResultTxt resultTxt = new GdResultTxt("DA", "WindowColorCodeCal", Utils.getResultString(result));
                    resultTxt.addValue("WinColorCode", windowColorCode);

                    setResult(result, new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt));
                }

                @Override
                public void handleGdException(GDBundle gdBundle) {
                    // On an exception the result is NA with an empty code, not the current
                    // selection.
                    setGdResult(Defines.ResultType.NA, "");
                }

                @Override
                protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, int index) {
                    setGdResult(result, windowColor);
                }
            }
