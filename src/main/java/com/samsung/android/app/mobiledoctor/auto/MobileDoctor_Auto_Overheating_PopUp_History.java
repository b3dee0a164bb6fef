/*
 * Reports the records returned by MainReportDatabaseManager.getLowTempBurnList as a diagnostic
 * result. An excluded test or a non-DQA model gives NA. Otherwise an empty list gives PASS. A
 * non-empty list gives CHECK, after each record whose "PKG" matches an installed package gets an
 * icon and a label and is forwarded in a "LOWTEMPBURN" notification. Every result goes through
 * setGdResult, which wraps the type in a GdResultTxt tagged "CC" and "OverheatingPopUp".
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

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
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "CCR", DiagType=DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Overheating_PopUp_History extends MobileDoctorBase {
    private static String TAG = MobileDoctor_Auto_Overheating_PopUp_History.class.getSimpleName();

    /**
     * Reassigned on each run that passes the NA check, and holds every record read, matched or
     * not.
     */
    public static List<GDBundle> lowTempBurnList;
    /**
     * Rebuilt only when records exist, so after a run with an empty list it still holds the
     * previous run's entries.
     */
    public static List<GDBundle> lowTempBurnList_out;
    /**
     * Set to "check" when records exist and to "pass" otherwise; the branches below turn it into
     * CHECK or PASS.
     */
    String mOverHeatingResult = "";

    @Override
    public void Initialize(Context context, Handler caller) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle data) {
        Log.d(TAG, "startDiagnosis");

        if (isExceptedTest(getDiagCode()) || !MainReportDatabaseManager.isDqaModel()) {
            Log.i(TAG, "not Available.. Send NA");
            setGdResult(Defines.ResultType.NA);
        } else {
            // Check and add low_temp_burn list
            lowTempBurnList = MainReportDatabaseManager.getLowTempBurnList();
            if (lowTempBurnList.size() != 0) {
                mOverHeatingResult = "check";
                lowTempBurnList_out = new ArrayList<GDBundle>();
                PackageManager pm = mContext.getPackageManager();

                // Installed apps are fetched once and then scanned in memory for each record.
                List<ApplicationInfo> packageInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                // Each record is compared by trimmed package name, and the first match stops the
                // scan. The same bundle object is changed, so entries in lowTempBurnList also gain
                // APP_ICON and APP_NAME. Records without a match are logged but not forwarded.
                for (GDBundle obj : lowTempBurnList) {
                    String strPackage = obj.getString("PKG", "");
                    // A failure on one record is printed, and the loop moves on to the next one.
                    try {
                        for (ApplicationInfo app : packageInfo) {
                            if (app.packageName.trim().equals(strPackage.trim())) {
                                obj.putString("APP_ICON", Utils.getIconStringByapp(pm, app.packageName));
                                obj.putString("APP_NAME", String.valueOf(app != null ? mContext.getPackageManager().getApplicationLabel(app) : app.packageName));
                                lowTempBurnList_out.add(obj);
                                break;
                            }
                        }
                        Log.i(TAG, "LOW_TEMP_BURN_LIST : " + obj.toJsonString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Sent whenever records exist, even if none matched an installed app; the list is
                // then empty but the result is still CHECK.
                GDNotiBundle msg = new GDNotiBundle("LOWTEMPBURN").putBundleList("LOW_TEMP_BURN_LIST", lowTempBurnList_out);
                sendDiagMessage(msg);
            } else {
                mOverHeatingResult = "pass";
            }

            if(mOverHeatingResult == "pass") {
                Log.i(TAG, "Send PASS");
                setGdResult(Defines.ResultType.PASS);
            } else if(mOverHeatingResult == "fail" || mOverHeatingResult == "check") {
                Log.i(TAG, "Send Check");
                setGdResult(Defines.ResultType.CHECK);
            }
        }
    }

    /**
     * The NA path, the handleGdException path and both normal outcomes all end here.
     */
    private void setGdResult(Defines.ResultType rType) {
        GdResultTxt resultTxt = new GdResultTxt("CC", "OverheatingPopUp", Utils.getResultString(rType));
        setResult(rType, new GdResultTxtBuilder(mContext, Utils.getResultString(rType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    protected void SendResult(String TempResult) {

    }

    /**
     * The bundle and the code are dropped, and only the type reaches the result.
     */
    @Override
    protected void setGdResult(Defines.ResultType rType, GDBundle data, int gdCode) {
        setGdResult(rType);
    }
}
