package com.samsung.android.app.mobiledoctor.manual;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;
import com.samsung.android.app.mobiledoctor.GdPreferences;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "BW3", DiagOrder = 30151, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {

    private static String TAG = MobileDoctor_Manual_ChargingTotal.class.getSimpleName();

    public static enum status {DISABLED, ENABLING, ENABLED, CONNECTED, CHARGING}

    private static Context mContext;

    private boolean CHECK_BOTH_SIDE = false;
    public ProgressDialog loadingDialog;
    public int mCurrentAvg_normal = -1;
    public int mCurrentAvg_afc = -1;
    public int mCurrentAvg_wireless = -1;
    public int mCurrentAvg_wps = -1;
    public int mCurrentAvg_direct = -1;
    public int plugType = 0;
    int total_result_normal = -1;
    int total_result_afc = -1;
    int total_result_afc1 = -1;
    int total_result_wireless = -1;
    int total_result_wps = -1;
    int total_result_direct = -1;
    int total_result_direct1 = -1;
    boolean total_result = false;
    boolean bIsSupportAFC = false;
    boolean bIsSupportWirelessCharger = false;
    boolean bIsSupportWPS = false;    // Wireless Power Sharing
    boolean bIsSupportDirect = false;
    boolean isDesConnectOneSide = false;
    private boolean USE_JIG = false;
    boolean needReset = false;

    String mSysfsVal_TH = "30";

    private int mPortStatus = 0;

    private int currVWPS;
    private int currAmWPS;


    @Override
    public void handleGdException(GDBundle bundle) {
        // On an exception, NA is reported with every average as 0 instead of the measured values.
        setGdResult(Defines.ResultType.NA, 0, 0, 0, 0, 0);
    }

    @Override
    protected void setGdResult(Defines.ResultType resType, GDBundle gdBundle, int countofNA) {
        // The averages go out in the order normal, afc, direct, wireless, wps. This differs from
        // the field order and from the log line in onKeyDown.
        setGdResult(resType, mCurrentAvg_normal, mCurrentAvg_afc, mCurrentAvg_direct, mCurrentAvg_wireless, mCurrentAvg_wps);
    }


    /**
     * Any failure or an empty file yields "", never "-1" as in readNode.
     */
    private static String GetTextFromFile(String sFile) {
        BufferedReader fp = null;
        String strText = "";

        try {
            fp = new BufferedReader(new FileReader(sFile), 8096);
            strText = fp.readLine();

            if (strText == null) {
                strText = "";
            } else {
                strText = strText.trim();
            }
            Log.i(TAG, "GetTextFromFile : result - " + strText);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException nullpE) {
            nullpE.printStackTrace();
        } finally {
            try {
                if (fp != null)
                    fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (strText == null) {
            return "";
        } else {
            return strText;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case 187:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_HOME:
                Log.i(TAG, "onKeyDown : KEYCODE_MENU");
                Log.i(TAG, "plugType : " + plugType);
                Log.i(TAG, "ChargerTest : pass&&" + mCurrentAvg_normal + "&&" + mCurrentAvg_afc + "&&" + mCurrentAvg_wireless + "&&" + mCurrentAvg_wps);
                if (total_result) {
                    setResultPopupStyle(Defines.ResultPopupStyle.PASS_FAIL_SKIP);
                } else {
                    setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);
                }
                // Key 187 and Home are rewritten to MENU, so the base class treats all three alike
                // once the popup style is chosen from total_result.
                keyCode = KeyEvent.KEYCODE_MENU;
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void startLoading(Context context) {
        if (loadingDialog == null) {
            // Only one dialog exists at a time. It is cancelable because the last argument is
            // true.
            loadingDialog = ProgressDialog.show(context, "Connecting...", "Please Wait...", false, true);
        }

    }

    public void endLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Clearing the field lets startLoading show a new dialog later.
            loadingDialog = null;
        }
    }

    private boolean isPASSShortResult() {
        boolean ret = true;

        // Bits are checked in five pairs (0x02/0x04, 0x08/0x10, 0x20/0x40, 0x80/0x100,
        // 0x200/0x400). A pair fails when its lower bit is set and its upper bit is clear. For
        // example, 0x02 gives false, while 0x06 or 0 gives true.
        if ((((mPortStatus & 0x02) != 0) && ((mPortStatus & 0x04) == 0))
                || (((mPortStatus & 0x08) != 0) && ((mPortStatus & 0x10) == 0))
                || (((mPortStatus & 0x20) != 0) && ((mPortStatus & 0x40) == 0))
                || (((mPortStatus & 0x80) != 0) && ((mPortStatus & 0x100) == 0))
                || (((mPortStatus & 0x200) != 0) && ((mPortStatus & 0x400) == 0))) {
            ret = false;
            Log.i(TAG, "isPASSShortResult retV : " + ret + " mPortStatus : " + mPortStatus);
        }

        return ret;
    }

    private boolean isOtherSide() {
        // True only when the AFC result reached 1 and isDesConnectOneSide is set.
        return total_result_afc >= 1 && isDesConnectOneSide? true : false;
    }

    private boolean isOtherSide_DC() {
        return total_result_direct >= 1 && isDesConnectOneSide ? true : false;
    }

    /**
     * Two rule sets apply. On a Korea target with an IQC process, most results only need to avoid
     * 0 (and sometimes -3), so an untouched -1 still passes. Everywhere else, each supported type
     * needs a result of 1 or more.
     */
    private boolean getAllresult() {
        boolean isTargetKorea = GdPreferences.get(mContext, "TARGET_KOREA", "false").contentEquals("true");

        if (isTargetKorea && GdPreferences.get(mContext, "PROC_TYPE", "IQC").contains("IQC")) {
            boolean normal = (total_result_normal != 0 && total_result_normal != -3);
            boolean wireless = (bIsSupportWirelessCharger && total_result_wireless == 0) ? false : true;
            boolean direct = true;
            if (bIsSupportDirect) {
                if (CHECK_BOTH_SIDE) {
                    direct = (total_result_direct != 0 && total_result_direct1 != 0);
                } else {
                    direct = (total_result_direct != 0 && total_result_direct != -3);
                }
            }
            // Here wireless and WPS fail only on an exact 0 when supported, so -1 and -3 pass.
            boolean wps = (bIsSupportWPS && total_result_wps == 0) ? false : true;
            if (bIsSupportAFC) {
                if (CHECK_BOTH_SIDE) {
                    if (USE_JIG) {
                        // With the jig, normal, wireless and WPS are not required. Only AFC being
                        // nonzero, the direct check and one result of at least 1 decide.
                        return (total_result_afc != 0 && direct && (total_result_afc >= 1 || total_result_direct1 >= 1 || total_result_wps >= 1 || total_result_wireless >= 1)) ? true : false;

                    } else {
                        boolean afc_and_afc1 = (total_result_afc != 0 && total_result_afc != -3) && (total_result_afc1 != 0 && total_result_afc1 != -3);
                        // Besides every type passing, at least one of the listed results must be 1
                        // or more, so a run of all -1 values fails.
                        return (normal && wireless && afc_and_afc1 && wps && direct && (total_result_afc1 >= 1 || total_result_direct1 >= 1 || total_result_wps >= 1 || total_result_wireless >= 1)) ? true : false;
                    }
                } else {
                    boolean afc = (total_result_afc != 0 && total_result_afc != -3);
                    return (normal && wireless && afc && wps && direct && (total_result_afc >= 1 || total_result_direct >= 1 || total_result_wps >= 1 || total_result_wireless >= 1)) ? true : false;
                }
            } else {
                return (normal && wireless && wps && direct) ? true : false;
            }

        } else {
            // Outside IQC, unsupported types count as passed, and supported ones must reach 1.
            // Both direct results must reach 1, whatever CHECK_BOTH_SIDE holds.
            boolean wireless = (bIsSupportWirelessCharger && total_result_wireless < 1) ? false : true;
            boolean direct = true;
            if (bIsSupportDirect) {
                if (total_result_direct < 1 || total_result_direct1 < 1) {
                    direct = false;
                }
            }
            boolean afc = true;
            boolean normal = true;

            if (bIsSupportAFC) {
                if (total_result_afc >= 1 && total_result_afc1 >= 1) {
                    afc = true;
                } else {
                    afc = false;
                }

                // With AFC supported, both AFC results must reach 1, but normal only has to avoid
                // 0 and -3.
                normal = (total_result_normal != 0 && total_result_normal != -3);
            } else {
                if (total_result_normal >= 1) {
                    normal = true;
                } else {
                    normal = false;
                }
            }
            boolean wps = (bIsSupportWPS && total_result_wps < 1) ? false : true;

            return (normal && wireless && afc && wps && direct) ? true : false;
        }
    }

    private int setEnableWirelessPowerSharing(boolean stat) {
        int wpsEnable = -1;
        if (stat) {
            // Writing 0 first turns transmit off before it is enabled again. The flag is cleared,
            // so the reset happens once per request.
            if (needReset) {
                Log.i(TAG, "need node reset!!");
                writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
                needReset = false;
            }
            Log.i(TAG, "Set node enable");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "1");
            if (wpsEnable != 0) {
                Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
                // A nonzero value from writeSysfs is passed back after the toast. The method
                // returns 0 only when the write succeeded, in either direction.
                return wpsEnable; // -1 : error
            }
            else
                Log.i(TAG, "Set node enable : okay");
        } else {
            Log.i(TAG, "Set node disable");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_en", "0");
            if (wpsEnable != 0) {
                Toast.makeText(this, getString(R.string.not_available), Toast.LENGTH_SHORT).show();
                return wpsEnable; // -1 : error
            }
        }
        return 0;
    }

    public static boolean isSupportDIRECT() {
        boolean isSupport = false;
        String mtxtVal = "-1";
        try {
            mtxtVal = readNode("/sys/class/power_supply/battery/direct_charging_status");
        } catch (Exception e) {
            // keep the default value, which means not supported
        }

        // Only "1" or "0" mean supported. An unreadable node gives "-1" and an empty one gives "",
        // and both mean unsupported.
        isSupport = ("1".equals(mtxtVal) || "0".equals(mtxtVal)) ? true : false;


        return isSupport;
    }

    public static int writeSysfs(String writePath, String writeValue) {
        int result = -1;
        File file = new File(writePath);

        // Nothing is written and -1 is returned if the node is missing or not writable, or the
        // value is null. 0 comes back only after write and flush succeed.
        if (file.exists() && file.canWrite() && writeValue != null) {
            Log.i(TAG, "writeSysfs:: path = " + writePath + ", value = " + writeValue);
            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(writePath);
                fos.write(writeValue.getBytes("UTF-8"));
                fos.flush();

                Log.i(TAG, "writeSysfs: OKAY " + writeValue);

                result = 0;

            } catch (IOException e) {
                Log.i(TAG, "e = " + e.getMessage());
                result = -1;
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    Log.i(TAG, "e = " + e.getMessage());
                }
            }
        } else {
            result = -1;
            Log.i(TAG, "writeSysfs:: path() : " + writePath + " exist() : " + file.exists() + " canWrite() : " + file.canWrite());
        }

        return result;
    }


    private void updateVolCur() {
        Log.i(TAG, "updateVolCur");
        // Integer.valueOf throws NumberFormatException if a node is empty or not numeric. An
        // unopenable node reads as "-1", which parses to -1.
        currVWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_vin_from_uno")); //wireless IC DC Vol. node
        currAmWPS = Integer.valueOf(readNode("/sys/class/power_supply/battery/wc_tx_mfc_iin_from_uno")); //wireless IC DC Curr. node
        Log.i(TAG, "updateVolCur vol : " + currVWPS + "  curr : " + currAmWPS);
    }

    /**
     * Returns the trimmed first line. It gives "-1" when the file cannot be read and "" when it is
     * empty.
     */
    private static String readNode(String filepath) {
        String result = "-1";
        BufferedReader fp = null;
        Log.i(TAG, "readNodefilepath: " + filepath);
        try {
            fp = new BufferedReader(new FileReader(filepath), 8096);
            result = fp.readLine();

            if (result != null) {
                result = result.trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fp != null)
                    fp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            return "";
        } else {
            return result;
        }
    }

    private void storeStopTH(boolean backup) {
        int wpsEnable = -1;
        if (backup) {
            // The old threshold must be read before 1 is written, so that restoring with backup
            // false writes it back. Without an earlier backup, restore writes the default "30".
            mSysfsVal_TH = readNode("/sys/class/power_supply/battery/wc_tx_stop_capacity");
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", "1");
            if (wpsEnable == 0) {
                Log.i(TAG, "Backup stop Theshold value : " + mSysfsVal_TH + "  And Set Threshold val as 1 tempoloary");
            }
        } else {
            wpsEnable = writeSysfs("/sys/class/power_supply/battery/wc_tx_stop_capacity", mSysfsVal_TH);
            if (wpsEnable == 0) {
                Log.i(TAG, "Restore stop Theshold : " + mSysfsVal_TH);
            }
        }
    }

    class endLoader extends TimerTask {
        /**
         * Same dismissal as endLoading, for use when scheduled on a Timer.
         */
        @Override
        public void run() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }
}
