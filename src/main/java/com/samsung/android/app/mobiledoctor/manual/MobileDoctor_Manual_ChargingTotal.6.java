package com.samsung.android.app.mobiledoctor.manual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ DiagnosticsUnitAnno(
        DiagCode = "BW3",
        DiagOrder = 30151,
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
    private static String TAG = "MobileDoctor_Manual_ChargingTotal";
    private static Context mContext;

    // This stays "NONE" until a delayed status check sets "AFC" or "DC".
    private String mMeasuring_plugType = "NONE";
    private AlertDialog mAlertDialog_Short;
    private AlertDialog mAlertDialog_Charger;
    private Handler mTimerHandler = new Handler();
    private List<Integer> mCC_CSHORT = new ArrayList<Integer>();
    private List<Integer> mCC_SVSHT = new ArrayList<Integer>();
    private List<Integer> mCC_SGSHT = new ArrayList<Integer>();
    private List<Integer> mM_AFCERR = new ArrayList<Integer>();
    private List<Integer> mM_DCDTMO = new ArrayList<Integer>();
    // This is a bit set of fault detections and recoveries, kept in
    // doHWparamOperation_add_compare.
    private int mPortStatus = 0;

    private int mainBattCurrent() {
        Log.i(TAG, "mainBattCurrent");
        int get_retv = 0;
        // A missing node also returns 0, so an absent node cannot be told apart from a zero
        // reading.
        if (new File("sys/class/power_supply/battery/batt_main_current_ma").exists()) {
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("sys/class/power_supply/battery/batt_main_current_ma");
            // An empty node reads as 0. Text that is not an integer throws NumberFormatException
            // to the caller, because nothing here catches it.
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - mainBattCurrent");
        }
        Log.i(TAG, "mainBattCurrent - " + get_retv);
        return get_retv;
    }

    private int subBattCurrent() {
        Log.i(TAG, "subBattCurrent");
        int get_retv = 0;
        if (new File("sys/class/power_supply/battery/batt_sub_current_ma").exists()) {
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("sys/class/power_supply/battery/batt_sub_current_ma");
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - subBattCurrent");
        }
        Log.i(TAG, "subBattCurrent - " + get_retv);
        return get_retv;
    }

    private int currentNow() {
        Log.i(TAG, "current Now Check ");
        int get_retv = 0;
        if (new File("/sys/class/power_supply/battery/batt_current_ua_now").exists()) {
            Log.i(TAG, "file exist - currentNow");
            String curr = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("/sys/class/power_supply/battery/batt_current_ua_now");
            if (curr.isEmpty() || "".equals(curr)) {
                get_retv = 0;
            } else {
                get_retv = Integer.parseInt(curr);
            }
        } else {
            Log.i(TAG, "file not exist - currentNow");
        }
        Log.i(TAG, "currentNow - " + get_retv);

        return get_retv;
    }


    // Reads the USB hw_param node and feeds each fault counter into its history. It returns 1 when
    // parsed, -2 when the node is empty, -1 when the node is absent and -11 when anything is
    // thrown.
    private int doHWparamOperation() {
        String hwParam_String;
        Log.i(TAG, "storeHWparam mode");
        int get_retv = 0;
        try {
            if (new File("/sys/class/usb_notify/usb_control/hw_param").exists()) {
                Log.i(TAG, "file exist : /sys/class/usb_notify/usb_control/hw_param");
                hwParam_String = MobileDoctor_Manual_ChargingTotal.GetTextFromFile("/sys/class/usb_notify/usb_control/hw_param");
                if (hwParam_String.isEmpty() && "".equals(hwParam_String)) {
                    Log.i(TAG, "hwParam_String empty: " + hwParam_String);
                    get_retv = -2;
                } else {
                    Log.i(TAG, "hwParam_String : " + hwParam_String);

                    String[] params;
                    get_retv = 1;
                    // Quotes are removed before splitting on commas, so a quoted item such as
                    // "CC_CSHORT":4 becomes CC_CSHORT:4 and still parses in
                    // doHWparamOperation_add_compare.
                    String param = hwParam_String.replace("\"", "");
                    params = param.split(",");
                    Log.i(TAG, "params : " + Arrays.toString(params));

                    // Keys are matched by substring, and the first matching branch wins. An item
                    // containing none of the five keys is ignored.
                    for (String p : params) {
                        if (p.contains("CC_CSHORT")) {
                            Log.i(TAG, "CC_CSHORT parsing");
                            doHWparamOperation_add_compare("CC_CSHORT", p, mCC_CSHORT);
                            Log.i(TAG, "mCC_CSHORT : " + mCC_CSHORT);
                        } else if (p.contains("CC_SVSHT")) {
                            Log.i(TAG, "CC_SVSHT parsing");
                            doHWparamOperation_add_compare("CC_SVSHT", p, mCC_SVSHT);
                            Log.i(TAG, "mCC_SVSHT : " + mCC_SVSHT);
                        } else if (p.contains("CC_SGSHT")) {
                            Log.i(TAG, "CC_SGSHT parsing");
                            doHWparamOperation_add_compare("CC_SGSHT", p, mCC_SGSHT);
                            Log.i(TAG, "mCC_SGSHT : " + mCC_SGSHT);
                        } else if (p.contains("M_AFCERR")) {
                            Log.i(TAG, "M_AFCERR parsing");
                            doHWparamOperation_add_compare("M_AFCERR", p, mM_AFCERR);
                            Log.i(TAG, "mM_AFCERR : " + mM_AFCERR);

                        } else if (p.contains("M_DCDTMO")) {
                            Log.i(TAG, "M_DCDTMO parsing");
                            doHWparamOperation_add_compare("M_DCDTMO", p, mM_DCDTMO);
                            Log.i(TAG, "mM_DCDTMO : " + mM_DCDTMO);
                        }
                    }
                }
            } else {
                Log.i(TAG, "file not exist : /sys/class/usb_notify/usb_control/hw_param");
                get_retv = -1;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            get_retv = -11;
        }

        Log.i(TAG, "doHWparamOperation retv : " + get_retv);
        return get_retv;
    }

    // Appends one counter reading, then updates mPortStatus and may raise a dialog. It returns 0
    // when the item is handled, -1 when the item is malformed and -2 on exception.
    private int doHWparamOperation_add_compare(String string, String p, List<Integer> list) {
        Log.i(TAG, "doHWparamOperation_add_compare type : " + string + " item : " + p + " history : " + list);
        int get_retv = 0;
        try {
            String[] spl_p = p.split(":");
            // An item must be exactly "KEY:number" with one colon. Any other shape returns -1 and
            // leaves the history unchanged. A non-numeric value throws NumberFormatException,
            // which is caught and returns -2.
            if (spl_p.length == 2) {
                // Each call appends one reading, so a list holds every value seen for its counter
                // for the life of the activity.
                list.add(Integer.parseInt(spl_p[1]));
                Log.i(TAG, "type : " + string + " : " + list);
                // The first reading of each counter only seeds the history, because no detection
                // is possible without a previous value.
                if (list.size() > 1) {
                    // Only the two newest readings are compared, so equal or falling counts both
                    // take the recovery branch. For example, 3 then 5 is a detection, and 5 then 5
                    // is a recovery.
                    if ((list.get(list.size() - 1) - list.get(list.size() - 2)) > 0) {
                        Log.i(TAG, "diff dected : " + string + " " + list.get(list.size() - 2) + " -> " + list.get(list.size() - 1));
                        if ("CC_CSHORT".equals(string)) {
                            // Bit 0x01 marks that any fault was seen, and each counter owns a
                            // detect/recover pair: CC_CSHORT 0x02/0x04, CC_SVSHT 0x08/0x10,
                            // CC_SGSHT 0x20/0x40, M_AFCERR 0x80/0x100, M_DCDTMO 0x200/0x400. A
                            // detection sets its detect bit and clears its recover bit, so from 0
                            // this gives (0|0x03)&~0x04 = 0x03.
                            mPortStatus = (mPortStatus | 0x03) & (~0x04);
                            Log.i(TAG, "type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("CC_SVSHT".equals(string)) {
                            mPortStatus = (mPortStatus | 0x09) & (~0x10);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("CC_SGSHT".equals(string)) {
                            mPortStatus = (mPortStatus | 0x21) & (~0x40);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(1);
                        }
                        if ("M_AFCERR".equals(string)) {
                            mPortStatus = (mPortStatus | 0x81) & (~0x100);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(2);
                        }
                        if ("M_DCDTMO".equals(string)) {
                            mPortStatus = (mPortStatus | 0x201) & (~0x400);
                            Log.i(TAG, "[DETECT] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                            AlertDetectDialog(2);
                        }
                    } else {
                        //no increase detected, mark recovery of earlier detections
                        if (mPortStatus != 0x00) {
                            //CC_CSHORT <recover check>
                            if ("CC_CSHORT".equals(string)) {
                                // Recovery is recorded only after a detection and only once per
                                // detection. Taking 0x03 to 0x07 needs 0x02 set and 0x04 clear; a
                                // later increase clears 0x04 again so the next steady reading can
                                // set it anew.
                                if ((((mPortStatus) & (0x02)) != 0x00) && (((mPortStatus) & (0x04)) == 0x00)) {
                                    mPortStatus = mPortStatus | 0x04;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //CC_SVSHT <recover check>
                            if ("CC_SVSHT".equals(string)) {
                                if ((((mPortStatus) & (0x08)) != 0x00) && (((mPortStatus) & (0x10)) == 0x00)) {
                                    mPortStatus = mPortStatus | 0x10;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //CC_SGSHT <recover check>
                            if ("CC_SGSHT".equals(string)) {
                                if ((((mPortStatus) & (0x20)) != 0x00) && (((mPortStatus) & (0x40)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x40;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //M_AFCERR <recover check>
                            if ("M_AFCERR".equals(string)) {
                                if ((((mPortStatus) & (0x80)) != 0x00) && (((mPortStatus) & (0x100)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x100;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                            //M_DCDTMO <recover check>
                            if ("M_DCDTMO".equals(string)) {
                                if ((((mPortStatus) & (0x200)) != 0x00) && (((mPortStatus) & (0x400)) == 0x00) ) {
                                    mPortStatus = mPortStatus | 0x400;
                                    Log.i(TAG, "[RECOVER] type : " + string + " mPortStatus: " + mPortStatus + " : " + list);
                                }
                            }
                        }
                    }
                }

            } else {
                get_retv = -1;
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            get_retv = -2;
        }
        return get_retv;
    }

    // Passing 1 shows the short-circuit dialog, used for the CC_* counters. Passing 2 shows the
    // adapter/cable dialog, used for M_AFCERR and M_DCDTMO. Any other value does nothing.
    private void AlertDetectDialog(int alert_move) {
        if (alert_move == 1) {
            // Each dialog is built once and reused.
            if (mAlertDialog_Short == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_ChargingTotal.this);
                builder.setTitle(getString(R.string.charger_short_det_title));
                builder.setMessage(getString(R.string.charger_short_det_desc));
                builder.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.i(TAG, "Display problem occured");
                                dialog.dismiss();
                            }
                        });
                mAlertDialog_Short = builder.create();
            }
            // A dialog is not shown again while it is already on screen, so repeated detections do
            // not stack copies.
            if (!mAlertDialog_Short.isShowing()) {
                mAlertDialog_Short.show();
            }
        }
        if (alert_move == 2) {
            if (mAlertDialog_Charger == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileDoctor_Manual_ChargingTotal.this);
                builder.setTitle(getString(R.string.charger_adapter_cable_title));
                builder.setMessage(getString(R.string.charger_adapter_cable_desc));
                builder.setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.i(TAG, "Display problem occured");
                                dialog.dismiss();
                            }
                        });
                mAlertDialog_Charger = builder.create();
            }
            if (!mAlertDialog_Charger.isShowing()) {
                mAlertDialog_Charger.show();
            }
        }
    }

    static Button btn_start;
    static TextView type_result_afc;
    private static ImageView imgCurrAcce;
    String direct_charging_status;

    private int afcStatus;
    private Runnable mRunnable;
    static TextView type_result_direct;

    // Polls the AFC charger status once after a delay: 4000 ms on A207 models and 3000 ms on all
    // others. Both branches do the same work apart from the delay.
    public void afcResult_func() {
        if (Build.MODEL.contains("A207")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the read throws, status stays "0". That counts as no AFC and changes
                    // nothing on screen.
                    String status = "0";
                    try {
                        status = readNode("/sys/class/power_supply/battery/hv_charger_status");
                    } catch (Exception e) {

                    }
                    Log.i(TAG, "hv_charger_status : " + status);
                    // Both "" and "-1" set afcStatus to -1. A value of 0 stores 0 and leaves the
                    // UI untouched. Other non-numeric text makes parseInt throw inside the posted
                    // task.
                    if ("".equals(status) || "-1".equals(status)) {
                        Log.i(TAG, "No hv_charger_status node!!");
                        afcStatus = -1;
                    } else {
                        afcStatus = Integer.parseInt(status);
                        // Only a positive status marks the plug as AFC and disables the start
                        // button until mRunnable runs.
                        if (afcStatus > 0) {
                            mMeasuring_plugType = "AFC";
                            // imgCurrAcce, type_result_afc, btn_start and mContext are static and
                            // read inside the delayed task. They must be non-null by the time it
                            // runs, or it throws NullPointerException.
                            imgCurrAcce.setImageResource(R.drawable.char_afc);
                            type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                            type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                            Log.i(TAG, "connectStatus char_afc");
                            btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                            btn_start.setEnabled(false);
                            // mRunnable runs after 5000 ms, or after 6000 ms on A226 models.
                            int callback_timer = 5000;
                            if (Build.MODEL.contains("A226")) {
                                Log.i(TAG, "dev A226 : delay5000");
                                callback_timer = 6000;
                                mTimerHandler.removeMessages(0);
                            }
                            mTimerHandler.removeMessages(0);
                            mTimerHandler.postDelayed(mRunnable, callback_timer);
                        }
                    }
                }
            }, 4000);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    String status = "0";
                    try {
                        status = readNode("/sys/class/power_supply/battery/hv_charger_status");
                    } catch (Exception e) {

                    }
                    Log.i(TAG, "hv_charger_status : " + status);
                    if ("".equals(status) || "-1".equals(status)) {
                        Log.i(TAG, "No hv_charger_status node!!");
                        afcStatus = -1;
                    } else {
                        afcStatus = Integer.parseInt(status);
                        if (afcStatus > 0) {
                            mMeasuring_plugType = "AFC";
                            imgCurrAcce.setImageResource(R.drawable.char_afc);
                            type_result_afc.setText(mContext.getResources().getString(R.string.pass));
                            type_result_afc.setBackgroundColor(Color.rgb(39, 158, 255));
                            Log.i(TAG, "connectStatus char_afc");
                            btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                            btn_start.setEnabled(false);
                            int callback_timer = 5000;
                            if (Build.MODEL.contains("A226")) {
                                Log.i(TAG, "dev A226 : delay5000");
                                callback_timer = 6000;
                                mTimerHandler.removeMessages(0);
                            }
                            mTimerHandler.removeMessages(0);
                            mTimerHandler.postDelayed(mRunnable, callback_timer);
                        }
                    }
                }
            }, 3000);
        }
    }

    // Polls the direct-charging status once after 3500 ms. Only the exact text "1" counts as
    // direct charging.
    public void directResult_func() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    direct_charging_status = readNode("/sys/class/power_supply/battery/direct_charging_status");
                } catch (Exception e) {
                    // A failed read is treated as "0", meaning not direct charging.
                    direct_charging_status = "0";
                }
                Log.i(TAG, "direct_status : " + direct_charging_status);

                if ("1".equals(direct_charging_status)) {
                    // Both this method and afcResult_func write mMeasuring_plugType, so the task
                    // that runs last decides its value.
                    mMeasuring_plugType = "DC";
                    imgCurrAcce.setImageResource(R.drawable.char_direct);
                    type_result_direct.setText(mContext.getResources().getString(R.string.pass));
                    type_result_direct.setBackgroundColor(Color.rgb(39, 158, 255));
                    Log.i(TAG, "connectStatus direct");
                    btn_start.setText(mContext.getResources().getString(R.string.auto_camera_loading));
                    btn_start.setEnabled(false);
                    mTimerHandler.removeMessages(0);
                    // The start button stays disabled until mRunnable runs 5000 ms later.
                    mTimerHandler.postDelayed(mRunnable, 5000);
                }


            }
        }, 3500);
    }
}
