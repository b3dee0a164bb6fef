/*
 * Runs an automatic check of cellular signal strength and records PASS, FAIL, NA or NS through
 * setGdResult. startDiagnosis starts a worker thread with its own Looper that registers a
 * PhoneStateListener, whose callbacks append each reading to signalStrengthArray and to the list
 * held by arraySignal. mInternalHandler message 0, on the main looper, averages the collected
 * readings. On devices whose CSC country code is KOREA, mGetSignalinfoHandler first polls modem
 * averages from mCpManager and falls back to message 0 when they cannot decide a pass. The worker
 * thread and these handlers share the sample lists, startTime, signalLevel and the listener
 * fields, and setGdResult stops the listener once a result is set.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import com.samsung.android.compat.SemCompat;

/**
 * Registered as an automatic diagnostic under code BG9 with no repair step; Initialize must run
 * before startDiagnosis, because the worker thread reads mContext and the country code it sets.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "BG9", Repair = false)
public class MobileDoctor_Auto_Communication_SignalStrength extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_Communication_SignalStrength";
    private TelephonyListener mTelephonyListener;
    private TelephonyManager mTelephonyManager = null;

    /**
     * CSC country code read in Initialize; the exact value KOREA selects the modem-polling path in
     * startDiagnosis.
     */
    private String mCountryCode;

    /**
     * startTime is set when listening starts; elapsedTime holds the time of the latest reading, so
     * saveSignalStrength can store whole seconds since the start.
     */
    private long startTime, elapsedTime;

    private GdCpManager mCpManager;
    /**
     * Number of one-second retries spent waiting for the modem's signal report; Initialize and
     * startDiagnosis reset it, and mGetSignalinfoHandler stops retrying at 30.
     */
    private int mTrialCount = 0;

    @Override
    public void Initialize(Context context, Handler handler) {
        Log.i(TAG, "Initialize()");
        mContext = context;
        mCountryCode =  SystemProperties.get("ro.csc.country_code");
        mCpManager = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    /**
     * Any exception reported through the GD framework ends this test as NA, which also unregisters
     * the listener via setGdResult.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and error code are ignored; only the result type is recorded.
     */
    @Override
    protected void setGdResult(ResultType result, GDBundle bundle, int errorCode) {
        setGdResult(result);
    }

    /**
     * Either starts sampling on a new thread or, for excluded tests and Wi-Fi-only devices, sets
     * the result at once.
     */
    @Override
    public void startDiagnosis(GDBundle bundle) {

        Log.i(TAG, "StartDiagnosis()");
        mTrialCount = 0;

        if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {

            new Thread(new Runnable() {
                public void run() {
                    // Looper.prepare gives this thread a message queue, and the listener is
                    // created on this thread so its callbacks can be delivered here once
                    // Looper.loop runs.
                    Looper.prepare();

                    // Fresh sample containers for each run, so readings from an earlier run are
                    // not averaged in.
                    arraySignal = new Call_Network_Info();
                    signalStrengthArray = new ArrayList<Integer>();

                    mTelephonyListener = new TelephonyListener();

                    mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                    // Drops any evaluation still queued from an earlier run, so the delays
                    // scheduled below count from now.
                    if (mInternalHandler.hasMessages(0))
                        mInternalHandler.removeMessages(0);

                    // Start of the sampling window; saveSignalStrength measures elapsed seconds
                    // from here.
                    startTime = System.currentTimeMillis();

                    // Without a SIM the evaluation runs after only 1 s, where an absent SIM gives
                    // FAIL; this thread then returns without entering Looper.loop.
                    if(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT)
                    {
                        Log.i(TAG,"TelephonyManager.SIM_STATE_ABSENT");
                        mInternalHandler.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                    else
                    {
                        // On KOREA devices the first modem check is queued for 5 s; other devices
                        // evaluate the listener readings after 10 s.
                        if(mCountryCode.equals("KOREA"))
                        {
                            Log.i(TAG, "mGetSignalinfoHandler() start");
                            mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 5000);
                        }
                        else
                        {
                            // While this message is pending, saveSignalStrength adds valid
                            // readings to the averaged list, so this 10 s delay is the sampling
                            // window.
                            mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                        }
                    }
                    // Blocks here running this thread's message loop, so the listener callbacks
                    // are delivered.
                    Looper.loop();
                }
            }).start();
        } else {
            // Reached only when the test is excluded or the device is Wi-Fi-only; exclusion is
            // checked first and gives NA, and Wi-Fi-only gives NS.
            if (isExceptedTest(getDiagCode())) {
                setGdResult(ResultType.NA);
                Log.i(TAG, "[total count] na isExceptedTest(getDiagCode())");
            } else {
                if (DeviceInfoManager.mWifiOnly) {
                    Log.i(TAG, "This device is Wifi-only model - NS");
                    setGdResult(ResultType.NS);
                    Log.i(TAG, "[total count] ns");
                } else {
                    Log.i(TAG, "This device is Wifi-only model - N/A");
                    setGdResult(ResultType.NA);
                    Log.i(TAG, "[total count] na");
                }
            }
        }
    }

    /**
     * Receives the signal-strength updates registered in startDiagnosis; each update refreshes
     * signalLevel and stores one reading.
     */
    private class TelephonyListener extends PhoneStateListener {

        @Override
        public void onSignalStrengthChanged(int asu) {
            Log.e(TAG, "onSignalStrengthChanged() asu : " + asu);
        }

        /**
         * Picks one value per update: the LTE dBm when the current network type is LTE, otherwise
         * the GSM dBm, which is replaced by a small fixed number taken from the GSM bar count when
         * it reports -1 or 99.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

            // signalLevel keeps only the latest label; mInternalHandler reports it as the overall
            // level when the averaged readings are usable.
            signalLevel = getNetworkStrength(signalStrength.getLevel());

            int signalStrengValue;

            if (getNetworkRegistration() == TelephonyManager.NETWORK_TYPE_LTE) {
                signalStrengValue = signalStrength.getLteDbm();
            } else {
                signalStrengValue = signalStrength.getGsmDbm();

                // Invalid value: approximate it from the signal bar count
                if (signalStrengValue == -1 || signalStrengValue == 99) {
                    // Bar mapping: 4 bars store 18, 3 store 9, 2 store 3, and any other count
                    // stores 1, so a replaced GSM reading is never -1 or 99.
                    switch (SemCompat.getGsmSignalBar(signalStrength)) {
                        case 4:
                            signalStrengValue = 18;
                            break;
                        case 3:
                            signalStrengValue = 9;
                            break;
                        case 2:
                            signalStrengValue = 3;
                            break;
                        default:
                            signalStrengValue = 1;
                    }
                }
            }

            saveSignalStrength(signalStrengValue);
            super.onSignalStrengthsChanged(signalStrength);
        }

        /**
         * Level 4 or 5 gives Very Strong, 3 Strong, 2 Normal and 1 Weak; anything else, including
         * 0 or 6, gives No Signal.
         */
        private String getNetworkStrength(int s) {
            return (6 > s && s >= 4) ? "Very Strong" : (s == 3) ? "Strong" : (s == 2) ? "Normal" : (s == 1) ? "Weak" : "No Signal";
        }

        /**
         * Every reading goes into elapsedSecond and signalStrengthArray, but the averaged dBm list
         * gets 0 for -1 or 99, gets the value itself only while evaluation message 0 is pending,
         * and otherwise gets nothing.
         */
        private void saveSignalStrength(int signalStrengValue) {

            elapsedTime = System.currentTimeMillis();
            // Integer division truncates, so a reading 10999 ms after the start is stored as 10 s.
            long sec = ((elapsedTime - startTime) / 1000);

            Log.i(TAG, "saveSignalStrength() sec : " + sec + ", signalStrengthValue : " + signalStrengValue);

            arraySignal.getElapsedSecondValue().add((int) sec);
            signalStrengthArray.add(signalStrengValue);

            if (signalStrengValue == 99 || signalStrengValue == -1) {
                arraySignal.getStrengthValue().add(0);
            } else {
                // Readings that arrive before message 0 is queued, such as during the KOREA modem
                // polling, are left out of the average.
                if (mInternalHandler.hasMessages(0))
                    arraySignal.getStrengthValue().add(signalStrengValue);
            }
        }
    }

    /**
     * A local manager shadows the field, so this never replaces mTelephonyManager. API 30 and
     * later read the data network type and older releases read getNetworkType. Any exception
     * yields 0, which matches none of the LTE, UMTS or HSDPA types its callers test for.
     */
    private int getNetworkRegistration() {
        TelephonyManager mTelephonyManager = null;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        int networktype;
        try {
            if (Build.VERSION.SDK_INT >= 30)
                networktype = mTelephonyManager.getDataNetworkType();
            else
                networktype = mTelephonyManager.getNetworkType();

            Log.i(TAG, "TelephonyManager NetworkType : " + networktype);
        } catch (Exception e) {
            e.printStackTrace();
            networktype = 0;
        }
        return networktype;
    }

    /**
     * Holds one run's readings: the stored dBm values and their elapsed seconds, plus an averaged
     * result set through setAverageValue.
     */
    public static class Call_Network_Info {
        private String result = "";
        private int AveragedBm;
        private String intensity;
        private ArrayList<Integer> dBm, rsrP, rsrQ, elapsedSecond;

        public Call_Network_Info() {
            dBm = new ArrayList<Integer>();
            elapsedSecond = new ArrayList<Integer>();
        }


        public void setAverageValue(String result, int AveragedBm, String intensity) {
            this.result = result;
            this.AveragedBm = AveragedBm;
            this.intensity = intensity;
        }

        public int getAveragedBm() {
            return this.AveragedBm;
        }

        public String getIntensity() {
            return this.intensity;
        }

        // Get the strength of the signal
        public ArrayList<Integer> getStrengthValue() {
            // Returns the live list, so additions made through this getter land in the holder
            // itself.
            return this.dBm;
        }

        // Get the elapsed time.
        public ArrayList<Integer> getElapsedSecondValue() {
            return this.elapsedSecond;
        }

        public String getResult() {
            return this.result;
        }
    }

    /**
     * Message codes for mGetSignalinfoHandler: 5 drives the modem polling loop, and 1 goes
     * straight to the listener-based evaluation.
     */
    private final int ANTINFO_TIMER_FINISH = 0x5; 		//cp
    private final int SIGNALSTRENGTH_FINISH = 0x1; 		//cp

    private final Handler mGetSignalinfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.i(TAG, "mGetSignalinfoHandler()");

            switch (msg.what) {
                // Cancels any queued evaluation, re-registers the listener if it still exists, and
                // evaluates its readings after a fresh 10 s window.
                case SIGNALSTRENGTH_FINISH:
                    Log.i(TAG, "Can not get debug screen info");

                    if (mInternalHandler.hasMessages(0))
                        mInternalHandler.removeMessages(0);

                    if (mTelephonyManager != null && mTelephonyListener != null) {
                        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                    }
                    mInternalHandler.sendEmptyMessageDelayed(0, 10000);

                    break;
                case ANTINFO_TIMER_FINISH:

                    try {
                        Log.i(TAG, "mCpManager.mSignalstrength.EndService = " + mCpManager.mSignalstrength.EndService);
                        // Proceeds once the modem reports EndService or after 30 retries. The
                        // first check runs 5 s after the start, and checks with mTrialCount 0 to
                        // 29 each requeue after 1 s, so the check with count 30 proceeds at about
                        // 35 s at the latest.
                        if (mCpManager.mSignalstrength.EndService
                                || mTrialCount >= 30) {

                            int networktype = getNetworkRegistration();
                            Log.i(TAG, "RAT = " + networktype);

                            // The modem's band, channel and averaged RSRP, RSRQ, RSCP and Ec/Io go
                            // out as strings with the network type, before any pass decision is
                            // made.
                            sendDiagMessage(new GDNotiBundle("SIGNALSTRENGTH_DETAIL_INFO")
                                    .putString("COUNTRY", mCountryCode)
                                    .putString("RAT", String.valueOf(networktype))
                                    .putString("PLMN", mCpManager.mSignalstrength.PLMN)
                                    .putString("BAND", String.valueOf(mCpManager.mSignalstrength.Band))
                                    .putString("EARFCN_DL", String.valueOf(mCpManager.mSignalstrength.EARFCN_DL))
                                    .putString("RSRP", String.valueOf(mCpManager.mSignalstrength.AvgRSRP))
                                    .putString("RSRQ", String.valueOf(mCpManager.mSignalstrength.AvgRSRQ))
                                    .putString("RSCP", String.valueOf(mCpManager.mSignalstrength.AvgRSCP))
                                    .putString("ECIO", String.valueOf(mCpManager.mSignalstrength.AvgEcIo))
                                    .putString("CELL", String.valueOf(mCpManager.mSignalstrength.EARFCN_DL)));


                            // A pass needs a SIM plus either a nonzero RSRP average on LTE or LTE
                            // CA, or a nonzero RSCP average on UMTS or HSDPA; a zero average never
                            // passes here.
                            if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                                    && mCpManager.mSignalstrength.AvgRSRP != 0
                                    && (networktype == TelephonyManager.NETWORK_TYPE_LTE || networktype == TelephonyManager.NETWORK_TYPE_LTE_CA)) {
                                Log.i(TAG, "mCpManager.mSignalstrength.AvgRSRP != 0");
                                setGdResult(ResultType.PASS);
                            } else if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                                    && mCpManager.mSignalstrength.AvgRSCP != 0
                                    && (networktype == TelephonyManager.NETWORK_TYPE_UMTS || networktype == TelephonyManager.NETWORK_TYPE_HSDPA)) {
                                Log.i(TAG, "mCpManager.mSignalstrength.AvgRSCP != 0");
                                setGdResult(ResultType.PASS);
                            } else {
                                // Any other combination falls back to the listener readings:
                                // re-registering and queueing message 0 opens a 10 s window in
                                // which saveSignalStrength adds readings to the average.
                                if (mInternalHandler.hasMessages(0))
                                    mInternalHandler.removeMessages(0);

                                if (mTelephonyManager != null && mTelephonyListener != null) {
                                    mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                                    mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                }
                                mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                            }
                        } else {
                            // The modem report is not ready yet, so this polls again in one
                            // second.
                            mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 1000);
                            mTrialCount++;
                        }
                    } catch (Exception e) {
                        // Any exception while reading the modem report takes the same 10 s
                        // listener fallback instead of ending the test.
                        e.printStackTrace();
                        if (mInternalHandler.hasMessages(0))
                            mInternalHandler.removeMessages(0);

                        if (mTelephonyManager != null && mTelephonyListener != null) {
                            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                            mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        }
                        mInternalHandler.sendEmptyMessageDelayed(0, 10000);

                        Log.i(TAG, "mCpManager.mSignalstrength  ex");
                    }
                    break;
            }
        }
    };

    /**
     * Every reading saveSignalStrength received, including -1 and 99. Each call adds at most one
     * entry to arraySignal's dBm list, so this list is never shorter, and mInternalHandler can
     * index it up to that list's size.
     */
    ArrayList<Integer> signalStrengthArray;
    /**
     * Label of the most recent update, written by the listener.
     */
    String signalLevel;
    private Call_Network_Info arraySignal;
    /**
     * Outcome of the last evaluation, copied from mInternalHandler's locals.
     */
    int dBmAverageValue = 0;
    String aVerageLevel = "";

    /**
     * Message 0 ends a listener-based run on the main looper: it averages the readings, sets PASS
     * or FAIL, publishes the level and stops listening.
     */
    private final Handler mInternalHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.i(TAG, "mInternalHandler()");

            int dbmAverageValue = 0;
            int ausSignalAverage = 0;
            // size comes from the filtered dBm list, so both sums cover only its length.
            int size = arraySignal.getStrengthValue().size();

            Log.i(TAG, "mInternalHandler() size = " + size);

            for (int i = 0; i < size; i++) {
                dbmAverageValue += arraySignal.getStrengthValue().get(i);
                ausSignalAverage += signalStrengthArray.get(i);
            }

            Log.i(TAG, "mInternalHandler() dbmAverageValue = " + dbmAverageValue);
            Log.i(TAG, "mInternalHandler() ausSignalAverage = " + ausSignalAverage);

            String averageLevel = "No signal";
            Log.i(TAG, "mInternalHandler() getSimState = " + mTelephonyManager.getSimState());

            // No stored readings, or an absent SIM, fails outright and reports an average of 0.
            if (size == 0 || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                Log.i(TAG, "mInternalHandler() FAIL!");
                setGdResult(ResultType.FAIL);
                Log.i(TAG, "[total count] Fail");
                dbmAverageValue = 0;
            } else {
                // Integer division truncates toward zero: readings -95, -97 and -100 sum to -292
                // and average to -97.
                dbmAverageValue = dbmAverageValue / size;

                ausSignalAverage = ausSignalAverage / size;
                Log.i(TAG, "mInternalHandler() dbmAverageValue / size = " + dbmAverageValue);
                Log.i(TAG, "mInternalHandler() ausSignalAverage  / size = " + ausSignalAverage);

                Log.i(TAG, "mTelephonyManager.getSimState() = " + mTelephonyManager.getSimState());
                // The raw average is checked against the -1 and 99 codes. Otherwise the reported
                // level is the last label from the listener, not one derived from the average.
                if (ausSignalAverage == 99 || ausSignalAverage == -1 || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                    averageLevel = "No signal";
                } else {
                    averageLevel = signalLevel;
                }

                if (averageLevel.contains("No signal")) {
                    setGdResult(ResultType.FAIL);
                    Log.i(TAG, "[total count] FAIL");
                } else {
                    setGdResult(ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                }
            }

            // Keeps this run's average and level in the outer fields.
            MobileDoctor_Auto_Communication_SignalStrength.this.dBmAverageValue = dbmAverageValue;
            MobileDoctor_Auto_Communication_SignalStrength.this.aVerageLevel = averageLevel;

            sendDiagMessage(new GDNotiBundle("SIGNALSTRENGTH_INFO")
                    .putString("AVRLEVEL", averageLevel));

            // setGdResult has already unregistered the listener, which needs mTelephonyListener
            // still set. Clearing it afterwards stops the SIGNALSTRENGTH_FINISH and fallback
            // branches from registering it again.
            mInternalHandler.removeMessages(0);
            mTelephonyListener = null;
        }
    };

    /**
     * Records the result with its display text, then stops signal updates; Wi-Fi-only devices skip
     * the unregister because no listener is set up for them.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt dispResult = new GdResultTxt("AG", "SignalStrengthREAL_Result", Utils.getResultString(result));
        setResult(result,  new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", dispResult));


        if (!DeviceInfoManager.mWifiOnly) {
            if (mTelephonyManager != null && mTelephonyListener != null) {
                mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }
}
