/*
 * Runs an automatic SD card health check. It first applies process-type, region-preference and
 * card-support gates. It then reads an I/O error count from a sysfs node, the card's total, used
 * and free sizes via StatFs, and a write-protect flag from the card's CSD text. Next it fetches
 * five counters from the report database and grades them against fixed thresholds. Every outcome
 * (PASS, CHECK, NA or NS) goes through setGdResult, which attaches all the stored values, so exits
 * taken before those fields are filled report them as they stand.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.ExternalStorage;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "CC2", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_SdcardStatus extends MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_SdcardStatus.class.getSimpleName();
    /**
     * Grade string set only in the threshold branch, "pass" or "check", then mapped to a result
     * type.
     */
    String mSdcard2Result = "";

    /**
     * Raw counter strings from the report database, kept as fields so setGdResult can attach them
     * to every result, including early NS exits where they are still empty.
     */
    String strGE = "";
    String strCC = "";
    String strECC = "";
    String strWP = "";
    String strORR = "";

    /**
     * Probe results filled by startDiagnosis; they are sent to listeners and attached to the
     * result record.
     */
    String errorCount = "";
    String sizeCard = "";
    boolean PermanentWP = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {

        Log.i(TAG, "startDiagnosis");

        boolean SdcardStatus;

        // The test is skipped as NS only when PROC_TYPE contains "OQC" and TARGET_KOREA is exactly
        // "false". With the defaults "IQC" and "true" it proceeds.
        if (GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("OQC")) {
            if (GdPreferences.get(mContext, "TARGET_KOREA", "true").contentEquals("false")) {
                setGdResult(Defines.ResultType.NS);
                return;
            }
        }

        if (!DeviceInfoManager.mSdCard) {
            Log.i(TAG, "NOT SUPPORT mSdCard");
            setGdResult(Defines.ResultType.NS);
            return;
        }

        // A failure in any probe is only logged. Fields not yet reached keep whatever they held
        // before (empty or false on a first run), and the diagnosis continues to the database
        // counters.
        try {
            String sdcardPath = ExternalStorage.getExternalSDCardPath();
            Log.i(TAG, "sd card path : " + sdcardPath);
            // A null path makes getSDCardSizeString report zero sizes instead of querying StatFs.
            SdcardStatus = (sdcardPath != null);

            errorCount = getSDCardErrorCount();
            sizeCard = getSDCardSizeString(SdcardStatus);
            PermanentWP = getSDCardPermanentWP();

        } catch (Exception e) {
            Log.i(TAG, "Exception");
            e.printStackTrace();
        }

        strGE = MainReportDatabaseManager.getDataValue("SDMC+GE");
        strCC = MainReportDatabaseManager.getDataValue("SDMC+CC");
        strECC = MainReportDatabaseManager.getDataValue("SDMC+ECC");
        strWP = MainReportDatabaseManager.getDataValue("SDMC+WP");
        strORR = MainReportDatabaseManager.getDataValue("SDMC+OOR");

        // The probe values are published before any grading, so listeners get them even when the
        // outcome is later NA or NS.
        sendDiagMessage(new GDNotiBundle("TEST_RESULT").putString("ERROR_CNT", errorCount).putString("PERMANENT_WP", Boolean.toString(PermanentWP)).putString("SIZE", sizeCard));

        // Grading needs a DQA model and all five counters supported. Otherwise the result is NS.
        if (MainReportDatabaseManager.isDqaModel()) {
            if ((!"not support".contains(strGE)) && (!"not support".contains(strCC)) && (!"not support".contains(strECC)) && (!"not support".contains(strWP)) && (!"not support".contains(strORR))) {
                // An excepted diag code, or any counter not yet collected, ends with NA. The
                // formatted string is only logged.
                if (isExceptedTest(getDiagCode()) || ("not exist yet".contains(strGE)) || ("not exist yet".contains(strCC)) || ("not exist yet".contains(strECC)) || ("not exist yet".contains(strWP)) || ("not exist yet".contains(strORR))) {
                    setGdResult(Defines.ResultType.NA);
                    String myResult = "SDCARD_STATUS||na" + "&&" + strGE + "&&" + strCC + "&&" + strECC + "&&" + strWP + "&&" + strORR + "&&" + errorCount + "&&" + sizeCard;
                    Log.i(TAG, "Result : " + myResult);
                    return;
                }

                // From here each counter must be a decimal integer string.
                int intGE = Integer.parseInt(strGE);
                int intCC = Integer.parseInt(strCC);
                int intECC = Integer.parseInt(strECC);
                int intWP = Integer.parseInt(strWP);
                int intORE = Integer.parseInt(strORR);

                // Pass requires GE, CC, ECC and ORR each below 10, WP below 1, and no permanent
                // write protect. For example GE=9, WP=0 passes, while GE=10 or WP=1 gives check.
                if ((intGE < 10)
                        && (intCC < 10)
                        && (intECC < 10)
                        && (intWP < 1)
                        && (intORE < 10)
                        && !PermanentWP) {
                    mSdcard2Result = "pass";
                } else {
                    mSdcard2Result = "check";
                }

                // "pass" becomes PASS and "check" becomes CHECK, so threshold breaches are
                // reported as CHECK rather than FAIL.
                if (mSdcard2Result == "pass") {
                    setGdResult(Defines.ResultType.PASS);
                } else if (mSdcard2Result == "fail" || mSdcard2Result == "check") {
                    setGdResult(Defines.ResultType.CHECK);
                }

                // Log line layout: test tag, grade, the five counters, error count and size
                // string, joined by "&&".
                String myResult = "SDCARD_STATUS||" + mSdcard2Result + "&&" + strGE + "&&" + strCC + "&&" + strECC + "&&" + strWP + "&&" + strORR + "&&" + errorCount + "&&" + sizeCard;
                Log.i(TAG, "Result : " + myResult);
            } else {
                Log.i(TAG, "Not support DQAgent");
                setGdResult(Defines.ResultType.NS);
            }
        } else {
            Log.i(TAG, "Not support DQAgent");
            setGdResult(Defines.ResultType.NS);
        }
    }

    /**
     * Returns the text of the sysfs error-count node. The result is "N/A" when the node is absent,
     * when its text contains "no card", or when reading throws, and "0" when the text is empty.
     */
    public String getSDCardErrorCount() {

        String sdcardcount = "N/A";
        String sdFileCard = "/sys/class/sec/sdinfo/sd_count";
        File file = new File(sdFileCard);

        try {
            if (file.exists()) {
                String fileText = Common.GetTextFromFile(sdFileCard);

                if (!fileText.contains("no card")) {
                    sdcardcount = fileText;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ("".equals(sdcardcount)) {
            sdcardcount = "0";
        }

        return sdcardcount;
    }

    /**
     * Returns the total, used and available size of the SD card, separated by '|'.
     */
    public static String getSDCardSizeString(boolean SdcardStatus) {
        // All three sizes stay zero when no card path exists. A StatFs failure also leaves them
        // zero, since they are assigned only after every block value is read.
        long totalSize = 0;
        long usedSize = 0;
        long availSize = 0;

        if (SdcardStatus == false) {
            long totalSize_tmp = 0;
            long usedSize_tmp = 0;
            long availSize_tmp = 0;
            totalSize = totalSize_tmp;
            usedSize = usedSize_tmp;
            availSize = availSize_tmp;
        } else {
            try {
                File extSDDir = new File(ExternalStorage.getExternalSDCardPath());
                StatFs stat = new StatFs(extSDDir.getPath());
                long blockSize = stat.getBlockSizeLong();
                long totalBlocks = stat.getBlockCountLong();
                long availBlock = stat.getAvailableBlocksLong();

                // Each size is block size times a block count, and used is the difference. For
                // example, 4096-byte blocks with 1000 total and 250 available give 4096000 total,
                // 1024000 available and 3072000 used.
                totalSize = blockSize * totalBlocks;
                availSize = blockSize * availBlock;
                usedSize = totalSize - availSize;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each byte count is converted by Utils.adaptSizeByUnit and joined as
        // total|used|available.
        String temp = Utils.adaptSizeByUnit(totalSize) + "|";
        temp += Utils.adaptSizeByUnit(usedSize) + "|";
        temp += Utils.adaptSizeByUnit(availSize);

        return temp;
    }

    /**
     * Parses the last four hex digits of the CSD text and tests bit 13. A text ending "2000"
     * parses to 8192, bit 13 is set, and the method returns true. A missing file, a text shorter
     * than four characters, or non-hex digits all return false.
     */
    public boolean getSDCardPermanentWP() {

        boolean isPermanentWP = false;
        String sdFileCard = "/sys/block/mmcblk0/device/csd";
        File file = new File(sdFileCard);

        try {
            if (file.exists()) {

                String csd = Common.GetTextFromFile(sdFileCard);
                String PermanentWPbit = csd.substring(csd.length() - 4, csd.length());
                int decimal = Integer.parseInt(PermanentWPbit, 16);
                int isTemporaryWP_bit = ((decimal >> 13) & 1);
                if (isTemporaryWP_bit == 1) {
                    isPermanentWP = true;
                } else {
                    isPermanentWP = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPermanentWP;
    }

    /**
     * Packages the result type with the seven stored values under fixed keys and passes it to
     * setResult. Every outcome of this test ends here.
     */
    private void setGdResult(Defines.ResultType result) {

        GdResultTxt txt = new GdResultTxt("CC", "SdcardStatus", Utils.getResultString(result));
        txt.addValue("GE", strGE);
        txt.addValue("CC", strCC);
        txt.addValue("ECC", strECC);
        txt.addValue("WP", strWP);
        txt.addValue("ORR", strORR);
        txt.addValue("IOError", errorCount);
        txt.addValue("CardSize", sizeCard);

        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", txt));
    }

    /**
     * Any exception reported by the framework becomes an NA result.
     */
    @Override
    public void handleGdException(GDBundle data) {
        setGdResult(Defines.ResultType.NA);
    }

    /**
     * The framework's variant ignores the bundle and sub-code and delegates to the single-argument
     * version.
     */
    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle data, int resultSub) {
        setGdResult(result);
    }
}
