/*
 * Reports recent call mute-button records from the communication log that
 * MainReportDatabaseManager supplies. startDiagnosis first screens out test SIMs on Korean
 * targets, excepted diag codes and Wi-Fi-only devices. Otherwise getCallMuteButtonInfo runs two
 * passes in order: readCallMutebuttonLogFile turns log lines whose category contains MUTE into
 * tab-joined date, ACT_ and TXSF strings in mCallMuteButton_info_Lines. makeCallMuteButtonLogText
 * then keeps those dated within the last month as bundles in mMuteButtonInfoList. Any kept bundle
 * gives CHECK and is sent to the host, none gives PASS, and a failed pass gives NS.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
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
import java.util.List;
import java.util.Locale;

@DiagnosticsUnitAnno(Repair = false, DiagCode = "AGE", DiagType = DiagType.AUTO)
public class MobileDoctor_Auto_MuteButton extends MobileDoctorBase {
    private static final String TAG = MobileDoctor_Auto_MuteButton.class.getSimpleName();

    /**
     * Intermediate lines of the form date, then the ACT_ and TXSF values in the order those keys
     * appear in the payload, all tab-separated. readCallMutebuttonLogFile fills it and
     * makeCallMuteButtonLogText consumes it.
     */
    private final List<String> mCallMuteButton_info_Lines = new ArrayList<>();
    /**
     * Holds the bundles for entries no older than one month. Its size alone decides CHECK versus
     * PASS, and it is the list SendResult hands to the host.
     */
    private final List<GDBundle> mMuteButtonInfoList = new ArrayList<>();
    /**
     * True only when both parsing passes succeeded; when it is false the result is NS even if
     * entries were collected.
     */
    private boolean mIsSupportDQA = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // A test SIM on a Korean target ends the run at NS after notifying the host. TARGET_KOREA
        // defaults to "false", so this rule applies only when that preference is set to "true".
        if (GdCpManager.mIsTestSimCard && GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true")) {
            Log.i(TAG, "GdCpManager.mIsTestSimCard = " + GdCpManager.mIsTestSimCard);
            GDNotiBundle notiBundle = new GDNotiBundle("TEST_SIM");
            notiBundle.putBoolean("TEST_SIM", GdCpManager.mIsTestSimCard);
            sendDiagMessage(notiBundle);
            setGdResult(Defines.ResultType.NS);
            return;
        }
        // An excepted diag code takes priority over Wi-Fi-only: it gives NA, while a Wi-Fi-only
        // device without an exception gives NS.
        if (isExceptedTest(getDiagCode()) || DeviceInfoManager.mWifiOnly) {
            if (isExceptedTest(getDiagCode())) {
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "NA");
            } else if (DeviceInfoManager.mWifiOnly && !isExceptedTest(getDiagCode())) {
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "NS");
            } else {
                setGdResult(Defines.ResultType.NA);
                Log.i(TAG, "NA");
            }
        } else {
            // Cleared so that a repeated run does not keep bundles from the previous one.
            mMuteButtonInfoList.clear();
            mIsSupportDQA = getCallMuteButtonInfo();
            if (mIsSupportDQA && mMuteButtonInfoList.size() > 0) {
                // CHECK is paired with SendResult so the host receives the recent entries along
                // with the result.
                sendDiagMessageAndResult(Defines.ResultType.CHECK);
                Log.i(TAG, "Check");
            } else if (mIsSupportDQA && mMuteButtonInfoList.size() == 0) {
                setGdResult(Defines.ResultType.PASS);
                Log.i(TAG, "PASS");
            } else {
                setGdResult(Defines.ResultType.NS);
                Log.i(TAG, "NS");
            }
        }
    }

    /**
     * Returns false if either pass fails. The second pass runs only after the first has rebuilt
     * mCallMuteButton_info_Lines.
     */
    private boolean getCallMuteButtonInfo() {
        if (!readCallMutebuttonLogFile()) {
            return false;
        }
        if (!makeCallMuteButtonLogText()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when isDqaModel is true and the communication big-data list is non-null,
     * even if no line matched. An exception, or a model where isDqaModel is false, gives false.
     */
    private boolean readCallMutebuttonLogFile() {
        try {
            if (MainReportDatabaseManager.isDqaModel()) {
                List<String> m_List = new ArrayList<>();
                m_List = MainReportDatabaseManager.getCommunicationBigData();
                mCallMuteButton_info_Lines.clear();
                if (m_List == null) {
                    return false;
                } else {
                    String logdate = null, category = null;
                    for (String header_info : m_List) {
                        // Each line: date \t category \t JSON payload
                        String[] info = header_info.split("\t");
                        // A line with fewer than three tab fields keeps the date and category from
                        // the previous line and treats the whole line as its payload.
                        if (info.length >= 3) {
                            logdate = info[0];
                            category = info[1];
                            header_info = info[2];
                        }
                        if (category != null && category.contains("MUTE")) {
                            if (MainReportDatabaseManager.valid_json(header_info)) {
                                // Stripping braces and quotes turns a flat JSON object into
                                // key:value pairs separated by commas; for example
                                // {"ACT_":"1","TXSF":"2"} becomes ACT_:1,TXSF:2.
                                String cutstring = "\\{|\\}|\"";
                                String jsonOnlyData = header_info.replaceAll(cutstring, "");
                                String hw_data = null;
                                // Only payloads mentioning TXSF produce a line, and the log date
                                // always comes first in it.
                                if (jsonOnlyData.contains("TXSF")) {
                                    String[] list = jsonOnlyData.split(",");
                                    hw_data = logdate;
                                    for (String info_item : list) {
                                        if (info_item.contains(":")) {
                                            // The limit of 2 keeps any further colons inside the
                                            // value intact.
                                            String[] temp = info_item.split(":", 2);
                                            if (temp[0].equals("ACT_")) {
                                                hw_data = hw_data + "\t" + temp[1];
                                            } else if (temp[0].equals("TXSF")) {
                                                hw_data = hw_data + "\t" + temp[1];
                                            }
                                        }
                                    }
                                    mCallMuteButton_info_Lines.add(hw_data);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Sends the whole mMuteButtonInfoList to the host under MUTE_BUT_LIST in a single
     * notification.
     */
    protected void SendResult() {
        GDNotiBundle notiBundle = new GDNotiBundle("MUTE_BUT_TEST_RESULT");
        notiBundle.putBundleList("MUTE_BUT_LIST", mMuteButtonInfoList);
        sendDiagMessage(notiBundle);
        Log.i(TAG, "mMuteButtonInfoList.size() : " + mMuteButtonInfoList.size());
    }

    private void sendDiagMessageAndResult(Defines.ResultType resultType) {
        SendResult();
        setGdResult(resultType);
    }

    /**
     * Returns false on any exception, which makes startDiagnosis report NS. For example, a date
     * with fewer than eight characters after normalisation makes substring throw, and a
     * non-numeric one makes Integer.valueOf throw.
     */
    private boolean makeCallMuteButtonLogText() {
        try {
            String LogDate;
            mMuteButtonInfoList.clear();

            // Only entries from the last month are reported
            Calendar cal = Calendar.getInstance();
            // The cutoff is the same day one month back. Calendar clamps the day, so running on
            // the 31st when the previous month has 30 days gives the 30th.
            cal.add(Calendar.MONTH, -1);
            int iYear = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so one is added to get 01 to 12 for the yyyyMMdd
            // cutoff.
            int iMonth = cal.get(Calendar.MONTH) + 1;
            int iDate = cal.get(Calendar.DATE);
            String m_Date = String.format(Locale.US, "%04d%02d%02d", iYear, iMonth, iDate);
            Log.i(TAG, "m_Date: " + m_Date);
            for (int inx = 0; inx < mCallMuteButton_info_Lines.size(); inx++) {
                String info_item = mCallMuteButton_info_Lines.get(inx);
                String[] items = info_item.split("\t");
                int size = items.length;
                String add_data = items[0];
                // A two-digit-year date gets a "20" prefix, so YY-MM-DD_hh:mm becomes 20YYMMDD
                // after the underscore is replaced, the dashes are removed and the string is cut
                // to eight characters.
                if (Utils.isFourDigitYear(add_data)) {
                    LogDate = add_data;
                } else {
                    LogDate = "20" + add_data;
                }
                LogDate = LogDate.replace("_", " ");
                LogDate = LogDate.replace("-", "");
                LogDate = LogDate.substring(0, 8);
                Log.i(TAG, "LogDate: " + LogDate);
                // Entries on or after the cutoff day are kept, comparing both yyyyMMdd values as
                // integers.
                if (Integer.valueOf(Integer.valueOf(LogDate)) >= Integer.valueOf(m_Date)) {
                    String getACT = "";
                    String getTXSF = "";
                    // Positions follow the order readCallMutebuttonLogFile appended values in. A
                    // missing position leaves an empty string, so such a line still yields a
                    // bundle.
                    if (1 < size) {
                        getACT = String.valueOf(items[1]);
                    }
                    if (2 < size) {
                        getTXSF = String.valueOf(items[2]);
                    }
                    GDBundle gdBundle = new GDBundle("MUTE_BUTTON_INFO");
                    // DATE keeps the raw date field rather than the normalised one, and the TXSF
                    // value is stored under the key TSXF.
                    gdBundle.putString("DATE", add_data);
                    gdBundle.putString("ACT", getACT);
                    gdBundle.putString("TSXF", getTXSF);
                    mMuteButtonInfoList.add(gdBundle);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Read Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * Every outcome passes through here, so the result text always carries group AG and name
     * MuteButton.
     */
    private void setGdResult(final Defines.ResultType resultType) {
        GdResultTxt resultTxt = new GdResultTxt("AG", "MuteButton", Utils.getResultString(resultType));
        setResult(resultType, new GdResultTxtBuilder(mContext, Utils.getResultString(resultType), getDiagCode(), "", resultTxt));
    }

    @Override
    public void handleGdException(GDBundle bundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle bundle, int stringId) {
        setGdResult(result);
    }
}
