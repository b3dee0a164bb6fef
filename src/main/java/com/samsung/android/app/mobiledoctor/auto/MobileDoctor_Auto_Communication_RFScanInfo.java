/*
 * Reads RF signal and debug-screen data through a shared CP manager and reports it as a diagnostic
 * result. startDiagnosis checks the SIM, country code, Wi-Fi-only flag and LTE registration on a
 * worker thread, then posts START_READ_DEBUG to a main-looper handler that polls the debug screen
 * status. Depending on that status, the device model and the country code, that handler either
 * passes at once or hands off to a second handler that polls signal strength every five seconds.
 * Both paths end in sendResultDiagMessage or setGdResult, and the trial counters and flags are
 * fields shared by the worker thread and both handlers.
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
import com.samsung.gdproxy.GdSystemProperties;

/** ANTENNAINFO - 데이터 정보를 체크하기 위한 클래스 */
@DiagnosticsUnitAnno(Local = true, DiagCode = "AGU", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Communication_RFScanInfo extends MobileDoctorBase {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Used both as the message code of mGetSignalInfoHandler and as its retry limit, so the value
     * 5 caps signal polling at five reschedules.
     */
    private final int ANTINFO_TIMER_FINISH = 5;

    private GdCpManager mCpManager;
    /**
     * Counts signal-strength polls; reset in Initialize and at the start of each diagnosis run.
     */
    private int mTrialCount = 0;
    /**
     * Counts START_READ_DEBUG retries while the debug screen status is not finished; retries stop
     * once it reaches five.
     */
    private int mNewDebugTrialCount = 0;
    /**
     * Decides in sendResultDiagMessage whether the new debug screen's averaged text or the CP
     * manager's string is reported on PASS.
     */
    private boolean mExistNewDebugScreen = false;
    private String mCountryCode;
    private String mSalesCode;

    /**
     * Of these status constants only READ_DEBUG_SCREEN_FINISH is used, compared against
     * mGdCpDebugScreen.getStatus().
     */
    private final int READ_DEBUG_SCREEN = 1;
    private final int READ_DEBUG_SCREEN_FINISH = 2;
    private final int READ_NO_DEBUG_SCREEN = 3;
    private final int READ_PARSING_DEBUG_SCREEN = 4;
    private final int START_READ_DEBUG = 5;

    /**
     * Posted by GdDebugScreenHandler to itself to switch from the debug screen path to
     * signal-strength polling.
     */
    private final int READ_DEBUG_START_OLD_DEBUG = 6;


    /**
     * Each ANTINFO_TIMER_FINISH message either evaluates the collected signal data or reschedules
     * itself five seconds later.
     */
    private final Handler mGetSignalInfoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "mGetSignalInfoHandler()");
            switch (msg.what) {
                case ANTINFO_TIMER_FINISH: {

                    Log.i(TAG, "mCpManager.mSignalstrength.EndService = " + mCpManager.mSignalstrength.EndService);
                    // Example: if EndService never becomes true, the first message (posted with a
                    // one-second delay) sees count 0 and reschedules; counts 1 to 4 reschedule
                    // too, and the sixth message sees 5 and evaluates, about 26 seconds after the
                    // hand-off.
                    if (mCpManager.mSignalstrength.EndService || mTrialCount >= ANTINFO_TIMER_FINISH) {

                        Log.i(TAG, "mTrialCount = " + mTrialCount);

                        // A pass needs both a built string and a nonzero average RSRP; either one
                        // missing gives NS.
                        if (mCpManager.mStringBuild != null && mCpManager.mSignalstrength.AvgRSRP != 0) {
                            Log.i(TAG, "mCpManager.mStringBuild != null && mCpManager.mSignalstrength.AvgRSRP != 0");
                            sendResultDiagMessage(Defines.ResultType.PASS);
                        } else {
                            Log.i(TAG, "mCpManager.mStringBuild == null || mCpManager.mSignalstrength.AvgRSRP == 0");
                            sendResultDiagMessage(Defines.ResultType.NS);
                        }

                    } else {
                        // Signal info not ready yet, poll again later
                        mGetSignalInfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 5000);
                        mTrialCount++;
                    }
                }
                break;
                default:
                    break;
            }
        }
    };


    @Override
    public void Initialize(Context context, Handler handler) {
        // Must run before startDiagnosis, since both handlers dereference mCpManager.
        mContext = context;
        mCpManager = mDiagnosticsService.getGdCpManager();
        mTrialCount = 0;
    }

    @Override
    public void startDiagnosis(GDBundle GdBundle) {
        Log.i(TAG, "startDiagnosis()");
        // Runs the check unless a test SIM is detected and the TARGET_KOREA preference is "true";
        // a missing preference reads as "false", so the check runs.
        if (!GdCpManager.mIsTestSimCard || !GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            // The setup runs off the caller's thread; the handlers it posts to then run on the
            // main looper.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTrialCount = 0;
                        mExistNewDebugScreen = false;
                        mCountryCode = SystemProperties.get("ro.csc.country_code");

                        Log.i(TAG, "Country code :" + mCountryCode);
                        mSalesCode = GdSystemProperties.get("ro.csc.sales_code");
                        Log.i(TAG, "Country code :" + mCountryCode + " sales code : " + mSalesCode);


                        // The debug screen path is taken only when the test is not excepted, the
                        // country code is KOREA, the device is not Wi-Fi only and the data network
                        // is LTE; the first status check follows one second later.
                        if (!isExceptedTest(getDiagCode()) && mCountryCode.equals("KOREA")
                                && !DeviceInfoManager.mWifiOnly && GetLTENetworkRegistration()) {
                            GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                        } else {
                            // A Wi-Fi-only device that is not excepted ends NS; otherwise a KOREA
                            // device that failed another condition ends NA and every other country
                            // ends NS.
                            if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                                setGdResult(Defines.ResultType.NS);
                                return;
                            }
                            if (mCountryCode.equals("KOREA"))
                                setGdResult(Defines.ResultType.NA);
                            else {
                                setGdResult(Defines.ResultType.NS);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception, including one from calling equals on a null country code,
                        // ends the run with NS.
                        e.printStackTrace();
                        setGdResult(Defines.ResultType.NS);
                    }
                }
            }).start();
        } else {

            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            // A test SIM is reported to the listener before the NS result is set.
            sendDiagMessage(new GDNotiBundle("TEST_SIM")
                    .putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard)
            );
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Returns true only for NETWORK_TYPE_LTE, using getDataNetworkType on Android R and later and
     * getNetworkType before that; any exception from the telephony call returns false.
     */
    private boolean GetLTENetworkRegistration() {
        boolean GetLTENetworkRegiste = false;

        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            int dataType;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dataType = mTelephonyManager.getDataNetworkType();
            } else {
                dataType = mTelephonyManager.getNetworkType();
            }

            Log.i(TAG, "TelephonyManager NetworkType : " + dataType);
            if (dataType == TelephonyManager.NETWORK_TYPE_LTE) {
                GetLTENetworkRegiste = true;
            } else {
                GetLTENetworkRegiste = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            GetLTENetworkRegiste = false;
        }
        return GetLTENetworkRegiste;
    }


    /**
     * Polls the CP manager's debug screen status and chooses between an immediate pass, the
     * signal-strength path and NS.
     */
    private final Handler GdDebugScreenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "GdDebugScreenHandler() mCpManager.mGdCpDebugScreen.mStatus : " + mCpManager.mGdCpDebugScreen.getStatus());
            switch (msg.what) {
                case START_READ_DEBUG: {
                    try {
                        // A finished debug screen read takes the path that reads the new debug screen.
                        if (mCpManager.mGdCpDebugScreen.getStatus() == READ_DEBUG_SCREEN_FINISH) {

                            mExistNewDebugScreen = mCpManager.mGdCpDebugScreen.isExistNewDebugScreen();
                            Log.i(TAG, "ExistNewDebugScreen = " + mExistNewDebugScreen + ", SalesCode : " + mSalesCode);
                            // For a model containing "S91" whose sales code is not "LUC", or any
                            // of the other four listed model strings, the new screen flag is
                            // cleared: a KOREA country code moves to signal polling after five
                            // seconds, and any other code ends NS. All other models pass at once.
                            if ((Build.MODEL.contains("S91") && !mSalesCode.contentEquals("LUC")) || Build.MODEL.contains("SC-51D") || Build.MODEL.contains("SCG19") || Build.MODEL.contains("SC-52D") || Build.MODEL.contains("SCG20")) {
                                Log.i(TAG, "S23 Series");
                                mExistNewDebugScreen = false;
                                if (mCountryCode != null) {
                                    if (mCountryCode.contentEquals("KOREA")) {
                                        Log.i(TAG, "old debug screen");
                                        GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 5000);
                                    } else {
                                        Log.i(TAG, "Not Korea Model = " + mCountryCode);
                                        setGdResult(Defines.ResultType.NS);
                                    }
                                }
                            } else {
                                sendResultDiagMessage(Defines.ResultType.PASS);
                            }

                        } else {
                            // Retries at one-second spacing: counts 0 to 4 each reschedule, so the
                            // status is checked six times over about five seconds before the
                            // fallback below.
                            if (mCpManager.mGdCpDebugScreen.getStatus() != READ_DEBUG_SCREEN_FINISH && mNewDebugTrialCount < 5) {
                                GdDebugScreenHandler.sendEmptyMessageDelayed(START_READ_DEBUG, 1000);
                                Log.i(TAG, " mNewDebugTrialCount = " + mNewDebugTrialCount);
                                mNewDebugTrialCount++;
                            } else {
                                // The fallback matches the model branch above: KOREA goes to
                                // signal polling, another or null country code ends NS.
                                if (mCountryCode != null) {
                                    if (mCountryCode.contentEquals("KOREA")) {
                                        Log.i(TAG, "old debug screen");
                                        GdDebugScreenHandler.sendEmptyMessageDelayed(READ_DEBUG_START_OLD_DEBUG, 5000);
                                    } else {
                                        setGdResult(Defines.ResultType.NS);
                                        Log.i(TAG, "Not Korea Model = " + mCountryCode);
                                    }
                                } else {
                                    setGdResult(Defines.ResultType.NS);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the debug screen, such as from a null debug
                        // screen object, ends the run with NS.
                        e.printStackTrace();

                        Log.i(TAG, "mCpManager.mGdCpDebugScreen.EndService = null");
                        setGdResult(Defines.ResultType.NS);
                        Log.i(TAG, "[total count] NS");
                    }
                }
                break;
                case READ_DEBUG_START_OLD_DEBUG: {
                    Log.i(TAG, "READ_DEBUG_START_OLD_DEBUG ");
                    // Signal polling starts after one second; after this the case falls into
                    // default, which does nothing.
                    mGetSignalInfoHandler.sendEmptyMessageDelayed(ANTINFO_TIMER_FINISH, 1000);
                }

                default:
                    break;
            }

        }
    };


    /**
     * On PASS the averaged text is sent only when the new debug screen flag is set; otherwise
     * mStringBuild is sent, and with neither the result is NS. Any other type logs which data was
     * missing before the result is set.
     */
    private void sendResultDiagMessage(Defines.ResultType Type) {
        Log.i(TAG, "sendResultDiagMessage " + Type);

        if (Type == Defines.ResultType.PASS) {
            if (mCpManager.mGdCpDebugScreen.getAvgModelSb() != null && mExistNewDebugScreen) {
                Log.i(TAG, "New Debug Screen mStringBuild");
                sendDiagMessage(new GDNotiBundle("CMD_RF_INFO")
                        .putString("CMD_RF_INFO_RESULT", mCpManager.mGdCpDebugScreen.getAvgModelSb().toString()));
                setGdResult(Type);
            } else if (mCpManager.mStringBuild != null) {
                Log.i(TAG, "Old Debug Screen mStringBuild");
                sendDiagMessage(new GDNotiBundle("CMD_RF_INFO")
                        .putString("CMD_RF_INFO_RESULT", mCpManager.mStringBuild.toString()));
                setGdResult(Type);
            } else {
                Log.i(TAG, "No parsing No String");
                setGdResult(Defines.ResultType.NS);
            }

        } else {
            if (mCpManager.mStringBuild == null) {
                Log.i(TAG, "No mStringBuild");
                setGdResult(Defines.ResultType.NS);
            } else if (mCpManager.mSignalstrength.AvgRSRP == 0) {
                Log.i(TAG, "Not proper Debug Screen");
                setGdResult(Defines.ResultType.NS);
            } else {
                Log.i(TAG, "other cause");
                setGdResult(Defines.ResultType.NS);
            }

            Log.i(TAG, "Exception No parsing No String");
            // Runs after every non-PASS branch, so the type passed in is the last result set.
            setGdResult(Type);
        }
    }


    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Exceptions passed in by the framework are reported as NA rather than NS.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int resId) {
        // Drops the bundle and resource id so that every result goes through the single-argument
        // builder below.
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        // Each result is stored under the "AG" key with "UpdateAGU_Result", and the same result
        // string is also passed to the builder with this unit's diag code.
        GdResultTxt gdResultTxt = new GdResultTxt("AG", "UpdateAGU_Result", Utils.getResultString(resultType));
        setResult(resultType,
                new GdResultTxtBuilder(
                        mContext,
                        Utils.getResultString(resultType),
                        getDiagCode(),
                        "",
                        gdResultTxt));
    }
}
