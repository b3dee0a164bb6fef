/*
 * Runs a manual touch-screen calibration test and reports PASS, FAIL, NA or NS. On create it
 * checks the OS level, an exception list and a sysfs feature mask, ending as not supported on a
 * failed check and otherwise showing the calibration layout. When the diagnostics service
 * connects, the FACM listener is registered and a confirmation dialog starts the FACM service.
 * Readiness sends one calibration command, and its reply leads to reading the calibration history
 * and choosing PASS or FAIL; failures restart the service up to a retry cap. onDestroy restores
 * the refresh-rate setting and stops the service.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.control.GdTspCalManager;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

//TSP Cal
@DiagnosticsUnitAnno(DiagCode = "DAJ", DiagType = DiagType.MANUAL, Repair = true)
public class MobileDoctor_Manual_Tsp_Multi_Cal extends MobileDoctorBaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private GdFACMManager mFACMManager;
    private GdTspCalManager mTspCalManager;
    /**
     * Sent with the calibration command and matched in onFACMCommandResult, so replies carrying
     * any other code count as FAIL.
     */
    private final int FACM_CMD_REQUEST_CODE = 0x1;
    private TextView mTextView;
    /**
     * The text "null" and -1 stay in place and are reported as-is when the test ends before the
     * history is read.
     */
    private String cur_Cal = "null";
    private int cur_CalCnt = -1;
    private String cur_CalLocation = "null";
    private boolean isSupportMisCal = false;
    private boolean isSupportMultiCal = false;
    /**
     * True when refresh_rate_mode was nonzero at init; a missing setting reads as 2 and so counts
     * as true. onDestroy decides from this whether to write 0 back.
     */
    private boolean isRefresh_rate_customer = false;

    /**
     * Counts failures over the whole activity and is never reset, so the cap of 100 is a total
     * rather than a streak.
     */
    private int mRetryNum = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When handleOnCreate returns true, no manager or layout is set up.
        if (handleOnCreate()) return;
        mTspCalManager = new GdTspCalManager(this, null);
        // init returns true to mean "not supported", so only false leads to the calibration
        // layout.
        if(init() == false) {
            setContentView(R.layout.tsp_multi_cal_bg);
            mTextView = (TextView) findViewById(R.id.notify_textview);
            setTextViewText(View.GONE, "Calibrating ...");
            setResultPopupStyle(Defines.ResultPopupStyle.NONE);
        } else {
            Log.i(TAG, "TSP Multi Cal not supported - ns");
            SendResultDiagnostic(Defines.ResultType.NS);
        }
    }

    /**
     * Returns true when the test should end as NS: SDK at or below P, an excepted diag code, or
     * isSupportCal reporting no support.
     */
    private boolean init() {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                Log.i(TAG, "init Build.VERSION.SDK_INT <= Build.VERSION_CODES.P, Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
                return true;//ns
            }
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "Excepted Test");
                return true;//ns
            }

            isRefresh_rate_customer = (Settings.Secure.getInt(getContentResolver(), "refresh_rate_mode", 2) == 0) ? false : true;
            Log.i(TAG, "Costumer_Setting for isRefresh_rate 120hz??? : " + isRefresh_rate_customer);

            // isSupportCal also returns true for "not supported", so its value passes straight
            // through.
            if(isSupportCal() == false)
                return false;
            else
                return true;
        } catch (Exception e) {
            // A non-numeric support_feature value makes Integer.parseInt throw and ends up here as
            // NA.
            Log.e(TAG,"TSP Cal finish na - exception case : " + e.getMessage());
            SendResultDiagnostic(Defines.ResultType.NA);
            return false;
        }
    }

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        if (mDiagnosticsService != null) {
            mFACMManager = mDiagnosticsService.getFACMManager();
            // The listener is keyed by diag code and must be registered before the dialog can
            // start the service, or the callbacks would be missed.
            mFACMManager.addOnFACMCommandListener(getDiagCode(), mFACMListener);
        }
        showDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Writes 0 back only when the value read at init was 0; a nonzero starting value is
            // left as the setting stands now.
            if (isRefresh_rate_customer == false) {
                Utils.shellCommand(new String[]{"sh", "-c", "settings put secure refresh_rate_mode 0"});
                Log.i(TAG, "TSP Multi Cal finish" + " - set 60hz");
            } else {
                Log.i(TAG, "TSP Multi Cal finish" + " - set 120hz");
            }

            // Read again only to log the final state.
            boolean isRefresh_rate_120hz = (Settings.Secure.getInt(getContentResolver(), "refresh_rate_mode", 2) != 0);
            Log.i(TAG, "Setting for isRefresh_rate_120hz?? : " + isRefresh_rate_120hz);

            if (mFACMManager != null) {
                mFACMManager.stopFACMService(getDiagCode());
            }
        }catch (Exception e) {
            Log.e(TAG, "[total count] Fail Exception : " + e.getMessage());
            SendResultDiagnostic(Defines.ResultType.FAIL);
        }
    }

    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_Tsp_Multi_Cal.this);
        builder.setMessage(getString(R.string.IDS_INPUT_SUB_TSP_CAL_GUIDE))
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i(TAG, "Start Calibration for TSP Multi Cal");
                        // Devices whose first API level is P or lower end the test as not
                        // supported.
                        if (GdSystemProperties.getInt("ro.product.first_api_level", 0) > Build.VERSION_CODES.P) {
                            setTextViewText(View.VISIBLE, "Ready");
                            if (mFACMManager != null) {
                                dialog.dismiss();
                                // The text is hidden again before the service starts; onFACMReady
                                // and onFACMFailure update it afterwards.
                                setTextViewText(View.GONE, "Calibrating ...");
                                mFACMManager.startFACMService(getDiagCode());
                            }
                        } else {
                            dialog.dismiss();
                            Log.i(TAG, "TSP Multi Cal not supported - first api level");
                            SendResultDiagnostic(Defines.ResultType.NS);
                        }
                    }
                });

        if (!this.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.setTitle("TSP Multi Calibration");
            alert.show();
        }
    }

    private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener() {
        @Override
        public void onFACMCommandResult(String result, int requestCode) {
            Log.i(TAG, "onFACMCommandResult : " + result + ", requestCode : " + requestCode);
            // Both the request code and an "OK" substring are required; any other reply ends as
            // FAIL.
            if (FACM_CMD_REQUEST_CODE == requestCode && result.contains("OK")) {
                cur_Cal = mTspCalManager.getTspCalHistory(true);

                // These are substring checks, so a history holding "NG" or "NA" anywhere in it
                // fails.
                if(cur_Cal.contains("NotAvailable") || cur_Cal.contains("NA") || cur_Cal.contains("N/A") || cur_Cal.contains("NG")) {
                    Log.i(TAG, "cur_cal = " + cur_Cal);
                    Log.i(TAG, "TSP Multi cal - FAIL");
                    SendResultDiagnostic(Defines.ResultType.FAIL);
                } else {
                    // Count and location are read only on the pass path, so a FAIL reports -1 and
                    // "null" for them.
                    cur_CalCnt = mTspCalManager.getCurCalCount();
                    cur_CalLocation = mTspCalManager.getCurCalLocation();
                    Log.i(TAG, "cur_cal = " + cur_Cal + " cur_CalCnt:" + cur_CalCnt + " cur_CalLocation:" + cur_CalLocation);

                    SendResultDiagnostic(Defines.ResultType.PASS);
                }
            } else {
                SendResultDiagnostic(Defines.ResultType.FAIL);
            }
        }

        @Override
        public void onFACMFailure(int errorType) {
            mRetryNum++;

            //Max Retry Num
            if (mRetryNum >= 100) {
                Log.i(TAG, "FAIL" + " - Max retry Num : " + mRetryNum);
                SendResultDiagnostic(Defines.ResultType.FAIL);
                return;
            }

            // 1: socket connection failed, 0: FACM service not enabled
            if (errorType == 1) {
                Log.i(TAG, "FAIL_TO_CONNECT_SOCKET");
                setTextViewText(View.VISIBLE, "Fail to connect socket. Please wait...");
            } else if (errorType == 0) {
                Log.i(TAG, "NOT_ENABLED_FACM");
                // The service is enabled first so that the restart below can succeed; error types
                // other than 0 and 1 only restart.
                mFACMManager.enableFACMService();
                setTextViewText(View.VISIBLE, "Waiting for FACM. Please wait...");
            }
            mFACMManager.startFACMService(getDiagCode());
        }

        @Override
        public void onFACMReady() {
            setTextViewText(View.GONE, "Calibrating ...");

            // Sent verbatim with FACM_CMD_REQUEST_CODE, and the reply comes back through
            // onFACMCommandResult.
            String SENT_CAL_CMD = "AT+TSPPTEST=0,9,N60_H120\r\n";

            Log.i(TAG, "SENT_CAL_CMD : " + SENT_CAL_CMD);
            mFACMManager.sendCommand(getDiagCode(), SENT_CAL_CMD, FACM_CMD_REQUEST_CODE);

            if (GdGlobal.mShowRebootPopup == false) {
                GdGlobal.mShowRebootPopup = true;
            }
        }
    };

    private void setTextViewText(int visibility, String msg) {
        if (mTextView != null) {
            mTextView.setVisibility(visibility);
            mTextView.setText(msg);
        }
    }

    /**
     * Returns false only when the sysfs mask has both bits 0x200 and 0x400 set. For example,
     * "1536" (0x600) returns false and the test proceeds, "512" (0x200) returns true, and an empty
     * read returns true.
     */
    private boolean isSupportCal() {
        String sysfsVal = Utils.readOneLine("/sys/class/sec/tsp/support_feature");

        Log.i(TAG, "support_feature :  " + sysfsVal);

        if ("".equals(sysfsVal)) {
            Log.i(TAG, "Not support TSP MisCal no node !!");
        } else {
            // The line is parsed as decimal, so the bit tests apply to the decimal value.
            if ((Integer.parseInt(sysfsVal) & 0x200) != 0) {
                Log.i(TAG, "Support TSP MisCal by node: " + " " + Build.MODEL + " " + "sysfsVal : " + sysfsVal);
                isSupportMisCal = true;
            }
            if ((Integer.parseInt(sysfsVal) & 0x400) != 0) {
                Log.i(TAG, "Support TSP MultiCal by node: " + " " + Build.MODEL + " " + "sysfsVal : " + sysfsVal);
                isSupportMultiCal = true;
            } else {
                Log.i(TAG, "Not support TSP MisCal!! : " + Build.MODEL + " " + "sysfsVal : " + sysfsVal);
            }
        }

        // Both flags start false and are only ever set to true, so a missing node or either
        // missing bit returns true.
        if (isSupportMisCal == false || isSupportMultiCal == false) {
            return true;
        }

        return false;
    }

    /**
     * Sends the current calibration value, count and location to the service, records the result
     * text, and then closes the activity.
     */
    private void SendResultDiagnostic(Defines.ResultType resultType) {
        Log.i(TAG, "SendResultDiagnostic() ] resultType : " + resultType.name());
        sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                .putString("CAL_VAL", cur_Cal)
                .putInt("CAL_CNT", cur_CalCnt)
                .putString("LOCATION", cur_CalLocation));

        setGdResult(resultType);
        finish();
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resTxt = new GdResultTxt("DA", "TspCal", Utils.getResultString(resultType));
        // Stored as value/location, e.g. "null/null" when no history was read.
        resTxt.addValue("TspCal_Value", cur_Cal + "/" + cur_CalLocation);
        setResult(resultType, new GdResultTxtBuilder(this, Utils.getResultString(resultType), getDiagCode(), "", resTxt));
    }

    @Override
    public void handleGdException(GDBundle data) {
        // The values are cleared and NA is recorded, but unlike SendResultDiagnostic this does not
        // finish the activity.
        cur_Cal = "";
        cur_CalLocation = "";
        cur_CalCnt = -1;
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType aResult, GDBundle aResBundle, int aExtraCmdCode) {
        // The bundle and extra command code are ignored; only the result type goes into the result
        // text.
        setGdResult(aResult);
    }
}
