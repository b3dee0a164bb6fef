/*
 * Runs an automatic camera OIS check by reading and writing nodes under /sys/class/camera/ois. The
 * static onIsNotTestDisable and the instance supportChecker apply the same gate: the oisfw text
 * must be non-empty and contain "A1A1", and the autotest_2nd node must exist. startDiagnosis runs
 * the gate first, because the gate also records exist_file2. It then writes "1" to ois_power and
 * reads the autotest_2nd text to decide pass or fail. Each outcome goes to setGdResult and is then
 * sent as "CameraOis||<result>" through SendResult.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.File;

@DiagnosticsUnitAnno(DiagCode = "AJD", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Camera_Ois extends MobileDoctorBase {
    private static String TAG = "MobileDoctor_Auto_Camera_Ois";
    /**
     * Selector codes for readNodeInfo; they only need to be distinct, and the next three count up
     * from this one (1001, 1002, 1003).
     */
    private static final int OIS_FW_VERSION = 1000;
    private static final int OIS_POWER = OIS_FW_VERSION + 1;
    private static final int OIS_CAL_VAL = OIS_POWER + 1;
    private static final int OIS_CAL_VAL2 = OIS_CAL_VAL + 1;
    /**
     * Text placed after "||" in the sent string. It is "na" for both the excepted and the
     * unsupported branches, even though those two report different result types.
     */
    String mCameraOisResult = "fail";
    private boolean supportOis = false;
    /**
     * Set only by supportChecker, so startDiagnosis must call supportChecker before it reads
     * exist_file2.
     */
    private File file2 = null;
    boolean exist_file2 = false;

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
    }

    /**
     * Returns the negation of the support gate. It is true when the firmware text is empty, lacks
     * "A1A1", or autotest_2nd is absent. A missing oisfw node yields the text "null", which fails
     * the "A1A1" test, so the method returns true.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle disableBundle) {
        String ois_version = readNodeInfo(OIS_FW_VERSION, context);
        Log.i(TAG, "Ois_version() : " + ois_version);
        File file = new File("/sys/class/camera/ois/autotest_2nd");
        boolean exist_file = file.exists();
        boolean result = !ois_version.isEmpty() && exist_file && ois_version.contains("A1A1");
        Log.i(TAG, "Ois_version() result: " + result);
        return !result;
    }

    /**
     * Same gate as onIsNotTestDisable but not negated, and it stores the autotest_2nd file and its
     * existence in fields for startDiagnosis.
     */
    private boolean supportChecker(int type) {

        String ois_version = readNodeInfo(type, mContext);
        Log.i(TAG, "Ois_version() : " + ois_version);
        file2 = new File("/sys/class/camera/ois/autotest_2nd");
        exist_file2 = file2.exists();
        boolean result = (!ois_version.isEmpty() && exist_file2 && ois_version.contains("A1A1"));
        Log.i(TAG, "Ois_version() result: " + result);
        return result;
    }

    @Override
    public void startDiagnosis(final GDBundle disableBundle) {
        Log.i(TAG, "startDiagnosis");

        supportOis = supportChecker(OIS_FW_VERSION);

        // An excepted test reports NA, while hardware that fails the support gate reports NS.
        if (isExceptedTest(getDiagCode())) {
            mCameraOisResult = "na";
            setGdResult(Defines.ResultType.NA);
        } else if (!supportOis) {
            mCameraOisResult = "na";
            setGdResult(Defines.ResultType.NS);
        } else {
            // Reaching here means supportChecker returned true, and that requires exist_file2. So
            // the autotest_2nd read below runs whenever the power write succeeds.
            Log.i(TAG, "CameraOis exist_file2 : " + exist_file2);

            boolean power_Result = false;
            power_Result = Utils.write("/sys/class/camera/ois/ois_power", "1");

            // Starts as the text "null". If the read is skipped, the "fail" check below does not
            // match and the test passes.
            String autoData = "null";
            if (power_Result) {
                if (exist_file2) {
                    autoData = readNodeInfo(OIS_CAL_VAL2, mContext);
                    Log.i(TAG, "CameraOis exist_file2_autoData : " + autoData);
                }
                Log.i(TAG, "CameraOis autoData : " + autoData);
            }

            // A failed power write or text containing "fail" fails the test. Anything else passes.
            if (!power_Result || autoData.contains("fail")) {
                mCameraOisResult = "fail";
                setGdResult(Defines.ResultType.FAIL);
            } else {
                mCameraOisResult = "pass";
                setGdResult(Defines.ResultType.PASS);
            }
        }
        sendDiagMessage(new GDNotiBundle("TEST_RESULT"));
        String mTotalResult = "CameraOis" + "||" + mCameraOisResult;
        Log.i(TAG, "Result : " + mTotalResult);
        SendResult(mTotalResult);
    }

    /**
     * Maps a selector code to a node path and returns that node's first line from
     * Utils.readOneLine. When the file does not exist it returns the text "null". Codes not in the
     * switch, such as OIS_CAL_VAL, keep the path "null".
     */
    public static String readNodeInfo(int type, Context context) {
        Log.i(TAG, "Check readNodeInfo");
        String oisInfo = "null";
        String filePath = "null";
        switch (type) {
            case OIS_FW_VERSION:
                filePath = "/sys/class/camera/ois/oisfw";
                break;
            case OIS_POWER:
                filePath = "/sys/class/camera/ois/ois_power";
                break;
            case OIS_CAL_VAL2:
                filePath = "/sys/class/camera/ois/autotest_2nd";
                break;
        }
        File file = new File(filePath);
        Log.i(TAG, "Check readNodeInfo: " + filePath);
        if (file.exists()) {
            oisInfo = Utils.readOneLine(filePath);
            Log.i(TAG, "oisInfo : " + oisInfo);
        }
        return oisInfo;
    }

    private void setGdResult(Defines.ResultType result) {
        // Tags the result text with the fixed code "AJ" and the label "CameraOIS" before handing
        // it to setResult.
        final GdResultTxt gdTxt = new GdResultTxt("AJ", "CameraOIS", Utils.getResultString(result));
        setResult(result, new GdResultTxtBuilder(mContext, Utils.getResultString(result), getDiagCode(), "", gdTxt));
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType result, GDBundle gdBundle, final int index) {
        setGdResult(result);
    }

    protected void SendResult(String forSend) {
    }
}
