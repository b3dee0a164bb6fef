/*
 * Runs an automatic check of a reset-history log in the system data directory, keeping only
 * entries dated on or after the same day one month back. It counts those entries by event type and
 * reports PASS, CHECK, FAIL or NA. startDiagnosis picks the reader: the pipe-delimited eRR.p file
 * when it exists, otherwise the space-delimited RR.p file. Both readers build a "&&"-separated
 * list of "type|yyyy.MM.dd time" entries and send it with the reset data in a TEST_RESULT message.
 * They then call setGdResult, which reads the counter fields they share; Initialize zeroes those
 * counters, and the readers only ever increment them.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdGlobal;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

@DiagnosticsUnitAnno(DiagCode = "AA2", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_AbnormalSwReset extends MobileDoctorBase {

    private final String TAG = MobileDoctor_Auto_AbnormalSwReset.class.getSimpleName();
    /**
     * Read only by CheckSwResetLog, the fallback used when the LOG_PATH_E file is absent.
     */
    final String LOG_PATH = "/data/system/users/service/data/RR.p";
    /**
     * startDiagnosis checks whether this file exists to choose CheckSwResetLogE over
     * CheckSwResetLog.
     */
    final String LOG_PATH_E = "/data/system/users/service/data/eRR.p";

    /**
     * Per-type tallies that both readers increment and setGdResult reports; Wi_Cnt and PCIe_Cnt
     * are raised only in CheckSwResetLogE, and Wi_Cnt is not written into the result text.
     */
    int DPCnt = 0, KPCnt = 0, PACnt = 0, PFCnt = 0, RCnt = 0, Wi_Cnt = 0, PCIe_Cnt = 0;
    /**
     * Cutoff as an eight-digit yyyyMMdd string, recomputed at the start of each reader.
     */
    private String m_Date;
    /**
     * Set only in CheckSwResetLogE and sent as POPUP_IS; Initialize does not touch it or
     * isPCIeCheck.
     */
    private boolean isReturnReq = false;
    private boolean isPCIeCheck = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        // Counters are zeroed here because setGdResult reports whatever they hold, and the readers
        // add to them without resetting.
        mContext = context;
        DPCnt = 0;
        KPCnt = 0;
        PACnt = 0;
        PFCnt = 0;
        RCnt = 0;
        Wi_Cnt = 0;
        PCIe_Cnt = 0;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // NS is reported only by the first branch, without reading any log; the counters are sent
        // as they stand.
        Defines.ResultType mResult = Defines.ResultType.NS;

        // With no stored PROC_TYPE the default "IQC" never contains "OQC", so this branch needs an
        // explicit OQC process type and TARGET_KOREA stored as "false".
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")
                && GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
            setGdResult(mResult);
        } else if (isExceptedTest(getDiagCode())) {
            Log.i(TAG, "ExceptedTest()");
            mResult = Defines.ResultType.NA;
            setGdResult(mResult);
        } else {
            try {
                File f = new File(LOG_PATH_E);
                if(f.exists()) {
                    CheckSwResetLogE();
                } else {
                    CheckSwResetLog();
                }
            } catch (IOException e) {
                e.printStackTrace();
                mResult = Defines.ResultType.NA;
                setGdResult(mResult);
            }
        }
    }

    public void CheckSwResetLog() throws IOException {
        Defines.ResultType mResult = Defines.ResultType.NA;

        Calendar calendar = Calendar.getInstance();
        // Calendar.add keeps the day within the shorter month; MONTH is zero-based, hence the +1,
        // and %02d pads month 7 day 5 to "0705" so the string compares correctly as an integer.
        calendar.add(Calendar.MONTH, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        m_Date = String.format(Locale.US, "%04d%02d%02d", year, month, day);

        String reset_log = "";
        try (FileInputStream fis = new FileInputStream(LOG_PATH);
             DataInputStream dis = new DataInputStream(fis);
             BufferedReader myInput = new BufferedReader(new InputStreamReader(dis))) {
            String aDataRow;
            int num = 0;
            int num_g93 = 0;
            // Rows are read until end of file or until the break below; blank rows and rows
            // beginning with LOG (matches must cover the whole row) are skipped.
            while ((aDataRow = myInput.readLine()) != null) {
                if("".equals(aDataRow.trim())){
                    continue;
                } else if(aDataRow.matches("LOG.*")) {
                    continue;
                }

                // line format: <date> <time> <type>; a line without time ends the scan
                StringTokenizer st = new StringTokenizer(aDataRow, " ");
                if(st.hasMoreTokens()) {
                    // Dashes are removed so a "yyyy-MM-dd" token becomes the eight digits compared
                    // with m_Date; a token that is not numeric throws, which the outer catch turns
                    // into an NA result.
                    String dateTime = st.nextToken().replace("-","").trim();
                    if(st.hasMoreTokens()) {
                        String apcp = st.nextToken();
                        // A missing third token becomes empty, so the DP, KP and R entries then
                        // start with a bare "|".
                        String dpcrash = st.hasMoreTokens() ? st.nextToken() : "";
                        String str = "";

                        int tmp_n = Integer.valueOf(dateTime);
                        if(tmp_n >= Integer.valueOf(m_Date)) {
                            // Each pattern searches the whole row, time token included, so one row
                            // can match several blocks and be counted more than once.
                            if (aDataRow.matches(".*DP.*")) {
                                str = dateTime.substring(0, 4) + "."+ dateTime.substring(4, 6) + "."+ dateTime.substring(6, 8)+" " + apcp;
                                // A row "yyyy-MM-dd hh:mm:ss KP" adds "KP|yyyy.MM.dd hh:mm:ss&&";
                                // any "|" in the type token is removed so it cannot break the
                                // field split.
                                reset_log = reset_log + dpcrash.replace("|","") + "|" + str + "&&";
                                num++;
                                DPCnt++;
                            }

                            if (aDataRow.matches(".*KP.*")) {
                                str = dateTime.substring(0, 4) + "."+ dateTime.substring(4, 6) + "."+ dateTime.substring(6, 8)+" " + apcp;
                                reset_log = reset_log + dpcrash.replace("|","") + "|" + str + "&&";
                                num++;
                                KPCnt++;
                                // KP rows on models whose name contains G93 are also tallied
                                // separately, and any such row makes the result FAIL.
                                if(Build.MODEL.contains("G93"))
                                    num_g93++;
                            }

                            if (aDataRow.matches(".*PA.*")) {
                                str = dateTime.substring(0, 4) + "."+ dateTime.substring(4, 6) + "."+ dateTime.substring(6, 8)+" " + apcp;
                                reset_log = reset_log + "PA|" + str + "&&";
                                num++;
                                PACnt++;
                            }
                            // A PF_SR row skips only the PF and R checks; any DP, KP or PA match
                            // on the same row has already been counted.
                            if (aDataRow.matches(".*PF_SR.*")){
                                continue;
                            }
                            if (aDataRow.matches(".*PF.*")) {
                                // PF entries carry the literal type "PF" and the date only, with
                                // no time.
                                str = dateTime.substring(0, 4) + "."+ dateTime.substring(4, 6) + "."+ dateTime.substring(6, 8)+" ";
                                reset_log = reset_log + "PF|" + str + "&&";
                                num++;
                                PFCnt++;
                            }
                            if (aDataRow.matches(".*R[1-5].*")) {
                                str = dateTime.substring(0, 4) + "."+ dateTime.substring(4, 6) + "."+ dateTime.substring(6, 8)+" ";
                                reset_log = reset_log + dpcrash.replace("|","") + "|" + str + "&&";
                                num++;
                                RCnt++;
                            }

                        }
                    } else {
                        // A row with a single token stops the whole scan, so later rows are never
                        // read.
                        break;
                    }
                } else {
                    break;
                }

            }
            // FAIL takes precedence over CHECK; if an exception was caught, none of these runs and
            // the result stays NA.
            if(Build.MODEL.contains("G93") && num_g93 > 0) {
                mResult = Defines.ResultType.FAIL;
            } else if(num > 0) {
                mResult = Defines.ResultType.CHECK;
            } else {
                mResult = Defines.ResultType.PASS;
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.getMessage());
        }

        // The literal text "null" is sent when no entry qualified.
        String log_path = "null";
        if (reset_log != "") {
            log_path = reset_log;
        }

        // Carriage returns and line feeds become "|" and commas are dropped before the shared
        // reset data is sent under REST.
        DeviceInfoManager.mResetData = DeviceInfoManager.mResetData.replace("\r", "|").replace("\n", "|").replace(",", "");
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("LOG_LIST", log_path).putString("REST", DeviceInfoManager.mResetData));

        setGdResult(mResult);
    }

    /**
     * Handles rows of the form "date time|…|event|detail", where field 0 holds the date and time,
     * field 2 the event name, and field 3 the detail text checked for DP events.
     */
    public void CheckSwResetLogE() throws IOException {
        Defines.ResultType mResult = Defines.ResultType.NA;

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        m_Date = String.format(Locale.US, "%04d%02d%02d", year, month, day);
        Log.i(TAG, "m_Data: " + m_Date);

        String reset_log = "";

        FileInputStream fis = null;
        DataInputStream dis = null;
        BufferedReader myInput = null;
        try {
            String aDataRow;
            int num = 0;
            int num_g93 = 0;

            fis = new FileInputStream(LOG_PATH_E);
            dis = new DataInputStream(fis);
            myInput = new BufferedReader(new InputStreamReader(dis));

            while ((aDataRow = myInput.readLine()) != null) {

                if("".equals(aDataRow.trim())) {
                    continue;
                }

                // Only rows beginning with "202" are parsed; any other row is skipped rather than
                // ending the scan.
                if(aDataRow.startsWith("202")) {
                    String[] lines = aDataRow.split("\\|");

                    String[] strArr = lines[0].split(" ");
                    String dateTime = strArr[0].trim().replace("-","").trim();
                    // The first eight characters of the time token are kept; a shorter token
                    // throws and the whole run reports NA.
                    String timeStamp = strArr[1].trim().substring(0,8);
                    String eventName = "";
                    // With fewer than three fields the event name stays empty, and none of the
                    // type checks below matches.
                    if(lines.length > 2) {
                        eventName = lines[2].trim();
                        Log.i(TAG, "LogType: " + eventName);
                    }

                    int tmp_n = Integer.valueOf(dateTime);
                    if(tmp_n >= Integer.valueOf(m_Date)) {
                        // Event names are matched against the whole name here, so "DP" must be the
                        // entire field, unlike the substring search in CheckSwResetLog.
                        if (eventName.matches("DP")) {
                            // A DP row needs a fourth field; without one, indexing lines[3] throws
                            // and the run ends as NA.
                            if((lines[3].contains("mxman_scan_dump_mode")) && (Build.MODEL.contains("A556S"))) {
                                Wi_Cnt++;
                                Log.i(TAG, "A55 Wifi Issue CNT : " + Wi_Cnt);
                            }
                            // PCIe hits are counted for models whose name contains SM-S90 or
                            // SM-S711, and the row is still counted as an ordinary DP as well.
                            if((lines[3].contains("exynos_pcie_rc_pcie_phy_config") || lines[3].contains("BUS: CPU / HSI1_P")) && ((Build.MODEL.contains("SM-S90") ) || (Build.MODEL.contains("SM-S711"))) ) {
                                PCIe_Cnt++;
                                Log.i(TAG, "S22 PCIe Issue CNT : " + PCIe_Cnt);
                            }
                            String str = dateTime.substring(0,4) + "."+ dateTime.substring(4,6) + "."+ dateTime.substring(6,8) + " " + timeStamp;
                            reset_log = reset_log + eventName + "|" + str + "&&";
                            num++;
                            DPCnt++;
                        }

                        if (eventName.matches("KP")) {
                            String str = dateTime.substring(0,4) + "."+ dateTime.substring(4,6) + "."+ dateTime.substring(6,8) + " " + timeStamp;
                            reset_log = reset_log + eventName + "|" + str + "&&";
                            num++;
                            KPCnt++;
                            if(Build.MODEL.contains("G93"))
                                num_g93++;
                        }

                        if (eventName.matches("PA")) {
                            String str = dateTime.substring(0,4) + "."+ dateTime.substring(4,6) + "."+ dateTime.substring(6,8) + " " + timeStamp;
                            reset_log = reset_log + "PA|" + str + "&&";
                            num++;
                            PACnt++;
                        }
                        // PF_SR only blocks the PF branch; the R pattern below is still tested
                        // against it.
                        if (eventName.equals("PF_SR")){
                        }else if (eventName.matches("PF.*")) {
                            String str = dateTime.substring(0,4) + "."+ dateTime.substring(4,6) + "."+ dateTime.substring(6,8) + " " + timeStamp;
                            reset_log = reset_log + "PF|" + str + "&&";
                            num++;
                            PFCnt++;
                        }

                        if (eventName.matches(".*R[1-5].*")) {
                            String str = dateTime.substring(0,4) + "."+ dateTime.substring(4,6) + "."+ dateTime.substring(6,8) + " " + timeStamp;
                            reset_log = reset_log + eventName + "|" + str + "&&";
                            num++;
                            RCnt++;
                        }
                    }
                }
            }

            Log.i(TAG, "S22 PCIe Issue TOTAL CNT : " + PCIe_Cnt);

            // Order sets precedence: G93 KP hits FAIL first; then the A556S case with TARGET_KOREA
            // (here defaulting to "false") and at least two detail matches FAILs and queues a
            // return pop-up; then PCIe hits CHECK. An SM-S711 PCIe row reaches only the generic
            // CHECK, because the SM-S90 test does not cover it, so PCIe_IS stays false.
            if((Build.MODEL.contains("G93")) && num_g93 > 0) {
                mResult = Defines.ResultType.FAIL;
                Log.i(TAG, "[total count] fail");
            } else if(GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true") && (Build.MODEL.contains("A556S")) && Wi_Cnt >= 2 ) {
                mResult = Defines.ResultType.FAIL;
                // Adds the diag code with "_SET" appended to the shared global list of return
                // pop-up request codes.
                GdGlobal.mReturnPopUp_reqCode.add(getDiagCode() + "_SET");
                isReturnReq = true;
                Log.i(TAG, "[total count] fail");
            } else if(Build.MODEL.contains("SM-S90") && PCIe_Cnt >= 1) {
                mResult = Defines.ResultType.CHECK;
                isPCIeCheck = true;
                Log.i(TAG, "[total count] check");
            } else if(num > 0) {
                mResult = Defines.ResultType.CHECK;
                Log.i(TAG, "[total count] check");
            } else {
                mResult = Defines.ResultType.PASS;
                Log.i(TAG, "[total count] pass");
            }

        } catch (Exception e) {
            Log.i(TAG, "OpenLogFile() ", e);
            mResult = Defines.ResultType.NA;
            Log.i(TAG, "SW Result -> NA");
        } finally {
            // Streams are closed from the outermost reader inward; an IOException here propagates
            // to startDiagnosis and skips the message and result below.
            if(myInput != null) myInput.close();
            if(dis != null ) dis.close();
            if(fis != null) fis.close();
        }

        String log_path = "null";
        if (!reset_log.equals("")) {
            log_path = reset_log;
        }

        DeviceInfoManager.mResetData = DeviceInfoManager.mResetData.replace("\r", "|").replace("\n", "|").replace(",", "");
        // Sends the pop-up and PCIe flags, the entry list, the PCIe count and the normalised reset
        // data in one bundle.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putBoolean("POPUP_IS", isReturnReq).putBoolean("PCIe_IS", isPCIeCheck).putString("LOG_LIST", log_path).putInt("PCIe", PCIe_Cnt).putString("REST", DeviceInfoManager.mResetData));

        setGdResult(mResult);
    }

    /**
     * Builds the "AA"/"SW" result text from six of the counters as they stand at call time, then
     * passes it to setResult with the same result string and the diag code.
     */
    private void setGdResult(Defines.ResultType mResult) {
        GdResultTxt mGDResultTxt = new GdResultTxt("AA","SW",Utils.getResultString(mResult));
        mGDResultTxt.addValue("DP", DPCnt);
        mGDResultTxt.addValue("KP", KPCnt);
        mGDResultTxt.addValue("PA", PACnt);
        mGDResultTxt.addValue("PF", PFCnt);
        mGDResultTxt.addValue("R", RCnt);
        mGDResultTxt.addValue("PCIe", PCIe_Cnt);

        GdResultTxtBuilder  mResultBuilder = new GdResultTxtBuilder(mContext , Utils.getResultString(mResult), getDiagCode(), "", mGDResultTxt);

        setResult(mResult, mResultBuilder);
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        // Reports NA together with whatever the counters already hold.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType mResult, GDBundle bundle, int mode) {
        setGdResult(mResult);
    }
}
