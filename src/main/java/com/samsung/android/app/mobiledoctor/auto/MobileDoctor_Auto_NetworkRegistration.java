/*
 * Runs an automatic network-registration diagnosis and reports it as PASS, NA, NS or CHECK.
 * Test-SIM devices on the Korea target, excluded tests and Wi-Fi-only devices are settled first
 * without touching telephony. Otherwise startDiagnosis reads the preferred APN row into instance
 * fields, then calls getServiceState, which reads m_strApn, so the APN query must run first.
 * getServiceState tries a compatibility call, then reflection, then the plain TelephonyManager
 * call, returning "status&&STATE" from the first that works. Every outcome goes through
 * setGdResult, which wraps it in a GdResultTxt.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.telephony.ServiceState;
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
import com.samsung.android.compat.SemCompat;

/**
 * Registers the unit as an automatic diagnosis with code AG1 and no repair step.
 */
@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AG1", Repair = false)
public class MobileDoctor_Auto_NetworkRegistration extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_NetworkRegistration";
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private static final Uri RESTORE_APN_URI = Uri.parse("content://telephony/carriers/restore");
    private static final Uri DEFAULT_APN_URI = Uri.parse("content://telephony/carriers");
    /**
     * These fields keep the preferred APN columns between calls; a later run that finds no APN row
     * keeps the old values. m_strApn starts as "", so only a null APN column, not a missing row,
     * makes getServiceState report STATE_NO_APN.
     */
    String m_strName = "";
    String m_strApn = "";
    String m_strMMSC = "";
    String m_strMMSProxy = "";
    String m_strMMSPort = "";
    String m_strMCC = "";
    String m_strMNC = "";
    boolean m_bAPNReset = false;
    private TelephonyManager mTelephonyManager;

    @Override
    public void Initialize(Context context, Handler handler) {
        // Only the context is kept; the handler is not stored.
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");

        // Both conditions are needed: the test-SIM flag and a TARGET_KOREA preference of "true",
        // which defaults to "false" when absent. Such devices get NS plus a TEST_SIM notification.
        if (GdCpManager.mIsTestSimCard && "true".contentEquals(GdPreferences.get(mContext, "TARGET_KOREA", "false"))) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM").putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(ResultType.NS);
        } else if (DeviceInfoManager.mWifiOnly || isExceptedTest(getDiagCode())) {
            // An excluded test is checked before the Wi-Fi-only flag, so an excluded Wi-Fi-only
            // device reports NA rather than NS.
            if (isExceptedTest(getDiagCode())) {
                Log.i(TAG, "This device is Wifi-only model - N/A or isExceptedTest(getDiagCode()) == true");

                setGdResult(ResultType.NA);
                SendResult("NetworkRegistration||na&&");
                Log.i(TAG, "[total count] na");
            } else if (DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "This device is Wifi-only model - N/A or isExceptedTest(getDiagCode()) == true");

                setGdResult(ResultType.NS);
                SendResult("NetworkRegistration||na&&");
                Log.i(TAG, "[total count] nS");
            } else {
                Log.i(TAG, "This device is Wifi-only model - N/A or isExceptedTest(getDiagCode()) == true");

                setGdResult(ResultType.NA);
                SendResult("NetworkRegistration||na&&");
                Log.i(TAG, "[total count] na");
            }
        } else {
            String strESB = "";
            String strServiceState = "";

            Cursor cursor = mContext.getContentResolver().query(PREFERRED_APN_URI, null, null, null,
                    null);
            // If the query returns no row, strESB stays "", and the result ends with a bare
            // separator, e.g. "NetworkRegistration||pass&&STATE_IN_SERVICE&&".
            if (cursor != null && cursor.moveToFirst()) {
                m_strName = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.NAME));
                m_strApn = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.APN));
                m_strMMSC = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MMSC));
                m_strMMSProxy = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MMSPROXY));
                m_strMMSPort = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MMSPORT));
                m_strMCC = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MCC));
                m_strMNC = cursor.getString(cursor.getColumnIndex(Telephony.Carriers.MNC));
                Log.i(TAG, "getPreferedApnSettings() name : " + m_strName + ", apn : " + m_strApn + ", MMSC : " + m_strMMSC + ", MMS proxy : " + m_strMMSProxy
                        + ", MMS port : " + m_strMMSPort + ", mcc : " + m_strMCC + ", MNC : " + m_strMNC);
                // String concatenation turns a null column into the text "null", so all seven
                // slots are always present in strESB.
                strESB = m_strName + "&&" + m_strApn + "&&" + m_strMMSC + "&&" + m_strMMSProxy + "&&" + m_strMMSPort + "&&" + m_strMCC + "&&" + m_strMNC;
                cursor.close();
                try {
                    // The two-second pause blocks the calling thread and happens only when an APN
                    // row was found; an interrupt is printed and the check goes on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if (cursor != null) {
                cursor.close();
            }
            strServiceState = getServiceState();

            String strResult = "NetworkRegistration||" + strServiceState + "&&" + strESB;
            SendResult(strResult);

            // The whole string is searched, status first. A result of "null&&STATE_NO_APN" (in
            // service, null APN) contains neither "pass" nor "na", so it is reported as CHECK, as
            // are "check" and "fail".
            if (strServiceState.contains("pass")) {
                setGdResult(ResultType.PASS);
                Log.i(TAG, "[total count] pass");
            }
            else if (strServiceState.contains("na")) {
                setGdResult(ResultType.NA);
                Log.i(TAG, "[total count] na");
            }
            else {
                setGdResult(ResultType.CHECK);
                Log.i(TAG, "[total count] Check");
            }

            Log.i(TAG, strResult);
        }
    }

    private String getServiceState() {
        int iServiceState = -1;
        String status = null;

        String strState = null;
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // A NoSuchMethodError here falls through to the reflection attempt; any other
            // exception or error returns "na&&" with strState still null, giving "na&&null".
            iServiceState = SemCompat.getServiceState(mTelephonyManager);

            // The Wi-Fi-only or excluded case yields "na&&STATE_WIFI_DEVICE" whatever the service
            // state is.
            if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
                Log.i(TAG, "This device is Wifi-only model - N/A");

                status = "na";
                strState = "STATE_WIFI_DEVICE";
            } else if (iServiceState == ServiceState.STATE_IN_SERVICE && m_strApn != null) {
                status = "pass";
                strState = "STATE_IN_SERVICE";
            } else if (iServiceState == ServiceState.STATE_IN_SERVICE && m_strApn == null)
                strState = "STATE_NO_APN";
            else {
                // Out of service, emergency only, power off and any other value are all reported
                // as "check", differing only in the state name.
                if (iServiceState == ServiceState.STATE_OUT_OF_SERVICE)
                    strState = "STATE_OUT_OF_SERVICE";
                else if (iServiceState == ServiceState.STATE_EMERGENCY_ONLY)
                    strState = "STATE_EMERGENCY_ONLY";
                else if (iServiceState == ServiceState.STATE_POWER_OFF)
                    strState = "STATE_POWER_OFF";
                else
                    strState = "UNKOWN";

                status = "check";
            }

            return status + "&&" + strState;
        } catch (NoSuchMethodError e) {
            Log.i(TAG, "NoSuchMethodError");
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return "na&&" + strState;
        }

        // getServiceState() is not available directly; look it up by reflection
        try {
            // Reflection fetches the ServiceState and then its getState; a null ServiceState falls
            // back to the state for subscriber 0. Any exception or error here is swallowed and the
            // last attempt runs.
            Object obj = mTelephonyManager.getClass().getMethod("getServiceState").invoke(mTelephonyManager);
            Integer iTemp = -1;
            if (obj == null) {
                iTemp = mTelephonyManager.getServiceStateForSubscriber(0).getState();
            } else {
                iTemp = (Integer) obj.getClass().getMethod("getState").invoke(obj);
            }

            // Same mapping as the first attempt, applied to the state read by reflection.
            if (DeviceInfoManager.mWifiOnly || isExceptedTest(getDiagCode())) {
                Log.i(TAG, "This device is Wifi-only model - N/A");

                status = "na";
                strState = "STATE_WIFI_DEVICE";
            } else if (iTemp == ServiceState.STATE_IN_SERVICE && m_strApn != null) {
                status = "pass";
                strState = "STATE_IN_SERVICE";
            } else if (iTemp == ServiceState.STATE_IN_SERVICE && m_strApn == null)
                strState = "STATE_NO_APN";
            else {
                if (iTemp == ServiceState.STATE_OUT_OF_SERVICE)
                    strState = "STATE_OUT_OF_SERVICE";
                else if (iTemp == ServiceState.STATE_EMERGENCY_ONLY)
                    strState = "STATE_EMERGENCY_ONLY";
                else if (iTemp == ServiceState.STATE_POWER_OFF)
                    strState = "STATE_POWER_OFF";
                else
                    strState = "UNKOWN";

                status = "check";
            }

            return status + "&&" + strState;
        } catch (Exception | Error ex) {
            // fall through to the last attempt below
        }

        try {
            Log.i(TAG, "Newstate 1");
            // This last attempt skips the Wi-Fi-only check and labels non-service states "fail"
            // instead of "check"; startDiagnosis treats both as CHECK.
            int state = mTelephonyManager.getServiceState().getState();
            Log.i(TAG, "Newstate " + state);
            if (state == ServiceState.STATE_IN_SERVICE && m_strApn != null) {
                status = "pass";
                strState = "STATE_IN_SERVICE";
            } else if (state == ServiceState.STATE_IN_SERVICE && m_strApn == null)
                strState = "STATE_NO_APN";
            else {
                if (state == ServiceState.STATE_OUT_OF_SERVICE)
                    strState = "STATE_OUT_OF_SERVICE";
                else if (state == ServiceState.STATE_EMERGENCY_ONLY)
                    strState = "STATE_EMERGENCY_ONLY";
                else if (state == ServiceState.STATE_POWER_OFF)
                    strState = "STATE_POWER_OFF";
                else
                    strState = "UNKOWN";

                status = "fail";
            }
            return status + "&&" + strState;
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }
        // Reached only when the last attempt also threw; strState is then still null, so the text
        // is "na&&null".
        return "na&&" + strState;
    }


    /**
     * Builds the result text under category "AG" with the result's display string and hands it,
     * with the diagnosis code, to the base class.
     */
    private void setGdResult(ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AG", "NetworkRegistration", Utils.getResultString(result));

        setResult(result, new GdResultTxtBuilder(mContext, Utils
                .getResultString(result), getDiagCode(), "", resultTxt));
    }

    /**
     * The body is empty here, so the composed result string goes only to the log unless a subclass
     * overrides this.
     */
    protected void SendResult(String strResult) {
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any exception raised during the diagnosis is reported as NA.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gdBundle, int reasonCode) {
        setGdResult(result);
    }

}
