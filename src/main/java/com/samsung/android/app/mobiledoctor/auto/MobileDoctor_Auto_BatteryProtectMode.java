/*
 * Reports the battery protection setting as a diagnostic result. startDiagnosis reads a mode
 * through isProtectBatteryEnabled and a version flag through checkOneUiver, maps them to NS, PASS
 * or CHECK, then sends both values in a BATTERY_PROTECT_MODE bundle. A reading of -1 from either
 * gives NS, mode 0 gives PASS, and any other mode gives CHECK. The bundle is sent on every run
 * that is not excluded, including the NS case.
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

@DiagnosticsUnitAnno(DiagCode = "BND", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BatteryProtectMode extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_BatteryProtectMode.class.getSimpleName();

    public final static String FLOATING_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF = "SEC_FLOATING_FEATURE_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF";

    public static final String KEY_PROTECT_BATTERY = "protect_battery";
    public static final String ONEUIVER = "ONEUIVER";

    protected Context mContext;

    public int mOneUiVer = -1;

    private int mBatteryProtectionMode = 0;

    @Override
    public void Initialize(Context mContext, Handler mHandler) {
        this.mContext = mContext;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
        } else {
            //Check KEY_PROTECT_BATTERY
            mBatteryProtectionMode = isProtectBatteryEnabled(mContext);

            //checkOneUiver
            mOneUiVer = checkOneUiver();

            // The version value only decides NS; 0 and 1 are treated alike, so mode 2 with version
            // 1 still gives CHECK.
            if (mBatteryProtectionMode == -1 || mOneUiVer == -1) {
                setGdResult(Defines.ResultType.NS);
            } else if (mBatteryProtectionMode == 0) {
                setGdResult(Defines.ResultType.PASS);
            } else {
                setGdResult(Defines.ResultType.CHECK);
            }

            // set data to GDNotiBundle
            GDNotiBundle mGDNotiBundle = new GDNotiBundle("BATTERY_PROTECT_MODE");
            // The mode is sent as a string and the version as an int, including -1 when
            // unreadable.
            mGDNotiBundle.putString(KEY_PROTECT_BATTERY, String.valueOf(mBatteryProtectionMode));
            mGDNotiBundle.putInt(ONEUIVER, mOneUiVer);
            sendDiagMessage(mGDNotiBundle);
        }
    }

    /**
     * Reads the version property through a shell getprop and returns 1 below 60100 and 0 at or
     * above it, so 50100 gives 1; an empty or non-numeric value makes parseInt throw, leaving -1.
     */
    private int checkOneUiver() {

        int result = -1;

        try {
            String oneUiVer = Utils.shellCommand("getprop ro.build.version.oneui").trim();
            Log.i(TAG, "oneUiVer : " + oneUiVer);
            //OneUIVer 6.1 is 60100
            if (Integer.parseInt(oneUiVer) < 60100) {
                result = 1;
                Log.i(TAG, "lower than OneUi 6.1");
            } else {
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }


        return result;
    }

    /**
     * Returns true only when the floating feature flag is set; any Exception or Error from the
     * lookup returns false, which makes isProtectBatteryEnabled return -1.
     */
    public static boolean isSupportNewProtectBattery() {
        try {
            SemFloatingFeature sff = SemFloatingFeature.getInstance();
            if (sff.getBoolean(FLOATING_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        catch (Error e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Maps the global setting to a reduced code: stored 1 or 2 give 1, 3 gives 2, 4 gives 3, and
     * an absent key, 0 or any other value gives 0; a missing feature or any exception gives -1.
     */
    public static int isProtectBatteryEnabled(Context context) {
        try {
            if (!isSupportNewProtectBattery()) {
                Log.i(TAG, "Not support isSupportNewProtectBattery()");
                return -1;
            }

            // return value
            // 0 : OFF
            // 1 : MAXIMUM (85%)
            // 2 : BASIC
            // 3 : Adaptive protection
            if (Settings.Global.getInt(context.getContentResolver(), KEY_PROTECT_BATTERY, 0) == 1 ||
                    Settings.Global.getInt(context.getContentResolver(), KEY_PROTECT_BATTERY, 0) == 2) {
                Log.i(TAG, "KEY_PROTECT_BATTERY MAXIMUM (85%)");
                return 1;
            } else if (Settings.Global.getInt(context.getContentResolver(), KEY_PROTECT_BATTERY, 0) == 3) {
                Log.i(TAG, "KEY_PROTECT_BATTERY BASIC");
                return 2;
            } else if (Settings.Global.getInt(context.getContentResolver(), KEY_PROTECT_BATTERY, 0) == 4) {
                Log.i(TAG, "KEY_PROTECT_BATTERY Adaptive protection");
                return 3;
            } else {
                Log.i(TAG, "KEY_PROTECT_BATTERY Turn Off");
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void handleGdException(GDBundle e) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle error, int repairResult) {
        setGdResult(result);
    }

    /**
     * Records only the result string under UpdateBND_Result; unlike the bundle, it carries neither
     * the mode nor the version.
     */
    protected void setGdResult(Defines.ResultType resultType) {
        GdResultTxt txt = new GdResultTxt("BN", "UpdateBND_Result",
                Utils.getResultString(resultType));

        GdResultTxtBuilder result = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType),
                getDiagCode(), "", txt);

        setResult(resultType, result);
    }
}
