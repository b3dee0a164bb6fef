/*
 * Decides whether the MST check applies to the device and, when it does, reads the MST driver's
 * transmit node through a shell. It reports PASS only when that node reads "waiting" plus a
 * newline. Applicability is settled in a fixed order: an excepted diag code gives NA. On A705
 * models only the sysfs support flag counts. Other models report NS when Common.isJDMmodel() is
 * true; otherwise they are tested on the support flag, or on DeviceInfoManager.mMst together with
 * the "MST" value from Support. Every outcome goes through setGdResult, which wraps it under code
 * "BV" and item "MST".
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "BV0", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_MST extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_MST";
    FingerprintManagerCompat mFingerManager;

    @Override
    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
        this.mFingerManager = FingerprintManagerCompat.from(this.mContext);
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        // An excepted diag code ends the run with NA before any sysfs or Support lookup is made.
        if (isExceptedTest(getDiagCode())) {
            sendNA();
            return;
        }

        String bMST = Support.instance().GetStringById("MST");
        Log.i(TAG, "Not Support MST Test feature - bMST : " + bMST + "  mMst : " + DeviceInfoManager.mMst);

        String model = Build.MODEL;
        // The support node counts as supporting MST only when its line is exactly "1"; any other
        // content, including an empty line, falls through to the other checks.
        String mst_support_mst = Utils.readOneLine("/sys/class/mstldo/mst_drv/support");
        Log.i(TAG, " mst_support_mst : " + mst_support_mst);
        // A705 models are decided by the support node alone, so neither the JDM check nor the
        // DeviceInfoManager fallback applies to them.
        if (model.contains("A705")) {
            if ("1".equals(mst_support_mst))
                doTest();
            else sendNS();
        } else {
            // The JDM check comes before the support flag, so such a model reports NS even when
            // the node reads "1".
            if (Common.isJDMmodel()) {
                Log.i(TAG, " JDM not support");
                sendNS();
            } else if("1".equals(mst_support_mst)) {
                doTest();
            } else {
                // Fallback: both conditions are needed. For example, mMst true with bMST "false"
                // still gives NS.
                if (DeviceInfoManager.mMst && (bMST.contains("false") == false)) {
                    doTest();
                }
                else {
                    sendNS();}
            }
        }

    }

    private void doTest() {
        String MST_Sensor_result;
        // The comparison below ignores case but needs the trailing newline: "waiting\n" or
        // "WAITING\n" passes, while "waiting" without a newline fails.
        String[] command = {"sh", "-c", "cat /sys/class/mstldo/mst_drv/transmit"};
        MST_Sensor_result = Utils.shellCommand(command);

        Log.i(TAG, "MST_Sensor_result:/" + MST_Sensor_result + "/");
        if(MST_Sensor_result.equalsIgnoreCase("waiting\n")){
            Log.i(TAG, "MstSensorCheck - MST PASS");
            SendResult("Mst"+"||"+"pass");
            setGdResult(Defines.ResultType.PASS);
            Log.i(TAG, "[total count] pass");
        }else{
            Log.i(TAG, "MstSensorCheck - MST FAIL");
            SendResult("Mst"+"||"+"fail");
            setGdResult(Defines.ResultType.FAIL);
            Log.i(TAG, "[total count] fail");
        }
    }

    private void sendNA() {
        SendResult("Mst||na");
        setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] na");
        Log.i(TAG, "MST Sensor test N/A");
    }

    /**
     * Differs from sendNA only in the ResultType passed on; the SendResult text is the same
     * "Mst||na".
     */
    private void sendNS(){
        SendResult("Mst||na");
        setGdResult(Defines.ResultType.NS);
        Log.i(TAG, "[total count] na");
        Log.i(TAG, "MST Sensor test N/A");
    }

    private void setGdResult(Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("BV", "MST", Utils.getResultString(resultType));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt);
        setResult(resultType, builder);
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any diagnostic exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int timeout) {
        setGdResult(resultType);
    }

    /**
     * No-op here, so the SendResult strings built above go nowhere in this class.
     */
    protected void SendResult(String str) {
    }

}
