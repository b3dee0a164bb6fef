/*
 * For DQA models, reads four wet and noise mode lists from the report database and sets the
 * overall result to CHECK if any list is non-empty, otherwise PASS. It then registers a listener
 * with the TSP command scheduler and requests "run_miscalibration". The listener uses the reply to
 * set a main or sub mis-calibration status, sends details when the result is CHECK, and finalizes
 * the result. Non-DQA models and excepted tests report NA at once.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.GdTspCmdScheduler;
import com.samsung.android.app.mobiledoctor.MainReportDatabaseManager;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AIJ", DiagType = DiagType.AUTO, Repair = false)
public class MobileDoctor_Auto_Wet_Noise_mode extends
        MobileDoctorBase {

    private static String TAG = MobileDoctor_Auto_Wet_Noise_mode.class
            .getSimpleName();

    /**
     * Each of these holds "check" or "pass" for the matching list and exists only to decide
     * mTotalResult.
     */
    private String mWetModeList = "";
    private String mWetModeList_sub = "";
    private String mNoiseMoeList = "";
    private String mNoiseModeList_sub = "";




    private String miscalValue = "";

    /**
     * Both start as "NA". The listener sets only one of them, chosen by mIsSubDisplay, to "PASS"
     * or "FAIL".
     */
    private String miscal_Main_Result = "NA";
    private String miscal_Sub_Result = "NA";


    /**
     * Decided from the four lists alone. The mis-calibration reply changes only what is sent in
     * the message, not this value.
     */
    private ResultType mTotalResult = ResultType.NA;

    private StringBuilder WetModeLIST = new StringBuilder();
    private StringBuilder WetModeLIST_sub = new StringBuilder();
    private StringBuilder NoiseModeLIST = new StringBuilder();
    private StringBuilder NoiseModeLIST_sub = new StringBuilder();

    private boolean mIsSubDisplay = false;

    private GdTspCmdScheduler mTspCmdScheduler = null;

    @Override
    public void Initialize(Context context, Handler m_handler) {
        mContext = context;
    }

    @Override
    public void startDiagnosis(GDBundle gd) {
        Log.d(TAG, "startDiagnosis");

        if (isExceptedTest(getDiagCode())) {
            Log.d(TAG, "NA");
            setGdResult(ResultType.NA);
        } else {
            if (MainReportDatabaseManager.isDqaModel()) {

                // These replace the empty builders set at field initialization, so their contents
                // come from the database.
                WetModeLIST = MainReportDatabaseManager.getWetModeList();
                WetModeLIST_sub = MainReportDatabaseManager.getWetModeList_sub();

                NoiseModeLIST = MainReportDatabaseManager.getNoiseModeList();
                NoiseModeLIST_sub = MainReportDatabaseManager.getNoiseModeList_sub();


                // An empty list gets the text "null" so the message field is never blank; the same
                // pattern repeats for the other three lists.
                if (WetModeLIST.length() != 0) {
                    mWetModeList = "check";
                } else {
                    mWetModeList = "pass";
                    WetModeLIST.append("null");
                }

                if (WetModeLIST_sub.length() != 0) {
                    mWetModeList_sub = "check";
                } else {
                    mWetModeList_sub = "pass";
                    WetModeLIST_sub.append("null");
                }

                if (NoiseModeLIST.length() != 0) {
                    mNoiseMoeList = "check";
                } else {
                    mNoiseMoeList = "pass";
                    NoiseModeLIST.append("null");
                }

                if (NoiseModeLIST_sub.length() != 0) {
                    mNoiseModeList_sub = "check";
                } else {
                    mNoiseModeList_sub = "pass";
                    NoiseModeLIST_sub.append("null");
                }
                // A single non-empty list is enough to make the overall result CHECK.
                if (mWetModeList.equals("check")
                        || mWetModeList_sub.equals("check")
                        || mNoiseMoeList.equals("check")
                        || mNoiseModeList_sub.equals("check")
                        ) {
                    mTotalResult = ResultType.CHECK;
                } else {
                    mTotalResult = ResultType.PASS;
                }

                // The listener is registered and mIsSubDisplay is read before the command is
                // requested, so the reply handler sees both. A scheduler error is only printed,
                // and this method then sets no result itself.
                try{
                    mTspCmdScheduler = mDiagnosticsService.getGdTspCmdScheduler();
                    mTspCmdScheduler.setOnTspCommandListener(getDiagCode(), mTspListener);
                    mIsSubDisplay = mTspCmdScheduler.isSubDisplay();
                    mTspCmdScheduler.requestTspCommand(getDiagCode(), "run_miscalibration");
                }catch(Error | Exception e){
                    e.printStackTrace();
                }

            } else {
                Log.d(TAG, "NA");
                setGdResult(ResultType.NA);
            }
        }
    }

    private final GdTspCmdScheduler.OnTspResponseListener mTspListener = new GdTspCmdScheduler.OnTspResponseListener() {
        @Override
        public void onTspResponseCompleted(String response, boolean sub) {
            miscalValue = response;

            Log.i(TAG, "miscalValue : " + miscalValue);

            // An empty reply, or one containing "NA", "OK" or "ERROR_RESULT", counts as a pass for
            // the current display.
            if (!TextUtils.isEmpty(miscalValue)
                    && !miscalValue.contains("NA")
                    && !miscalValue.contains("OK")
                    && !miscalValue.contains("ERROR_RESULT")
                    ) {
                try {
                // the third comma-separated field holds the mis-calibration value
                int misCal_v;
                if (miscalValue.contains(",")) {
                    String[] Check_MisCal = miscalValue.split(",");
                    // For a reply such as "a,b,300", 300 is at least 256 and gives FAIL, while
                    // "a,b,12" gives PASS. Fewer than three fields, or no comma at all, leaves the
                    // status at "NA".
                    if (Check_MisCal.length > 2) {
                        misCal_v = Integer.parseInt(Check_MisCal[2]);
                        if (256 <= misCal_v) {
                            Log.i(TAG, "getMisCalMode() ] misCal_v : " + misCal_v);
                            if (mIsSubDisplay) {
                                miscal_Sub_Result = "FAIL";
                            } else {
                                miscal_Main_Result = "FAIL";
                            }
                        } else if (mIsSubDisplay) {
                            miscal_Sub_Result = "PASS";
                        } else {
                            miscal_Main_Result = "PASS";
                        }
                    }
                }
                } catch (Exception e) {
                    // A non-numeric third field is logged, and the status stays "NA".
                    Log.i(TAG, "Exception : " + e.getMessage());
                }
            } else {
                if (mIsSubDisplay) {
                    miscal_Sub_Result = "PASS";
                } else {
                    miscal_Main_Result = "PASS";
                }
            }

            // A PASS result is set without a message. CHECK first sends the lists, the raw reply
            // and both mis-calibration statuses.
            if (mTotalResult == ResultType.PASS) {
                    Log.d(TAG, "PASS");
                    setGdResult(mTotalResult);
            } else {

                sendDiagMessage(new GDNotiBundle("TEST_RESULT")
                        .putString("WET_MAIN", WetModeLIST.toString())
                        .putString("WET_SUB", WetModeLIST_sub.toString())
                        .putString("NOISE_MAIN", NoiseModeLIST.toString())
                        .putString("NOISE_SUB", NoiseModeLIST_sub.toString())
                        .putString("MIS_CAL_RESP", miscalValue)
                        .putString("MIS_CAL_MAIN", miscal_Main_Result)
                        .putString("MIS_CAL_SUB", miscal_Sub_Result));
                    Log.d(TAG, "CHECK");
                    setGdResult(mTotalResult);
            }
        }
    };

    /**
     * The pending TSP command is cancelled before every result, including the NA paths, whenever a
     * scheduler was obtained.
     */
    private void setGdResult(ResultType result) {
        if (mTspCmdScheduler != null) {
            mTspCmdScheduler.cancelTspCommand(getDiagCode());
        }
        GdResultTxt txt = new GdResultTxt("AI", "WET_NOISE_MODE", Utils.getResultString(result));

        setResult(result,
                new GdResultTxtBuilder(mContext,
                        Utils.getResultString(result), getDiagCode(), "", txt));
    }

    @Override
    public void handleGdException(GDBundle gd) {
        // A framework exception becomes NA and also cancels any pending TSP command.
        setGdResult(ResultType.NA);
    }

    @Override
    protected void setGdResult(ResultType result, GDBundle gd,
                               int progressValue) {
        // The bundle and progress value are ignored, and the call goes to the single-argument
        // version.
        setGdResult(result);
    }


}
