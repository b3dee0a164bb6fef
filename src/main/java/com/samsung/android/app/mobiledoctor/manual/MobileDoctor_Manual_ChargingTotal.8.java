package com.samsung.android.app.mobiledoctor.manual;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.gdproxy.SEPVerManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagOrder = 30151, DiagCode = "BW3", DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {

    private static String TAG = "MobileDoctor_Manual_ChargingTotal";

    private static Context mContext;

    /**
     * These views are static and shared by every instance, and the result strings read their text
     * when a result button is pressed.
     */
    static TextView type_result_normal;
    static TextView type_result_afc;
    static TextView type_result_direct;
    static TextView type_result_wireless;
    static TextView type_result_wps;

    private TimerTask timerJob;
    Timer timer;
    PowerManager.WakeLock mWakeLock_partial;

    int Fail2Count = 0,Fail7count = 0,Fail30Count = 0;
    String direct_charging_status;

    /**
     * These values are added unchanged to the GD result text, so one still at its initial value is
     * sent as "NA" or empty.
     */
    String chargingError_result = "NA";
    String mWaterResult = "";
    String wetCount = "";
    String wetTime = "";
    String chargingCount = "";
    String chargingTime = "";
    int WLVTM = 0;
    String mAICLCountResult = "";
    String strAICLCount = "";
    String mSwellingChargingResult = "";
    String strSwellingCharingCount = "";
    String strSwellingTotalCount = "";
    String mAFCErrorResult = "";
    String strAFCERRORCNT = "";
    String strDCDTMOCNT = "";
    String mCCShortResult = "";

    private boolean CHECK_BOTH_SIDE = false;

    /**
     * mTotalResult is static, so a later instance overwrites the string built by an earlier one.
     */
    private static String mTotalResult;
    public boolean bSentResult = false;

    /**
     * -1 means this type was not measured. It is sent as-is in the result strings and bundles.
     */
    public int mCurrentAvg_normal = -1;
    public int mCurrentAvg_afc = -1;
    public int mCurrentAvg_wireless = -1;
    public int mCurrentAvg_wps = -1;
    public int mCurrentAvg_direct = -1;
    public int plugType = 0;
    private int mBatt_soc = -1;
    public int level = 0;
    private int afcStatus;

    private List<GDBundle> mChargerCurrentList = new ArrayList<GDBundle>();
    /**
     * -1 is reported as "NA" by getResultByType until a measurement sets a code.
     */
    int total_result_normal = -1;
    int total_result_afc = -1;
    int total_result_afc1 = -1;
    int total_result_wireless = -1;
    int total_result_wps = -1;
    int total_result_direct = -1;
    int total_result_direct1 = -1;
    boolean total_result = false;

    private boolean USE_JIG = false;

    public enum status {
        DISABLED, ENABLING, ENABLED, CONNECTED, CHARGING
    }

    /**
     * The start button refuses sharing mode while plugType is 0 unless this status is CHARGING.
     */
    status wirelessPowerSharingStatus = status.DISABLED;
    boolean mToggle_wps_btn = false;

    /**
     * Once set, this makes every checkSpec call return -3.
     */
    private boolean mIsDisConDuringMeasureing = false;

    private List<Integer> mCC_CSHORT = new ArrayList<Integer>();
    private List<Integer> mCC_SVSHT = new ArrayList<Integer>();
    private List<Integer> mCC_SGSHT = new ArrayList<Integer>();
    private List<Integer> mM_AFCERR = new ArrayList<Integer>();
    private List<Integer> mM_DCDTMO = new ArrayList<Integer>();
    private int mPortStatus = 0;

    /**
     * @param type measure type ("none" resolves to the current measure type)
     * @param curr current average
     * @param volt voltage
     * @return 1 pass, 0 fail, 2 pass at high SOC, -3 disconnected during measuring
     */
    private int checkSpec(String type, int curr, int volt) {
        String chargingType;

        Log.i(TAG, "[checkSpec] mBatt_soc : " + mBatt_soc
                + " plugType : " + plugType
                + " type : " + type
                + " curr : " + curr
                + " volt : " + volt
                + " level : " + level);

        // The disconnect check comes before type resolution and every spec, so a disconnect during
        // measuring reports -3 ("Fail_Disconnect") whatever the current and voltage were.
        if (mIsDisConDuringMeasureing) {
            return -3;
        }

        if ("none".equals(type)) {
            type = getMeasureType();
        }

        // The WPS checks have no SOC cut. Current and voltage must both be in range, and a voltage
        // of 9000 passes while 6500 fails.
        if ("WPS_1".equals(type)) { //For phone
            if ((100 < curr) && (curr <= 1600) && (6500 < volt) && (volt <= 9000)) {
                Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] PASS");
                return 1;
            } else {
                Log.i(TAG, "[PHONE] [100 < curr <= 1600] && [6500 < volt <= 9000] FAIL");
                return 0;
            }
        } else if ("WPS_2".equals(type)) { //For gear
            if ((100 < curr) && (curr <= 2000) && (4000 < volt) && (volt <= 8000)) {
                Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] PASS");
                return 1;
            } else {
                Log.i(TAG, "[GEAR] [100 < curr <= 2000] && [4000 < volt <= 8000] FAIL");
                return 0;
            }
        } else if ("WIRELESS".equals(type)) {
            // Both mBatt_soc and level must be below 80 before the current is checked. If either
            // is 80 or more the result is 2 ("Pass_HighSOC") without looking at curr, e.g.
            // mBatt_soc 79 with level 85 gives 2.
            if (mBatt_soc < 80 && level < 80) {
                if ((700 < curr) && (curr <= 3550)) {
                    Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] PASS");
                    return 1;
                } else {
                    Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] FAIL");
                    return 0;
                }
            } else {
                Log.i(TAG, "[WIRELESS][700 <= curr <= 3550] RESULT_BATT_CUT_PASS");
                return 2;
            }

        } else if ("DC".equals(type)) {
            int constSoc = 80;
            // Build.MODEL.contains matches substrings, so any model name holding "A70" or "A80"
            // uses the lower 50 cut.
            if (Build.MODEL.contains("A70") || Build.MODEL.contains("A80")) {
                constSoc = 50;
            }
            // The current only passes when the charging_type node reads exactly "PDIC_APDO". Any
            // other value fails even when curr is between 1000 and 8800. This range is inclusive
            // at both ends, unlike the other types, whose lower bound is strict: NORMAL fails at
            // 650 and passes at 651.
            if (mBatt_soc < constSoc && level < constSoc) {
                chargingType = readNode("/sys/class/power_supply/battery/charging_type");
                Log.i(TAG, "[DirectCharger] charging_type : " + chargingType);
                if ("PDIC_APDO".equals(chargingType) && (1000 <= curr) && (curr <= 8800)) {
                    Log.i(TAG, "[DC][1000 <= curr <= 8800] PASS");
                    return 1;
                } else {
                    Log.i(TAG, "[DC][1000 <= curr <= 8800] FAIL");
                    return 0;
                }
            } else {
                Log.i(TAG, "[DC][1000 <= curr <= 8800] RESULT_BATT_CUT_PASS");
                return 2;
            }

        } else if ("AFC".equals(type)) {
            if (mBatt_soc < 80 && level < 80) {
                if ((1000 < curr) && (curr <= 4000)) {
                    Log.i(TAG, "[AFC][1000 <= curr <= 4000] PASS");
                    return 1;
                } else {
                    Log.i(TAG, "[AFC][1000 <= curr <= 4000] FAIL");
                    return 0;
                }
            } else {
                Log.i(TAG, "[AFC][1000 <= curr <= 4000] RESULT_BATT_CUT_PASS");
                return 2;
            }
        } else if ("NORMAL".equals(type)) {
            if (mBatt_soc < 80 && level < 80) {
                if ((650 < curr) && (curr <= 2500)) {
                    Log.i(TAG, "[NORMAL][650 <= curr <= 2500] PASS");
                    return 1;
                } else {
                    Log.i(TAG, "[NORMAL][650 <= curr <= 2500] FAIL");
                    return 0;
                }
            } else {
                Log.i(TAG, "[NORMAL][650 <= curr <= 2500] RESULT_BATT_CUT_PASS");
                return 2;
            }
        } else {
            // An unknown or unresolved type counts as a fail, not as not tested.
            Log.i(TAG, "[checkSpec] No case RESULT_FAIL type : " + type);
            return 0;
        }
    }

    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fail:
                // There are eleven "&&"-separated fields: the verdict, the five type labels, then
                // the five averages in the order normal, afc, direct, wireless, wps. An unmeasured
                // average shows as -1.
                mTotalResult = "fail" + "&&" + type_result_normal.getText()
                        + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                        + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                        + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                        + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;

                sendData();
                Log.i(TAG, "Accessory Charger test btn_fail mTotalResult : " + mTotalResult);
                Log.i(TAG, "Accessory Charger test finish");
                Log.i(TAG, "ChargerTest : ||" + mTotalResult);
                // finish() does not stop this method, so the diag result, toast and GD result
                // below are still sent.
                finish();

                sendDiagResult("ChargerTest||" + mTotalResult);
                Toast.makeText(mContext, R.string.fail, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.FAIL, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_pass:
                sendResult();
                break;
            case R.id.btn_skip:
                mTotalResult = "skip" + "&&" + type_result_normal.getText()
                        + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                        + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                        + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                        + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;
                sendData();
                Log.i(TAG, "Accessory Charger test finish");
                finish();
                sendDiagResult("ChargerTest||" + mTotalResult);
                Toast.makeText(mContext, R.string.skipped, Toast.LENGTH_SHORT).show();
                setGdResult(Defines.ResultType.USKIP, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
                Log.i(TAG, "[total count] Skip");
                break;
            case R.id.btn_start:
                // With plugType 2 the test is refused and no timer starts.
                if (plugType == 2) {
                    Toast.makeText(this, "Please Connect Charger.", Toast.LENGTH_SHORT).show();
                    break;
                }

                // wireless power sharing needs a connected device to start
                if (mToggle_wps_btn && plugType == 0) {
                    if (wirelessPowerSharingStatus != status.CHARGING) {
                        Toast.makeText(this, getString(R.string.IDS_WIRELESS_POWER_SHARING_START_NO_CONN), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // Cancelling any earlier timer keeps a second press of start from running two
                // capture timers at once.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                PowerManager pm;
                try {
                    pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
                    // semGoToSleep is used from SEP API version 2402 on, and goToSleep below that.
                    if (SEPVerManager.getSEPApiVer() < 2402) {
                        pm.goToSleep(SystemClock.uptimeMillis());
                    } else {
                        SemCompat.semGoToSleep(pm, SystemClock.uptimeMillis());
                    }
                    // The lock is acquired only when the sleep call did not throw. On
                    // SecurityException the handler is posted to directly below, and no lock is
                    // taken.
                    mWakeLock_partial.acquire();
                } catch (java.lang.SecurityException e) {
                    e.printStackTrace();
                    Log.e(TAG, "SecurityException");
                    // The handler message depends on the plug type. plugType 0 with sharing
                    // charging sends 4 after 300 ms. plugType 1 sends 5 when
                    // direct_charging_status is "1", 2 when afcStatus is above 0, and 1 otherwise.
                    // plugType 4 sends 3 after 1500 ms, and anything else sends 1 after 300 ms.
                    if (plugType == 0 && wirelessPowerSharingStatus == status.CHARGING) {
                        mHandler.sendEmptyMessageDelayed(4, 300);
                    } else if (plugType == 1) {
                        if ("1".equals(direct_charging_status)) {
                            mHandler.sendEmptyMessageDelayed(5, 0);
                        } else if (afcStatus > 0) {
                            // if afcStatus is 0, AFC is disabled. else AFC is enabled
                            mHandler.sendEmptyMessageDelayed(2, 0);
                        } else {
                            mHandler.sendEmptyMessageDelayed(1, 0);
                        }
                    } else if (plugType == 4) {
                        mHandler.sendEmptyMessageDelayed(3, 1500);
                    } else {
                        mHandler.sendEmptyMessageDelayed(1, 300);
                    }
                }
                // This must run before schedule so timerJob is set. java.util.Timer rejects a
                // TimerTask that has already been scheduled.
                setCaptureTimerJob();
                timer = new Timer();
                int iniCheckDelay = 2500;
                // longer initial delay on these models
                if (Build.MODEL.contains("A207") || Build.MODEL.contains("M015")) {
                    iniCheckDelay = 10000;
                }
                // The first run is after 2500 ms, or 10000 ms on A207/M015, then it repeats every
                // 1000 ms until the timer is cancelled.
                timer.schedule(timerJob, iniCheckDelay, 1000L); // initial delay, then every 1 sec
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    private void sendResult() {
        // Nothing is sent until total_result is set. bSentResult makes a second pass, whether from
        // the button or the jig path, only log.
        if (total_result && !this.bSentResult) {
            this.bSentResult = true;
            mTotalResult = "pass" + "&&" + type_result_normal.getText()
                    + "&&" + type_result_afc.getText() + "&&" + type_result_direct.getText()
                    + "&&" + type_result_wireless.getText() + "&&" + type_result_wps.getText()
                    + "&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_direct
                    + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps;

            sendData();
            Toast.makeText(mContext, R.string.pass, Toast.LENGTH_SHORT).show();
            setGdResult(Defines.ResultType.PASS, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
            Log.i(TAG, "ChargerTest : ||" + mTotalResult);
            DeviceInfoManager.mHistoryCharger = true;
            finish();
            sendDiagResult("ChargerTest||" + mTotalResult);
            Log.i(TAG, "[total count] pass");
        } else {
            Log.i(TAG, "sendResult() : Not finished test Or sent result already : total_result : " + total_result + "bSentResult : " + bSentResult);
        }
    }

    private void sendResult4JIG() {
        if (total_result && !this.bSentResult) {
            this.bSentResult = true;
            Log.i(TAG, "sendResult4JIG() : total_result : " + total_result);

            // This line runs only when total_result is true, so rt is PASS here.
            Defines.ResultType rt = total_result ? Defines.ResultType.PASS : Defines.ResultType.FAIL;

            sendData();
            Toast.makeText(mContext, rt.toString(), Toast.LENGTH_SHORT).show();

            setGdResult(rt, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);

            Log.i(TAG, "ChargerTest : ||" + mTotalResult);
            DeviceInfoManager.mHistoryCharger = true;
            finish();
        } else {
            Log.i(TAG, "sendResult4JIG() : Not finished test Or sent result already : total_result : " + total_result + "bSentResult : " + bSentResult);
        }
    }

    /**
     * These codes match what checkSpec returns, plus -1 and -2 for not applicable and not tested.
     * Any other code gives "N/A", which differs from the "NA" given for -1.
     */
    private String getResultByType(int result_type, String _mTAG) {
        String retV;

        if (result_type == 1) {
            retV = "PASS";
        } else if (result_type == 0) {
            retV = "FAIL";
        } else if (result_type == -1) {
            retV = "NA";
        } else if (result_type == -2) {
            retV = "NT";
        } else if (result_type == 2) {
            retV = "Pass_HighSOC";
        } else if (result_type == -3) {
            retV = "Fail_Disconnect";
        } else {
            retV = "N/A";
        }
        Log.i(TAG, "[getResultByType] " + _mTAG + " result_type : " + result_type + "  retV: " + retV);
        return retV;
    }

    private void sendData() {
        GDBundle chargerInfoBundle = new GDBundle("CHARGER_RESULT_INFO");
        chargerInfoBundle.putInt("SOC", this.mBatt_soc);

        // When both sides are checked, DIRECT uses total_result_direct1. AFC uses total_result_afc
        // on the jig and total_result_afc1 otherwise.
        if (CHECK_BOTH_SIDE) {
            if (USE_JIG) {
                chargerInfoBundle.putString("AFC_RESULT", getResultByType(total_result_afc, "AFC_RESULT"));
            } else {
                chargerInfoBundle.putString("AFC_RESULT", getResultByType(total_result_afc1, "AFC_RESULT"));
            }
            chargerInfoBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct1,  "DIRECT_RESULT"));
        } else {
            chargerInfoBundle.putString("AFC_RESULT",getResultByType( total_result_afc,  "AFC_RESULT"));
            chargerInfoBundle.putString("DIRECT_RESULT", getResultByType(total_result_direct,  "DIRECT_RESULT"));
        }
        chargerInfoBundle.putInt("AFC_VALUE", this.mCurrentAvg_afc);
        chargerInfoBundle.putInt("DIRECT_VALUE", this.mCurrentAvg_direct);

        chargerInfoBundle.putString("NORMAL_RESULT", getResultByType(total_result_normal,  "NORMAL_RESULT"));
        chargerInfoBundle.putInt("NORMAL_VALUE", this.mCurrentAvg_normal);

        chargerInfoBundle.putString("WIRELESS_RESULT", getResultByType(total_result_wireless,  "WIRELESS_RESULT"));
        chargerInfoBundle.putInt("WIRELESS_VALUE", this.mCurrentAvg_wireless);

        chargerInfoBundle.putString("WPS_RESULT", getResultByType(total_result_wps,  "WPS_RESULT"));
        chargerInfoBundle.putInt("WPS_VALUE", this.mCurrentAvg_wps);

        Log.i(TAG, "[getResultByType] PORT_STATUS : " + this.mPortStatus);
        chargerInfoBundle.putInt("PORT_STATUS", this.mPortStatus);
        chargerInfoBundle.putString("PORT_CSHORT", this.mCC_CSHORT.toString());
        chargerInfoBundle.putString("PORT_SVSHT", this.mCC_SVSHT.toString());
        chargerInfoBundle.putString("PORT_SGSHT", this.mCC_SGSHT.toString());
        chargerInfoBundle.putString("PORT_AFCERR", this.mM_AFCERR.toString());
        chargerInfoBundle.putString("PORT_M_DCDTMO", this.mM_DCDTMO.toString());

        // Each call appends a bundle and sends the whole list, so later calls resend every earlier
        // entry as well.
        mChargerCurrentList.add(chargerInfoBundle);

        // Codes 1 (PASS) and 2 (Pass_HighSOC) mark WPS history. Codes 0, -1, -2 and -3 clear it.
        if(total_result_wps >=1){
            DeviceInfoManager.mHistoryWPS = true;
        }else{
            DeviceInfoManager.mHistoryWPS = false;
        }
        GDNotiBundle cGDNotiBundle = new GDNotiBundle("CHARGER_CURRENT");
        cGDNotiBundle.putBundleList("CHARGER_RESULT_LIST", mChargerCurrentList);
        sendDiagMessage(cGDNotiBundle);
    }

    private void setGdResult(Defines.ResultType rt, int normal, int afc, int direct,int wireless, int wps) {

        GdResultTxt gdTxt = new GdResultTxt("DA","CurtChk", Utils.getResultString(rt));
        // Averages are joined with "/" in the order normal/afc/direct/wireless/wps, e.g.
        // "1200/2500/-1/-1/-1" when only normal and AFC were measured.
        gdTxt.addValue("CurtChk_Value",normal+"/"+afc+"/"+direct+"/"+wireless+"/"+wps);
        gdTxt.addValue("ChargingError",chargingError_result );
        gdTxt.addValue("Fail2Count",Fail2Count );
        gdTxt.addValue("Fail7count",Fail7count );
        gdTxt.addValue("Fail30Count",Fail30Count );
        gdTxt.addValue("AICL",mAICLCountResult );
        gdTxt.addValue("AICLCount",strAICLCount);
        gdTxt.addValue("SwellingCharging",mSwellingChargingResult );
        gdTxt.addValue("SwellingTotalCount",strSwellingTotalCount );
        gdTxt.addValue("SwellingChargingCount",strSwellingCharingCount );
        gdTxt.addValue("UpdateAFCErrorCheck",mAFCErrorResult );
        gdTxt.addValue("AFC_ERROR_CNT",strAFCERRORCNT );
        gdTxt.addValue("DCD_TMO_CNT",strDCDTMOCNT );
        gdTxt.addValue("UpdateCCShortStatus",mCCShortResult );
        gdTxt.addValue("WaterProof",mWaterResult );
        gdTxt.addValue("WetCount",wetCount );
        gdTxt.addValue("WetTime",wetTime );
        gdTxt.addValue("ChargingCount",chargingCount );
        gdTxt.addValue("ChargingTime",chargingTime );
        gdTxt.addValue("WLVTM",WLVTM );

        // The result string for rt is used both as the GdResultTxt result and as the builder's
        // result.
        setResult(rt,new GdResultTxtBuilder(mContext, Utils.getResultString(rt),getDiagCode(),"",gdTxt));
   }

}
