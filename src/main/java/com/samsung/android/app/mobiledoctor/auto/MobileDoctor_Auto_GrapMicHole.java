/*
 * Checks the device's communication big-data log for microphone mute records from the last month.
 * It reports CHECK when any record qualifies, PASS when none do, and NS or NA when the scan cannot
 * run. startDiagnosis first gates on test SIM, exception list and Wi-Fi-only state. It then calls
 * getBlockMicInfo, which delegates to readBlockMicHoleLogFile to refill the three bundle lists
 * from MainReportDatabaseManager.getCommunicationBigData. Only mBlockMicInfoList decides the
 * result; SendResult ships all three lists before the CHECK result is set, and every outcome ends
 * in setGdResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
import com.samsung.android.app.mobiledoctor.GdPreferences;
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

@DiagnosticsUnitAnno(DiagCode = "AGF", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_GrapMicHole extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_GrapMicHole";
    /**
     * True only when readBlockMicHoleLogFile finished a scan on a DQA model; reset to false at the
     * start of each diagnosis so a previous run cannot leak into this one.
     */
    private boolean mIsSupportDQA = false;
    /**
     * Cutoff date string in yyyyMMdd form; recomputed for every qualifying record rather than once
     * per scan.
     */
    private String m_Date;
    /**
     * Entries that decide the outcome: any entry here turns the result into CHECK. Each bundle
     * holds DATE plus either a SAMS or an SMBU value.
     */
    private List<GDBundle> mBlockMicInfoList = new ArrayList();
    /**
     * This list and the next hold SAMS and MCST entries, filled only on models outside the model
     * list in readBlockMicHoleLogFile; they are reported but never affect the result.
     */
    private List<GDBundle> mGdBundleMicSamsList = new ArrayList();
    private List<GDBundle> mGdBundleMicMcstList = new ArrayList();

    public void Initialize(Context context, Handler handler) {
        this.mContext = context;
    }
    public void startDiagnosis(GDBundle item) {
        Log.i(TAG, "startDiagnosis");
        // Under a test SIM with the TARGET_KOREA preference set to "true" (default "false"), the
        // test reports NS with a TEST_SIM notice and the log is never read.
        if (GdCpManager.mIsTestSimCard &&
                GdPreferences.get(this.mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            GDNotiBundle Noti_bundle = new GDNotiBundle("TEST_SIM");
            Noti_bundle.putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard);
            sendDiagMessage(Noti_bundle);
            setGdResult(Defines.ResultType.NS);
            return;
        }
        this.mIsSupportDQA = false;
        if (!isExceptedTest(getDiagCode()) && !DeviceInfoManager.mWifiOnly) {
            this.mIsSupportDQA = getBlockMicInfo();
            // Scan done with at least one block-mic entry gives CHECK, scan done with an empty
            // list gives PASS, and a failed or skipped scan falls into the NS branch.
            if (this.mIsSupportDQA && this.mBlockMicInfoList.size() > 0) {
                sendDiagMessageAndResult(Defines.ResultType.CHECK);
                Log.i(TAG, "Check");
            } else if (!this.mIsSupportDQA || this.mBlockMicInfoList.size() != 0) {
                Log.i(TAG, "not support DQA");
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "[total count] " + "NS");
            } else {
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "Pass");
            }
        } else if (isExceptedTest(getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "NA");
        } else if (DeviceInfoManager.mWifiOnly && (true ^ isExceptedTest(getDiagCode()))) {
            setGdResult(Defines.ResultType.NS);
            Log.i(TAG, "NS");
        } else {
            setGdResult(Defines.ResultType.NA);
            Log.i(TAG, "else NA");
        }
    }

    private boolean getBlockMicInfo() {
        return readBlockMicHoleLogFile();
    }

    /**
     * Returns false when the model is not a DQA model, when the big-data list is null, or when any
     * exception occurs; otherwise true, even if no line qualified. The lists are cleared before
     * the null check, so a null list still leaves them empty.
     */
    private boolean readBlockMicHoleLogFile() {
        try {
            if (MainReportDatabaseManager.isDqaModel()) {
                String temp;
                ArrayList<String> dataList = new ArrayList();
                dataList = MainReportDatabaseManager.getCommunicationBigData();
                this.mBlockMicInfoList.clear();
                this.mGdBundleMicSamsList.clear();
                this.mGdBundleMicMcstList.clear();
                if (dataList == null) {
                    return false;
                }
                Iterator it = dataList.iterator();
                // curD and curT live outside the loop, so a line with fewer than three
                // tab-separated fields reuses the date and type from the last line that had them.
                String curD = null;
                String curT = null;
                String regDate = null;
                while (it.hasNext()) {
                    JSONObject j;
                    temp = (String) it.next();
                    // Lines without three tab-separated fields are taken whole as the payload
                    regDate = temp;
                    String[] fileName = temp.split("\t");
                    if (fileName.length >= 3) {
                        curD = fileName[0];
                        curT = fileName[1];
                        regDate = fileName[2];
                    }
                    // Only lines whose type field contains MUTE and whose payload is valid JSON
                    // are considered.
                    if (curT != null && curT.contains("MUTE")) {
                        if (MainReportDatabaseManager.valid_json(regDate)) {
                            j = new JSONObject(regDate);
                            // Example: when Utils.isFourDigitYear returns false for
                            // "23-05-14_10:20", it becomes "2023-05-14_10:20", then "20230514
                            // 10:20" after the replacements, and the first eight characters
                            // "20230514" are kept. A result shorter than eight characters throws
                            // and ends the whole scan with false.
                            String regDate2 = Utils.isFourDigitYear(curD) ? curD : "20" + curD;
                            regDate2 = regDate2.replace("_", " ").replace("-", "").substring(0, 8);
                            // The cutoff is one month before now, formatted as yyyyMMdd. MONTH is
                            // zero-based, hence the +1. The day is clamped when the previous month
                            // is shorter.
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.MONTH, -1);
                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH) + 1;
                            int day = cal.get(Calendar.DAY_OF_MONTH);
                            this.m_Date = String.format(Locale.US, "%04d%02d%02d", new Object[]{Integer.valueOf(year), Integer.valueOf(month), Integer.valueOf(day)});
                            // Strictly newer than the cutoff: with a cutoff of 20240229, a record
                            // dated 20240229 is skipped and one dated 20240301 is kept. A
                            // non-numeric date makes Integer.valueOf throw and aborts the scan.
                            if (Integer.valueOf(regDate2).intValue() > Integer.valueOf(this.m_Date).intValue()) {
                                Object obj;
                                // On these models at API level 33 or lower, only one kind of key
                                // is collected and it goes into mBlockMicInfoList; the SAMS and
                                // MCST side lists stay empty.
                                if ((Build.MODEL.contains("S91") || Build.MODEL.contains("SC-51D") || Build.MODEL.contains("SCG19") || Build.MODEL.contains("SC-52D") ||
                                        Build.MODEL.contains("SCG20") || Build.MODEL.contains("F73") || Build.MODEL.contains("W7024") || Build.MODEL.contains("SC-54D") ||
                                        Build.MODEL.contains("SCG23") || Build.MODEL.contains("F94") || Build.MODEL.contains("W9024") || Build.MODEL.contains("SC-55D") ||
                                        Build.MODEL.contains("SCG22")) && Build.VERSION.SDK_INT <= 33) {
                                    // This tests the raw JSON text, so SAMS appearing anywhere,
                                    // even inside a value, switches collection from SMBU keys to
                                    // SAMS keys for this record.
                                    if (regDate.contains("SAMS")) {
                                        Iterator<String> keys = j.keys();
                                        while (keys.hasNext()) {
                                            String element = keys.next();
                                            if (element.contains("SAMS")) {
                                                obj = j.get(element);
                                                if (obj instanceof String) {
                                                    GDBundle mBlockMicBundle = new GDBundle("BLOCK_MIC_INFO");
                                                    mBlockMicBundle.putString("DATE", curD);
                                                    mBlockMicBundle.putString("SAMS", (String) obj);
                                                    this.mBlockMicInfoList.add(mBlockMicBundle);
                                                }
                                            }
                                        }
                                    } else {
                                        Iterator<String> keys = j.keys();
                                        while (keys.hasNext()) {
                                            String element2 = keys.next();
                                            if (element2.contains("SMBU")) {
                                                obj = j.get(element2);
                                                if (obj instanceof String) {
                                                    GDBundle mBlockMicBundle2 = new GDBundle("BLOCK_MIC_INFO");
                                                    mBlockMicBundle2.putString("DATE", curD);
                                                    mBlockMicBundle2.putString("SMBU", (String) obj);
                                                    this.mBlockMicInfoList.add(mBlockMicBundle2);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Key matching is by substring, so one key can feed more than
                                    // one list; values that are not strings, such as numbers or
                                    // nested objects, are skipped.
                                    Iterator<String> keys = j.keys();
                                    while (keys.hasNext()) {
                                        String element22 = keys.next();
                                        if (element22.contains("SMBU")) {
                                            obj = j.get(element22);
                                            if (obj instanceof String) {
                                                GDBundle mBlockMicBundle22 = new GDBundle("BLOCK_MIC_INFO");
                                                mBlockMicBundle22.putString("DATE", curD);
                                                mBlockMicBundle22.putString("SMBU", (String) obj);
                                                this.mBlockMicInfoList.add(mBlockMicBundle22);
                                            }
                                        }
                                        if (element22.contains("SAMS")) {
                                            obj = j.get(element22);
                                            if (obj instanceof String) {
                                                GDBundle mBlockSamsMicBundle = new GDBundle("BLOCK_MIC_SAMS_INFO");
                                                mBlockSamsMicBundle.putString("DATE", curD);
                                                mBlockSamsMicBundle.putString("SAMS", (String) obj);
                                                this.mGdBundleMicSamsList.add(mBlockSamsMicBundle);
                                            }
                                        }
                                        if (element22.contains("MCST")) {
                                            Object smstObj = j.get(element22);
                                            if (smstObj instanceof String) {
                                                GDBundle mBlockMcsMicBundle = new GDBundle("BLOCK_MIC_MCST_INFO");
                                                mBlockMcsMicBundle.putString("DATE", curD);
                                                mBlockMcsMicBundle.putString("MCST", (String) smstObj);
                                                this.mGdBundleMicMcstList.add(mBlockMcsMicBundle);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Called only on the CHECK path. The same mNotiBundle is sent up to three times, each send
     * following a putBundleList of one more list onto it.
     */
    protected void SendResult() {
        GDNotiBundle mNotiBundle = new GDNotiBundle("BLOCKMIC_TEST_RESULT");
        sendDiagMessage(mNotiBundle.putBundleList("BLOCKMIC_LIST", this.mBlockMicInfoList));
        if (this.mGdBundleMicMcstList != null) {
            sendDiagMessage(mNotiBundle.putBundleList("BLOCKMIC_MCST_LIST", this.mGdBundleMicMcstList));
        }
        if (this.mGdBundleMicSamsList != null) {
            sendDiagMessage(mNotiBundle.putBundleList("BLOCKMIC_SAMS_LIST", this.mGdBundleMicSamsList));
        }
    }

    private void sendDiagMessageAndResult(Defines.ResultType result) {
        SendResult();
        setGdResult(result);
    }

    /**
     * Uses group "AG" and item "UpdateBlockMic_Result", with the Utils.getResultString text placed
     * both in the GdResultTxt and in the builder passed to setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt mGdResultTxt = new GdResultTxt("AG", "UpdateBlockMic_Result", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(this.mContext, Utils.getResultString(result), getDiagCode(), "", mGdResultTxt));
    }

    /**
     * Framework-facing overload; item and icon are ignored.
     */
    protected void setGdResult(Defines.ResultType eResult, GDBundle item, int icon) {
        setGdResult(eResult);
    }

    /**
     * Any exception reported by the framework ends this test as NA.
     */
    public void handleGdException(GDBundle mGdBundle) {
        setGdResult(Defines.ResultType.NA);
    }
}
