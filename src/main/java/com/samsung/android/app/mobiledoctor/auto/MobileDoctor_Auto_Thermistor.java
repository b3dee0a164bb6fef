/*
 * Runs an automatic check of the device's thermistor readings and scores a stored history of past
 * readings. startDiagnosis reads each sysfs temperature node, grades every reading with
 * getEachThermistorResult, and optionally folds in the wireless-coil error node. It then scores
 * the history list through checkThermHist, combines the grades in checkPass, and publishes
 * everything from sendResult. The instance fields carry the raw readings and grades between these
 * steps, so they must run in that order. The static history verdict is shared by every instance of
 * the class.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager.ThermistorInfo;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "CE1", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_Thermistor extends MobileDoctorBase
{
    private final String TAG                         = MobileDoctor_Auto_Thermistor.class.getSimpleName();
    /**
     * Overall verdict chosen by checkPass: one of "pass", "fail", "check" or "na", or "ns" when
     * the test is excepted; sendResult maps it to a ResultType.
     */
    private String       mThermistorResult           = "check";
    /**
     * Static, so the last history verdict stays visible to every instance and across runs until
     * checkThermHist or an excepted run overwrites it.
     */
    public static String mThermistorResult_hist      = "na";

    /**
     * Each line pairs a raw node reading (null until startDiagnosis runs, later "na" or "" when
     * unsupported) with its per-node grade, which starts as "check".
     */
    private String       batt_temp, mBatt_temp               = "check";
    private String       batt_wpc_temp, mBatt_wpc_temp       = "check";
    private String       chg_temp, mChg_temp                 = "check";
    private String       usb_temp, mUsb_temp                 = "check";
    private String       slave_chg_temp, mSlave_chg_temp     = "check";
    private String       sub_bat_temp, mSub_bat_temp         = "check";
    /**
     * Set only by readFile from the coil error node; it stays false on devices without that node.
     */
    private boolean      mIsCoilThermistorError              = false;
    /**
     * Set by checkPass when a live pass meets repeated history failures; sent as
     * BIGDATA_IS_RETURN_REQ.
     */
    private Boolean      isReturnReq                         = false;

    //Threshold Check
    private List<ThermistorInfo> mThermistor_Hist;
    /**
     * Created lazily on the first failing history entry, so null means no entry has failed in this
     * instance.
     */
    private List<ThermistorInfo> mThermistor_Hist_Fail_list;
    private String               sub_bat_temp_hist, usb_temp_hist, chg_temp_hist, batt_temp_hist;
    /**
     * Orders history entries newest first, because the arguments are swapped in compareTo; times
     * that fail to parse compare as equal and keep their relative order.
     */
    private Comparator<ThermistorInfo> CompareDate = new Comparator<ThermistorInfo>(){
        @Override
        public int compare(ThermistorInfo item1, ThermistorInfo item2) {
            String time1 = item1.mTime;
            String time2 = item2.mTime;

            // A new formatter on each call; times must match this pattern exactly or the pair
            // counts as equal.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            try {
                Date date1 = dateFormat.parse(time1);
                Date date2 = dateFormat.parse(time2);

                return date2.compareTo(date1);
            } catch ( Exception | Error e) {
                return 0;
            }
        }
    };

    @Override
    public void Initialize(Context context, Handler h)
    {
        // Only the context is kept; the handler is ignored, and results leave through
        // sendDiagMessage and setResult instead.
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle mItemBundle)
    {
        Log.i(TAG, "startDiagnosis");

        // An excepted test is reported as NS straight away, and no THERMISTOR message is sent
        // because sendResult is skipped.
        if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "Excepted Test - NS");
            sub_bat_temp               = "ns";
            slave_chg_temp             = "ns";
            usb_temp                   = "ns";
            chg_temp                   = "ns";
            batt_wpc_temp              = "ns";
            batt_temp                  = "ns";
            mThermistorResult          = "ns";
            sub_bat_temp_hist          = "ns";
            usb_temp_hist              = "ns";
            chg_temp_hist              = "ns";
            batt_temp_hist             = "ns";
            mThermistorResult_hist     = "ns";
            setGdResult(ResultType.NS);
            return;
        }

        batt_temp = Utils.readOneLine("/sys/class/power_supply/battery/batt_temp");
        batt_wpc_temp = Utils.readOneLine("/sys/class/power_supply/battery/batt_wpc_temp");

        // With this charger IC the chg_temp node is not read; the empty string makes
        // getEachThermistorResult return "na" for it.
        if ("SYV660".equals(Utils.readOneLine("/sys/class/power_supply/battery/charger_ic_name"))) {
            Log.i(TAG, "charger IC SYV660 applied. skip chg_temp");
            chg_temp = "";
        } else {
            chg_temp = Utils.readOneLine("/sys/class/power_supply/battery/chg_temp");
        }

        usb_temp = Utils.readOneLine("/sys/class/power_supply/battery/usb_temp");
        slave_chg_temp = Utils.readOneLine("/sys/class/power_supply/battery/slave_chg_temp");
        sub_bat_temp = Utils.readOneLine("/sys/class/power_supply/battery/sub_bat_temp");

        Log.i(TAG, "Themistor nodes, batt_temp : " + batt_temp + " batt_wpc_temp : " + batt_wpc_temp + " chg_temp : " + chg_temp + " usb_temp : " + usb_temp + " slave_chg_temp : " + slave_chg_temp + " sub_bat_temp : " + sub_bat_temp);

        Log.i(TAG, "check batt_temp");
        mBatt_temp = getEachThermistorResult(batt_temp);
        // A raw value is replaced with "na" when its node is unsupported, so the report shows "na"
        // and checkThermHist can tell that this node is absent on the device.
        if("na".equals(mBatt_temp)) {
            batt_temp = "na";
        }

        Log.i(TAG, "check batt_wpc_temp");
        mBatt_wpc_temp = getEachThermistorResult(batt_wpc_temp);
        if("na".equals(mBatt_wpc_temp)) {
            batt_wpc_temp = "na";
        } else {
            // checkCoilThermistor must run first because it refreshes mIsCoilThermistorError; the
            // error downgrades the wireless reading only when its node exists, even if the
            // temperature itself was in range.
            if(checkCoilThermistor() && mIsCoilThermistorError == true) {
                Log.i(TAG, "batt_wpc_temp - FAIL by coil thermistor error");
                mBatt_wpc_temp = "fail";
            }
        }

        Log.i(TAG, "check chg_temp");
        mChg_temp = getEachThermistorResult(chg_temp);
        if("na".equals(mChg_temp)) {
            chg_temp = "na";
        }

        Log.i(TAG, "check usb_temp");
        mUsb_temp = getEachThermistorResult(usb_temp);
        if("na".equals(mUsb_temp)) {
            usb_temp = "na";
        }

        Log.i(TAG, "check slave_chg_temp");
        mSlave_chg_temp = getEachThermistorResult(slave_chg_temp);
        if("na".equals(mSlave_chg_temp)) {
            slave_chg_temp = "na";
        }

        Log.i(TAG, "check sub_bat_temp");
        mSub_bat_temp = getEachThermistorResult(sub_bat_temp);
        if("na".equals(mSub_bat_temp)) {
            sub_bat_temp = "na";
        }

        // Must run after the raw values are marked "na", since the history scoring reads them, and
        // before checkPass, which reads the fail list.
        checkThermHist();

        Log.i(TAG, "mThermistorResult_hist : " + mThermistorResult_hist);

        checkPass();

        sendResult();
    }

    //Threshold Check
    private void checkThermHist() {
        Log.i(TAG, "check checkThermHist");

        // The shared list from MainReportDatabaseManager is used directly, so the sort and the
        // fail flags written below change that list's entries too.
        mThermistor_Hist = MainReportDatabaseManager.Thermistor_list;

        if (mThermistor_Hist != null) {
            Collections.sort(mThermistor_Hist, CompareDate);
        }

        if(mThermistor_Hist != null) {

            try {

                Log.i(TAG, "mThermistor_Hist : " + mThermistor_Hist);

                mThermistorResult_hist = "pass";

                for (ThermistorInfo ThermistorInfo : mThermistor_Hist) {

                    // Every field must parse as an integer; one bad value throws, ends the loop
                    // and turns the history verdict into "na", keeping any entries already added
                    // to the fail list.
                    int batt_temp_hist_min = Integer.parseInt(ThermistorInfo.mBATT_THM_MIN);
                    int batt_temp_hist_max = Integer.parseInt(ThermistorInfo.mBATT_THM_MAX);
                    int chg_batt_temp_hist_min = Integer.parseInt(ThermistorInfo.mCHG_BATT_THM_MIN);
                    int chg_batt_temp_hist_max = Integer.parseInt(ThermistorInfo.mCHG_BATT_THM_MAX);
                    int sub_batt_temp_hist_min = Integer.parseInt(ThermistorInfo.mSUB_BATT_THM_MIN);
                    int sub_batt_temp_hist_max = Integer.parseInt(ThermistorInfo.mSUB_BATT_THM_MAX);
                    int chg_sub_batt_temp_hist_min = Integer.parseInt(ThermistorInfo.mCHG_SUB_BATT_THM_MIN);
                    int chg_sub_batt_temp_hist_max = Integer.parseInt(ThermistorInfo.mCHG_SUB_BATT_THM_MAX);
                    int usb_temp_hist_min = Integer.parseInt(ThermistorInfo.mUSB_THM_MIN);
                    int usb_temp_hist_max = Integer.parseInt(ThermistorInfo.mUSB_THM_MAX);
                    int chg_usb_temp_hist_min = Integer.parseInt(ThermistorInfo.mCHG_USB_THM_MIN);
                    int chg_usb_temp_hist_max = Integer.parseInt(ThermistorInfo.mCHG_USB_THM_MAX);
                    int chg_temp_hist_min = Integer.parseInt(ThermistorInfo.mCHG_THM_MIN);
                    int chg_temp_hist_max = Integer.parseInt(ThermistorInfo.mCHG_THM_MAX);
                    int chg_chg_temp_hist_min = Integer.parseInt(ThermistorInfo.mCHG_CHG_THM_MIN);
                    int chg_chg_temp_hist_max = Integer.parseInt(ThermistorInfo.mCHG_CHG_THM_MAX);

                    // A node missing on this run gets its history minimum forced to 0, which
                    // isValid treats as no reading and which also satisfies the non-negative test
                    // below.
                    if ("na".equals(batt_temp)) {
                        batt_temp_hist_min = 0;
                    }

                    if ("na".equals(sub_bat_temp)) {
                        sub_batt_temp_hist_min = 0;
                    }

                    if ("na".equals(usb_temp)) {
                        usb_temp_hist_min = 0;
                    }

                    if ("na".equals(chg_temp)) {
                        chg_temp_hist_min = 0;
                    }

                    // An entry is scored only when at least one tracked minimum is below zero;
                    // entries with all minimums at zero or above are marked as not failing and
                    // skipped.
                    if (batt_temp_hist_min >= 0 && sub_batt_temp_hist_min >= 0 && usb_temp_hist_min >= 0 && chg_temp_hist_min >= 0) {

                        ThermistorInfo.mIsFailMax = "false";
                        ThermistorInfo.mIsFailAvg = "false";
                        continue;
                    }

                    // Invalid minimums are replaced by -300 for MAX and 1000 for MIN so they never
                    // win; for example batt -50, sub 0, usb 300 and chg 250 give MAX 300 and MIN
                    // -50.
                    int MAX = Math.max((isValid(batt_temp_hist_min)?batt_temp_hist_min:-300),(Math.max((isValid(sub_batt_temp_hist_min)?sub_batt_temp_hist_min:-300), ((Math.max((isValid(usb_temp_hist_min)?usb_temp_hist_min:-300), (isValid(chg_temp_hist_min)?chg_temp_hist_min:-300)))))));
                    int MIN = Math.min((isValid(batt_temp_hist_min)?batt_temp_hist_min:1000),(Math.min((isValid(sub_batt_temp_hist_min)?sub_batt_temp_hist_min:1000), ((Math.min((isValid(usb_temp_hist_min)?usb_temp_hist_min:1000), (isValid(chg_temp_hist_min)?chg_temp_hist_min:1000)))))));

                    Log.i(TAG, "checkThermHist MIN/MAX : " + MIN + "/" + MAX);

                    ThermistorInfo.mMaxVal = String.valueOf(MAX);
                    ThermistorInfo.mMinVal = String.valueOf(MIN);

                    // Sums the valid minimums and counts them; with the example above the sum is
                    // 500 over 3 readings.
                    int avg = isValid(batt_temp_hist_min)?batt_temp_hist_min:0;
                    int avg_count = isValid(batt_temp_hist_min)?1:0;

                    if(isValid(sub_batt_temp_hist_min)){
                        avg +=sub_batt_temp_hist_min;
                        avg_count++;
                    }

                    if(isValid (usb_temp_hist_min)) {
                        avg += usb_temp_hist_min;
                        avg_count++;
                    }

                    if(isValid(chg_temp_hist_min)) {
                        avg += chg_temp_hist_min;
                        avg_count++;
                    }

                    // average of the valid readings without the minimum
                    if (avg_count > 1) {
                        // Integer division truncates; in the example (500 - (-50)) / 2 gives 275.
                        int remove_count = avg_count - 1;
                        avg = (avg - MIN) / remove_count;
                        ThermistorInfo.mAVGVal = String.valueOf(avg);

                    } else {
                        ThermistorInfo.mAVGVal = "none";
                        // With fewer than two readings there is no average, and -1000 keeps the
                        // average check from failing unless MIN is below -1200.
                        avg = -1000;
                    }

                    Log.i(TAG, "mThermistor_Hist AVG : " + ThermistorInfo.mAVGVal);

                    // A spread above 200 fails the entry; the example's spread is 300 - (-50) =
                    // 350, so it fails.
                    if ((MAX - MIN) > 200) {
                        ThermistorInfo.mIsFailMax = "true";
                        Log.i(TAG, "mIsFailMax = true");
                    } else {
                        ThermistorInfo.mIsFailMax = "false";
                    }

                    // The trimmed average is compared with the same minimum; in the example 275 -
                    // (-50) = 325, which also fails.
                    if ((avg - MIN) > 200) {
                        ThermistorInfo.mIsFailAvg = "true";
                        Log.i(TAG, "mIsFailAvg = true");
                    } else {
                        ThermistorInfo.mIsFailAvg = "false";
                    }

                    if ("true".equals(ThermistorInfo.mIsFailMax) || "true".equals(ThermistorInfo.mIsFailAvg)) {
                        if (mThermistor_Hist_Fail_list == null) {
                            mThermistor_Hist_Fail_list = new ArrayList<ThermistorInfo>();
                        }
                        mThermistor_Hist_Fail_list.add(ThermistorInfo);
                        Log.i(TAG, "mThermistor_Hist_Fail_list : " + mThermistor_Hist_Fail_list);
                    }
                }

                // Any entry in the fail list makes the whole history fail, even when other entries
                // passed.
                if(mThermistor_Hist_Fail_list != null && mThermistor_Hist_Fail_list.size()>0) {

                    Log.i(TAG, "mThermistor_Hist_Fail_list [fail]  size() : " + mThermistor_Hist_Fail_list.size());

                    mThermistorResult_hist = "fail";
                }

            }  catch ( Exception | Error e) {
                e.printStackTrace();
                mThermistorResult_hist = "na";
            }
        } else {

            // A null history means no data was available, so every history value is reported as
            // "ns" instead of "na".
            Log.i(TAG, "mThermistor_Hist null");

            sub_bat_temp_hist          = "ns";
            usb_temp_hist              = "ns";
            chg_temp_hist              = "ns";
            batt_temp_hist             = "ns";
            mThermistorResult_hist     = "ns";
        }
    }

    /**
     * Returns true when the coil error node exists and has just been read; false leaves the error
     * flag unchanged.
     */
    private boolean checkCoilThermistor() {

        if (isValidCoilThmErrFile()) {
            Log.i(TAG, "Support Coil Thermistor");

            // The process type defaults to "IQC"; only a type containing "OQC" clears the coil
            // error before it is read, so that read returns the value after the reset.
            String sProcType = GdPreferences.get(mContext, "PROC_TYPE", "IQC");
            if (sProcType.contains("OQC")) {
                shellCommand(new String[] {"sh", "-c", "echo 0 > /sys/class/power_supply/battery/err_wthm"});
                Log.i(TAG, "startDiagnosis() ] reset Coil Thermistor error");
            }

            readFile();

            return true;
        }
        return false;
    }

    private boolean isValidCoilThmErrFile() {

        boolean isExist = new File("/sys/class/power_supply/battery/err_wthm").exists();

        Log.i(TAG, "isValidCoilThmErrFile() ] isExist : " + isExist);

        return isExist;
    }

    private void readFile() {

        String coil_THM_error = Utils.readOneLine("/sys/class/power_supply/battery/err_wthm");

        Log.i(TAG, "readFile() ] coil_THM_error : " + coil_THM_error);

        // Only the exact text "0" counts as no error; an empty or any other reading sets the error
        // flag.
        if (coil_THM_error.equalsIgnoreCase("0")) {
            mIsCoilThermistorError = false;
        } else {
            mIsCoilThermistorError = true;
        }
    }

    private void shellCommand(String[] cmd) {

        try {

            // The process is started, given 200 ms, then destroyed without reading its output or
            // exit code, so a write that takes longer may not complete.
            java.lang.Process p = Runtime.getRuntime().exec(cmd);

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            p.destroy();

        } catch (Exception e) {
            // Logging reads cmd[0] and cmd[1], so callers pass at least two elements.
            Log.e(TAG, "Unable to execute 0 : [" + cmd[0] + "] command");
            Log.e(TAG, "Unable to execute 1 : [" + cmd[1] + "] command");
            Log.e(TAG, "shellCommand() ] exception : " + e.getMessage());
        }
    }

    private String getEachThermistorResult(String thermistor) {

        // An empty reading means the node is not supported and yields "na" rather than a grade.
        if("".equals(thermistor)) {
            Log.i(TAG, "Not Support!!");
            return "na";
        }

        try{
            // Values above 700 or below -100 fail, and the bounds themselves pass: 700 passes, 701
            // fails. Text that is not an integer falls into the catch and yields "check".
            if(Integer.parseInt(thermistor) > 700 || Integer.parseInt(thermistor) < -100) {
                Log.i(TAG, "getEachThermistorResult() ] fail");
                return "fail";
            } else {
                Log.i(TAG, "getEachThermistorResult() ] pass");
                return "pass";
            }

        } catch (Exception e) {
            Log.e(TAG, "getEachThermistorResult() ] Exception : " + e.getMessage());
            return "check";
        }
    }


    private void checkPass(){

        // Precedence is fail, then check, then all-na, then pass; for example batt "pass" with
        // every other node "na" results in "pass".
        if(mBatt_temp.equals("fail") || mBatt_wpc_temp.equals("fail") || mChg_temp.equals("fail")
                || mUsb_temp.equals("fail") || mSlave_chg_temp.equals("fail") || mSub_bat_temp.equals("fail")) {
            mThermistorResult = "fail";
        }else if(mBatt_temp.equals("check") || mBatt_wpc_temp.equals("check") || mChg_temp.equals("check")
                || mUsb_temp.equals("check") || mSlave_chg_temp.equals("check") || mSub_bat_temp.equals("check")) {
            mThermistorResult = "check";
        }else if(mBatt_temp.equals("na") && mBatt_wpc_temp.equals("na") && mChg_temp.equals("na")
                && mUsb_temp.equals("na") && mSlave_chg_temp.equals("na") && mSub_bat_temp.equals("na")) {
            mThermistorResult = "na";
        }else {
            mThermistorResult = "pass";
        }


        //[IQC_KOREA_SYMPTOM] Thermisotr result is pass but History result is 'fail' more than 5 times
        if(mThermistorResult == "pass") {
            // More than five failing history entries, so six or more, combined with a live pass
            // asks for a return popup when the stored symptom contains "CHARG".
            if(mThermistor_Hist_Fail_list != null && mThermistor_Hist_Fail_list.size()>5) {
                Log.i(TAG, "[IQC_KOREA_SYMPTOM] "+GdPreferences.get(mContext, "IQC_KOREA_SYMPTOM", ""));
                if(GdPreferences.get(mContext, "IQC_KOREA_SYMPTOM", "").contains("CHARG")) {
                    // The diag code with "_SET" is queued in the global popup list that GdGlobal
                    // holds.
                    GdGlobal.mReturnPopUp_reqCode.add(getDiagCode()+"_SET");
                    isReturnReq = true;
                    Log.i(TAG, "[Return request] Realtime PASS but history fail!!");
                }
            }
        }

        Log.i(TAG, "checkPASS, mThermistorResult : " + mThermistorResult + " batt_temp : " + mBatt_temp + " batt_wpc_temp : " + mBatt_wpc_temp + " chg_temp : " + mChg_temp + " usb_temp : " + mUsb_temp + " slave_chg_temp : " + mSlave_chg_temp + " sub_bat_temp : " + mSub_bat_temp + " mThermistorResult_hist : "+ mThermistorResult_hist);
    }

    protected void sendResult() {

        List<GDBundle> body_list = new ArrayList<GDBundle>();

        // Raw readings go out as reported text such as "na" or "", not as grades; the coil flag is
        // sent as a boolean.
        GDBundle body = new GDBundle("INFO");
        body.putString("BATT", batt_temp);
        body.putString("BATT_WPC", batt_wpc_temp);
        body.putBoolean("COIL_ERR", mIsCoilThermistorError);
        body.putString("CHG", chg_temp);
        body.putString("USB", usb_temp);
        body.putString("SLAVE_CHG", slave_chg_temp);
        body.putString("SUB_BATT", sub_bat_temp);

        body_list.add(body);

        GDBundle bigdata = new GDBundle("THERMISTOR_BIGDATA");

        // String.valueOf turns a null history into the text "null", so BIGDATA_INFO is always
        // present.
        bigdata.putString("BIGDATA_RESULT", mThermistorResult_hist).putString("BIGDATA_INFO", String.valueOf(mThermistor_Hist));
        // The fail details, return request and fail count are added only when some entry failed at
        // some point in this instance.
        if(mThermistor_Hist_Fail_list != null) {
            bigdata.putString("BIGDATA_INFO_FAIL", mThermistor_Hist_Fail_list.toString());
            bigdata.putBoolean("BIGDATA_IS_RETURN_REQ", isReturnReq);
            bigdata.putString("BIGDATA_FAIL_CNT", String.valueOf(mThermistor_Hist_Fail_list.size()));
        }

        sendDiagMessage(new GDNotiBundle("THERMISTOR").putBundleList("THERMISTOR_LIST", body_list).putBundle("THERMISTOR_BIGDATA", bigdata));

        // A "check" verdict is reported as FAIL, so a node that cannot be parsed fails the test.
        switch (mThermistorResult)
        {
            case "pass":
                setGdResult(ResultType.PASS);
                break;
            case "check":
            case "fail":
                setGdResult(ResultType.FAIL);
                break;
            case "na":
                setGdResult(ResultType.NS);
                break;
        }
    }

    private void setGdResult(ResultType result)
    {
        // Builds the result text from the current raw readings, so callers that clear them first
        // report empty values.
        GdResultTxt txt = new GdResultTxt("CE", "UpdateThermistor", Utils.getResultString(result));
        txt.addValue("batt_temp", batt_temp);
        txt.addValue("batt_batt_wpc_temp", batt_wpc_temp);
        txt.addValue("batt_chg_temp", chg_temp);
        txt.addValue("batt_usb_temp", usb_temp);
        txt.addValue("batt_slave_chg_temp", slave_chg_temp);
        txt.addValue("batt_sub_bat_temp", sub_bat_temp);
        txt.addValue("bigdata_result", mThermistorResult_hist);
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    @Override
    protected void setGdResult(ResultType type, GDBundle bundle, int timeout)
    {
        // The given type, bundle and timeout are ignored: the readings are cleared and the result
        // is always NA.
        batt_temp = "";
        batt_wpc_temp = "";
        chg_temp = "";
        usb_temp = "";
        slave_chg_temp = "";
        sub_bat_temp = "";

        setGdResult(ResultType.NA);
    }

    @Override
    public void handleGdException(GDBundle mItemBundle) {
        Log.e(TAG, "handleGdException() - NA");
        // On any exception the readings are cleared and the result is reported as NA, so partial
        // values are not sent.
        batt_temp = "";
        batt_wpc_temp = "";
        chg_temp = "";
        usb_temp = "";
        slave_chg_temp = "";
        sub_bat_temp = "";

        setGdResult(ResultType.NA);
    }

    // 0, -300 and 1000 do not count as readings
    private boolean isValid(final int num)
    {
        if(num == 1000 || num == -300 || num ==0)
        {
            return false;
        }
        return true;
    }
}
