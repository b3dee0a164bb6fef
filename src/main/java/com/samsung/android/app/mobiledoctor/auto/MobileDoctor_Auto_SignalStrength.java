/*
 * Runs an automatic cellular signal-strength diagnostic and reports PASS, CHECK, NS or NA.
 * startDiagnosis first rules out test SIMs on Korean targets, excepted tests and Wi-Fi-only
 * devices. Otherwise it registers a PhoneStateListener whose callbacks record each reading into
 * arraySignal and signalStrengthArray. Evaluation is scheduled on one of two main-looper handlers:
 * mInternalHandler (what 0) averages the recorded samples, while mGetSignalinfoHandler, used when
 * the CSC country code is KOREA, polls mCpManager.mSignalstrength and falls back to the averaging
 * path when it cannot pass. Every result goes through setGdResult, which also unregisters the
 * listener.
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
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "AG0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SignalStrength extends MobileDoctorBase {
    private final String TAG = this.getClass().getSimpleName();
    private TelephonyManager mTelephonyManager = null;
    private TelephonyListener mTelephonyListener;
    /**
     * Wall-clock time when sampling starts; saveSignalStrength subtracts it to get each sample's
     * elapsed seconds.
     */
    private long startTime;
    private long elapsedTime;
    /**
     * Level label from the most recent listener callback; mInternalHandler reports it as the
     * average level, so it reflects only the last reading.
     */
    String signalLevel;
    private GdCpManager mCpManager;
    /**
     * Counts the one-second re-polls of ANTINFO_TIMER_FINISH and caps them at 30; reset on every
     * Initialize and startDiagnosis.
     */
    private int mTrialCount = 0;
    /**
     * Message codes handled by mGetSignalinfoHandler; mInternalHandler uses what 0 instead.
     */
    private final int ANTINFO_TIMER_FINISH = 5;
    private final int SIGNALSTRENGTH_FINISH = 1;
    private String mCountryCode;
    /**
     * Receives every raw dBm value from the listener, including the -1 and 99 sentinels, whether
     * or not an evaluation is pending.
     */
    ArrayList<Integer> signalStrengthArray;
    /**
     * @note Stores the context, reads the CSC country code and gets the CP manager
     */
    @Override
    public void Initialize(Context context, Handler handler) {
        Log.i(TAG, "Initialize()");
        mContext = context;
        // Compared against "KOREA" in startDiagnosis to choose the polling path over the plain
        // 10-second averaging window.
        mCountryCode = SystemProperties.get("ro.csc.country_code");
        mCpManager    = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    /**
     * @note Starts listening for signal strength changes and schedules the result evaluation
     */
    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "StartDiagnosis()");
        mTrialCount = 0;

        // A test SIM is skipped only when the TARGET_KOREA preference is "true"; the preference
        // defaults to "false".
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM")
                    .putBoolean("TEST_SIM",GdCpManager.mIsTestSimCard));		//not test when test sim card
            setGdResult(Defines.ResultType.NS);
        } else if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {
            arraySignal = new Call_Network_Info();
            signalStrengthArray = new ArrayList<>();
            mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The listener takes the Looper of the thread that creates it and this worker thread
            // has none, so it is created and registered on the main Looper, through a handler of
            // its own: a post's what is 0, which removeMessages(0) below would drop.
            new Handler(Looper.getMainLooper()).post(() -> {
                mTelephonyListener = new TelephonyListener();
                mTelephonyManager.listen(mTelephonyListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            });

            // Drops an evaluation left pending from an earlier run so it cannot fire against the
            // new sample lists.
            if (mInternalHandler.hasMessages(0)) {
                mInternalHandler.removeMessages(0);
            }

            startTime = System.currentTimeMillis();
            // With no SIM the evaluation runs after one second and reports CHECK, because
            // mInternalHandler treats an absent SIM as a failure.
            if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                Log.i(TAG, "TelephonyManager.SIM_STATE_ABSENT");
                mInternalHandler.sendEmptyMessageDelayed(0, 1000);
            } else {
                if(mCountryCode.equals("KOREA")) {
                    Log.i(TAG, "mGetSignalinfoHandler() start");
                                   // First poll of the signal data after 5 seconds; from there
                                   // ANTINFO_TIMER_FINISH retries once a second.
                                   mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 5000);
                }else{
                    // Ten-second sampling window; saveSignalStrength keeps non-sentinel readings
                    // in arraySignal only while this message is pending.
                    mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                }


            }

        }else if(isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na isExceptedTest(getDiagCode())");
        } else if (DeviceInfoManager.mWifiOnly) {
            Log.i(TAG, "This device is Wifi-only model - NS");
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "[total count] ns");
        }else {
            Log.i(TAG, "This device is Wifi-only model - N/A");
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "[total count] na");
        }
    }


    /**
     * @return the current network type, or NETWORK_TYPE_UNKNOWN on failure
     * @note Uses getDataNetworkType from API 30 on, getNetworkType before
     */
	private int getNetworkRegistration() {
        // Builds a fresh TelephonyManager on each call; the listener also calls this for every
        // signal callback to choose between LTE and GSM dBm.
        int NetworkType;
        TelephonyManager mTeleManager = (TelephonyManager)mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                NetworkType = mTeleManager.getDataNetworkType();
            }else{
                NetworkType = mTeleManager.getNetworkType();
            }
            Log.i(TAG, "TelephonyManager NetworkType : " + NetworkType);
        } catch(Exception e) {
            e.printStackTrace();
            NetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        return NetworkType;
    }

    /**
     * Runs on the main looper, like mInternalHandler and the listener's callbacks, so the sample
     * lists and counters are changed on one thread once sampling has started.
     */
    private final Handler  mGetSignalinfoHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                Log.i(TAG, "mGetSignalinfoHandler()");

                switch (msg.what) {
                    case SIGNALSTRENGTH_FINISH:
                        // Cancels any pending average, registers the existing listener again and
                        // restarts a full 10-second sampling window.
                        Log.i(TAG, "Can not get debug screen info");
                        if (mInternalHandler.hasMessages(0)) {
                            mInternalHandler.removeMessages(0);
                        }
                        if (mTelephonyManager != null && mTelephonyListener != null){
                                   mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                                   mTelephonyManager.listen(mTelephonyListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                        }
                        mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                        break;

                    case ANTINFO_TIMER_FINISH:
                        try {
                            Log.i(TAG, "mCpManager.mSignalstrength.EndService = "+ mCpManager.mSignalstrength.EndService);
                            // Retries while EndService is false. Trace: the poll at 5 s sees count
                            // 0, reschedules and counts 1, up to the poll at 34 s, which makes it
                            // 30. The poll at 35 s then evaluates whatever data is present.
                            if (!mCpManager.mSignalstrength.EndService &&(mTrialCount<30)) {
                                mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 1000);
                                ++mTrialCount;
                                break;
                            } else {

                                // PASS needs a SIM that is present plus a non-zero average RSRP on
                                // an LTE or type-19 network, or a non-zero average RSCP on UMTS or
                                // HSDPA. Any other case falls through to the averaging path.
                                int NetworkRegistration = getNetworkRegistration();
                                Log.i(TAG, "RAT = "+ NetworkRegistration);
                                // The detail bundle is sent before the result is decided, so it
                                // goes out on both the pass and the fallback routes.
                                sendDiagMessage(new GDNotiBundle("SIGNALSTRENGTH_DETAIL_INFO")
                                            .putString("COUNTRY",mCountryCode)
                                            .putString("RAT", String.valueOf(NetworkRegistration))
                                            .putString("PLMN",mCpManager.mSignalstrength.PLMN)
                                            .putString("BAND",String.valueOf(mCpManager.mSignalstrength.Band))
                                            .putString("EARFCN_DL",String.valueOf(mCpManager.mSignalstrength.EARFCN_DL))
                                            .putString("RSRP",String.valueOf(mCpManager.mSignalstrength.AvgRSRP))
                                            .putString("RSRQ",String.valueOf(mCpManager.mSignalstrength.AvgRSRQ))
                                            .putString("RSCP",String.valueOf(mCpManager.mSignalstrength.AvgRSCP))
                                            .putString("ECIO",String.valueOf(mCpManager.mSignalstrength.AvgEcIo))
                                            .putString("CELL",String.valueOf(mCpManager.mSignalstrength.EARFCN_DL))
                                    );
                                // 19 is the hidden LTE_CA network type
                                if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && (mCpManager.mSignalstrength.AvgRSRP != 0) &&
                                        ((NetworkRegistration == TelephonyManager.NETWORK_TYPE_LTE) || (NetworkRegistration == 19))) {
                                    Log.i(TAG, "mCpManager.mSignalstrength.AvgRSRP != 0");
                                    setGdResult(Defines.ResultType.PASS);
                                } else if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT && (mCpManager.mSignalstrength.AvgRSCP != 0) &&
                                        ((NetworkRegistration == TelephonyManager.NETWORK_TYPE_UMTS) || (NetworkRegistration == TelephonyManager.NETWORK_TYPE_HSDPA))) {
                                    Log.i(TAG, "mCpManager.mSignalstrength.AvgRSCP != 0");
                                    setGdResult(Defines.ResultType.PASS);
                                } else {
                                    // Fallback: restart the 10-second averaging window with the
                                    // same listener, so the result is decided by the recorded
                                    // samples instead.
                                    if (mInternalHandler.hasMessages(0)) {
                                        mInternalHandler.removeMessages(0);
                                    }
                                    if (mTelephonyManager != null && mTelephonyListener != null) {
                                        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                                        mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                    }
                                    mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                                }
                                break;
                            }
                                } catch (Exception e) {
                                    // Any exception while reading mCpManager.mSignalstrength takes
                                    // the same fallback as a failed check, so the unit still
                                    // reaches a result.
                                    e.printStackTrace();
                                    if (mInternalHandler.hasMessages(0)) {
                                        mInternalHandler.removeMessages(0);
                                    }
                                    if (mTelephonyManager != null && mTelephonyListener != null) {
                                        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                                        mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                    }
                                    mInternalHandler.sendEmptyMessageDelayed(0, 10000);
                                    Log.i(TAG, "mCpManager.mSignalstrength  ex");
                                }
                    }
                }
            };


    private class TelephonyListener extends android.telephony.PhoneStateListener {
        /**
         * Legacy single-value callback; it is only logged and stores no sample.
         */
        public void onSignalStrengthChanged(int asu) {
            Log.e(TAG, "onSignalStrengthChanged() asu : " + asu);
        }

        /**
         * Converts each reading to one dBm value and records it through saveSignalStrength,
         * keeping the level label in signalLevel for the final report.
         */
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            signalLevel = getNetworkStrength(signalStrength.getLevel());
            int dBm;
            // Only NETWORK_TYPE_LTE reads the LTE dBm; every other type, including type 19, reads
            // the GSM value.
            if(getNetworkRegistration() == TelephonyManager.NETWORK_TYPE_LTE) {
                dBm = signalStrength.getLteDbm();
            } else {
                dBm = signalStrength.getGsmDbm();
                // When GSM dBm is -1 or 99, the value is replaced by a fixed number chosen from
                // the SemCompat signal-bar count: 4 bars give 18, 3 give 9, 2 give 3, anything
                // else gives 1.
                if(dBm == -1 || dBm == 99) {
                    int signalBar = SemCompat.getGsmSignalBar(signalStrength);
                    if (signalBar == 4) dBm = 18;
                    else if (signalBar == 3) dBm = 9;
                    else if (signalBar == 2) dBm = 3;
                    else dBm = 1;
                }
            }
            saveSignalStrength(dBm);
            super.onSignalStrengthsChanged(signalStrength);
        }

        /**
         * Maps SignalStrength.getLevel() to a label: 4 or 5 give "Very Strong", 3 "Strong", 2
         * "Normal", 1 "Weak". Zero, negatives and 6 or more keep "No Signal", which
         * mInternalHandler treats as CHECK.
         */
        private String getNetworkStrength(int aiLevel) {
            String strLevel = "No Signal";
                if (aiLevel < 6 && aiLevel >= 4) {
                    strLevel = "Very Strong";
                } else if (aiLevel == 3) {
                    strLevel = "Strong";
                } else if (aiLevel == 2) {
                    strLevel = "Normal";
                } else if (aiLevel == 1) {
                    strLevel = "Weak";
                }
            return strLevel;
        }

        /**
         * Each call appends one elapsed-second entry and one raw value. A value goes into
         * arraySignal's strength list as 0 if it is -1 or 99, as-is only while an evaluation
         * message is pending, and is otherwise left out, so the strength list can be shorter than
         * signalStrengthArray.
         */
        private void saveSignalStrength(int signalStrengthValue) {
            elapsedTime = System.currentTimeMillis();
            // Integer division truncates: 2500 ms after startTime is stored as 2 seconds.
            long sec = (elapsedTime - startTime) / 1000;
            Log.i(TAG, "saveSignalStrength() sec : " +sec + ", signalStrengthValue : " + signalStrengthValue);
            arraySignal.getElapsedSecondValue().add((int) sec);
            signalStrengthArray.add(signalStrengthValue);
            if(signalStrengthValue == 99 || signalStrengthValue == -1) {
                arraySignal.getStrengthValue().add(0);
            }else{
                if(mInternalHandler.hasMessages(0))
                    arraySignal.getStrengthValue().add(signalStrengthValue);
            }
        }
    }


    /**
     * Evaluates once the sampling window ends. It sums the strength list, sums the first entries
     * of signalStrengthArray up to that list's size, sets the result, then publishes the averages
     * and disables further listener re-registration.
     */
    private final Handler mInternalHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.i(TAG, "mInternalHandler()");
            int dbmAverageValue = 0;
            String averageLevel = "No signal";
            int size = arraySignal.getStrengthValue().size();
            Log.i(TAG, "mInternalHandler() size = " + size);
            for (int i = 0; i < size; i++) {
                dbmAverageValue += arraySignal.getStrengthValue().get(i);
            }

            int ausSignalAverage = 0;
            // Uses the strength list's size as the bound, so only the earliest raw values are
            // averaged when the two lists differ in length.
            for (int j = 0; j < size; j++) {
                ausSignalAverage += signalStrengthArray.get(j);
            }
            Log.i(TAG, "mInternalHandler() dbmAverageValue = " + dbmAverageValue);
            Log.i(TAG, "mInternalHandler() ausSignalAverage = " + ausSignalAverage);
            Log.i(TAG, "mInternalHandler() getSimState = " + mTelephonyManager.getSimState());

            // An empty strength list means no sample arrived in the window; it returns CHECK with
            // a reported average of 0 and avoids dividing by zero.
            if (size == 0 || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                Log.i(TAG, "mInternalHandler() check!");
                setGdResult(Defines.ResultType.CHECK);
                Log.i(TAG, "[total count] check");
                dbmAverageValue = 0;
            } else {

                // Integer division truncates toward zero: samples -100, -104 and -105 sum to -309,
                // which gives -103.
                dbmAverageValue = dbmAverageValue / size;
                ausSignalAverage = ausSignalAverage / size;
                Log.i(TAG, "mInternalHandler() dbmAverageValue / size = " + dbmAverageValue);
                Log.i(TAG, "mInternalHandler() ausSignalAverage  / size = " + ausSignalAverage);
                Log.i(TAG, "mTelephonyManager.getSimState() = " + mTelephonyManager.getSimState());
                // A raw average equal to a sentinel, or a SIM that is absent or in an unknown
                // state, forces "No signal" whatever the last level label was.
                if (ausSignalAverage == 99 || ausSignalAverage == -1 || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                        || mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN) {
                    averageLevel = "No signal";
                } else {
                    averageLevel = signalLevel;
                }
                // getNetworkStrength reports "No Signal", so compare without case
                if (averageLevel.equalsIgnoreCase("No signal")) {
                    setGdResult(Defines.ResultType.CHECK);
                    Log.i(TAG, "[total count] check");
                } else {
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                }
            }
            // Kept on the instance so the averaged dBm and level stay available after the handler
            // returns.
            mDBmAverageValue = dbmAverageValue;
            mAverageLevel = averageLevel;
            sendDiagMessage(new GDNotiBundle("SIGNALSTRENGTH_INFO")
                            .putString("AVRLEVEL",averageLevel)
                    );
            // Removes any duplicate evaluation queued by a retry path, so the result is not set
            // twice.
            mInternalHandler.removeMessages(0);
            // setGdResult has already unregistered the listener; clearing it makes the null checks
            // in the retry paths skip re-registering it.
            mTelephonyListener = null;
        }
    };

    private Call_Network_Info arraySignal;
    int mDBmAverageValue = 0;
    String mAverageLevel = "";

    /**
     * Holds the per-sample lists that the listener fills and mInternalHandler averages, plus a
     * summary that setAverageValue can store.
     */
    public static class Call_Network_Info {
        private int AveragedBm;
        private String intensity;
        private ArrayList<Integer> strength;
        private ArrayList<Integer> elapsedSecond;
        private ArrayList<Integer> rsrP;
        private ArrayList<Integer> rsrQ;
        private String result = "";

        /**
         * Creates the strength and elapsedSecond lists that saveSignalStrength appends to.
         */
        Call_Network_Info() {
            this.strength = new ArrayList<>();
            this.elapsedSecond = new ArrayList<>();
        }

        /**
         * Stores the result text, averaged dBm and intensity label together; the getters below
         * return them.
         */
        public void setAverageValue(String result, int dBm, String strength) {
            this.result = result;
            this.AveragedBm = dBm;
            this.intensity = strength;
        }

        public int getAveragedBm() {
            return this.AveragedBm;
        }

        public String getIntensity() {
            return this.intensity;
        }

        public ArrayList<Integer> getStrengthValue() {
            return this.strength;
        }

        public ArrayList<Integer> getElapsedSecondValue() {
            return this.elapsedSecond;
        }

        public String getResult() {
            return this.result;
        }
    }

    /**
     * Publishes the result with an "AG"/"Signal_Result" text entry, then stops signal updates. The
     * listener is unregistered with LISTEN_NONE unless the device is Wi-Fi-only or no listener
     * exists.
     */
    private void setGdResult(Defines.ResultType gdResult) {
        setResult(gdResult, new GdResultTxtBuilder(mContext ,Utils.getResultString(gdResult),
                getDiagCode(),"",new GdResultTxt("AG","Signal_Result",Utils.getResultString(gdResult))));
        if (!DeviceInfoManager.mWifiOnly && mTelephonyManager != null && mTelephonyListener != null) {
            mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Any diagnostic exception is reported as NA, which also unregisters the listener through
     * setGdResult.
     */
    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The bundle and value are ignored; only the result type is reported.
     */
    @Override
    protected void setGdResult(Defines.ResultType gdResult, GDBundle bundle, int value) {
        setGdResult(gdResult);
    }

}
