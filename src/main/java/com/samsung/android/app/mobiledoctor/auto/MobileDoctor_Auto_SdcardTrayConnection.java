/*
 * Runs an automatic SD card tray connection check. It applies the same process-type, region and
 * card-support gates plus a model exclusion. It then reads a card-detect count and a CRC counter
 * from the report database and grades them against fixed limits. Every outcome (PASS, FAIL, NA or
 * NS) passes through setGdResult, which attaches both counters, so exits before the database reads
 * carry them empty.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "CC3", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SdcardTrayConnection extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_SdcardTrayConnection.class.getSimpleName();
    String mSdcard1Result = "";
    /**
     * Raw counter strings from the report database, kept so setGdResult can attach them to any
     * result.
     */
    String strCDCNT = "";
    String strCRC = "";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {

        Log.i(TAG, "StartDiagnosis()");

        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")) {
            if (GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
                setGdResult(Defines.ResultType.NS);
                return;
            }
        }

        if (!DeviceInfoManager.mSdCard) {
            Log.i(TAG, "NOT SUPPORT mSdCard");
            setGdResult(Defines.ResultType.NS);
            return;
        }

        // This exclusion runs before the database reads, so excluded models report empty counters.
        if (Build.MODEL.contains("A24")) {
            Log.i(TAG, "NOT SUPPORT");
            setGdResult(Defines.ResultType.NS);
            return;
        }

        strCDCNT = MainReportDatabaseManager.getDataValue("SDMC+CDCNT");
        strCRC = MainReportDatabaseManager.getDataValue("SDMC+CRC");

        if (MainReportDatabaseManager.isDqaModel()) {
            // Either counter marked unsupported yields NS. An excepted diag code, or a counter not
            // yet collected, yields NA.
            if ((!"not support".contains(strCDCNT)) && (!"not support".contains(strCRC))) {
                if (isExceptedTest(getDiagCode()) || ("not exist yet".contains(strCDCNT)) || ("not exist yet".contains(strCRC))) {
                    setGdResult(Defines.ResultType.NA);
                    return;
                }

                // From here both counters must be decimal integer strings.
                int intCDCNT = Integer.parseInt(strCDCNT);
                int intCRC = Integer.parseInt(strCRC);

                // Passes only with fewer than 1000 card-detect events and fewer than 10 CRC
                // errors. For example 999 and 9 pass, while 1000 and 0 fail.
                if (intCDCNT < 1000 && intCRC < 10) {
                    mSdcard1Result = "pass";
                } else {
                    mSdcard1Result = "fail";
                }

                // Counters are published only after grading, so NA and NS exits send no message.
                sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("CDCNT", strCDCNT).putString("CRC", strCRC));

                if (mSdcard1Result == "pass") {
                    setGdResult(Defines.ResultType.PASS);
                } else if (mSdcard1Result == "fail" || mSdcard1Result == "check") {
                    setGdResult(Defines.ResultType.FAIL);
                }

                String myResult = "SDCARD_TRAY_CON||" + mSdcard1Result + "&&" + strCDCNT + "&&" + strCRC;
                Log.i(TAG, "Result : " + myResult);
            } else {
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Builds the result record with both counters and hands it with the result type to setResult.
     */
    private void setGdResult(Defines.ResultType result) {

        GdResultTxt txt = new GdResultTxt("CC", "SdcardTrayConnection", Utils.getResultString(result));
        txt.addValue("CDCNT", strCDCNT);
        txt.addValue("CRC", strCRC);

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    /**
     * Any exception reported by the framework becomes an NA result.
     */
    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The framework's variant ignores the bundle and sub-code and delegates to the single-argument
     * version.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle data, int resultSub) {
        setGdResult(result);
    }
}
