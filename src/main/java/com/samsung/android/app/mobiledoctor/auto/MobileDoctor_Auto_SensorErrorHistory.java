/*
 * Grades five sensors from error flags stored in the main report database and reports one overall
 * result. startDiagnosis first checks whether the test can run. It reports NS for an OQC process
 * outside Korea, for a non-DQA or JDM model, or when any flag reads as unsupported, and NA for an
 * excluded code. Otherwise each sensor is "na" when the device lacks it, "check" when its flag
 * reads true and "pass" otherwise. The five grades go out as a TEST_RESULT notification and are
 * stored by setGdResult, where any "check" makes the result CHECK.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode="CCS",
                     DiagType = DiagType.AUTO,
                     Repair=false)
public class MobileDoctor_Auto_SensorErrorHistory extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_SensorErrorHistory";

    String mACCResult                   = "";
    String mProxiLightResult            = "";
    String mBarometerResult             = "";
    String mGyroResult                  = "";
    String mMagneticResult              = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.i(TAG, "startDiagnosis");

        // With the defaults "IQC" and "true", a device with no stored preferences skips this
        // branch; NS needs a process type containing "OQC" and TARGET_KOREA set to "false".
        if(GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC") &&
                (GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false"))) {
            setGdResult(Defines.ResultType.NS);
        } else {
            // All five flags are read up front so the support test below can check every one of
            // them in a single condition.
            String strACC = MainReportDatabaseManager.getDataValue("MRSI+ACC");
            Log.i(TAG, "strACC : " + strACC);

            String strPROXILIGHT = MainReportDatabaseManager.getDataValue("MRSI+PROXI_LIGHT");
            Log.i(TAG, "strPROXILIGHT : " + strPROXILIGHT);

            String strBARO = MainReportDatabaseManager.getDataValue("MRSI+BARO");
            Log.i(TAG, "strBARO : " + strBARO);

            String strGYRO = MainReportDatabaseManager.getDataValue("MRSI+GYRO");
            Log.i(TAG, "strGYRO : " + strGYRO);

            String strMAG = MainReportDatabaseManager.getDataValue("MRSI+MAG");
            Log.i(TAG, "strMAG : " + strMAG);

            // The contains calls run in reverse: each one matches when the stored value is
            // contained in "not support", such as "not support" itself or "support".
            if (MainReportDatabaseManager.isDqaModel() == false || Common.isJDMmodel() == true ||
                    "not support".contains(strACC) || "not support".contains(strPROXILIGHT) || "not support".contains(strBARO) ||
                    "not support".contains(strGYRO) || "not support".contains(strMAG)) {
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            } else {
                if (isExceptedTest(getDiagCode())) {
                    setGdResult(Defines.ResultType.NA);
                } else {
                    // The device feature flag decides first, so a missing sensor is "na" whatever
                    // its stored flag says. Otherwise "true".contains(value) matches "true" and
                    // fragments of it such as "tr", giving "check", while "false" gives "pass".
                    // The same pattern repeats for each of the five sensors.
                    if (DeviceInfoManager.mAccelerometer == false) {
                        mACCResult = "na";
                    } else {
                        if ("true".contains(strACC)) {
                            mACCResult = "check";
                        } else {
                            mACCResult = "pass";
                        }
                    }

                    if (DeviceInfoManager.mProximity == false) {
                        mProxiLightResult = "na";
                    } else {
                        if ("true".contains(strPROXILIGHT)) {
                            mProxiLightResult = "check";
                        } else {
                            mProxiLightResult = "pass";
                        }
                    }

                    if (DeviceInfoManager.mBarometer == false) {
                        mBarometerResult = "na";
                    } else {
                        if ("true".contains(strBARO)) {
                            mBarometerResult = "check";
                        } else {
                            mBarometerResult = "pass";
                        }
                    }

                    if (DeviceInfoManager.mGyroFeature == false) {
                        mGyroResult = "na";
                    } else {
                        if ("true".contains(strGYRO)) {
                            mGyroResult = "check";
                        } else {
                            mGyroResult = "pass";
                        }
                    }

                    if (DeviceInfoManager.mMagnetic == false) {
                        mMagneticResult = "na";
                    } else {
                        if ("true".contains(strMAG)) {
                            mMagneticResult = "check";
                        } else {
                            mMagneticResult = "pass";
                        }
                    }

                    // Sends the five grades to the listener before the final result is set.
                    sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("ACCResult", mACCResult).
                            putString("ProxiLightResult", mProxiLightResult).
                            putString("BarometerResult", mBarometerResult).
                            putString("GyroResult", mGyroResult).
                            putString("MagneticResult", mMagneticResult));


                    // Only "check" raises the result; "na" counts like "pass", so a device lacking
                    // every sensor reports PASS. == matches because these fields are only assigned
                    // string literals.
                    if ((mACCResult == "check") || (mProxiLightResult == "check") ||
                            (mBarometerResult == "check") || (mGyroResult == "check") ||
                            (mMagneticResult == "check")) {
                        setGdResult(Defines.ResultType.CHECK);
                    } else {
                        setGdResult(Defines.ResultType.PASS);
                    }
                }
            }
        }
    }

    /**
     * The bundle and code are ignored; the grades are reported as they currently stand.
     */
    @Override
    protected void setGdResult(Defines.ResultType type, GDBundle d, int detailCmd) {
        setGdResult(type);
    }

    /**
     * Reports NA with whatever grades were set before the exception.
     */
    @Override
    public void handleGdException(GDBundle d) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * Records all five grades; on the NS and NA paths they keep whatever values they held before
     * startDiagnosis.
     */
    private void setGdResult(Defines.ResultType type) {
        GdResultTxt result = new GdResultTxt("CC", "SensorErrorHistory", Utils.getResultString(type));
        result.addValue("mACCResult", mACCResult);
        result.addValue("mProxiLightResult", mProxiLightResult);
        result.addValue("mBarometerResult", mBarometerResult);
        result.addValue("mGyroResult", mGyroResult);
        result.addValue("mMagneticResult", mMagneticResult);

        setResult(type, new GdResultTxtBuilder(mContext, Utils.getResultString(type), getDiagCode(), "", result));
    }
}
