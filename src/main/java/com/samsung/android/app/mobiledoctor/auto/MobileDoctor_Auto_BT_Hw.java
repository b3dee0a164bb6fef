/*
 * Checks Bluetooth hardware health from two vendor system properties that count Bluetooth init
 * failures and slimbus failures. When the unit is not excluded and the device model matches,
 * startDiagnosis registers a host listener and then starts a worker thread. The worker parses both
 * properties into the shared counters and sends them to the host. No verdict is set on the success
 * path at that point: the verdict comes later, when the host replies "VALUE_RECEIVE_COMPLETE" and
 * the listener compares the same counters against fixed limits. Every outcome goes through the
 * private setGdResult, so the result text always carries both counters.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.GdSystemProperties;

@DiagnosticsUnitAnno(DiagCode = "AL5", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_BT_Hw extends MobileDoctorBase {

    private static String TAG = "Auto_BT_Hw";
    /**
     * Failure counters are written by the worker thread and read by the host listener. Each stays
     * 0 when its property is empty.
     */
    private int mInitFail = 0;
    private int mSlimbusFail = 0;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        // Clears counts left over from an earlier run of this unit.
        mInitFail = 0;
        mSlimbusFail = 0;
    }

    private boolean isTargetDevice() {
        // Matches by substring, so any model name that merely contains one of these codes,
        // including longer variants, counts as a target.
        return  android.os.Build.MODEL.contains("F91")   || android.os.Build.MODEL.contains("SCG05")  || android.os.Build.MODEL.contains("W2021") ||
                android.os.Build.MODEL.contains("F92")   || android.os.Build.MODEL.contains("SC-55B") || android.os.Build.MODEL.contains("SCG11") ||
                android.os.Build.MODEL.contains("W2022") || android.os.Build.MODEL.contains("F93")   || android.os.Build.MODEL.contains("SC-55C") ||
                android.os.Build.MODEL.contains("SCG16") || android.os.Build.MODEL.contains("W9023");
    }

    private void setGdResult(ResultType result)    {
        // Attaches both counters even for NA or NS results. After a partial parse failure, an
        // already parsed init count is kept.
        GdResultTxt resultTxt = new GdResultTxt("AL", "Bluetooth", Utils.getResultString(result));
        resultTxt.addValue("BT_INIT_FAIL", mInitFail);
        resultTxt.addValue("BT_SLIMBUS_FAIL", mSlimbusFail);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result),getDiagCode(),"",resultTxt));
    }

    @Override
    public boolean onPreStart(GDBundle param) {
        return false;
    }

    @Override
    protected void setGdResult(ResultType rst, GDBundle result, int resultID) {
        // Ignores the bundle and id and reports only the result type with the current counters.
        setGdResult(rst);
    }

    @Override
    public void handleGdException(GDBundle param) {
        setGdResult(ResultType.NA);
    }

    @Override
    public void startDiagnosis(GDBundle param) {
        Log.i(TAG, "startDiagnosis");
        // The exclusion check comes first, so an excluded unit reports NA even on a non-target
        // model.
        if(isExceptedTest(getDiagCode()))   {
            setGdResult(ResultType.NA);
        } else if(isTargetDevice())    {              
            setHostNotificationListener(mHostNotificationListener);
            (new Thread(mStartDiagnosisRunnable)).start();
        } else    {
            setGdResult(ResultType.NS);
        }
        return;
    }

    protected void SendResult(String result) {
        return;
    }

    private Runnable mStartDiagnosisRunnable = new Runnable()    {

        @Override
        public void run()    {
            // Resets at the start of each run so a failed read never reports counts from a
            // previous run.
            mInitFail = 0;
            mSlimbusFail = 0;
            String sysInitFail = "";
            String sysSlimbusFail = "";

            try {
                // A missing property yields the empty default rather than an exception. Only a
                // thrown error from the property read ends the run with NA.
                sysInitFail = GdSystemProperties.get("vendor.bluetooth_init_fail", "");
            } catch(Exception e)    {
                Log.i(TAG, "InitFail Exception " + e.getMessage());
                setGdResult(ResultType.NA);
                return;
            }
            try {
                sysSlimbusFail = GdSystemProperties.get("vendor.bluetooth_slimbus_fail", "");
            } catch(Exception e)    {
                Log.i(TAG, "SlimbusFail Exception " + e.getMessage());
                setGdResult(ResultType.NA);
                return;
            }
            Log.i(TAG, "BtHw init_fail:[" + sysInitFail + "], slimbus_fail:[" + sysSlimbusFail + "]");

            try {
                // An empty value keeps the count at 0, so an unset property counts as no failures.
                // A non-numeric value such as "abc" throws NumberFormatException and gives NA.
                if(!sysInitFail.isEmpty()) {
                    mInitFail = Integer.parseInt(sysInitFail);
                }
            } catch (Exception e) {
                setGdResult(ResultType.NA);
                return;
            }
            try {
                if(!sysSlimbusFail.isEmpty()) {
                    mSlimbusFail = Integer.parseInt(sysSlimbusFail);
                }
            } catch (Exception e) {
                setGdResult(ResultType.NA);
                return;
            }

            Log.i(TAG, "BtHw casted init_fail:[" + mInitFail + "], slimbus_fail:[" + mSlimbusFail + "]");
            // Only reports the counts to the host; the pass/fail decision waits for the host's
            // reply in the listener.
            GDNotiBundle gdNoti = new GDNotiBundle("BT_HW_ERROR_VALUE");
            gdNoti.putInt("BT_INIT_FAIL", mInitFail);
            gdNoti.putInt("BT_SLIMBUS_FAIL", mSlimbusFail);
            sendDiagMessage(gdNoti);
            return;        
        }
    };

    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            // Null messages and any other message type are ignored and set no result.
            if(message != null && message.getWhat().contentEquals("VALUE_RECEIVE_COMPLETE"))    {
                // Both limits are strict: init 29 with slimbus 9 passes, while init 30 or slimbus
                // 10 fails.
                if(mInitFail < 30 && mSlimbusFail < 10)    {
					setGdResult(ResultType.PASS);
                } else    {
                    setGdResult(ResultType.FAIL);
                }
            }
            return;
        }
    };
}
