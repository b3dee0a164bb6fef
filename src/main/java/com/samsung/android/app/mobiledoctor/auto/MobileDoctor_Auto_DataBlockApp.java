/*
 * Reports apps that had mobile data blocked, using a history file under /data/log/err.
 * startDiagnosis first screens out test-SIM Korea targets, excepted tests and Wi-Fi-only devices.
 * Otherwise checkMobileDataBlockFile loads the file's lines through ReadFile into
 * dataBlockPopup_List, and checkDataBlockPopup turns each blocked line into a summary record and a
 * GDBundle. The result type reaches the framework through setGdResult, and SendResult sends the
 * collected app bundles as a notification. The order matters, because checkDataBlockPopup only
 * sees lines that ReadFile has already added.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdCpManager;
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
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@DiagnosticsUnitAnno(DiagCode = "AGI", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_DataBlockApp extends MobileDoctorBase {

    private static final String TAG = MobileDoctor_Auto_DataBlockApp.class.getSimpleName();

    private static final String CSDIAG_MOBILEDATABLOCKERROR_FILENAME = "mobiledata_blockhistory.dat";
    private static final String DETECT_DIR = "/data/log/err";

    /**
     * Field indexes into a whitespace-split history line: index 0 is the date and index 1 is the
     * package name, while the block flag is read from the last field.
     */
    private final int LOG_DATE = 0;
    private final int LOG_APPINFO = 1;


    /**
     * Raw history lines. ReadFile appends to this list, and the only place that clears it is a
     * failed read.
     */
    private List<String> dataBlockPopup_List = new ArrayList<String>();

    /**
     * Collects one DataBlockApp&&date&&package&&message&&flag|| record per blocked line, and
     * startDiagnosis resets it before each scan.
     */
    public String m_DataBlockResult = "";
    public String m_TotalReault = "";
    public boolean existFile = false;

    /**
     * Bundles sent by SendResult; checkDataBlockPopup clears and refills this list on each scan.
     */
    List<GDBundle> mDataBlockAppInfoList = new ArrayList<>();

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle bundle) {
        Log.i(TAG, "startDiagnosis");
        // 사용자 설정이 테스트 SIM 카드 인데 한국 모델인 경우,
        // 테스트할 수 없으므로, 별도로 예외처리 해준다.
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            sendDiagMessage(new GDNotiBundle("TEST_SIM")
                    .putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard));
            setGdResult(Defines.ResultType.NS); // test sim 상태에서는 NS(NotSupported) Item 이므로
            return;
        }
        try {
            // Excepted tests take precedence: an excepted code gives NA even on a Wi-Fi-only
            // device, and a Wi-Fi-only device that is not excepted gives NS.
            if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
                if (isExceptedTest(getDiagCode())) {
                    m_TotalReault = "na";
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na");
                } else if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                    m_TotalReault = "na";
                    setGdResult(Defines.ResultType.NS);
                    Log.i(TAG, "[total count] ns");
                } else {
                    m_TotalReault = "na";
                    setGdResult(Defines.ResultType.NA);
                    Log.i(TAG, "[total count] na");
                }
            } else {
                m_DataBlockResult = "";
                // A missing file gives NA. A present file is read and scanned, and any blocked
                // line makes the result CHECK, with the records appended after check||.
                if (checkMobileDataBlockFile()) {
                    boolean isBlocked = checkDataBlockPopup();
                    Log.i(TAG, "StartDiagnosis " + isBlocked);
                    if (isBlocked) {
                        m_TotalReault = "check||" + m_DataBlockResult;
                        setGdResult(Defines.ResultType.CHECK);
                    } else {
                        m_TotalReault = "pass||";
                        setGdResult(Defines.ResultType.PASS);
                    }
                } else {
                    m_TotalReault = "na";
                    setGdResult(Defines.ResultType.NA);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            m_TotalReault = "na";
            setGdResult(Defines.ResultType.NA);
        }
        SendResult("DataBlockApp||" + m_TotalReault);
    }

    protected void SendResult(String result) {

        sendDiagMessage(new GDNotiBundle("DATA_BLOCK_APP_TEST_RESULT")
                .putBundleList("DATA_BLOCK_APP_LIST", mDataBlockAppInfoList));
        Log.i(TAG, "mDataBlockAppInfoList.size() : " + mDataBlockAppInfoList.size());
    }

    public boolean checkMobileDataBlockFile() {
        try {
            // Returns true whenever the file exists, even if ReadFile hit an IOException and
            // emptied the line list; in that case the scan finds nothing and the result is PASS.
            File mFile = new File(DETECT_DIR + "/" + CSDIAG_MOBILEDATABLOCKERROR_FILENAME);

            if (mFile.exists()) {
                Log.i(TAG, "checkMobileDataBlockFile() file exists");
                final String filePath = DETECT_DIR + "/" + CSDIAG_MOBILEDATABLOCKERROR_FILENAME;
                ReadFile(filePath);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean checkDataBlockPopup() {
        boolean ret = false;
        mDataBlockAppInfoList.clear();                    // result list clear
        PackageManager pm = mContext.getPackageManager();
        try {
            for (int i = 0; i < dataBlockPopup_List.size(); i++) {
                if (dataBlockPopup_List.get(i) == null || dataBlockPopup_List.get(i).isEmpty()) {
                    continue;
                }

                // Splits on single whitespace characters, so runs of spaces give empty fields. For
                // the line D P 'hi there' 1 the fields are D, P, 'hi, there' and 1, and popupMsg
                // is 'hi there without the closing quote. Because the last field contains 1, the
                // line counts as blocked; a last field such as 10 would match too. A blocked line
                // with only one field throws on arr[LOG_APPINFO].
                String[] arr = dataBlockPopup_List.get(i).split("\\s|\\t");
                // Keeps the text from the first single quote up to, but not including, the last
                // one, so the opening quote stays in popupMsg. A line with no quote gives an empty
                // popupMsg.
                int quoteStart = dataBlockPopup_List.get(i).indexOf("\'");
                String popupMsg = quoteStart < 0 ? "" : dataBlockPopup_List.get(i).substring(quoteStart, dataBlockPopup_List.get(i).lastIndexOf("\'"));

                // the last field of a line holds the block flag
                if (arr[arr.length - 1].contains("1")) {
                    Log.i(TAG, "checkDataBlockPopup() Data Block");
                    ret = true;
                    m_DataBlockResult = m_DataBlockResult
                            + "DataBlockApp&&"
                            + arr[LOG_DATE] + "&&"
                            + arr[LOG_APPINFO] + "&&"
                            + popupMsg + "&&"
                            + arr[arr.length - 1]
                            + "||";

                    String packageName = arr[LOG_APPINFO];
                    String appName = "";
                    String iconString = "";

                    // If the logged package is not installed, NameNotFoundException leaves appName
                    // and iconString empty, and the bundle is still added with only the date and
                    // message filled in.
                    try {
                        ApplicationInfo mappInfo = pm.getApplicationInfo(packageName, 0);
                        appName = pm.getApplicationLabel(mappInfo).toString();

                        iconString = Utils.getIconStringByapp(pm, packageName);

                        String name = String.valueOf((mappInfo != null)
                                ? pm.getApplicationLabel(mappInfo) : "(unknown)");
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    GDBundle dataBlockAppInfoList = new GDBundle("DATA_BLOCK_APP_INFO");
                    dataBlockAppInfoList.putString("DATE", arr[LOG_DATE]);
                    dataBlockAppInfoList.putString("APP_ICON", iconString);
                    dataBlockAppInfoList.putString("APPNAME", appName);
                    dataBlockAppInfoList.putString("POPUPMSG", popupMsg);
                    mDataBlockAppInfoList.add(dataBlockAppInfoList);

                }
            }
        } catch (Exception e) {
            // Any exception ends the scan; blocks found on earlier lines are still reported.
            // Entries already added to the list stay in it.
            Log.i(TAG, "checkDataBlockPopup() Exception" + e);
        }

        return ret;
    }

    public void ReadFile(String fileName) {
        try {
            File file = new File(fileName);
            // Every line is kept as read, including blank ones, which checkDataBlockPopup skips.
            // On IOException the list is cleared, dropping any lines already read.
            FileReader fr = new FileReader(file);
            BufferedReader fReader = new BufferedReader(fr);
            String mReadLine = "";

            while ((mReadLine = fReader.readLine()) != null) {
                dataBlockPopup_List.add(mReadLine + "");
            }

            fReader.close();
            fr.close();
        } catch (IOException e) {
            dataBlockPopup_List.clear();
            e.printStackTrace();
        }
    }

    private void setGdResult(Defines.ResultType resultType) {
        // The result text uses group AG and key UpdateDataBlockApp_Result with the string form of
        // the result type, and setResult receives both the type and the built text.
        GdResultTxt mGdResultTxt = new GdResultTxt("AG", "UpdateDataBlockApp_Result", Utils.getResultString(resultType));
        setResult(
                resultType,
                new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", mGdResultTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        // Any framework exception is reported as NA.
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int retryState) {
        // The bundle and retry state are ignored; only the result type is reported.
        this.setGdResult(resultType);
    }
}
