/*
 * Judges charging health from failure counts that the host parses out of battery stats.
 * startDiagnosis records NS when the stored PROC_TYPE contains OQC and TARGET_KOREA is exactly
 * "false", and NA for an excepted test. Otherwise it registers the listener and sends
 * BATTERY_STATS_PARSING_START. On NOTI_BATT_INFO, the listener stores the three counts in fields
 * and records CHECK or PASS. setGdResult copies those fields into the result text, so an NS or NA
 * result carries whatever values the fields hold, 0 unless a message already arrived.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BN5", DiagType = DiagType.AUTO, Local = false, Repair = false)
public class MobileDoctor_ChargingError extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_ChargingError";
    /**
     * These counts are shared by the listener, which writes them, and setGdResult, which reports
     * them. They start at 0.
     */
    int Fail2Count = 0;
    int Fail7count = 0;
    int Fail30Count = 0;

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage msg) {
            if (msg != null) {
                String eventName = msg.getWhat();
                if (eventName.contentEquals("NOTI_BATT_INFO")) {


                    // A missing key counts as 0.
                    Fail2Count = msg.getInt("CHARGING_FAIL_COUNT2", 0);
                    Fail7count = msg.getInt("CHARGING_FAIL_COUNT7", 0);
                    Fail30Count = msg.getInt("CHARGING_FAIL_COUNT30", 0);

                    // The three counts are summed against a threshold of 5. For example, 2+2+1=5
                    // gives CHECK, while 2+1+1=4 gives PASS.
                    if (Fail2Count + Fail7count + Fail30Count >= 5) {
                        setGdResult(Defines.ResultType.CHECK);
                    } else {
                        setGdResult(Defines.ResultType.PASS);
                    }
                }
            }

        }
    };

    @Override
    public void startDiagnosis(final GDBundle controlInBundle) {
        Log.i(TAG, "StartDiagnosis");
        // The defaults IQC and "true" mean that missing preferences never lead to NS, because
        // "IQC" does not contain "OQC". The TARGET_KOREA comparison is exact and case-sensitive.
        if (GdPreferences.get(mContext,"PROC_TYPE","IQC").contains("OQC") && GdPreferences.get(mContext,"TARGET_KOREA","true").contentEquals("false") ) {
            setGdResult(Defines.ResultType.NS);
            return;
        }
        // This check runs before the parsing request is sent and the listener is registered, so an
        // excepted test keeps its NA result.
        if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }
        setHostNotificationListener(mHostNotificationListener);
        sendDiagMessage(new GDNotiBundle("BATTERY_STATS_PARSING_START"));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Diagnostics was not terminated normally
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle extra, int optionCode) {
        setGdResult(resultType);
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("BN", "ChargingError", Utils.getResultString(resultType));

        // The values are added under keys spelled exactly like the fields, including the lowercase
        // c in Fail7count.
        resultTxt.addValue("Fail2Count", Fail2Count);
        resultTxt.addValue("Fail7count", Fail7count);
        resultTxt.addValue("Fail30Count", Fail30Count);
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void Initialize(Context context, Handler guiHandler) {

    }

    protected void SendResult(String result) {

    }
}
