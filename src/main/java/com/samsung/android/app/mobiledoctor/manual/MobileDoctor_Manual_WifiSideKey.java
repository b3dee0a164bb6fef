/*
 * Compares the signal strength seen on each of two Wi-Fi antennas while the device is connected on
 * 2.4 GHz. It passes when the two readings differ by less than 15. onCreate reports NS unless
 * SemWifiManager reports exactly two antennas. onResume checks the 2.4 GHz connection and posts a
 * start message to mHandler, which calls startDiag. startDiag may post one delayed retry to the
 * same handler. Both antenna readings are kept in mRssi1 and mRssi2 so that every result,
 * including NA, reports them.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultPopupStyle;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;
import com.samsung.android.wifi.SemWifiManager;

import java.lang.reflect.Method;

@DiagnosticsUnitAnno(
        DiagCode = "AK6",
        DiagType = DiagType.MANUAL,
        Repair = false
)
public class MobileDoctor_Manual_WifiSideKey extends MobileDoctorBaseActivity {
    private static final String TAG = "Manual_WifiSideKey";
    /**
     * What values mHandler matches on; the handler and startDiag write the literals 1111 and 2222
     * directly.
     */
    private final int MSG_WIFI_SIDEKEY_START = 1111;
    private final int MSG_WIFI_SIDEKEY_START_RETRY = 2222;
    private SemWifiManager mSemWifiManager;
    private TextView mAlertMessage;
    /**
     * Parsed antenna readings. They stay 0 until startDiag parses a reply, so early NA and NS
     * results report 0 for both.
     */
    private int mRssi1;
    private int mRssi2;
    /**
     * Bound to the looper of the thread that creates the activity, so startDiag and its one retry
     * run there one after another.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1111) {
                Log.i("Manual_WifiSideKey", "MSG_WIFI_SIDEKEY_START");
                MobileDoctor_Manual_WifiSideKey.this.startDiag(false);
            } else if (msg.what == 2222) {
                Log.i("Manual_WifiSideKey", "MSG_WIFI_SIDEKEY_START_RETRY");
                MobileDoctor_Manual_WifiSideKey.this.startDiag(true);
            }

        }
    };

    public MobileDoctor_Manual_WifiSideKey() {
    }

    public boolean onPreStart(Context context) {
        return false;
    }

    /**
     * Returns true when the device does not report exactly two Wi-Fi antennas, the same check that
     * makes onCreate report NS.
     */
    public static boolean onIsNotTestDisable(Context context, DeviceInfoManager deviceInfoManager, GDBundle parameter) {
        boolean isMIMOSupported = isMIMOSupported(context);
        return !isMIMOSupported;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!this.handleOnCreate()) {
            // The layout and SemWifiManager are set up only on the MIMO path. The NS path finishes
            // without a layout, and onResume still runs before the activity closes.
            if (!this.isExceptedTest(this.getDiagCode()) && isMIMOSupported(this)) {
                this.setContentView(R.layout.manual_wifi_sidekey);
                this.setTitleDescriptionText(this.getResources().getString(R.string.IDS_MANUAL_WIFI_SIDEKEY), this.getResources().getString(R.string.IDS_MANUAL_WIFI_SIDEKEY_GUIDE));
                this.setResultPopupStyle(ResultPopupStyle.SKIP);
                this.mAlertMessage = (TextView)this.findViewById(R.id.wifi_sidekey_message_view);
                this.mSemWifiManager = (SemWifiManager)this.getSystemService("sem_wifi");
            } else {
                this.setGdResult(ResultType.NS);
                this.finish();
            }
        }
    }

    private void startDiag(boolean isRetried) {
        if (this.mSemWifiManager != null) {
            try {
                // Reflection looks up getWifiStaInfo at run time; a missing method or a non-String
                // return falls into the catch below as NA.
                Method method = ((Object)this.mSemWifiManager).getClass().getMethod("getWifiStaInfo");
                String staInfo = (String)method.invoke(this.mSemWifiManager);
                if (staInfo == null) {
                    Log.i("Manual_WifiSideKey", "staInfo is null");
                    this.setGdResult(ResultType.NA);
                    this.finish();
                } else if (!TextUtils.isEmpty(staInfo)) {
                    // Tokens 1 and 2 hold the two antenna readings. For example "t0 a:-45dBm
                    // b:-52dBm" gives -45 and -52, because the part after each colon has "dBm"
                    // removed before parseInt.
                    String[] strs = staInfo.split(" ");
                    if (strs.length >= 2) {
                        String ant1Info = strs[1];
                        String ant2Info = strs[2];
                        Log.i("Manual_WifiSideKey", "RSSI Ant1=" + ant1Info + " Ant2=" + ant2Info);
                        if (ant1Info.contains(":") && ant2Info.contains(":")) {
                            this.mRssi1 = Integer.parseInt(ant1Info.split(":")[1].replace("dBm", ""));
                            this.mRssi2 = Integer.parseInt(ant2Info.split(":")[1].replace("dBm", ""));
                            Log.i("Manual_WifiSideKey", "RSSI mRssi1=" + this.mRssi1 + " mRssi2=" + this.mRssi2);
                            // On the first attempt a -128 on either antenna is treated as not
                            // ready, and MSG_WIFI_SIDEKEY_START_RETRY reruns this method once
                            // after 1000 ms.
                            if (!isRetried && (this.mRssi1 == -128 || this.mRssi2 == -128)) {
                                this.mHandler.sendEmptyMessageDelayed(2222, 1000L);
                                this.mAlertMessage.setText(R.string.IDS_MANUAL_WIFI_SIDEKEY_RETRY_WAIT);
                                Log.i("Manual_WifiSideKey", "start retry after 1000ms");
                            } else if (isRetried && (this.mRssi1 == -128 || this.mRssi2 == -128)) {
                                Log.i("Manual_WifiSideKey", "invalid RSSI -127 ");
                                this.setGdResult(ResultType.NA);
                                this.finish();
                            } else {
                                // A strict 15 limit: -45 and -52 differ by 7 and pass; -60 and -75
                                // differ by exactly 15 and fail.
                                boolean diff = Math.abs(this.mRssi1 - this.mRssi2) < 15;
                                if (diff) {
                                    this.setGdResult(ResultType.PASS);
                                } else {
                                    this.setGdResult(ResultType.FAIL);
                                }

                                this.finish();
                            }
                        } else {
                            Log.i("Manual_WifiSideKey", "RSSI parsing error .");
                            this.setGdResult(ResultType.NA);
                            this.finish();
                        }
                    } else {
                        Log.i("Manual_WifiSideKey", "token length is not 2");
                        this.setGdResult(ResultType.NA);
                        this.finish();
                    }
                } else {
                    Log.i("Manual_WifiSideKey", "staInfo is empty");
                    this.setGdResult(ResultType.NA);
                    this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.setGdResult(ResultType.NA);
                this.finish();
            }
        }

    }

    /**
     * Reports MIMO only when getNumOfWifiAnt, called by reflection, returns exactly 2. A null
     * context, a missing service, a missing method or any Throwable all give false.
     */
    private static boolean isMIMOSupported(Context c) {
        if (c == null) {
            return false;
        } else {
            try {
                SemWifiManager wfs = (SemWifiManager)c.getSystemService("sem_wifi");
                if (wfs != null) {
                    Method method = ((Object)wfs).getClass().getMethod("getNumOfWifiAnt");
                    int ant = (Integer)method.invoke(wfs);
                    if (ant == 2) {
                        Log.i("Manual_WifiSideKey", "MIMO supported");
                        return true;
                    }
                }
            } catch (Throwable e) {
            }

            Log.i("Manual_WifiSideKey", "MIMO NOT supported");
            return false;
        }
    }

    /**
     * Returns true only when Wi-Fi is on, connection info exists, a network is joined (network id
     * not -1) and the frequency lies in the 2.4 GHz channel range.
     */
    private boolean isWifi24GHzConnected() {
        WifiManager wfm = (WifiManager)this.getSystemService("wifi");
        boolean wifiEnabled = wfm.isWifiEnabled();
        boolean connected = false;
        if (wifiEnabled) {
            WifiInfo wifiInfo = wfm.getConnectionInfo();
            if (wifiInfo == null) {
                return false;
            }

            int value;
            if (wifiInfo.getNetworkId() == -1) {
                value = -1;
            } else {
                value = wifiInfo.getFrequency();

                // Inclusive bounds in MHz: 2437 counts as 2.4 GHz, while 5180 does not.
                if (value >= 2412 && value <= 2484) {
                    connected = true;
                }
            }
        }

        return connected;
    }

    /**
     * After the base class's resume handling returns false, a run goes ahead only when no result
     * is set yet and the device is on 2.4 GHz.
     */
    public void onResume() {
        super.onResume();
        if (!this.handleOnResume()) {
            // Stops a completed test from running again when the activity is resumed before it
            // closes.
            if (this.isResultSet()) {
                Log.i("Manual_WifiSideKey", "ignored. result already set");
                this.finish();
            } else if (!this.isWifi24GHzConnected()) {
                Log.i("Manual_WifiSideKey", "wifi 2.4 not connected");
                Log.i("Manual_WifiSideKey", "wifi 2.4 not connected - NA(temp)");
                this.setGdResult(ResultType.NA);
                this.finish();
            } else {
                Log.i("Manual_WifiSideKey", "starting...");
                // Starting through the handler runs startDiag after onResume returns, not inside
                // it.
                this.mHandler.sendEmptyMessage(1111);
            }
        }
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int aKeyCode, KeyEvent aEvent) {
        return super.onKeyDown(aKeyCode, aEvent);
    }

    /**
     * Maps the pass, fail and skip buttons to PASS, FAIL and USKIP, reporting whatever antenna
     * readings are stored at that moment.
     */
    public void mOnClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fail) {
            this.finish();
            this.setGdResult(ResultType.FAIL);
        } else if (id == R.id.btn_pass) {
            this.finish();
            this.setGdResult(ResultType.PASS);
        } else if (id == R.id.btn_skip) {
            this.finish();
            this.setGdResult(ResultType.USKIP);
        } else {
            super.mOnClick(v);
        }

    }

    /**
     * Sends both readings as a WIFI_SIDEKEY_INFO diag message, then records them together with a
     * fresh 2.4 GHz check in the "AK"/"WifiSideKey" result. That check queries WifiManager again
     * each time it is called.
     */
    private void setGdResult(ResultType rst) {
        this.sendDiagMessage((new GDNotiBundle("WIFI_SIDEKEY_INFO")).putInt("RSSI1", this.mRssi1).putInt("RSSI2", this.mRssi2));
        GdResultTxt tc = new GdResultTxt("AK", "WifiSideKey", Utils.getResultString(rst));
        tc.addValue("RSSI1", this.mRssi1);
        tc.addValue("RSSI2", this.mRssi2);
        tc.addValue("WIFI24G_CON", this.isWifi24GHzConnected());
        this.setResult(rst, new GdResultTxtBuilder(this, Utils.getResultString(rst), this.getDiagCode(), "", tc));
    }

    /**
     * An exception routed here by the base class ends the test as NA with the current readings.
     */
    public void handleGdException(GDBundle parameter) {
        this.setGdResult(ResultType.NA);
    }

    protected void setGdResult(ResultType rst, GDBundle parameter, int version) {
        this.setGdResult(rst);
    }
}
