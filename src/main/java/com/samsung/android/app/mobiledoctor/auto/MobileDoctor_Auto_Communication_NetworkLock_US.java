/*
 * Decides whether a US device reports a network lock, based on a SIMD entry in the communication
 * log data and the ssu.status system property. startDiagnosis gives NS on non-USA devices. It
 * gives NA when readSimDetectLogFile cannot produce log data. Otherwise it gives PASS when either
 * source shows a lock, and CHECK when neither does. readSimDetectLogFile sets the shared mLocked
 * flag and checkingSSU sets mSSULocked. Both values go out in a TEST_NETWORKLOCKED_RESULT message
 * before the result is recorded, and mLocked is also written into the result record.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;

@DiagnosticsUnitAnno(
        DiagCode = "BGB",
        DiagType = DiagType.AUTO
)
public class MobileDoctor_Auto_Communication_NetworkLock_US extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_Communication_NetworkLock_US.class.getSimpleName();
    private boolean mLocked = false;
    private String mSSULocked = "";
    private String mCountryCode = "";

    public MobileDoctor_Auto_Communication_NetworkLock_US() {}

    @Override
    public void Initialize(Context UnitContext, Handler UnitHandler) {
        mContext = UnitContext;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        mCountryCode = SystemProperties.get("ro.csc.country_code");
        Log.i(TAG, "Country code :" + mCountryCode);

        // Java binds && tighter than ||, so this reads (excepted and Wi-Fi only) or not USA; for
        // example a USA Wi-Fi-only device that is not excepted still runs the check, while any
        // non-USA code gives NS.
        if (isExceptedTest(getDiagCode()) && DeviceInfoManager.mWifiOnly || !mCountryCode.contentEquals("USA")) { // This model should not execute this test.
            setGdResult(Defines.ResultType.NS);
        } else if (!readSimDetectLogFile()) {
            this.sendResultAndDiagMessage(Defines.ResultType.NA);
        } else {
            // Short-circuit order matters: checkingSSU runs only when the log gave no lock, so
            // mSSULocked is refreshed only in that case; a lock from either source gives PASS.
            if (!mLocked && !checkingSSU())
                this.sendResultAndDiagMessage(Defines.ResultType.CHECK);
            else
                this.sendResultAndDiagMessage(Defines.ResultType.PASS);
        }
    }

    /**
     * Every result path from the base class ends in the single-argument overload, and the bundle
     * and resend count are ignored.
     */
    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle bundle, int RemainResend) {
        this.setGdResult(resultType);
    }

    private void sendResultAndDiagMessage(Defines.ResultType resultType) {
        Log.i(TAG, "sendResultAndDiagMessage");
        sendDiagMessage(
            new GDNotiBundle("TEST_NETWORKLOCKED_RESULT").putString("SSU_PROPERTY", mSSULocked).putBoolean("LOCK", mLocked)
        );
        this.setGdResult(resultType);
    }

    private boolean checkingSSU() {
        Log.i(TAG, "checkingSSU");
        mSSULocked = SystemProperties.get("ssu.status");
        Log.i(TAG, "checkingSSU " + mSSULocked);

        if (mSSULocked.contentEquals("lock"))
            return true;
        else
            return false;
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        this.setGdResult(Defines.ResultType.NA);
    }

    /**
     * Returns true only on a model where isDqaModel holds and the data list is not null, even if
     * no SIMD entry is found; it returns false otherwise or on any exception, and sets mLocked as
     * a side effect.
     */
    private boolean readSimDetectLogFile() {
        ArrayList<String> logUsbData;
        String logData = "";
        String occurTime = null;
        SimDInfo info;

        try {
            Log.i(TAG, "readSimDetectLogFile()");
            if (MainReportDatabaseManager.isDqaModel()) {
                logUsbData = MainReportDatabaseManager.getCommunicationBigData();

                if (logUsbData == null)
                    return false;

                for ( String line : logUsbData ) {
                    // Each entry is expected as tab-separated time, tag and JSON payload; with
                    // fewer than three fields the values from the previous entry stay in use.
                    String[] lines = line.split("\t");
                    if(lines.length >= 3) {
                        occurTime = lines[0];
                        logData = lines[1];
                        line = lines[2];
                    }
                    if (logData.contains("SIMD")) {
                        info = new SimDInfo();
                        info.OccurTime = occurTime;
                        if(!MainReportDatabaseManager.valid_json(line)) // skip when invalid json format
                            continue;
                        // Strips braces and double quotes, then splits pairs on commas, so
                        // {"LOCK":"1","X":"0"} becomes LOCK:1 and X:0 and yields key LOCK with
                        // value 1.
                        line = line.replaceAll("\\{|\\}|\"","");
                        String[] contents = line.split(",");

                        for ( String subLine : contents ) {
                            if(!subLine.contains(":"))
                                continue;
                            // The limit of 2 keeps any later colons inside the value.
                            String[] sub = subLine.split(":",2);
                            if(sub[0].equals("LOCK")) {
                                info.mLock = sub[1];
                                // Any value other than exactly "0" counts as locked, and break
                                // leaves only the pair loop, so later entries are still read.
                                if(!info.mLock.contentEquals("0")) {
                                    Log.i(TAG, "mLock : " + info.mLock);
                                    mLocked = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                return true;
            } else {
                Log.i(TAG, " else MainReportDatabaseManager.isDqaModel()");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
        }
        return false;
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt result = new GdResultTxt("AG", "NetworkLock_Us", Utils.getResultString(resultType));
        result.addValue("mLocked", mLocked);
        Log.i(TAG,"Locked = "+ mLocked);
        this.setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), this.getDiagCode(), "", result));
    }

    public class SimDInfo {
        private String OccurTime;
        private String mLock;
    }
}
