/*
 * Dual-battery vendor check that, when run, reports NS at once with both vendor fields at their
 * "na" defaults. CheckBatteryStatus holds the comparison: it reads the main and sub battery id
 * files from sysfs into the vendor fields. It sets mTotalResult to pass when the ids match, fail
 * when they differ, ns when either file is missing and na on any exception. The result entry
 * carries both vendor strings.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.io.IOException;

@DiagnosticsUnitAnno(DiagCode = "BN8",
        DiagType = DiagType.AUTO,
        Repair = false)
public class MobileDoctor_Auto_BatteryDual_Vendor extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_BatteryDual_Vendor";

    /**
     * Vendor ids as read from sysfs; each is "na" until CheckBatteryStatus reads it, and
     * Initialize resets both.
     */
    String mMainBattVendor = "na";
    String mSubBattVendor = "na";
    /**
     * Outcome code set only by CheckBatteryStatus.
     */
    String mTotalResult = "na";

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mMainBattVendor = "na";
        mSubBattVendor = "na";
    }

    @Override
    public void startDiagnosis(GDBundle results) {
        Log.i(TAG, "startDiagnosis");
        // Reports NS directly without reading any battery data, so the report carries the current
        // vendor field values.
        setGdResult(Defines.ResultType.NS);
    }

    /**
     * Builds the report entry under code BN with both vendor strings.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt txt = new GdResultTxt("BN", "BatteryDualVendor", Utils.getResultString(result));
        txt.addValue("MainBattVendor", mMainBattVendor);
        txt.addValue("SubBattVendor", mSubBattVendor);

        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt);
        setResult(result, builder);
    }

    @Override
    public void handleGdException(GDBundle options) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle options, int testKind) {
        setGdResult(result);
    }

    public void CheckBatteryStatus() throws IOException {

        Log.i(TAG, "CheckBatteryStatus");

        File main_id = new File("/sys/class/power_supply/battery/batt_battery_id");
        File sub_id = new File("/sys/class/power_supply/battery/batt_sub_battery_id");

        try {
            // A missing main id file returns before the sub id is read, which leaves
            // mSubBattVendor unchanged.
            if (main_id.exists()) {
                mMainBattVendor = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_battery_id");
                Log.i(TAG, "MainBattVendor.exists() :  MainBattVendor - " + mMainBattVendor);
            } else {
                Log.i(TAG, "MainBattVendor.exists() EMPTY!");
                mTotalResult = "ns";
                return;
            }
            if (sub_id.exists()) {
                mSubBattVendor = Common.GetTextFromFile("/sys/class/power_supply/battery/batt_sub_battery_id");
                Log.i(TAG, "SubBattVendor.exists() :  SubBattVendor - " + mSubBattVendor);
            } else {
                Log.i(TAG, "SubBattVendor.exists() EMPTY!");
                mTotalResult = "ns";
                return;
            }

            // Exact string comparison: the ids must match character for character, including case
            // and any whitespace the file text contains.
            if (mMainBattVendor.equals(mSubBattVendor)) {
                mTotalResult = "pass";
            } else {
                mTotalResult = "fail";
            }
        } catch (Exception e) {
            // An exception gives na, which is kept distinct from ns for a missing file.
            Log.i(TAG, "Exception : NA");
            mTotalResult = "na";
        }
    }
}
