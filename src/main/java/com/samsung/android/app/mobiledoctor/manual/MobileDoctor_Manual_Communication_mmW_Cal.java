/*
 * Runs a manual diagnostic that reports whether mmWave calibration has been done, as PASS, FAIL,
 * NS or NA. onCreate screens the device first, and only devices that pass every check reach the
 * main flow. In that flow the main-looper handler polls for modem log files, asking for new logs
 * when none exist. Once a log is found that ends with the end marker, the FACM service is started
 * and asked for the calibration value. The FACM listener writes ismmWCalDone and ismmWCalFinish,
 * and the handler polls those two fields to pick the result before finishing.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdFACMManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "BG3", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Communication_mmW_Cal extends  MobileDoctorBaseActivity {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private final String DETECT_DIR = "/data/log/err";
    private final String DETECT_DIR2 = "/data/vendor/log/err";
    private final String CSDIAG_RFMODEM_FILENAME = "modem_sub_cs_data.txt";
    private final String CSDIAG_RFMODEM_FILENAME2 = "modem_mmW_cs_data.txt";
    /**
     * Rebuilt with the same four paths by both file-scanning methods. The order sets which copy is
     * checked first: the sub file in both folders, then the mmW file in both folders.
     */
    private String[] Csdiag_rf_files = null;
    /**
     * Static, so it is shared by every instance of the activity and no shown code resets it. It
     * counts the log requests made by the polling loop.
     */
    public static int count;
    /**
     * Counts the one-second rechecks of MESSAGE_MMWAVE_READ_COMPLETED while the FACM answer is
     * awaited. It is capped at 15.
     */
    private int mFinishCount = 0;

    private final int MESSAGE_MMWAVE_LOG_COMPLETED = 1;
    private final int MESSAGE_MMWAVE_READ_COMPLETED = 2;

    public TextView mMmWaveStatus;

    /**
     * Holds "P" or "N" once the FACM reply is parsed, and "NA" until then. It is read only after
     * ismmWCalFinish becomes true.
     */
    public String ismmWCalDone = "NA";
    public boolean ismmWCalFinish = false;
    public boolean mIsSupport5G = false;
    public GdFACMManager mFACM;

    public String mCountryCode = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (handleOnCreate()) {
            return;
        }

        mContext = this;
        Log.i(TAG, "start - MobileDoctor_Manual_Communication_mmW_Cal");

        try {
            mIsSupport5G = is5GSupport();
            Log.i(TAG, "mIsSupport5G = " + mIsSupport5G);

            mCountryCode = SystemProperties.get("ro.csc.country_code");
            Log.i(TAG, "Country code :" + mCountryCode);

            // Every condition must hold for the calibration check to run. Excepted tests report
            // NA, and all other misses report NS.
            if (!isExceptedTest(getDiagCode()) && mIsSupport5G && !DeviceInfoManager.mWifiOnly
                    && mCountryCode.equalsIgnoreCase("USA") && !isSupportDefaultCalModel() && !isTabletModel()) {
                ismmWCalFinish = false;
                ismmWCalDone = "NA";
                setContentView(R.layout.mmwave_calibration);
                mMmWaveStatus = findViewById(R.id.mmwaveCalChecking);
                mMmWaveStatus.setVisibility(View.VISIBLE);
                mMmWaveStatus.setTextColor(Color.GRAY);
                mMmWaveStatus.setText("Checking...");

                // The first log check is delayed 500 ms. It then runs on mMessagesHandler, which
                // is bound to the main looper.
                Handler mCalCheckDelay = new Handler();
                mCalCheckDelay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_LOG_COMPLETED, 0);
                    }
                }, 500);
            } else {
                // Only the first matching reason is logged. For example, a non-USA tablet is
                // logged as a country-code miss, not as a tablet.
                if (isExceptedTest(getDiagCode())) {
                    Log.i(TAG, "ExceptedTest - NA");
                    setGdResult(Defines.ResultType.NA);
                } else if (!mCountryCode.equalsIgnoreCase("USA") ) {
                    Log.i(TAG, "CountryCode is not USA - NS");
                    setGdResult(Defines.ResultType.NS);
                } else if (isSupportDefaultCalModel()) {
                    Log.i(TAG, "Support Default cal model - NS");
                    setGdResult(Defines.ResultType.NS);
                } else if (!mIsSupport5G) {
                    Log.i(TAG, "Not Support 5G - NS");
                    setGdResult(Defines.ResultType.NS);
                } else if (DeviceInfoManager.mWifiOnly) {
                    Log.i(TAG, "WifiOnly model - NS");
                    setGdResult(Defines.ResultType.NS);
                } else if (isTabletModel()) {
                    Log.i(TAG, "Tablet model - NS");
                    setGdResult(Defines.ResultType.NS);
                } else {
                    Log.i(TAG, "NA");
                    setGdResult(Defines.ResultType.NA);
                }
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            setGdResult(Defines.ResultType.NA);
            finish();
        }
    }

    private boolean isTabletModel(){
        boolean mTablet = false;

        // Only the model prefix decides this, so every model starting with SM-T or SM-X counts as
        // a tablet.
        if (Build.MODEL.startsWith("SM-T") || Build.MODEL.startsWith("SM-X")) {
            Log.i(TAG, "isTabletModel : true ");
            mTablet = true;
        } else {
            Log.i(TAG, "isTabletModel : false - " + Build.MODEL);
            mTablet = false;
        }

        return mTablet;
    }

    private boolean isSupportDefaultCalModel() {
        // Matches the substrings anywhere in the model string, not only as a prefix.
        return Build.MODEL.contains("S91") || Build.MODEL.contains("S93");
    }

    private boolean is5GSupport() {
        boolean resultValue = false;
        try {
            // Reads the default network type for slot 0, with "0" as the fallback when the
            // property is unset.
            String type = SemCompat.semGetTelephonyProperty(
                    0, "ro.telephony.default_network", "0");

            int nTypeIndex = Integer.parseInt(type);
            Log.i(TAG, "is5GSupport = " + nTypeIndex);

            // Only values above 22 count as 5G, so the fallback "0" gives false. A non-numeric
            // value throws NumberFormatException and also ends in false.
            resultValue = nTypeIndex > 22;
        } catch (Exception ex) {
            ex.printStackTrace();
            resultValue = false;
        } catch (Error error) {
            error.printStackTrace();
            resultValue = false;
        }

        return resultValue;
    }

    private boolean checkRFModemFile() {
        boolean returnvalue = false;

        try {
            Csdiag_rf_files = new String[]{
                    DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME,
                    DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME,
                    DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME2,
                    DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME2
            };
            for (int i = 0; i < 4; i++) {
                File file = new File(Csdiag_rf_files[i]);
                // Every path ends with one of the two names, so in effect this only checks that
                // the file exists.
                if (file.getName().equals(CSDIAG_RFMODEM_FILENAME) && file.exists() ||
                        file.getName().equals(CSDIAG_RFMODEM_FILENAME2) && file.exists()) {
                    Log.i(TAG, Csdiag_rf_files[i] + " : " + file.exists());
                    // An existing file counts only if it holds the end marker line. The loop
                    // returns on the first such file and otherwise moves on to the next path.
                    returnvalue = isExistmmW_ReadFile(Csdiag_rf_files[i]);
                    if(returnvalue) {
                        return returnvalue;
                    }
                } else {
                    Log.i(TAG, Csdiag_rf_files[i] + " continue : " + file.exists());
                }
            }
        } catch (Exception ex) {
            Log.i(TAG,"Exception" + ex);
            ex.printStackTrace();
        }
        return returnvalue;
    }

    /**
     * Returns true if any of the four files exists, whatever it contains. The loop does not stop
     * early, so every existing file is logged.
     */
    private boolean ismmWaveFile() {
        try {
            Csdiag_rf_files = new String[]{
                    DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME,
                    DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME,
                    DETECT_DIR + "/" + CSDIAG_RFMODEM_FILENAME2,
                    DETECT_DIR2 + "/" + CSDIAG_RFMODEM_FILENAME2
            };
            boolean returnvalue = false;

            for (int i = 0; i < 4; i++) {
                File file = new File(Csdiag_rf_files[i]);
                if (file.getName().equals(CSDIAG_RFMODEM_FILENAME) && file.exists() ||
                        file.getName().equals(CSDIAG_RFMODEM_FILENAME2) && file.exists()) {
                    Log.i(TAG,"ismmWaveFile " + Csdiag_rf_files[i] + " : " + file.exists());
                    returnvalue = true;
                }
            }
            return returnvalue;
        } catch (Exception ex) {
            Log.i(TAG,"Exception" + ex);
            ex.printStackTrace();
            return false;
        }
    }

    private final Handler mMessagesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                Log.i(TAG, "mMessagesHandler()");

                switch (msg.what) {
                    case MESSAGE_MMWAVE_LOG_COMPLETED:
                        Log.i(TAG, "read completed!");
                        // Polling ends when a log file exists or after three log requests. With no
                        // files, the requests are made at count 0, 1 and 2, 1.5 s apart, and the
                        // fourth message, at count 3, goes on to check the contents.
                        if (ismmWaveFile() || count >=3) {
                            // A file that exists but lacks the end marker, or no file at all after
                            // the retries, reports NS.
                            if (checkRFModemFile()) {
                                readmmWCalNV();
                                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_READ_COMPLETED, 0);
                            } else {
                                setGdResult(Defines.ResultType.NS);
                                Log.i(TAG, "3 + : " + count);
                                finish();
                            }
                            mMessagesHandler.removeMessages(0);
                        } else {
                            // The retry is queued before the log request is made. If get5Glog
                            // throws, the catch below reports NS and finishes.
                            mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_LOG_COMPLETED, 1500);
                            Log.i(TAG, "get5Glog : " + count);
                            Common.get5Glog(mContext);
                            count++;
                        }
                        break;
                    case MESSAGE_MMWAVE_READ_COMPLETED:
                        // The listener sets ismmWCalFinish only together with "P" or "N". This
                        // branch maps those to PASS or FAIL.
                        if (ismmWCalFinish) {
                            if (ismmWCalDone.equalsIgnoreCase("P")) {
                                setGdResult(Defines.ResultType.PASS);
                                Log.i(TAG, "Defines.ResultType.PASS");
                            } else if (ismmWCalDone.equalsIgnoreCase("N")) {
                                setGdResult(Defines.ResultType.FAIL);
                                Log.i(TAG, "Defines.ResultType.FAIL");
                            } else {
                                setGdResult(Defines.ResultType.NA);
                                Log.i(TAG, "Defines.ResultType.NA");
                            }
                            finish();
                        } else {
                            // After the first check, it waits up to 15 more checks one second
                            // apart, about 15 s in all, then reports NS if FACM never answered.
                            if (mFinishCount < 15) {
                                mFinishCount++;
                                Log.i(TAG, "MESSAGE_MMWAVE_READ_COMPLETED : mFinishCount = " + mFinishCount);
                                mMessagesHandler.sendEmptyMessageDelayed(MESSAGE_MMWAVE_READ_COMPLETED, 1000);
                            } else {
                            Log.i(TAG, "Defines.ResultType.NS");
                            setGdResult(Defines.ResultType.NS);
                            finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "3 + : " + count);
                finish();
            }
        }
    };

    @Override
    protected void onDiagnosticsServiceConnected(ComponentName name, IBinder service) {
        super.onDiagnosticsServiceConnected(name, service);
        // mFACM exists only after the service connects. If the connection comes later than
        // readmmWCalNV, that method starts nothing, and the read step ends in NS after its
        // retries.
        mFACM = mDiagnosticsService.getFACMManager();
        mFACM.addOnFACMCommandListener(getDiagCode(), mFACMListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFACM != null) {
            Log.i(TAG, "onDestroy()");
            // Stops the FACM session for this diag code. The pending messages are then removed so
            // that no handler step runs after the activity is gone.
            mFACM.stopFACMService(getDiagCode());
        }
        mMessagesHandler.removeMessages(MESSAGE_MMWAVE_LOG_COMPLETED);
        mMessagesHandler.removeMessages(MESSAGE_MMWAVE_READ_COMPLETED);
    }

    /**
     * Counts FACM failures across all retries and is never reset. At 100 failures the result is
     * FAIL.
     */
    private int mRetryNum = 0;

    private final GdFACMManager.OnFACMListener mFACMListener = new GdFACMManager.OnFACMListener() {
        public void onFACMCommandResult(String command, int errorCode) {
            // Matching is by substring on the reply. An "E" reply is treated like "N", so it
            // becomes FAIL. Other replies change nothing, and the handler keeps polling until it
            // times out.
            if (command.contains("284,P")) {
                ismmWCalDone = "P";
                ismmWCalFinish = true;
            } else if (command.contains("284,N") || command.contains("284,E")) {
                ismmWCalDone = "N";
                ismmWCalFinish = true;
            }
        }

        // The read request is sent only after the service reports ready. It reads test NV item 284
        // and is terminated with CR LF.
        public void onFACMReady() {
            Log.i(TAG, "SENT_CAL_CMD " + " AT+GETTESTNV=284\n");
            mFACM.sendCommand(getDiagCode(), "AT+GETTESTNV=284" + "\r\n");
        }

        public void onFACMFailure(int errorCode) {
            // Each failure restarts the service, even for error codes other than 0 and 1.
            mRetryNum++;
            if (mRetryNum >= 100) {
                Log.i(TAG, "FAIL - Max retry Num : " + mRetryNum);
                setGdResult(Defines.ResultType.FAIL);
                finish();
            } else {
                // 0: FACM not enabled, 1: socket connection failed
                if (errorCode == 0) {
                    Log.i(TAG, "NOT_ENABLED_FACM - Retry");
                    // The service is enabled first only when FACM is not enabled. The restart
                    // below runs in both cases.
                    mFACM.enableFACMService();
                } else if (errorCode == 1) {
                    Log.i(TAG, "FAIL_TO_CONNECT_SOCKET - Retry");
                }
                mFACM.startFACMService(getDiagCode());
            }
        }
    };

    private void readmmWCalNV() {
        Log.i(TAG, "readmmWCalNV");

        // Clears the earlier answer before starting, so the handler cannot act on a stale value.
        ismmWCalFinish = false;
        ismmWCalDone = "NA";
        if (mFACM != null) {
            mFACM.startFACMService(getDiagCode());
        }
    }

    /**
     * Returns true only if some line equals the marker exactly. A line with extra spaces or text
     * around the marker does not match.
     */
    private boolean isExistmmW_ReadFile(String FileName) {
        final String READ_MMWAVE_LOGEND = "== MMW DEVICE CHECK END ==";
        String line = null;
        boolean flag = false;
        File file = null;
        FileReader fr;
        BufferedReader br;

        try {
            file = new File(FileName);
            fr = new FileReader(file);
            br = new BufferedReader(fr);

            while ((line = br.readLine()) != null) {

                if (line.equals(READ_MMWAVE_LOGEND)) {
                    Log.i(TAG, line);
                    flag = true;
                    break;
                }
            }
            br.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return flag;
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Every outcome is written under the "BG" group with the UpdatemmWCal_Result key. The
        // result string is derived from resultType.
        final GdResultTxt gdResultTxt = new GdResultTxt("BG", "UpdatemmWCal_Result", Utils.getResultString(resultType));
        final GdResultTxtBuilder gdResultTxtBuilder = new GdResultTxtBuilder(mContext,
                Utils.getResultString(resultType), getDiagCode(), "", gdResultTxt);
        setResult(resultType, gdResultTxtBuilder);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extras, int errorCode) {
        setGdResult(resultType);
    }
}
