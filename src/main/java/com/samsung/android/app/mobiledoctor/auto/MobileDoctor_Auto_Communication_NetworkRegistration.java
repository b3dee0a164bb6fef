/*
 * Checks whether the phone is registered on a mobile network and records PASS, NA, NS or FAIL.
 * startDiagnosis gives NS when a test SIM is flagged under the TARGET_KOREA preference. Otherwise
 * it starts a worker thread that reads the preferred APN row into the m_str fields, waits two
 * seconds, and calls getServiceState. getServiceState returns a "result&&state" string whose
 * result part picks the outcome; it reads m_strApn, so the APN read must come first. The service
 * state is tried through SemCompat, then by reflection on TelephonyManager, then from a new
 * ServiceState. The static helpers wrap reflective lookups and return null instead of throwing.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(
        DiagCode = "BG8",
        DiagType = DiagType.AUTO,
        Repair = false
)
public class MobileDoctor_Auto_Communication_NetworkRegistration extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_Communication_NetworkRegistration.class.getSimpleName();
    /**
     * Content URI of the preferred APN; the worker thread reads only the first row it returns.
     */
    private final static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private final static Uri RESTORE_APN_URI = Uri.parse("content://telephony/carriers/restore");
    private final static Uri DEFAULT_APN_URI = Uri.parse("content://telephony/carriers");
    private SubscriptionManager mSubscriptionManager;

    private TelephonyManager mTelephonyManager;

    public MobileDoctor_Auto_Communication_NetworkRegistration() {
        super();
    }

    /**
     * Filled from the preferred APN row; getServiceState treats a null m_strApn as no APN even
     * when the network is in service.
     */
    String m_strName = "";
    String m_strApn = "";
    String m_strMMSC = "";
    String m_strMMSProxy = "";
    String m_strMMSPort = "";
    String m_strMCC = "";
    String m_strMNC = "";

    boolean m_bAPNReset = false;

    @Override
    public void Initialize(Context UnitContext, Handler UnitHandler) {
        mContext = UnitContext;
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int RemainResend) {
        this.setGdResult(resultType);
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // Both conditions are needed: the shared test-SIM flag and the stored TARGET_KOREA
        // preference being exactly "true".
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            this.sendDiagMessage(
                new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard)
            );
            setGdResult(Defines.ResultType.NS);
        } else {
            // The query, the two-second wait and the state read run on a new thread, so
            // startDiagnosis returns at once and the result is set later from that thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                        String strParameter = "";

                        Cursor cursor = mContext.getContentResolver().query(
                            PREFERRED_APN_URI,
                            null,
                            null,
                            null,
                            null);

                        // moveToFirst is false for an empty result, so both a null cursor and no
                        // row take the no-APN branch below.
                        if ( cursor != null && cursor.moveToFirst() ) {
                            String strName = cursor.getString(cursor.getColumnIndex("name"));
                            m_strName = strName;

                            String strApn = cursor.getString(cursor.getColumnIndex("apn"));
                            m_strApn = strApn;

                            String strMMSC = cursor.getString(cursor.getColumnIndex("mmsc"));
                            m_strMMSC = strMMSC;

                            String strMMSProxy = cursor.getString(cursor.getColumnIndex("mmsproxy"));
                            m_strMMSProxy = strMMSProxy;

                            String strMMSPort = cursor.getString(cursor.getColumnIndex("mmsport"));
                            m_strMMSPort = strMMSPort;

                            String strMCC = cursor.getString(cursor.getColumnIndex("mcc"));
                            m_strMCC = strMCC;

                            String strMNC = cursor.getString(cursor.getColumnIndex("mnc"));
                            m_strMNC = strMNC;

                            Log.i(TAG, "getPreferedApnSettings() "
                                    + "name : " + strName + ", "
                                    + "apn : " + strApn + ", "
                                    + "MMSC : " + strMMSC + ", "
                                    + "MMS proxy : " + strMMSProxy + ", "
                                    + "MMS port : " + strMMSPort + ", "
                                    + "mcc : " + strMCC + ", "
                                    + "MNC : " + strMNC);

                            // Joins the seven APN fields with "&&", for example
                            // name&&apn&&mmsc&&proxy&&port&&mcc&&mnc; a null column appears as the
                            // text null.
                            strParameter = strName + "&&"
                                    + strApn + "&&"
                                    + strMMSC + "&&"
                                    + strMMSProxy + "&&"
                                    + strMMSPort + "&&"
                                    + strMCC + "&&"
                                    + strMNC;
                            cursor.close();

                            // Wait before reading the service state
                            try {
                                // An interrupt only ends the wait early; the state is still read
                                // afterwards.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            String strResult = getServiceState();

                            // For example
                            // NetworkRegistration||pass&&STATE_IN_SERVICE&&name&&apn&&... once the
                            // state and APN parts are joined.
                            String strMessage = "NetworkRegistration" + "||" + strResult + "&&" + strParameter;
                            SendResult(strMessage);

                            // State names are upper case, so the lower-case tests match only the
                            // leading result word; "fail&&STATE_OUT_OF_SERVICE" contains neither
                            // and gives FAIL.
                            if (strResult.contains("pass")) {
                                setGdResult(Defines.ResultType.PASS);
                                Log.i(TAG, "[total count] pass");
                            } else if (strResult.contains("na")) {
                                setGdResult(Defines.ResultType.NA);
                                Log.i(TAG, "[total count] na");
                            } else {
                                setGdResult(Defines.ResultType.FAIL);
                                Log.i(TAG, "[total count] FAIL");
                            }

                            Log.i(TAG, strMessage);
                        } else {
                            //Device has no APN
                            if (cursor != null) cursor.close();
                            // strParameter is still empty here, so the message ends with "&&" and
                            // the APN fields keep whatever values they held before.
                            String strResult = getServiceState();

                            String strMessage = "NetworkRegistration" + "||" + strResult + "&&" + strParameter;
                            SendResult(strMessage);

                            if (strResult.contains("pass")) {
                                setGdResult(Defines.ResultType.PASS);
                                Log.i(TAG, "[total count] pass");
                            } else if (strResult.contains("na")) {
                                setGdResult(Defines.ResultType.NA);
                                Log.i(TAG, "[total count] na");
                            } else {
                                setGdResult(Defines.ResultType.FAIL);
                                Log.i(TAG, "[total count] FAIL");
                            }

                            Log.i(TAG, strMessage);
                        }
                    } else if (isExceptedTest(getDiagCode())) {
                        Log.i(TAG, "This device is Wifi-only model - N/A" + " or " + "isExceptedTest(getDiagCode()) == true");
                        setGdResult(Defines.ResultType.NA);
                        SendResult("NetworkRegistration" + "||" + "na" + "&&" + "");
                        Log.i(TAG, "[total count] na");
                    } else if (DeviceInfoManager.mWifiOnly) {
                        Log.i(TAG, "This device is Wifi-only model - N/A" + " or " + "isExceptedTest(getDiagCode()) == true");
                        setGdResult(Defines.ResultType.NS);
                        SendResult("NetworkRegistration" + "||" + "na" + "&&" + "");
                        Log.i(TAG, "[total count] nS");
                    } else { /* Not Used */
                        Log.i(TAG, "This device is Wifi-only model - N/A" + " or " + "isExceptedTest(getDiagCode()) == true");
                        setGdResult(Defines.ResultType.NA);
                        SendResult("NetworkRegistration" + "||" + "na" + "&&" + "");
                        Log.i(TAG, "[total count] na");
                    }
                }
            }).start();
        }
    }

    /**
     * Returns "result&&state", where result is pass, fail or na. A Wi-Fi-only or excepted device
     * gives na&&STATE_WIFI_DEVICE. Codes 0 to 3 follow the ServiceState constants in service, out
     * of service, emergency only and power off, and any other code maps to UNKOWN.
     */
    private String getServiceState() {
        String strResult = null;
        String strMessage = "STATE_WIFI_DEVICE";
        String strApn_fail = "STATE_IN_SERVICE";
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int STATE_IN_SERVICE = 0;

        try {
            // Despite its name, this local holds whatever state code SemCompat returns; pass needs
            // code 0 plus a non-null m_strApn, for example code 1 gives
            // fail&&STATE_OUT_OF_SERVICE.
            STATE_IN_SERVICE = SemCompat.getServiceState(mTelephonyManager);
            if (!isExceptedTest(getDiagCode()) && DeviceInfoManager.mWifiOnly == false) {
                if (STATE_IN_SERVICE == 0 && m_strApn != null) {
                    strResult = "pass";
                    strMessage = "STATE_IN_SERVICE";
                } else {
                    if (STATE_IN_SERVICE == 0 && m_strApn == null) {
                        strMessage = "STATE_NO_APN";
                    } else if (STATE_IN_SERVICE == 1) {
                        strMessage = "STATE_OUT_OF_SERVICE";
                    } else if (STATE_IN_SERVICE == 2) {
                        strMessage = "STATE_EMERGENCY_ONLY";
                    } else if (STATE_IN_SERVICE == 3) {
                        strMessage = "STATE_POWER_OFF";
                    } else
                        strMessage = "UNKOWN";
                    strResult = "fail";
                }
            } else {
                Log.i(TAG, "This device is Wifi-only model - N/A");
                strResult = "na";
                strMessage = "STATE_WIFI_DEVICE";
            }
            return strResult + "&&" + strMessage;
        } catch (NoSuchMethodError err) {
            Log.i(TAG, "NoSuchMethodError");
            try {
                Class<?> classTelephonyManager = mTelephonyManager.getClass();

                Method method = classTelephonyManager.getMethod("getServiceState");
                Object ss = method.invoke(mTelephonyManager);

                int state = -1;
                Log.i(TAG, "NoSuchMethodError 1");
                if (ss == null)
                {
                    Log.i(TAG, "NoSuchMethodError 2");
                    // When the reflective call gives null, the state for subscription 0 is read
                    // instead.
                    state = mTelephonyManager.getServiceStateForSubscriber(0).getState();
                }
                else
                {
                    Log.i(TAG, "NoSuchMethodError 3");
                    method = ss.getClass().getMethod("getState");
                    // Method.invoke boxes the int result of getState, so it is unboxed from
                    // Integer here.
                    state = ((Integer) method.invoke(ss)).intValue();
                }

                Log.i(TAG, "NoSuchMethodError 4");
                if (!DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                    Log.i(TAG, "NoSuchMethodError 5");

                    if (state == 0 && m_strApn != null) {
                        strResult = "pass";
                        strMessage = "STATE_IN_SERVICE";
                    } else {
                        if (state == 0 && m_strApn == null) {
                            strMessage = "STATE_NO_APN";
                        } else if (state == 1) {
                            strMessage = "STATE_OUT_OF_SERVICE";
                        } else if (state == 2) {
                            strMessage = "STATE_EMERGENCY_ONLY";
                        } else if (state == 3) {
                            strMessage = "STATE_POWER_OFF";
                        } else
                            strMessage = "UNKOWN";
                        strResult = "fail";
                    }
                } else {
                    Log.i(TAG, "This device is Wifi-only model - N/A");
                    strResult = "na";
                    strMessage = "STATE_WIFI_DEVICE";
                }
                return strResult + "&&" + strMessage;
            } catch (Exception e) {
                // fall back to a new ServiceState below
            } catch (Error errortest) {
                // fall back to a new ServiceState below
            }

            try {
                Log.i(TAG, "Newstate 1");
                // Last fallback, reached only when both the direct and the reflective reads threw.
                // It reads the state of a freshly built ServiceState, not one taken from
                // TelephonyManager, so a state other than in service gives na, not fail.
                ServiceState mServiceState = new ServiceState();
                int state = mServiceState.getState();
                Log.i(TAG, "Newstate " + state);
                if (state == 0 && m_strApn != null) {
                    strResult = "pass";
                } else {
                    if (state == 0 && m_strApn == null) {
                        strApn_fail = "STATE_NO_APN";
                    } else if (state == 1) {
                        strApn_fail = "STATE_OUT_OF_SERVICE";
                    } else if (state == 2) {
                        strApn_fail = "STATE_EMERGENCY_ONLY";
                    } else if (state == 3) {
                        strApn_fail = "STATE_POWER_OFF";
                    } else
                        strApn_fail = "UNKOWN";
                    strResult = "na";
                }
                return strResult + "&&" + strApn_fail;
            } catch (Exception Ex) {
                Ex.printStackTrace();
            } catch (Error errortest) {
                errortest.printStackTrace();
            }
            // Reached only when the new-ServiceState fallback also throws; strResult may still be
            // null then, which gives na&&null.
            return "na&&" + strResult;
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
        return "na&&" + strResult;
    }

    /**
     * Returns null instead of throwing when the class cannot be loaded.
     */
    public static Class<?> getClass(String className) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, className + " getClass ClassNotFoundException");
        }

        return clazz;
    }

    /**
     * Returns null when the name is null, the class is missing or no public method matches the
     * name and parameter types; Class.getMethod also finds inherited public methods.
     */
    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        if (className == null) {
            Log.d(TAG, "getMethod() className is null");
            return null;
        }

        Method method = null;
        Class<?> cls = getClass(className);
        if (cls == null) {
            return null;
        }
        try {
            method = cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, methodName + " getMethod NoSuchMethodException");
        }
        return method;
    }

    /**
     * Returns null when the method or instance is null, or when the call throws
     * InvocationTargetException or IllegalAccessException; a void method also yields null, and an
     * IllegalArgumentException from bad arguments is not caught.
     */
    public static Object invoke(Object callerInstance, Method method, Object... args) {
        Object retval = null;
        if (method != null && callerInstance != null) {
            try {
                retval = method.invoke(callerInstance, args);
                Log.d(TAG, method.getName() + " is called");
            } catch (InvocationTargetException e) {
                Log.d(TAG, method.getName() + " invoke InvocationTargetException");
            } catch (IllegalAccessException e) {
                Log.d(TAG, method.getName() + " invoke IllegalAccessException");
            }
        } else {
            Log.d(TAG, "method or callerInstance is null");
        }

        return retval;
    }

    /**
     * Same lookup as the name-based overload, but from an already loaded class; a null class gives
     * null.
     */
    public static <T> Method getMethod(Class<T> cls, String methodName, Class<?>... parameterTypes) {
        if (cls == null) {
            Log.d(TAG, "getMethod() className is null");
            return null;
        }

        Method method = null;
        try {
            method = cls.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            Log.d(TAG, methodName + " getMethod NoSuchMethodException");
        }
        return method;
    }

    /**
     * Records the outcome under "BG" and NetworkRegistrationREAL_Result; no APN or state details
     * are added to the record.
     */
    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt result = new GdResultTxt("BG", "NetworkRegistrationREAL_Result", Utils.getResultString(resultType));
        this.setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), this.getDiagCode(), "", result));
    }

    protected void SendResult(String strResult) {

    }
}
