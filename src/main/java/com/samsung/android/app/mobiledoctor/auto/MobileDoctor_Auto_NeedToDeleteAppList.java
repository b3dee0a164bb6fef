/*
 * Checks whether apps that RiskAppManager reports as risky are installed. Global targets pass at
 * once and excepted diag codes get NS. Otherwise the manager refreshes, and then its installed
 * list decides the result: non-empty gives CHECK, empty gives PASS and null gives NA. The manager
 * is taken from mDiagnosticsService in Initialize, so Initialize must run before startDiagnosis.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.RiskAppManager;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

@DiagnosticsUnitAnno(DiagType = DiagType.AUTO, DiagCode = "AC3", Repair = false)
public class MobileDoctor_Auto_NeedToDeleteAppList extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_NeedToDeleteAppList.class.getSimpleName();
    private RiskAppManager mRiskAppManager;
    private ArrayList<RiskAppManager.RiskAppInfo> mInstalledBlackAppList;
    private Defines.ResultType mResultType;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mInstalledBlackAppList = new ArrayList<RiskAppManager.RiskAppInfo>();
        // startDiagnosis relies on this manager, so mDiagnosticsService must already be set when
        // Initialize is called.
        mRiskAppManager = mDiagnosticsService.getRiskAppManager();
        mResultType = Defines.ResultType.NOT_FINISHED;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");

        // TARGET_GLOBAL defaults to "false", so this shortcut applies only when the preference is
        // set to "true". It also bypasses the excepted-code check.
        if (GdPreferences.get(mContext, "TARGET_GLOBAL", "false").contentEquals("true")) {
            setGdResult(Defines.ResultType.PASS);
            return;
        }

        // In this unit an excepted diag code gives NS rather than NA.
        if (!isExceptedTest(getDiagCode())) {
            List<RiskAppManager.RiskAppInfo> riskAppInfoList = null;
            setHostNotificationListener(mHostNotificationListener);
            // The refresh runs on every diagnosis, before the installed list is read.
            mRiskAppManager.updateRiskApp();
            riskAppInfoList = mRiskAppManager.getInstalledRiskAppList();

            // A null list is reported as NA rather than being treated as empty.
            if (riskAppInfoList != null) {
                Log.i(TAG, "riskAppInfoList.size() : " + riskAppInfoList.size());
                if (riskAppInfoList.size() > 0) {
                    Log.i(TAG, "result check");
                    setGdResult(Defines.ResultType.CHECK);
                } else {
                    Log.i(TAG, "result pass");
                    setGdResult(Defines.ResultType.PASS);
                }
            } else {
                Log.i(TAG, "riskAppInfoList == null, n/a");
                setGdResult(Defines.ResultType.NA);
            }

        } else {
            Log.i(TAG, "Excepted list so, NS()");
            setGdResult(Defines.ResultType.NS);
        }
    }
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage gdHostMessage) {
            if (gdHostMessage != null) {
                gdHostMessage.getWhat();
            }
        }
    };


    /**
     * Every outcome is reported with group AC and name NeedToDeleteAppList.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AC", "NeedToDeleteAppList", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int stringId) {
        setGdResult(result);
    }
}
