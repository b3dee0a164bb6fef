/*
 * Reports whether installed apps appear on the risk list held by RiskAppManager: CHECK when at
 * least one is installed, PASS when none are, NA when the manager returns no list, and NS when the
 * test code is on the excepted list. Initialize must run first because it fetches the manager from
 * mDiagnosticsService and creates the list whose size every result carries. startDiagnosis
 * refreshes the manager, copies its list into mInstalledBlackAppList, and setGdResult adds that
 * count to the result text.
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

@DiagnosticsUnitAnno(DiagCode="AC0", DiagType=DiagType.AUTO, Repair=false)
public class MobileDoctor_Auto_RiskAppList extends MobileDoctorBase {

    private static String TAG = "MobileDoctor_Auto_RiskAppList";

    /**
     * Holds the risk apps from the latest read; setGdResult reads its size, so it must be non-null
     * before any result is set.
     */
    private ArrayList<RiskAppManager.RiskAppInfo> mInstalledBlackAppList;
    private Defines.ResultType mResultType;
    private RiskAppManager mRiskAppManager;

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                message.getWhat();
            }
        }
    };

    public MobileDoctor_Auto_RiskAppList() {
    }

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mInstalledBlackAppList = new ArrayList<RiskAppManager.RiskAppInfo>();
        // The manager comes from the base class's mDiagnosticsService, which must already be
        // available when Initialize runs.
        mRiskAppManager = mDiagnosticsService.getRiskAppManager();
        mResultType = Defines.ResultType.NOT_FINISHED;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // A stored TARGET_GLOBAL value of "true" passes at once, before the excepted check and
        // without refreshing the list, so the reported count is whatever Initialize or an earlier
        // run left.
        if(GdPreferences.get(mContext, "TARGET_GLOBAL", "false").contentEquals("true")) {
            setGdResult(Defines.ResultType.PASS);
            return;
        }

        boolean isExcepted = isExceptedTest(getDiagCode());
        if(isExcepted) {
            Log.i(TAG, "Excepted list so, NS()");
            setGdResult(Defines.ResultType.NS);
            return;
        }

        setHostNotificationListener(mHostNotificationListener);
        // updateRiskApp is called before the installed list is read on each run.
        mRiskAppManager.updateRiskApp();

        List<RiskAppManager.RiskAppInfo> riskAppInfoList = mRiskAppManager.getInstalledRiskAppList();
        if (riskAppInfoList != null) {
            Log.i(TAG, "riskAppInfoList.size() : " + riskAppInfoList.size());
            // The list is copied here so the count in the result matches what this run saw.
            mInstalledBlackAppList = new ArrayList<>(riskAppInfoList);
            if (riskAppInfoList.size() > 0) {
                Log.i(TAG, "result check");
                setGdResult(Defines.ResultType.CHECK);
            } else {
                Log.i(TAG, "result pass");
                setGdResult(Defines.ResultType.PASS);
            }
        } else {
            Log.i(TAG, "riskAppInfoList == null, n/a");
            // A null list leaves mInstalledBlackAppList as it was, so the NA result reports the
            // earlier count.
            setGdResult(Defines.ResultType.NA);
        }
    }

    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AC", "BlackListApp", Utils.getResultString(result));
        // The count of the installed risk apps that startDiagnosis read, 0 where it read none.
        resultTxt.addValue("RiskAppList_Cnt", mInstalledBlackAppList.size());

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Any exception during the diagnosis is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int errCode) {
        setGdResult(result);
    }

}
