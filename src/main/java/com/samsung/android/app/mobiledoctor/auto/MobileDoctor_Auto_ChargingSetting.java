/*
 * Reports whether three charging options are switched on in system settings: adaptive fast cable,
 * fast wireless and super fast cable charging. Each ge*Value method first checks a
 * floating-feature flag and returns -1 when the device lacks that option. Otherwise it returns the
 * stored setting, with 1 as the default. startDiagnosis works on a new thread. It builds the
 * "AFC=..,WFC=..,SFC=.." summary, and getmTotalRestult posts the values in a CHARGE_OPT_INFO
 * notice and classifies them. The class is then mapped to a result type and sent as
 * "ChargingOpt||<class>&&<summary>".
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.feature.SemFloatingFeature;

@DiagnosticsUnitAnno(DiagCode = "BN4", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_ChargingSetting extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_ChargingSetting";
    private static final String ITEMKEY_AFC = "AFC";
    private static final String ITEMKEY_WFC = "WFC";
    private static final String ITEMKEY_SFC = "SFC";
    /**
     * Static, so this value is shared by all instances and is written from the worker thread.
     */
    private static String mTotalResult = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle disableBundle) {
        Log.i(TAG, "startDiagnosis");

        // The work runs off the caller's thread, so startDiagnosis returns before any result is
        // set or sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                    // The excepted path sends an empty summary after "&&".
                    SendResult("ChargingOpt" + "||" + "na" + "&&");
                } else {
                    String charSettingValue = getCharSettingValue();
                    mTotalResult = getmTotalRestult();
                    if (mTotalResult == "pass") {
                        setGdResult(Defines.ResultType.PASS);
                        Log.i(TAG, "[total count] pass");
                    } else if (mTotalResult == "na") {
                        Log.i(TAG, "[total count] na");
                        setGdResult(Defines.ResultType.NA);
                    } else if (mTotalResult == "check") {
                        setGdResult(Defines.ResultType.CHECK);
                        Log.i(TAG, "[total count] Check");
                    } else {
                        setGdResult(Defines.ResultType.NA);
                        Log.i(TAG, "[total count] NA");
                    }
                    // Example: AFC on, fast wireless unsupported and SFC off gives
                    // "ChargingOpt||check&&AFC=1,WFC=-1,SFC=0".
                    String forSend = "ChargingOpt" + "||" + mTotalResult + "&&" + charSettingValue;
                    SendResult(forSend);
                }
            }
        }).start();
    }

    /**
     * Joins the three values in fixed AFC, WFC, SFC order as key=value pairs separated by commas.
     */
    private String getCharSettingValue() {
        int afc_data = geAFCValue();
        int wfc_data = geWFCValue();
        int sfc_data = geSFCValue();
        return ITEMKEY_AFC + "=" + afc_data + "," + ITEMKEY_WFC + "=" + wfc_data + "," + ITEMKEY_SFC + "=" + sfc_data;
    }

    /**
     * The order of the tests matters. If all three values equal 1 the class is pass; otherwise any
     * 0 gives check; otherwise all -1 gives na. Anything else counts as pass, such as 1, -1, 1 on
     * a device without fast wireless charging. Each test calls the getters again, which re-reads
     * the settings.
     */
    private String getmTotalRestult() {
        Log.i(TAG, "geAFCValue() : " + geAFCValue());
        Log.i(TAG, "geWFCValue() : " + geWFCValue());
        Log.i(TAG, "geSFCValue() : " + geSFCValue());

        int afc_data = geAFCValue();
        int wfc_data = geWFCValue();
        int sfc_data = geSFCValue();

        // Publishes the raw values before they are classified, including -1 for options the device
        // does not support.
        sendDiagMessage(new GDNotiBundle("CHARGE_OPT_INFO")
                .putString("AFC_OPT", String.valueOf(afc_data))
                .putString("WFC_OPT", String.valueOf(wfc_data))
                .putString("SFC_OPT", String.valueOf(sfc_data)));

        if (geAFCValue() == 1 && geWFCValue() == 1 && geSFCValue() == 1) {
            Log.i(TAG, "Defines.PASS");
            return "pass";
        } else if (geAFCValue() == 0 || geWFCValue() == 0 || geSFCValue() == 0) {
            Log.i(TAG, "Defines.CHECK");
            return "check";
        } else if (geAFCValue() == -1 && geWFCValue() == -1 && geSFCValue() == -1) {
            Log.i(TAG, "Defines.NA");
            return "na";
        } else {
            Log.i(TAG, "Defines.PASS");
            return "pass";
        }
    }

    /**
     * Returns the floating-feature flag for fast cable charging. The other two isSupport methods
     * have the same shape, each with its own flag name.
     */
    public static boolean isSupportFastCableCharging() {
        if (SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_HV"))
            return true;
        else
            return false;
    }

    public static boolean isSupportFastWirelessCharging() {
        if (SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_WIRELESS_HV"))
            return true;
        else
            return false;
    }

    public static boolean isSupportSuperFastCableCharging() {
        if (SemFloatingFeature.getInstance().getBoolean("SEC_FLOATING_FEATURE_BATTERY_SUPPORT_PD_HV"))
            return true;
        else
            return false;
    }

    /**
     * Returns -1 when the feature flag is off or the lookup throws. Otherwise it returns the
     * "adaptive_fast_charging" system setting, or 1 if that key is unset.
     */
    public int geAFCValue() {
        int system_switch = -1;
        try {
            if (isSupportFastCableCharging()) {
                system_switch = Settings.System.getInt(mContext.getContentResolver(), "adaptive_fast_charging", 1);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return system_switch;
    }

    /**
     * Works like geAFCValue, but uses the wireless feature flag and the "wireless_fast_charging"
     * key.
     */
    public int geWFCValue() {
        int wireless_switch = -1;
        try {
            if (isSupportFastWirelessCharging()) {
                wireless_switch = Settings.System.getInt(mContext.getContentResolver(), "wireless_fast_charging", 1);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return wireless_switch;
    }

    /**
     * Works like geAFCValue, but uses the PD feature flag and the "super_fast_charging" key.
     */
    public int geSFCValue() {
        int super_switch = -1;
        try {
            if (isSupportSuperFastCableCharging()) {
                super_switch = Settings.System.getInt(mContext.getContentResolver(), "super_fast_charging", 1);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return super_switch;
    }

    private void setGdResult(Defines.ResultType result) {
        // Tags the result text with the fixed code "BN" and the label "Charging Option".
        final GdResultTxt gdTxt = new GdResultTxt("BN", "Charging Option", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, final int index) {
        setGdResult(result);
    }

    protected void SendResult(String forSend) {
    }
}
