package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;

/**
 * Manual diagnostic that shows the measured average charging current for normal, AFC, wireless,
 * WPS and direct chargers, grades each one and keeps a combined verdict.
 */
@DiagnosticsUnitAnno(DiagCode = "BW3", DiagType = DiagType.MANUAL, DiagOrder = 30151, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
    private static String TAG = "MobileDoctor_Manual_ChargingTotal";

    private static Context mContext;
    private boolean CHECK_BOTH_SIDE = false;
    public int result_current = 0;
    public int result_voltage = 0;
    /**
     * -1 means no sample yet. The handler copies this value into the per-type field matching
     * msg.what, so it must be updated before the message is sent.
     */
    public int mCurrentAvg = -1;
    public int mVoltageAvg = -1;
    public int mCurrentAvg_normal = -1;
    public int mCurrentAvg_afc = -1;
    public int mCurrentAvg_wireless = -1;
    public int mCurrentAvg_wps = -1;
    public int mCurrentAvg_direct = -1;
    private static ImageView imgCurrAcce;
    static TextView type_result_normal;
    static TextView type_result_afc;
    static TextView type_result_direct;
    static TextView type_result_wps;

    static TextView currAm_normal_avg;

    static TextView currAm_afc_avg;
    static TextView currAm_afc_avg1;
    static TextView currAm_wireless_avg;
    static TextView currAm_wps_avg;
    static TextView currAm_direct_avg;
    static TextView currAm_direct_avg1;
    static RadioGroup rd_wps_mode;
    static ToggleButton tg_wps_en;
    public int level = 0;
    static Button btn_start;
    static TextView curr_total_result;
    /**
     * The total_result_* fields start at -1 (not tested). The handler writes only 1, 0, 2 or -3,
     * so -1 always means the type was never graded.
     */
    int total_result_normal = -1;
    int total_result_afc = -1;
    int total_result_afc1 = -1;
    int total_result_wireless = -1;
    int total_result_wps = -1;
    int total_result_direct = -1;
    int total_result_direct1 = -1;
    boolean total_result = false;
    boolean mToggle_wps_btn = false;
    /**
     * Only 1 and 2 select a WPS spec. Any other value leaves a WPS message ungraded, though the
     * overall verdict is still recomputed.
     */
    int wps_mode = -1;

    private Handler mTimerHandler = new Handler();

    private Runnable mRunnable;

    // msg.what: 1 normal, 2 AFC, 3 wireless, 4 WPS, 5 direct charger, 6 AFC connected.
    // checkSpec result: 1 pass, 0 fail, 2 ok, -3 disconnected.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, " mHandler msg.what: " + msg.what + " level : " + level + " avg : " + mCurrentAvg);

            // The AFC-connected notice marks AFC as passed, then disables the start button.
            // mRunnable runs 5 * 1000 = 5000 ms later. This branch skips the overall verdict
            // update below.
            if (msg.what == 6) {
                imgCurrAcce.setImageResource(R.drawable.char_afc);
                type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                Log.i(TAG, "connectStatus char_afc");
                btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                btn_start.setEnabled(false);
                mTimerHandler.postDelayed(mRunnable, 1000 * 5);
            } else {
                // The raw average is shown first. The grading below may overwrite that text with
                // "Detected", "Disconnected" or the ok string, so this step must stay before it.
                if (msg.what == 1) {
                    currAm_normal_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_normal = mCurrentAvg;
                }
                else if (msg.what == 2) {
                    // With CHECK_BOTH_SIDE, the second AFC row (the "1" fields) is chosen by
                    // isOtherSide(). Without it, only the first row is used.
                    if (CHECK_BOTH_SIDE) {
                        if (isOtherSide())
                            currAm_afc_avg1.setText(String.valueOf(mCurrentAvg));
                        else
                            currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_afc = mCurrentAvg;
                    } else {
                        currAm_afc_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_afc = mCurrentAvg;
                    }
                }
                else if (msg.what == 5) {
                    // Direct charger rows are chosen by isOtherSide_DC(), not by isOtherSide().
                    if (CHECK_BOTH_SIDE) {
                        if (isOtherSide_DC())
                            currAm_direct_avg1.setText(String.valueOf(mCurrentAvg));
                        else
                            currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_direct = mCurrentAvg;
                    }
                    else {
                        currAm_direct_avg.setText(String.valueOf(mCurrentAvg));
                        mCurrentAvg_direct = mCurrentAvg;
                    }
                }
                else if (msg.what == 3) {
                    currAm_wireless_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_wireless = mCurrentAvg;
                }
                else if (msg.what == 4) {
                    currAm_wps_avg.setText(String.valueOf(mCurrentAvg));
                    mCurrentAvg_wps = mCurrentAvg;
                }

                if (msg.what == 1) {
                    int result = checkSpec("NORMAL", mCurrentAvg, 0);
                    // doHWparamOperation() runs before the short check, and only for the wired
                    // types (1, 2, 5). Wireless and WPS skip both calls.
                    doHWparamOperation();

                    // A detected short forces a fail (0) whatever checkSpec returned, including 2
                    // or -3. The average text is replaced by "Detected".
                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[NORMAL] Short detected. FAIL");
                        result = 0;
                        currAm_normal_avg.setText("Detected");
                    }

                    if(result == 1) {
                        total_result_normal = 1;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                    }
                    else if(result == 0) {
                        total_result_normal = 0;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                    }  else if (result == 2) {
                        total_result_normal = 2;
                        currAm_normal_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_normal_avg.setText(getString(R.string.ok));
                    }else if(result == -3){
                        total_result_normal = -3;
                        currAm_normal_avg.setText("Disconnected");
                        currAm_normal_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_normal.setText(mContext.getResources().getString(R.string.check));
                        type_result_normal.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_NORMAL, result : " + result);
                    }
                }

                else if (msg.what == 2) {
                    int result = checkSpec("AFC", mCurrentAvg, 0);
                    doHWparamOperation();

                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[AFC] Short detected. FAIL");
                        result = 0;
                        currAm_afc_avg.setText("Detected");
                    }
                    if(result == 1) {
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide()) {
                                total_result_afc1 = 1;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                            } else {
                                // A pass on the first side resets the second-side AFC result to 0.
                                // It is raised back to 1 only if the direct charger's second side
                                // has already passed, so the second AFC slot counts as failed
                                // until one of those two passes.
                                total_result_afc = 1;
                                total_result_afc1 = 0;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                // Cross-fill: for example, if total_result_direct1 is 2 (ok) and
                                // this AFC reading passes, total_result_afc1 becomes 1 without its
                                // own measurement.
                                if (total_result_direct1 >= 1) {
                                    total_result_afc1 = 1;
                                    currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                }
                            }
                        } else {
                            total_result_afc = 1;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                    }
                    else if(result == 0) {
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide()) {
                                total_result_afc1 = 0;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(255, 99, 93));
                            } else {
                                total_result_afc = 0;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                            }
                        } else {
                            total_result_afc = 0;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }

                    }
                    else if(result == 2){
                        if(CHECK_BOTH_SIDE) {
                            if(isOtherSide()) {
                                total_result_afc1 = 2;
                                currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_afc_avg1.setText(getString(R.string.ok));
                            }
                            else {
                                total_result_afc = 2;
                                // Same reset and cross-fill as the pass case, but with the value 2
                                // so the ok text carries over.
                                total_result_afc1 = 0;
                                currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_afc_avg.setText(getString(R.string.ok));
                                if(total_result_direct1 >= 1) {
                                    total_result_afc1 = 2;
                                    currAm_afc_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                    currAm_afc_avg1.setText(getString(R.string.ok));
                                }
                            }
                        }
                        else {
                            total_result_afc = 2;
                            currAm_afc_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            currAm_afc_avg.setText(getString(R.string.ok));
                        }
                    }
                    else if(result == -3){
                        total_result_afc = -3;
                        currAm_afc_avg.setText("Disconnected");
                        currAm_afc_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_afc.setText(mContext.getResources().getString(R.string.check));
                        type_result_afc.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_AFC, result : " + result);
                    }
                }
                else if (msg.what == 5) {
                    int result = checkSpec("DC", mCurrentAvg, 0);
                    doHWparamOperation();

                    if (!isPASSShortResult()) {
                        Log.i(TAG, "[DC] Short detected. FAIL");
                        result = 0;
                        currAm_direct_avg.setText("Detected");
                    }

                    if(result == 1) {
                        Log.i(TAG, "[DirectCharger] PASS");
                        if (CHECK_BOTH_SIDE) {
                            if (isOtherSide_DC()) {
                                total_result_direct1 = 1;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                            } else {
                                total_result_direct = 1;
                                // Mirror of the AFC rule. The second direct slot is reset to 0 and
                                // filled from total_result_afc1 when that is already 1 or 2.
                                total_result_direct1 = 0;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                if (total_result_afc1 >= 1) {
                                    total_result_direct1 = 1;
                                    currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                }
                            }
                        } else {
                            total_result_direct = 1;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        }
                    }
                    else if(result == 0) {
                        Log.i(TAG, "[DirectCharger] FAIL");
                        if (CHECK_BOTH_SIDE) {
                            // In the fail path the row is chosen by isOtherSide(), while the pass
                            // and ok paths use isOtherSide_DC().
                            if (isOtherSide()) {
                                total_result_direct1 = 0;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(255, 99, 93));
                            } else {
                                total_result_direct = 0;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                            }
                        } else {
                            total_result_direct = 0;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }
                    }
                    else if(result == 2){
                        if(CHECK_BOTH_SIDE) {
                            if(isOtherSide_DC()) {
                                total_result_direct1 = 2;
                                currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_direct_avg1.setText(getString(R.string.ok));
                            }
                            else {
                                total_result_direct = 2;
                                total_result_direct1 = 0;
                                currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                                currAm_direct_avg.setText(getString(R.string.ok));
                                if(total_result_afc1 >= 1) {
                                    total_result_direct1 = 2;
                                    currAm_direct_avg1.setBackgroundColor(Color.rgb(39, 158, 255));
                                    currAm_direct_avg1.setText(getString(R.string.ok));
                                }
                            }
                        }
                        else {
                            total_result_direct = 2;
                            currAm_direct_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            currAm_direct_avg.setText(getString(R.string.ok));
                        }
                    }
                    else if(result == -3){
                        total_result_direct = -3;
                        currAm_direct_avg.setText("Disconnected");
                        currAm_direct_avg.setBackgroundColor(Color.rgb(255, 191, 0));
                        type_result_direct.setText(mContext.getResources().getString(R.string.check));
                        type_result_direct.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_DIRECT, result : " + result);
                    }

                }
                else if (msg.what == 3) {
                    int result = checkSpec("WIRELESS", mCurrentAvg, 0);

                    // Wireless has no short check and no -3 handling. A -3 here only reaches the
                    // log branch.
                    if(result == 1) {
                        total_result_wireless = 1;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                    }
                    else if(result == 0){

                        total_result_wireless = 0;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                    }
                    else if(result == 2){
                        total_result_wireless = 2;
                        currAm_wireless_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                        currAm_wireless_avg.setText(getString(R.string.ok));
                    }
                    else {
                        Log.i(TAG, "No case FINISH_CURRENT_AM_WIRELESS, result : " + result);
                    }

                }
                else if (msg.what == 4) {
                    int result;
                    // WPS_1 grades current together with mVoltageAvg. WPS_2 grades current only.
                    if (wps_mode == 1) {
                        result = checkSpec("WPS_1", mCurrentAvg, mVoltageAvg);
                        if(result == 1) {
                            total_result_wps = 1;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(39, 158, 255));

                            type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                            type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                            imgCurrAcce.setImageResource(R.drawable.char_normal);

                            // A WPS pass ends the WPS test. It hides the mode selector and start
                            // button, clears queued entries on mTimerHandler and switches wireless
                            // power sharing off.
                            rd_wps_mode.setVisibility(View.GONE);
                            btn_start.setVisibility(View.GONE);
                            // removeMessages(0) matches every queued entry whose what is 0.
                            // Runnables posted with postDelayed carry what 0, so a pending
                            // mRunnable is dropped too.
                            mTimerHandler.removeMessages(0);
                            // mToggle_wps_btn is cleared together with the toggle so both stay in
                            // step once sharing is disabled.
                            tg_wps_en.setChecked(false);
                            mToggle_wps_btn = false;
                            setEnableWirelessPowerSharing(false);
                        }
                        else if(result == 0) {
                            // A WPS_1 failure logs result_current and result_voltage, not the
                            // averages that were checked.
                            Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);
                            total_result_wps = 0;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));

                        }else {
                            Log.i(TAG, "No case WPS_1, result : " + result);
                        }
                    } else if (wps_mode == 2) {
                        result = checkSpec("WPS_2", mCurrentAvg,0);
                        if(result == 1) {
                            total_result_wps = 1;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(39, 158, 255));
                            type_result_wps.setText(mContext.getResources().getString(R.string.pass));
                            type_result_wps.setBackgroundColor(Color.rgb(39, 158, 255));
                            imgCurrAcce.setImageResource(R.drawable.char_normal);

                            rd_wps_mode.setVisibility(View.GONE);
                            btn_start.setVisibility(View.GONE);
                            mTimerHandler.removeMessages(0);
                            tg_wps_en.setChecked(false);
                            mToggle_wps_btn = false;
                            setEnableWirelessPowerSharing(false);
                        }
                        else if(result == 0) {
                            total_result_wps = 0;
                            currAm_wps_avg.setBackgroundColor(Color.rgb(255, 99, 93));
                        }else {
                            Log.i(TAG, "No case WPS_2, result : " + result);
                        }
                    }
                }

                // The overall verdict is recomputed after every measurement message (1 to 5). A
                // non-pass shows amber rather than the red used for a failed row.
                if (getAllresult()) {
                    // total_result mirrors the displayed verdict, so it can go from true back to
                    // false when a later measurement fails.
                    total_result = true;
                    curr_total_result.setText(getString(R.string.eng_pass));
                    curr_total_result.setBackgroundColor(Color.rgb(39, 158, 255));
                } else {
                    total_result = false;
                    curr_total_result.setText(getString(R.string.eng_fail));
                    curr_total_result.setBackgroundColor(Color.rgb(255, 191, 0));
                }
            }
        }
    };

}
