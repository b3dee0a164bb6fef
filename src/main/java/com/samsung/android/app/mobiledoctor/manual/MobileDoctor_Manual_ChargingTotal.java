package com.samsung.android.app.mobiledoctor.manual;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@DiagnosticsUnitAnno(DiagCode = "BW3", DiagType = DiagType.MANUAL, DiagOrder = 30151, Repair = false)
public class MobileDoctor_Manual_ChargingTotal extends MobileDoctorBaseActivity {
    private static final int PASS_AFC = 6;

    private static Context mContext;

    /**
     * The result codes must stay distinct. Pass-type codes are 1 and 2, plain failure is 0, and
     * the negative codes cover NA, NT and a failure caused by disconnecting.
     */
    private static final int RESULT_NA = -1;
    private static final int RESULT_NT = -2;
    private static final int RESULT_FAIL = 0;
    private static final int RESULT_PASS = 1;
    private static final int RESULT_BATT_CUT_PASS = 2;
    private static final int RESULT_FAIL_DISCONNECT = -3;

    private static String TAG = MobileDoctor_Manual_ChargingTotal.class.getSimpleName();
    private static String mTotalResult;
    public static final String ACTION_SEC_BATTERY_EVENT = "com.samsung.server.BatteryService.action.SEC_BATTERY_EVENT";
    public static final String EXTRA_TX_EVENT = "tx_event";
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_TX_ENABLED = 1;
    public static final int BATTERY_TX_EVENT_WIRELESS_POWER_SHARING_RX_CONNECTED = 2;
    public static enum status {
        DISABLED,
        ENABLING,
        ENABLED,
        CONNECTED,
        CHARGING
    }

    private int mBatt_soc = -1;
    public int level = 0;
    public int min = 0;
    public int max = 0;
    public int minV = 0;
    public int maxV = 0;
    public ArrayList<Integer> arrayListV = new ArrayList<Integer>();
    public ArrayList<Integer> arrayList = new ArrayList<Integer>();

    private Handler mTimerHandler = new Handler();

    // AFC port information
    private static final int PORT_UPDATED = 0x01;
    /**
     * Each detection flag is paired with a recovery flag on the next bit. All port flags are
     * distinct single bits, from 0x01 up to 0x400, so any mix of them fits in one int such as
     * mPortStatus.
     */
    private static final int PORT_CSHORT_DET = 0x02;
    private static final int PORT_CSHORT_RCOV = 0x04;
    private static final int PORT_SVSHT_DET = 0x08;
    private static final int PORT_SVSHT_RCOV = 0x10;
    private static final int PORT_SGSHT_DET = 0x20;
    private static final int PORT_SGSHT_RCOV = 0x40;

    private static final int PORT_AFCERR_DET = 0x80;
    private static final int PORT_AFCERR_RCOV = 0x100;
    private static final int PORT_DCDTMO_DET = 0x200;
    private static final int PORT_DCDTMO_RCOV = 0x400;

    // current measurement finished, per charger type
    private static final int FINISH_CURRENT_AM_NORMAL = 1;
    private static final int FINISH_CURRENT_AM_AFC = 2;
    private static final int FINISH_CURRENT_AM_WIRELESS = 3;
    private static final int FINISH_CURRENT_AM_WPS = 4;
    private static final int FINISH_CURRENT_AM_DIRECT = 5;

    public static final String ACTION_WIRELESS_POWER_SHARING_TX_EVENT = "com.samsung.server.BatteryService.action.WIRELESS_POWER_SHARING_TX_EVENT";
    public static final String EXTRA_SEC_PLUG_TYPE_SUMMARY = "sec_plug_type";
    private static final String HW_PARAM_USB = "/sys/class/usb_notify/usb_control/hw_param";
    public static final String AOD_MODE_ON = "aod_mode";

    private AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    static RadioGroup rd_wps_mode;
    static RadioButton rd_btn_wps_mode_phone, rd_btn_wps_mode_gear;
    static ToggleButton tg_wps_en;
    static Button btn_start;
    /**
     * These hold the fail counts from the latest NOTI_BATT_INFO host message. Until one arrives
     * they are 0, and their sum decides chargingError_result.
     */
    int Fail2Count = 0, Fail7count = 0, Fail30Count = 0;
    /**
     * This starts as NA. The host listener overwrites it with CHECK or PASS.
     */
    String chargingError_result = "NA";
    private Runnable mRunnable;
    public static Animation anim;
    private static ImageView imgCurrAcce;

    static TextView tv_Guide1, curr_total_result;
    static TextView type_result_afc, type_result_wireless, type_result_wps, type_result_normal, type_result_direct;
    static TextView currAm_normal_avg, currAm_afc_avg;
    static TextView currAm_afc_avg1, currAm_direct_avg1;
    static TextView currAm_wireless_avg, currAm_wps_avg;
    static TextView currAm_direct_avg;
    static TextView txt_nor;
    static TextView txt_afc;
    static TextView txt_direct;
    static TextView txt_wire;

    private TimerTask timerJob;
    public static Activity activityChager;
    public ProgressDialog loadingDialog;
    PowerManager.WakeLock mWakeLock_On;
    PowerManager.WakeLock mWakeLock_partial;
    Timer timer;


    String wetCount = "", wetTime = "", chargingCount = "", chargingTime = "";
    String strWLVTM_TOTAL = "";
    int WLVTM = 0;
    String strAICLCount = "";

    StringBuilder strAICL_List = new StringBuilder();

    String strSwellingCharingCount = "";
    String strSwellingTotalCount = "";

    StringBuilder strSwelling_List = new StringBuilder();
    String strAFCERRORCNT = "";
    String strDCDTMOCNT = "";

    StringBuilder strAFC_List = new StringBuilder();
    String mCCShortResult = "";
    StringBuilder strSHORT_List = new StringBuilder();

    private boolean CHECK_BOTH_SIDE = false;
    private int mMusicCurrentVolume = 0;


    public boolean bSentResult = false;
    public int cnt = 1;
    public int result_current = 0;
    public int result_voltage = 0;
    private int passCnt = 0;
    /**
     * A value of -1 marks an average that has not been set yet, so a real average must be 0 or
     * above to be told apart from it.
     */
    public int mCurrentAvg = -1;
    public int mVoltageAvg = -1;
    public int mCurrentAvg_normal = -1;
    public int mCurrentAvg_afc = -1;
    public int mCurrentAvg_wireless = -1;
    public int mCurrentAvg_wps = -1;
    public int mCurrentAvg_direct = -1;

    PowerManager mPowerManager = null;

    public int plugType = 0;
    private String mMeasuring_plugType = "NONE";
    private List<GDBundle> mChargerCurrentList = new ArrayList<>();

    boolean isMenu = false;
    private AlertDialog mAlertDialog_Short, mAlertDialog_Charger;

    private int currAmWPS = 0, currVWPS = 0;
    /**
     * Every per-type result starts at -1, which is the same value as RESULT_NA.
     */
    int total_result_normal = -1, total_result_afc = -1, total_result_afc1 = -1, total_result_wireless = -1, total_result_wps = -1, total_result_direct = -1, total_result_direct1 = -1;
    boolean total_result = false;
    private int afcStatus;

    private boolean AODMODE = false;
    boolean bIsSupportAFC = false;
    boolean bIsSupportWirelessCharger = false;
    boolean mIsRegistered = false;
    boolean bIsSupportWPS = false;
    boolean bIsDisconnected = false;
    boolean bIsSupportDirect = false;
    boolean bisPlugedAC = false;
    boolean isDesConnectOneSide = false;
    boolean isChecked2side = false;
    boolean isNeededAutoMeasuring = false;
    private boolean USE_JIG = false;

    private int numOfTry = 0;
    private boolean isReadyToSendCMD = false;
    /**
     * Sharing starts out DISABLED, the first constant of status.
     */
    status  wirelessPowerSharingStatus = status.DISABLED;
    boolean mToggle_wps_btn = false;
    boolean needReset = false;
    String mSysfsVal_TH = "30";

    int wps_mode = -1;
    private boolean mIsDisConDuringMeasureing = false;
    private int mHWparmResult = 0;
    private List<Integer> mCC_CSHORT = new ArrayList<>();
    private List<Integer> mCC_SVSHT = new ArrayList<>();
    private List<Integer> mCC_SGSHT = new ArrayList<>();
    private List<Integer> mM_AFCERR = new ArrayList<>();
    private List<Integer> mM_DCDTMO = new ArrayList<>();
    private int mPortStatus = 0;
    String direct_charging_status;
    String mWaterResult = "", mAICLCountResult = "", mSwellingChargingResult = "", mAFCErrorResult = "";

    String sysfsVal;
    // Collects the charging fail counts from the host and flags CHECK when five or more are reported.
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {

        @Override
        public void onHostMessageReceived(GDHostMessage message) {

            // A null message is ignored, and the previous chargingError_result stays as it was.
            if (message != null) {
                if (message.getWhat().contentEquals("NOTI_BATT_INFO")) {

                    // Each NOTI_BATT_INFO report replaces all three counts rather than adding to
                    // them. A key missing from the message counts as 0, so a partial report can
                    // lower the total.
                    Fail2Count = message.getInt("CHARGING_FAIL_COUNT2",0);
                    Fail7count  = message.getInt("CHARGING_FAIL_COUNT7",0);
                    Fail30Count  = message.getInt("CHARGING_FAIL_COUNT30",0);
                }

                // This check runs for every non-null message, not only NOTI_BATT_INFO, so any
                // other message re-evaluates the counts kept from the last battery report. With no
                // report yet, all three are 0 and the result is PASS. Example: 2 + 2 + 1 = 5 gives
                // CHECK, while 4 + 0 + 0 = 4 gives PASS.
                if(Fail2Count + Fail7count + Fail30Count >=5)
                    chargingError_result = "CHECK";
                else
                    chargingError_result = "PASS";

            }
        }
    };


}
