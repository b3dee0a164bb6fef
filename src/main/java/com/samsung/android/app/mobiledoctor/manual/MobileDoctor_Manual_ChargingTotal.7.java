package com.samsung.android.app.mobiledoctor.manual;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Button;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manual charging check. Each timer tick samples the charging current (and voltage during wireless
 * power sharing), then stops with an average or early value, a chime and a handler message.
 */
@DiagnosticsUnitAnno(DiagCode = "BW3", DiagOrder = 30151, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
    private static String TAG = "MobileDoctor_Manual_ChargingTotal";

    /**
     * Only CHARGING lets a tick measure wireless power sharing; wirelessPowerSharingStatus starts
     * at DISABLED.
     */
    public enum status {
        DISABLED,
        ENABLING,
        ENABLED,
        CONNECTED,
        CHARGING
    }

    static Button btn_start;
    private int currVWPS = 0;
    private int currAmWPS = 0;
    private TimerTask timerJob;
    Timer timer;
    public int cnt = 1;
    public int result_current = 0;
    public int result_voltage = 0;
    private int passCnt = 0;
    /**
     * Stays -1 until a measurement finishes. A run that ends with checkSpec result 2 leaves it
     * unchanged.
     */
    public int mCurrentAvg = -1;
    public int mVoltageAvg = -1;
    String direct_charging_status;
    private int afcStatus;
    private MediaPlayer mMediaPlayer;
    private static Context mContext;
    PowerManager.WakeLock mWakeLock_On;
    public int plugType = 0;
    /**
     * The disconnect path reads this. "NONE" (and anything other than "DC", "AFC" or "NORMAL")
     * sends no handler message.
     */
    private String mMeasuring_plugType = "NONE";
    public int min = 0;
    public int max = 0;
    public int minV = 0;
    public int maxV = 0;
    public ArrayList<Integer> arrayListV = new ArrayList<Integer>();
    public ArrayList<Integer> arrayList = new ArrayList<Integer>();
    status wirelessPowerSharingStatus = status.DISABLED;
    boolean mToggle_wps_btn = false;
    int wps_mode = -1;
    private boolean mIsDisConDuringMeasureing = false;

    /**
     * Only builds the task; scheduling happens elsewhere. Clears the disconnect flag so an earlier
     * run's disconnect is not carried into this one.
     */
    private void setCaptureTimerJob() {
        Log.i(TAG, "plugType : "+ plugType + "  wirelessPowerSharingStatus : " + wirelessPowerSharingStatus);

        mIsDisConDuringMeasureing = false;

        try {
            timerJob = new TimerTask() {
                @Override
                public void run() {

                    // All three conditions must hold. Otherwise a tick with plugType 0 takes the
                    // disconnect path and stops the timer.
                    if(mToggle_wps_btn && plugType == 0 && wirelessPowerSharingStatus == status.CHARGING){
                        Log.i(TAG, "Measure WPS Vol / Curr");
                        updateVolCur();
                        Log.i(TAG, "add  :V " + currVWPS + "  Am : " + currAmWPS);
                        arrayListV.add(Integer.valueOf(currVWPS));
                        arrayList.add(Integer.valueOf(currAmWPS));
                        cnt++;
                        int res2 = checkSpec("none",currAmWPS,currVWPS);
                        if (res2 == 1) {
                            passCnt++;
                        }
                        // In this branch cnt rises twice per tick (here and after the block). So
                        // the check below sees 2, 4, 6, 8, 10 and sums five samples by cnt == 10.
                        if (cnt <11){
                            result_voltage = result_voltage + currVWPS;
                            result_current = result_current + currAmWPS;

                            // Early finish keeps the latest sample rather than an average once
                            // checkSpec has passed twice.
                            if (cnt == 10||passCnt>1) {
                                if (passCnt > 1) {
                                    mCurrentAvg = currAmWPS;
                                    mVoltageAvg = currVWPS;
                                    Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " mVoltageAvg : " + mVoltageAvg + " cnt : " + cnt);
                                } else {
                                    max = Collections.max(arrayList);
                                    min = Collections.min(arrayList);
                                    maxV = Collections.max(arrayListV);
                                    minV = Collections.min(arrayListV);
                                    // Drops the single highest and lowest readings before
                                    // dividing.
                                    result_current = result_current - max - min;
                                    result_voltage = result_voltage - maxV - minV;

                                    Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                                    Log.i(TAG, "volt_max : " + maxV + " volt_min : " + minV);
                                    result_current = result_current / 8;
                                    result_voltage = result_voltage / 8;
                                    Log.i(TAG, "avg_current : " + result_current + " avg_voltage : " + result_voltage);

                                    mCurrentAvg = result_current;
                                    mVoltageAvg = result_voltage;
                                }
                                mWakeLock_On.acquire();

                                // The reset leaves cnt at 0, and the increment below brings it
                                // back to 1, its starting value. The timer is cancelled, so no
                                // further tick runs this task.
                                cnt = 0;
                                passCnt= 0;
                                min = 0;
                                minV = 0;
                                max = 0;
                                maxV = 0;
                                result_current = 0;
                                result_voltage = 0;
                                arrayList.clear();
                                arrayListV.clear();
                                timer.cancel();

                                mHandler.sendEmptyMessageDelayed(4, 0);
                                mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                                mMediaPlayer.setLooping(false);
                                mMediaPlayer.start();
                            }
                            cnt++;

                        }

                    }else {

                        if (plugType != 0) {
                            int res;
                            int curr_b4 = currentNow();

                            // Values of 10000 or more in magnitude are taken as microamps and converted to milliamps
                            if (curr_b4 >= 10000 || curr_b4 <=-10000){
                                // Integer division truncates toward zero, e.g. 1523456 becomes
                                // 1523 and -12345 becomes -12. Values from -9999 to 9999 pass
                                // through unchanged.
                                curr_b4 = curr_b4/1000;
                            }

                            Log.i(TAG, "curr_b4 : " + curr_b4 + " cnt : " + cnt);

                            arrayList.add(Integer.valueOf(curr_b4));
                            res = checkSpec("none",curr_b4,0);
                            if (res == 1) {
                                passCnt++;
                            }
                            if (cnt < 11) {
                                result_current = result_current + curr_b4;
                                // A checkSpec result of 2 ends the run at once without changing
                                // mCurrentAvg.
                                if (cnt == 10 || passCnt > 1 || res == 2) {
                                    if (res == 2) {
                                        Log.i(TAG, "Nothing to do..");
                                    } else if (passCnt > 1) {
                                        mCurrentAvg = curr_b4; //charging current has passed the spec more than once
                                        Log.i(TAG, "[EARLY FINISH] mCurrentAvg : " + mCurrentAvg + " cnt : " + cnt);
                                    } else {
                                        max = Collections.max(arrayList);
                                        min = Collections.min(arrayList);
                                        // cnt runs 1 to 10 here, so ten readings are summed.
                                        // Removing max and min leaves eight, hence the division by
                                        // 8. E.g. min 900, max 1500 and eight readings of 1200 sum
                                        // to 12000. 12000 - 2400 = 9600, and 9600 / 8 = 1200.
                                        result_current = result_current - max - min;
                                        Log.i(TAG, "curr_max : " + max + " curr_min : " + min);
                                        result_current = result_current / 8;
                                        Log.i(TAG, "avg_current : " + result_current);
                                        mCurrentAvg = result_current;
                                    }
                                    mWakeLock_On.acquire();

                                    // Back to 1 after the increment below, so a rescheduled run
                                    // counts from the start.
                                    cnt = 0;
                                    passCnt = 0;
                                    min = 0;
                                    max = 0;
                                    result_current = 0;
                                    arrayList.clear();
                                    timer.cancel();

                                    // Same precedence as getMeasureType: plugType 4 first, then
                                    // direct charging, then AFC, then normal.
                                    if (plugType == 4) {
                                        mHandler.sendEmptyMessageDelayed(3, 0);
                                    } else if (plugType == 1) {
                                        if ("1".equals(direct_charging_status)) {
                                            mHandler.sendEmptyMessageDelayed(5, 0);
                                        } else {
                                            if (afcStatus > 0) {
                                                mHandler.sendEmptyMessageDelayed(2, 0);
                                            } else {
                                                mHandler.sendEmptyMessageDelayed(1, 0);
                                            }
                                        }
                                    } else {
                                        mHandler.sendEmptyMessageDelayed(1, 0);
                                    }

                                    mMediaPlayer = MediaPlayer.create(mContext, R.raw.airplane_ding_dong);
                                    mMediaPlayer.setLooping(false);
                                    mMediaPlayer.start();
                                    // TimerTask runs on the Timer's background thread, so button
                                    // changes are posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            btn_start.setEnabled(true);
                                            btn_start.setText(mContext.getResources().getString(R.string.IDS_CHARGING_SUB_CURRENT));
                                        }
                                    });
                                }
                                cnt++;
                            }
                        } else {
                            Log.i(TAG, "disconnected !!!");
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }

                            // Marks that the cable was removed mid-measurement. The message sent
                            // depends on the type recorded for this measurement, not on the
                            // current plug state.
                            mIsDisConDuringMeasureing = true;
                            Log.i(TAG, "mMeasuring_plugType : " + mMeasuring_plugType);

                            if ("DC".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(5, 0);
                            } else if ("AFC".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(2, 0);
                            } else if ("NORMAL".equals(mMeasuring_plugType)) {
                                mHandler.sendEmptyMessageDelayed(1, 0);
                            }
                        }
                    }
                }
            };

        } catch(Exception e) {}
    }
    /**
     * Maps plug and sharing state to the spec category. Returns "none" for a sharing mode other
     * than 1 or 2 or a plugType other than 1 or 4. Unlike the timer task, it does not check
     * mToggle_wps_btn.
     */
    private String getMeasureType(){

        if(plugType == 0 && wirelessPowerSharingStatus == status.CHARGING){
            if(wps_mode == 1){
                return "WPS_1";
            }else if(wps_mode == 2){
                return "WPS_2";
            }else{
                Log.i(TAG, "[checkSpec] WPS No case !!");
            }
        }else {

            if (plugType == 4) {
                return "WIRELESS";
            } else if (plugType == 1) {
                // Direct charging ("1") wins over AFC, and AFC (afcStatus above 0) wins over
                // normal.
                return "1".equals(direct_charging_status) ? "DC" : afcStatus > 0 ? "AFC" : "NORMAL";
            } else {
                Log.i(TAG, "[checkSpec] No case !!");
            }
        }
        return "none";
    }
}
