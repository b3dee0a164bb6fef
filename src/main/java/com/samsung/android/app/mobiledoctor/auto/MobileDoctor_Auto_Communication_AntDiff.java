/*
 * Runs an automatic check of the received-power gap between the main and the other receive
 * antennas, and rates it PASS below 20 or CHECK at 20 and above. It rates NS or NA when the gap
 * can't be measured. startDiagnosis gates on test SIM, Wi-Fi-only and LTE/NR registration. It then
 * scans stored communication records for drop events to collect the largest past gap, and hands
 * off to GdDebugScreenHandler. That handler polls the modem's newer debug screen. It may fall back
 * through READ_DEBUG_START_OLD_DEBUG to mGetSignalInfoHandler, which polls the older
 * signal-strength values. The three handlers all post to the main looper and share the counters
 * and past-gap fields.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

@DiagnosticsUnitAnno(DiagCode = "AGY", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Communication_AntDiff extends MobileDoctorBase {

    private final String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private GdCpManager mCpManager;

    /**
     * Message code for mGetSignalInfoHandler; it equals START_READ_DEBUG, but the two go to
     * different handlers, so they never collide.
     */
    private final int ANT_INFO_TIMER_FINISH = 5;
    /**
     * Number of one-second polls of the older signal values; the poll gives up waiting at 30, so
     * that path lasts about 30 seconds at most.
     */
    private int mTrialCount = 0;
    /**
     * Retries of the newer debug screen; a retry is scheduled while this is 15 or less, so up to
     * 16 retries of one second each.
     */
    private int mNewDebugTrialCount = 0;
    /**
     * Status value from getStatus() that means the newer debug screen has been read completely.
     */
    private final int READ_DEBUG_SCREEN_FINISH = 2;
    private final int START_READ_DEBUG = 5;
    private final int READ_DEBUG_START_OLD_DEBUG = 6;

    private final int REGI_STATUS = 8;
    private final int REGI_STATUS_CHECK_FINISH = 9;

    private boolean mNetworkStatus = false;
    /**
     * Number of registration re-checks; capped at 5.
     */
    private int mNwRegiCheckingCnt = 0;

    /**
     * Read from ro.csc.country_code; only "KOREA" allows the fallback to the older signal values,
     * others end as NS.
     */
    private String mCountryCode;

    /**
     * Largest gap found in stored drop records, with its time and downlink channel; with no usable
     * record they stay 0, "None" and -1, so DATA_INFO reads "None_0_-1".
     */
    private int mMaxAntDiff_BD = 0;
    private int mCntDiffOver20_BD = 0;
    private int mCHInfoVal = -1;
    private String mMaxAntDiffTime_BD = "None";

    /**
     * Must run before startDiagnosis, which reads mContext and needs mCpManager for the
     * debug-screen handlers.
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mCpManager = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    /**
     * Any unit-level exception is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Drops the bundle and result code, so every result goes through the single-argument form
     * below.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle gdBundle, int result) {
        setGdResult(type);
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {

        // A test SIM on a Korea-targeted build ends the test as NS at once, after telling the
        // listener through a TEST_SIM notice.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        }

        mCountryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + mCountryCode);

        mCntDiffOver20_BD = 0;
        mTrialCount = 0;
        mNwRegiCheckingCnt = 0;
        // Counters and the drop count are reset per run, then registration is sampled once to
        // choose the path below.
        mNetworkStatus = getNetworkRegistration();

        // Order matters: a unit on the exception list with a network reaches the final NA branch.
        // The same unit without a network still goes to the registration wait. A Wi-Fi-only device
        // not on the list gets NS.
        if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly && mNetworkStatus) {
            setBigDataValue();
            Log.i(TAG, "Count of over 20 in BD : " + mCntDiffOver20_BD);

            // Reading starts one second later on the main looper, after the past-drop scan has
            // filled the big-data fields.
            GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
        }
        else if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] NA");
        } else if (!mNetworkStatus) {
            // wait for the network registration before reading the debug screen
            gdGetNetworkRegi_status.sendEmptyMessageDelayed(REGI_STATUS, 1000);
        } else {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] NA");
        }
    }

    /**
     * Counts the device as registered only on LTE, or also on 5G NR from Android 10. Android 11
     * and later use the data network type. Any exception while querying counts as not registered.
     */
    public boolean getNetworkRegistration() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                networkType = tm.getDataNetworkType();
            } else {
                networkType = tm.getNetworkType();
            }
            Log.i(TAG, "TelephonyManager NetworkType : " + networkType);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Android 10 version or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ( (networkType == TelephonyManager.NETWORK_TYPE_LTE) || (networkType == TelephonyManager.NETWORK_TYPE_NR) );  // LTE, 5G
        } else {
            return (networkType == TelephonyManager.NETWORK_TYPE_LTE);
        }
    }

    /**
     * Fallback reader for the older signal values: reschedules itself once a second until
     * EndService is set or 30 polls pass, then rates the gap. Unlike sendResultDiagMessage, it
     * sends only the current gap, under the ANTDIFF_TEST_RESULT / ANTDIFF keys, without the
     * big-data fields.
     */
    private final Handler mGetSignalInfoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ANT_INFO_TIMER_FINISH) {
                try {
                    Log.i(TAG, "Read old debug screen EndService: " + mCpManager.mSignalstrength.EndService);
                    // After 30 polls the gap is rated even if EndService never became true, using
                    // whatever value is present.
                    if (mCpManager.mSignalstrength.EndService || mTrialCount >= 30) {
                        Log.i(TAG, "Read old debug screen TrialCount = " + mTrialCount);
                        Log.i(TAG, "old debug screen Band = " + mCpManager.mSignalstrength.Band);

                        int antDiff = 0;
                        try {
                            antDiff = mCpManager.mSignalstrength.AntRSRPDiff;
                            Log.i(TAG, "old debug screen AntRSRPDiff = " + antDiff);

                            // The sign only says which antenna is stronger, so -23 becomes 23 and
                            // rates CHECK.
                            antDiff = Math.abs(antDiff);
                            Log.i(TAG, "old debug screen abs antDiff = " + antDiff);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(TAG, "old debug screen antDiff exception");
                        }

                        if (antDiff >= 20) {
                            // set gd result. pass or ( na || ns ) || check
                            setGdResult(Defines.ResultType.CHECK);
                            try {
                                sendDiagMessage(new GDNotiBundle("ANTDIFF_TEST_RESULT")
                                        .putString("ANTDIFF", String.valueOf(antDiff)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "[total count] CHECK");
                        } else {
                            // set gd result. pass or ( na || ns ) || check
                            setGdResult(Defines.ResultType.PASS);
                            try {
                                sendDiagMessage(new GDNotiBundle("ANTDIFF_TEST_RESULT")
                                        .putString("ANTDIFF", String.valueOf(antDiff)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.i(TAG, "[total count] PASS");
                        }
                    } else {
                        // Not ready yet: poll again in one second and count the try.
                        mGetSignalInfoHandler.sendEmptyMessageDelayed(ANT_INFO_TIMER_FINISH, 1000);
                        mTrialCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "GetSignalInfoHandler Exception");
                    // Any other failure reports PASS with a connected_ril=Exception marker instead
                    // of leaving the test without a result.
                    setGdResultException();
                    Log.i(TAG, "[total count] PASS");
                }
            }
        }
    };

    /**
     * Waits for LTE/NR registration when startDiagnosis found none. It re-checks once a second;
     * REGI_STATUS_CHECK_FINISH then starts the debug-screen read or ends as NA.
     */
    public Handler gdGetNetworkRegi_status = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "gdGetNetworkRegi_status() : " + mNetworkStatus);

            switch (msg.what) {
                case REGI_STATUS_CHECK_FINISH:
                    Log.i(TAG, "REGI_STATUS_CHECK_FINISH");
                    mNwRegiCheckingCnt = 0;
                    if (mNetworkStatus) {
                        Log.i(TAG, "mNetworkStatus : true");
                        GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                    } else {
                        setGdResult(Defines.ResultType.NA);
                        Log.i(TAG, "[gdGetNetworkRegi_status] NA");
                    }
                    // Clears any REGI_STATUS still queued so no check runs after the decision.
                    gdGetNetworkRegi_status.removeCallbacksAndMessages(null);
                    break;

                case REGI_STATUS:
                    Log.i(TAG, "REGI_STATUS");
                    mNetworkStatus = getNetworkRegistration();
                    // Trace: counts 0 to 4 each schedule another check one second later; at count
                    // 5, or on success, the finish message is posted. That gives at most five
                    // re-checks after the first failure in startDiagnosis.
                    if (!mNetworkStatus && mNwRegiCheckingCnt < 5) {
                        gdGetNetworkRegi_status.sendEmptyMessageDelayed(REGI_STATUS, 1000);
                        mNetworkStatus = false;
                        mNwRegiCheckingCnt ++;
                    } else {
                        gdGetNetworkRegi_status.sendEmptyMessageDelayed(REGI_STATUS_CHECK_FINISH, 0);
                    }
                    break;
            }
        }
    };

    /**
     * Main reader for the newer debug screen. START_READ_DEBUG rates the gap when the screen is
     * finished and present, or retries while it is unfinished. Otherwise it falls back to the
     * older values (Korea only) or ends as NS.
     */
    private final Handler GdDebugScreenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Status is read for every message, including READ_DEBUG_START_OLD_DEBUG, where it is
            // only logged.
            int status = mCpManager.mGdCpDebugScreen.getStatus();
            Log.i(TAG, "GdDebugScreenHandler() Read Debug Screen Status : " + status);
            Log.i(TAG, "NewDebugTrialCount = " + mNewDebugTrialCount);

            switch (msg.what) {
                case START_READ_DEBUG:
                    try {
                        int antDiff = 0;
                        // The newer values are used only when reading has finished and the newer
                        // screen exists; a finished read without it goes straight to the fallback
                        // branch.
                        if (status == READ_DEBUG_SCREEN_FINISH && mCpManager.mGdCpDebugScreen.isExistNewDebugScreen()) {
                            Log.i(TAG, "exist New Debug Screen: " + mCpManager.mGdCpDebugScreen.isExistNewDebugScreen());
                            // For these model strings the newer screen is not rated even when
                            // present: Korea reads the older values after 500 ms, others end as
                            // NS. The return skips the rating below.
                            if (Build.MODEL.contains("S91")
                                    || Build.MODEL.contains("SC-51D")
                                    || Build.MODEL.contains("SCG19")
                                    || Build.MODEL.contains("SC-52D")
                                    || Build.MODEL.contains("SCG20")) {
                                Log.i(TAG, "S23 series");
                                if (mCountryCode.contentEquals("KOREA")) {
                                    Log.i(TAG, "Read old debug screen");
                                    GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 500);
                                } else {
                                    if (null != mCountryCode) {
                                        Log.i(TAG, "Not Supported old debug, Not Korea Model - " + mCountryCode);
                                    }
                                    sendResultDiagMessage(Defines.ResultType.NS, 0);
                                }
                                return;
                            }

                            Log.i(TAG, "Debug Screen Read EndService: "
                                    + mCpManager.mGdCpDebugScreen.mGdDebugScreenValues.EndService);
                            try {
                                antDiff = mCpManager.mGdCpDebugScreen.mGdDebugScreenValues.AntRSRPDiff;
                                Log.i(TAG, "Debug Screen AntRSRPDiff = " + antDiff);

                                antDiff = Math.abs(antDiff);
                                Log.i(TAG, "Debug Screen abs antDiff = " + antDiff);

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(TAG, "antDiff exception");
                            }

                            // Same 20 threshold as the older path, but this result also carries
                            // the past-drop data.
                            if (antDiff >= 20) {
                                // set gd result. pass or ( na || ns ) || check
                                try {
                                    sendResultDiagMessage(Defines.ResultType.CHECK, antDiff);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "New Debug [total count] CHECK");
                            } else {
                                try {
                                    // set gd result. pass or ( na || ns ) || check
                                    sendResultDiagMessage(Defines.ResultType.PASS, antDiff);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "New Debug [total count] PASS");
                            }
                        }
                        else if( mNewDebugTrialCount <= 15 && status != READ_DEBUG_SCREEN_FINISH ){
                            GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                            mNewDebugTrialCount ++;
                        }
                        else {
                            if (mCountryCode.contentEquals("KOREA")) {
                                Log.i(TAG, "Read old debug screen");
                                // The fallback starts two seconds later and then waits one more
                                // second before the first poll of the older values.
                                GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 2000);
                            } else {
                                sendResultDiagMessage(Defines.ResultType.NS, 0);
                                if (null != mCountryCode) {
                                    Log.i(TAG, "Not Supported old debug, Not Korea Model - " + mCountryCode);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "GdDebugScreenHandler Exception");
                        setGdResultException();
                        Log.i(TAG, "[total count] PASS");
                    }
                    break;

                case READ_DEBUG_START_OLD_DEBUG:
                    Log.i(TAG, "READ_DEBUG_START_OLD_DEBUG ");
                    // Hands over to mGetSignalInfoHandler, whose first poll runs one second later.
                    mGetSignalInfoHandler.sendEmptyMessageDelayed(ANT_INFO_TIMER_FINISH, 1000);
                    break;
            }
        }
    };

    /**
     * Fills the past-drop fields from stored communication records, only on DQA models. Each
     * record is a tab-separated time, event and value, and only DROP events with a value are
     * measured. An exception stops the scan, keeping what earlier records set.
     */
    private void setBigDataValue() {
        try {
            if (MainReportDatabaseManager.isDqaModel()) {
                ArrayList<String> CommunicationList = MainReportDatabaseManager.getCommunicationBigData();

                if (CommunicationList == null) {
                    Log.i(TAG, "getBigDataAntValue() ] CommunicationList is null");
                    return;
                } else {
                    Log.i(TAG, "getBigDataAntValue() ] CommunicationList size : " + CommunicationList.size());
                }

                String time = null;
                String event = null;
                String antValue = null;
                String[] tokken = null;

                for (String str : CommunicationList) {

                    tokken = str.split("\t");

                    // Records with fewer than three fields are blanked, so the DROP test skips
                    // them.
                    if (tokken.length >= 3) {
                        time = tokken[0];
                        event = tokken[1];
                        antValue = tokken[2];
                    } else {
                        time = "";
                        event = "";
                        antValue = "";
                    }

                    if ("DROP".equals(event) && !TextUtils.isEmpty(antValue)) {
                        setMaxAntDiff(time, antValue);
                    }
                }
            } else {
                Log.i(TAG, "Not supported DQA");
            }

        } catch (Exception e) {
            Log.e(TAG, "getBigDataAntValue()  ] Read Exception: " + e.getMessage());
        }
    }

    /**
     * Parses a JSON value of RxP0 (main) and RxP1, RxP2, ... (others). It takes the gap between
     * RxP0 and the strongest other antenna. Example: RxP0 -90, RxP1 -115, RxP2 -105 gives a
     * strongest other of -105 and a gap of 15, below 20. Starting at -145 marks "no other antenna
     * found"; in that case the gap stays 0.
     */
    private void setMaxAntDiff(String time, String ANTINFO) {
        int mainAnt = 0;
        int SubAnt = -145;
        int antDiff = 0;

        try {
            JSONObject jsonObj = new JSONObject(ANTINFO);

            if (jsonObj.has("RxP0")) {
                mainAnt = Integer.parseInt(jsonObj.get("RxP0").toString());
            }
            Log.i(TAG, "setMaxAntDiff() ] mainAntVal : " + mainAnt);

            // keep the highest value among the sub antennas
            for (int i = 1; true; i++) {
                // Indexes must be consecutive: with RxP1 and RxP3 but no RxP2, only RxP1 is read.
                if (!jsonObj.has("RxP" + i)) break;

                int subAntVal = Integer.parseInt(jsonObj.get("RxP" + i).toString());
                Log.i(TAG, "setMaxAntDiff() ]  RxP" + i + " : " + subAntVal);
                if (SubAnt < subAntVal) SubAnt = subAntVal;
            }
            Log.i(TAG, "setMaxAntDiff() ] subAntMaxVal : " + SubAnt);

            if (SubAnt != -145) antDiff = Math.abs(mainAnt - SubAnt);
            Log.i(TAG, "setMaxAntDiff() ] diff : " + antDiff);

            // Counts every drop record at 20 or more, not only the largest one.
            if (antDiff >= 20) mCntDiffOver20_BD++;

            // A strict comparison, so a tie keeps the earlier record's time and channel.
            if (mMaxAntDiff_BD < antDiff) {
                mMaxAntDiff_BD = antDiff;
                mMaxAntDiffTime_BD = time;
                // The channel changes only when a new maximum is set; a new maximum without DLCh
                // keeps the previous channel.
                if (jsonObj.has("DLCh")) {
                    mCHInfoVal = Integer.parseInt(jsonObj.get("DLCh").toString());
                }
            }
            Log.i(TAG, "setMaxAntDiff() ] MaxAntDiffBD : " + mMaxAntDiff_BD);
            Log.i(TAG, "setMaxAntDiff() ] CHInfoVal : " + mCHInfoVal);

        } catch (Exception e) {
            Log.i(TAG, "setMaxAntDiff() ] Exception : " + e.getMessage());
        }
    }

    /**
     * Sends the current gap with the past-drop summary, then sets the result. DATA_INFO joins
     * time, largest past gap and channel with underscores, e.g. a maximum of 27 on channel 1300
     * gives "<time>_27_1300".
     */
    private void sendResultDiagMessage(Defines.ResultType type, int antDiff) {
        String data_info = mMaxAntDiffTime_BD + "_" + mMaxAntDiff_BD + "_" + mCHInfoVal;

        sendDiagMessage(new GDNotiBundle("ANT_DIFF_TEST_RESULT")
                .putString("ANT_DIFF", String.valueOf(antDiff))
                .putString("ANT_DIFF_BD", String.valueOf(mMaxAntDiff_BD))
                .putString("ANT_DIFF_OVER_BD_COUNT", String.valueOf(mCntDiffOver20_BD))
                .putString("DATA_INFO", data_info));
        setGdResult(type);
    }

    /**
     * Builds the AG / AntStatus_Check_Result entry with the result string and records it under
     * this unit's diag code.
     */
    private void setGdResult(Defines.ResultType type) {
        GdResultTxt resultTxt = new GdResultTxt(
                "AG",
                "AntStatus_Check_Result",
                Utils.getResultString(type)
        );
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", resultTxt));
    }

    /**
     * Used when a handler throws: the test is still reported as PASS, and the
     * connected_ril=Exception value marks that no real measurement was rated.
     */
    private void setGdResultException() {
        String result = Utils.getResultString(Defines.ResultType.PASS);
        GdResultTxt resultTxt = new GdResultTxt(
                "AG",
                "AntStatus_Check_Result",
                result
        );
        resultTxt.addValue("connected_ril", "Exception");
        setResult(Defines.ResultType.PASS, new GdResultTxtBuilder(mContext, result, getDiagCode(), "", resultTxt));
    }
}
