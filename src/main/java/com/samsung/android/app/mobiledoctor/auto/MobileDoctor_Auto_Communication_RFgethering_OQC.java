/*
 * Reports the radio debug-screen text as this unit's result for Korean LTE devices. startDiagnosis
 * first screens out test-SIM, non-Korean, Wi-Fi-only, excepted and non-LTE cases on a worker
 * thread. It then hands off to a main-looper handler that polls GdCpManager's debug-screen reader
 * once a second. A finished new screen sends its text, while listed models and poll timeouts fall
 * back to the older signal-strength data, which a second handler checks every five seconds. Both
 * handlers share mCpManager, the trial counters and mExistNewDebugScreen, and every path ends in
 * setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

@DiagnosticsUnitAnno(DiagCode= "BGE", DiagType= DiagType.AUTO, Local= true, Repair= false)
public class MobileDoctor_Auto_Communication_RFgethering_OQC extends MobileDoctorBase {

    private final String TAG = getClass().getSimpleName();
    private String mSalesCode;
    private String mCountryCode;
    /**
     * Counts the five-second retries of the old signal-strength check; it is reset in Initialize
     * and at the start of each run.
     */
    private int mTrialCount = 0;
    /**
     * Counts one-second polls of the new debug screen; once it reaches 5 the fallback branch is
     * taken.
     */
    private int mNewDebugTrialCount = 0;
    /**
     * True only when the reader reports a new screen and the model is not in the forced-old list;
     * sendResultDiagMessage uses it to choose which text to send.
     */
    private boolean mExistNewDebugScreen = false;
    private GdCpManager mCpManager;
    /**
     * Message codes for GdDebugScreenHandler; only START_READ_DEBUG and READ_DEBUG_START_OLD_DEBUG
     * are posted, and READ_DEBUG_SCREEN_FINISH is compared with the reader's getStatus().
     */
    private final int READ_DEBUG_SCREEN = 1;
    private final int READ_DEBUG_SCREEN_FINISH = 2;
    private final int READ_NO_DEBUG_SCREEN = 3;
    private final int READ_PARSING_DEBUG_SCREEN = 4;
    private final int START_READ_DEBUG = 5;
    private final int READ_DEBUG_START_OLD_DEBUG = 6;
    /**
     * Shares the value 5 with START_READ_DEBUG without clashing, since it is only posted to
     * mGetSignalinfoHandler; it also serves as that handler's retry limit.
     */
    private final int ANTINFO_TIMER_FINISH = 5;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        // mDiagnosticsService comes from the base class; both handlers read this manager, so it
        // must be set before startDiagnosis.
        mCpManager = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis()");
        // Korean IQC runs with a test SIM report NS at once and send the TEST_SIM flag, skipping
        // the worker thread entirely.
        if (GdCpManager.mIsTestSimCard
                && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")
                && GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(ResultType.NS);
            return;
        }

        // The checks run off the calling thread; the result is either set directly or continued on
        // the main-looper handlers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mTrialCount = 0;
                    mExistNewDebugScreen = false;
                    // If the country code comes back null, the equals call below throws and the
                    // catch reports NS.
                    mCountryCode = SystemProperties.get("ro.csc.country_code");
                    mSalesCode = GdSystemProperties.get("ro.csc.sales_code");
                    Log.i(TAG, "Country code :" + mCountryCode + " sales code : " + mSalesCode);
                    if (isExceptedTest(getDiagCode()) || !mCountryCode.equals("KOREA") ||
                            DeviceInfoManager.mWifiOnly ||
                            !GetLTENetworkRegistration()) {//except WifiOnly models
                        // Result precedence: a Wi-Fi-only model that is not excepted gets NS, any
                        // other non-Korean device gets NS, and the remaining Korean cases
                        // (excepted test or no LTE) get NA.
                        if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                            setGdResult(ResultType.NS);
                        } else {
                            if (!mCountryCode.equals("KOREA")) {
                                setGdResult(ResultType.NS);
                            } else {
                                setGdResult(ResultType.NA);
                            }
                        }
                    } else {
                        // The first status poll runs one second later on the main looper.
                        GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    setGdResult(ResultType.NS);
                }
            }
        }).start();
    }

    private final Handler mGetSignalinfoHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.i(TAG, "mGetSignalinfoHandler()");
            if (msg.what == ANTINFO_TIMER_FINISH) {
                Log.i(TAG, "mCpManager.mSignalstrength.EndService = " + mCpManager.mSignalstrength.EndService);

                // Retries every five seconds while the service has not ended, at most five times
                // (mTrialCount 0 to 4), so the wait is bounded at about 25 seconds after the first
                // tick.
                if (!mCpManager.mSignalstrength.EndService && mTrialCount < ANTINFO_TIMER_FINISH) {
                    mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 5000);
                    mTrialCount++;
                } else {
                    Log.i(TAG, "mTrialCount = " + mTrialCount);
                    // Old data counts only with a built string and a nonzero average RSRP.
                    // mExistNewDebugScreen is false on every path that reaches here, so the old
                    // string is what gets sent.
                    if (mCpManager.mStringBuild != null &&
                            mCpManager.mSignalstrength.AvgRSRP != 0) {
                        Log.i(TAG,
                                "mCpManager.mStringBuild != null && mCpManager.mSignalstrength.AvgRSRP != 0");
                        sendResultDiagMessage();
                    } else {
                        Log.i(TAG,
                                "mCpManager.mStringBuild == null || mCpManager.mSignalstrength.AvgRSRP == 0");
                        setGdResult(ResultType.NS);
                    }
                }
            }
        }
    };

    /**
     * Returns true only for an LTE network type. On R and later the data network type is read. Any
     * exception, such as a missing phone-state permission, is logged and treated as not
     * registered.
     */
    public boolean GetLTENetworkRegistration() {
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        try {
            int networkType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                networkType = mTelephonyManager.getDataNetworkType();
            } else {
                networkType = mTelephonyManager.getNetworkType();
            }
            Log.i(TAG, "TelephonyManager NetworkType : " + networkType);

            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Prefers the new screen's averaged model text when present and flagged, then the old
     * mStringBuild; either text reports PASS, and with neither the run ends NS with no message.
     */
    private void sendResultDiagMessage() {
        if (mCpManager.mGdCpDebugScreen.getAvgModelSb() != null && mExistNewDebugScreen) {
            Log.i(TAG, "New Debug Screen mStringBuild");
            sendDiagMessage(new GDNotiBundle("CMD_RF_INFO").putString(
                    "CMD_RF_INFO_RESULT",
                    mCpManager.mGdCpDebugScreen.getAvgModelSb().toString()));
            setGdResult(ResultType.PASS);
        } else if (mCpManager.mStringBuild != null) {
            Log.i(TAG, "Old Debug Screen mStringBuild");
            sendDiagMessage(new GDNotiBundle("CMD_RF_INFO").putString(
                    "CMD_RF_INFO_RESULT",
                    mCpManager.mStringBuild.toString()));
            setGdResult(ResultType.PASS);
        } else {
            Log.i(TAG, "No parsing No String");
            setGdResult(ResultType.NS);
        }
    }

    /**
     * Drives the new debug-screen poll and the switch to the old signal-strength path.
     */
    private final Handler GdDebugScreenHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.i(TAG,
                    "GdDebugScreenHandler() mCpManager.mGdCpDebugScreen.mStatus : " + mCpManager.mGdCpDebugScreen.getStatus());
            switch (msg.what) {
                case START_READ_DEBUG:
                    try {
                        // With a finished reader, the listed models (S91 unless the sales code is
                        // LUC, plus four others) are forced onto the old path, Korea only. Other
                        // models send their result right away.
                        if (mCpManager.mGdCpDebugScreen.getStatus() == READ_DEBUG_SCREEN_FINISH) {
                            mExistNewDebugScreen = mCpManager.mGdCpDebugScreen.isExistNewDebugScreen();
                            Log.i(TAG, "ExistNewDebugScreen = " + mExistNewDebugScreen);
                            if((Build.MODEL.contains("S91")
                                    && !mSalesCode.contentEquals("LUC"))
                                    || Build.MODEL.contains("SC-51D")
                                    || Build.MODEL.contains("SCG19")
                                    || Build.MODEL.contains("SC-52D")
                                    || Build.MODEL.contains("SCG20")){
                                Log.i(TAG, "S23 serise");
                                mExistNewDebugScreen = false;

                                // With a null country code, nothing is posted or set on this
                                // branch.
                                if (mCountryCode != null) {
                                    if (mCountryCode.contentEquals("KOREA")) {
                                        Log.i(TAG, "old debug screen");
                                        GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 5000);
                                    } else {
                                        Log.i(TAG,"Not Korea Model = " + mCountryCode);
                                        setGdResult(ResultType.NS);
                                    }
                                }
                            } else {
                                sendResultDiagMessage();
                            }
                        } else if (mCpManager.mGdCpDebugScreen.getStatus() == READ_DEBUG_SCREEN_FINISH
                                || mNewDebugTrialCount >= 5) {
                            if (mCountryCode != null && mCountryCode.contentEquals("KOREA")) {
                                Log.i(TAG, "old debug screen");
                                GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 5000);
                            } else {
                                setGdResult(ResultType.NS);
                                if (mCountryCode != null) {
                                    Log.i(TAG, "Not Korea Model = " + mCountryCode);
                                }
                            }
                        } else {
                            // debug screen not ready yet, poll again
                            GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                            Log.i(TAG, " mNewDebugTrialCount = " + mNewDebugTrialCount);
                            mNewDebugTrialCount++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "mCpManager.mGdCpDebugScreen.EndService = null");
                        setGdResult(ResultType.NS);
                        Log.i(TAG, "[total count] NS");
                    }
                    break;
                case READ_DEBUG_START_OLD_DEBUG:
                    Log.i(TAG, "READ_DEBUG_START_OLD_DEBUG ");
                    // The old path's first signal check comes one second later, about six seconds
                    // after it was chosen when it follows the five-second delay above.
                    mGetSignalinfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 1000);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any exception reported by the framework ends this unit as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(ResultType.NA);
    }

    /**
     * The bundle and index are ignored, so every result goes through the single-argument form.
     */
    @Override
    protected void setGdResult(ResultType type, GDBundle gdBundle, int nGdDiagResultIndex) {
        setGdResult(type);
    }

    /**
     * Builds the result record under the "AG" and "UpdateAGU_Result" keys with the result string,
     * then passes it with the diag code to setResult.
     */
    private void setGdResult(ResultType type) {
        GdResultTxt result = new GdResultTxt("AG", "UpdateAGU_Result",
                Utils.getResultString(type));
        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type),
                getDiagCode(), "",
                result));
    }
}
