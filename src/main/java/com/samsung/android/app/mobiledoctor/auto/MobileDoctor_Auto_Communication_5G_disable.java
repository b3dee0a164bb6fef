/*
 * Runs an automatic diagnosis that reports whether the modem's RestrictDCNR flag is set, and only
 * on a device that passes the Korea, non-Wi-Fi-only, LTE-registered and 5G-capable checks.
 * startDiagnosis screens the device first and either reports NS or NA at once, or schedules a
 * main-looper message after 4000 ms. That message polls the CP manager once a second until it
 * reports EndService or the retry limit runs out. It then maps the RestrictDCNR string to CHECK,
 * PASS or NS. Every outcome goes through the private setGdResult, which wraps the result text
 * under the "BG" group before calling setResult.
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
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode = "BG2", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Communication_5G_disable extends MobileDoctorBase {
    private final String TAG = getClass().getSimpleName();

    private final String DEFAULT_NETWORK_MODE_PROPERTY_NAME = "ro.telephony.default_network";
    private final int CP_INFO_TIMER_FINISH = 5;
    /**
     * Counts reschedules of the polling message; Initialize and startDiagnosis both reset it so a
     * rerun gets the full retry budget.
     */
    private int mTrialCount = 0;
    public boolean mIsSupport5G = false;
    private GdCpManager mCpManager;

    private Context mContext;

    @Override
    public void Initialize(Context context, Handler resultHandler) {
        mContext = context;
        mCpManager = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int notiType) {
        setGdResult(resultType);
    }

    /**
     * Bound to the main looper, so the polling and the final result always run on the main thread.
     */
    private final Handler mGetSignalinfoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CP_INFO_TIMER_FINISH:
                    try {
                        boolean isEndService = isEndCpService();
                        Log.i(TAG, "EndService : " + isEndService + ", trial count : " + mTrialCount);
                        // Counts 0 to 29 each add a 1000 ms retry, so the first message at 4 s
                        // plus 30 retries gives about 34 s. At count 30 the value is read even if
                        // EndService is still false.
                        if (!isEndService && mTrialCount < 30) {
                            mGetSignalinfoHandler.sendEmptyMessageDelayed(CP_INFO_TIMER_FINISH, 1000);
                            mTrialCount++;
                        } else {
                            // Clears any queued poll so a stray message cannot report a second
                            // result after this one.
                            if (mGetSignalinfoHandler.hasMessages(CP_INFO_TIMER_FINISH)) {
                                mGetSignalinfoHandler.removeMessages(CP_INFO_TIMER_FINISH);
                            }
                            String restrictDCNRVal = getRestrictDCNR();
                            Log.i(TAG, "restrictDCNRVal : " + restrictDCNRVal);

                            // "1"/"True" and "0"/"False" match case-insensitively, so "TRUE" gives
                            // CHECK. Any other string gives NS, and a null value throws here and
                            // also ends in NS through the catch.
                            if (restrictDCNRVal.equalsIgnoreCase("1") || restrictDCNRVal.equalsIgnoreCase("True")) {
                                setGdResult(Defines.ResultType.CHECK);
                            } else if (restrictDCNRVal.equalsIgnoreCase("0") || restrictDCNRVal.equalsIgnoreCase("False")) {
                                setGdResult(Defines.ResultType.PASS);
                            } else {
                                Log.i(TAG, "invalid restrictDCNRVal - NS");
                                setGdResult(Defines.ResultType.NS);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "Exception in handler - NS");
                        setGdResult(Defines.ResultType.NS);
                    }
                    break;
            }
        }
    };

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        // A test SIM on a device whose stored TARGET_KOREA preference is "true" sends a TEST_SIM
        // notice and stops with NS before any other check runs.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS);
            return;
        }
        String countryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + countryCode);
        mTrialCount = 0;
        mIsSupport5G = is5GSupport();
        // Only this branch starts polling. If every condition holds except LTE registration, none
        // of the NS branches below match, so the result is NA, the same as for an excepted test.
        if ( !isExceptedTest(getDiagCode()) &&  countryCode.equals("KOREA") && !DeviceInfoManager.mWifiOnly && getNetworkRegistration() && mIsSupport5G) {
            mGetSignalinfoHandler.sendEmptyMessageDelayed(CP_INFO_TIMER_FINISH, 4000);
        } else if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
            Log.i(TAG, "WiFi model - NS");
            setGdResult(Defines.ResultType.NS);
        } else if (!countryCode.equals("KOREA") && !isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not Korea - NS");
            setGdResult(Defines.ResultType.NS);
        } else if (!mIsSupport5G && !isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Not support 5G - NS");
            setGdResult(Defines.ResultType.NS);
        } else {
            Log.i(TAG, "startDiagnosis() ] NA");
            setGdResult(Defines.ResultType.NA);
        }
    }

    private boolean isEndCpService() {
        // Takes EndService from the newer debug-screen values when that screen is active, and
        // otherwise from the signal-strength values, so both sources are read the same way.
        if (mCpManager.mGdCpDebugScreen.isNewDebugScreen) {
            Log.i(TAG, "isEndService() ] isNewDebugScreen");
            return mCpManager.mGdCpDebugScreen.mGdDebugScreenValues.EndService;
        }
        return mCpManager.mSignalstrength.EndService;
    }

    private String getRestrictDCNR() {
        // Picks its source by the same isNewDebugScreen rule as isEndCpService, so the end flag
        // and the value read come from one source.
        if (mCpManager.mGdCpDebugScreen.isNewDebugScreen) {
            Log.i(TAG, "getRestrictDCNR() ] isNewDebugScreen");
            return mCpManager.mGdCpDebugScreen.mGdDebugScreenValues.RestrictDCNR;
        }
        return mCpManager.mSignalstrength.RestrictDCNR;
    }

    private boolean getNetworkRegistration() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            int networkType;
            // On API 30 and above the data network type is read instead of getNetworkType.
            if (Build.VERSION.SDK_INT >= 30) {
                networkType = telephonyManager.getDataNetworkType();
            } else {
                networkType = telephonyManager.getNetworkType();
            }
            Log.i(TAG, "getNetworkRegistration() ] networkType : " + networkType);
            // Counts only LTE as registered, so a device already on another network type fails
            // this check.
            return networkType == TelephonyManager.NETWORK_TYPE_LTE;
        } catch (Exception | Error e) {
            Log.i(TAG, "getNetworkRegistration() ] Exception or Error : " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private boolean is5GSupport() {
        try {
            // Reads the property for slot 0 with "0" as the default, so a missing property parses
            // to 0 and reports no 5G. A non-numeric value throws and also gives false.
            int defaultNetworkType = Integer.parseInt(SemCompat.semGetTelephonyProperty(0, DEFAULT_NETWORK_MODE_PROPERTY_NAME, "0"));
            Log.i(TAG, "is5GSupport() ] defaultNetworkType: " + defaultNetworkType);
            return defaultNetworkType > 22;
        } catch (Exception | Error e) {
            e.printStackTrace();
            return false;
        }
    }

    private void setGdResult(Defines.ResultType resultType) {
        String resultString = Utils.getResultString(resultType);
        Log.i(TAG, "setGdResult() ] result: " + resultString);
        // The "BG" group and the "5G_disable_Check_Result" key stay fixed. Only the result string
        // changes between outcomes.
        GdResultTxt resultBody = new GdResultTxt("BG",
                "5G_disable_Check_Result", resultString);
        GdResultTxtBuilder resultData = new GdResultTxtBuilder(mContext,
                resultString, getDiagCode(), "", resultBody);
        setResult(resultType, resultData);
    }
}
